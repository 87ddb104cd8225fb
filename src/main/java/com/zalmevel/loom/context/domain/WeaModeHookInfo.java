/*
 * Carries one hook definition as string, number and flag fields. Lombok supplies accessors, both
 * constructors, a builder and toString, while equality and hashing are written by hand over every
 * field, so two instances with matching values compare equal and hash alike.
 */
package com.zalmevel.loom.context.domain;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class WeaModeHookInfo implements Serializable {
    // 钩子路径
    private String hookPath;
    // 服务名称
    private String serviceName;
    // 二开类的全路径名
    private String secClazz;
    // 二开方法的方法名称
    private String secMethod;
    // 钩子类型
    private String hookType;
    // 执行顺序
    private Integer orderNum;
    // 是否是同步接口
    private String isSync;
    // 钩子是否开启
    private boolean hook_status;
    // 二开代码所在的jar包
    private String secJar;
    //是否开启filter日志
    private Boolean enableLog;
    // 执行的租户
    private String exec_tks;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, even with identical fields.
        if (o != null && getClass() == o.getClass()) {
            WeaModeHookInfo that = (WeaModeHookInfo) o;
            // hook_status is a primitive, so it is compared with ==; the others use
            // Objects.equals, which counts two nulls as equal.
            return hook_status == that.hook_status && Objects.equals(hookPath, that.hookPath)
                    && Objects.equals(serviceName, that.serviceName) && Objects.equals(secClazz, that.secClazz)
                    && Objects.equals(secMethod, that.secMethod) && Objects.equals(hookType, that.hookType)
                    && Objects.equals(orderNum, that.orderNum) && Objects.equals(isSync, that.isSync)
                    && Objects.equals(secJar, that.secJar) && Objects.equals(enableLog, that.enableLog)
                    && Objects.equals(exec_tks, that.exec_tks);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares; adding a field to one method without
        // the other would break this match.
        return Objects.hash(hookPath, serviceName, secClazz, secMethod, hookType, orderNum, isSync, hook_status, secJar,
                enableLog, exec_tks);
    }
}
