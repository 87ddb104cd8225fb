/*
 * Serializable log entry for one hook execution. It holds text, service, log type, hook path,
 * target class and method, hook type, order number, a sync flag kept as a string, create and
 * update timestamps, and the execution result. Lombok supplies accessors, equals and hashCode over
 * all twelve fields, constructors and a builder. For example,
 * builder().logStr(s).orderNum(1).build() leaves the other fields null.
 */
package com.zalmevel.loom.context.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.sql.Timestamp;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WeaHookLogInfo implements Serializable {

    private String logStr;

    private String serviceName;

    private String logType;

    private String hookPath;

    private String secClazz;

    private String secMethod;

    private String hookType;

    /**
     * Boxed Integer, so it is null whenever the builder or no-arg constructor leaves it unset.
     */
    private Integer orderNum;

    private String isSync;

    private Timestamp createTime;

    private Timestamp updateTime;

    private String execResult;

    @Override
    public String toString() {
        // Wraps most string fields in quotes, but logType and execResult print unquoted, like the
        // number and timestamps. Null fields print as null.
        return new StringBuilder().append("WeaHookLogInfo{logStr='").append(logStr).append('\'')
                .append(", serviceName='").append(serviceName).append('\'').append(", logType=").append(logType)
                .append(", hookPath='").append(hookPath).append('\'').append(", secClazz='").append(secClazz)
                .append('\'').append(", secMethod='").append(secMethod).append('\'').append(", hookType='")
                .append(hookType).append('\'').append(", orderNum=").append(orderNum).append(", isSync='")
                .append(isSync).append('\'').append(", createTime=").append(createTime).append(", updateTime=")
                .append(updateTime).append(", execResult=").append(execResult).append('}').toString();
    }

}
