// Stands in for the host platform's distributed id generator: unique long ids (snowflake).
package com.zalmevel.common.distribution.genid;

import cn.hutool.core.util.IdUtil;

public class IdGenerator {

    public static Long generate() {
        return IdUtil.getSnowflakeNextId();
    }
}
