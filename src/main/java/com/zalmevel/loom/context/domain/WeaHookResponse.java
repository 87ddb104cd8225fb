package com.zalmevel.loom.context.domain;

import com.zalmevel.common.base.errorcode.domain.OutErrorCode;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Data
@ToString
public abstract class WeaHookResponse implements Serializable {

    private Object result;
    /**
     * Starts as an empty mutable map so entries can be put without a null check; the generated
     * setter can still replace it.
     */
    private Map<String, String> elapsedTime = new HashMap<>();
    private OutErrorCode outErrorCode;

    /**
     * 交易执行成功
     *
     * @param msg 成功处理信息
     * @return 交易返回的Response类
     */
    public abstract WeaHookResponse success(String msg);


    /**
     * 交易执行失败
     *
     * @param msg          交易失败提示信息
     * @param outErrorCode 错误码
     * @return 交易返回的Response类
     */
    public abstract WeaHookResponse fail(String msg, OutErrorCode outErrorCode);

}
