/*
 * Runtime-retained field annotation describing a hook: its code, owner, optional description and
 * the label id for that description. The request and response classes default to
 * WeaHookCommonRequest and WeaHookCommonResponse unless a field names other subtypes.
 */
package com.zalmevel.loom.context.annotation;

import com.zalmevel.loom.context.domain.WeaHookCommonRequest;
import com.zalmevel.loom.context.domain.WeaHookCommonResponse;
import com.zalmevel.loom.context.domain.WeaHookRequest;
import com.zalmevel.loom.context.domain.WeaHookResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)//注解会在class字节码文件中存在，在运行时保留
@Target({ElementType.FIELD})//定义注解应用的目标
public @interface WeaHook {
    String code();

    String owner();

    String desc() default "";

    /**
     * 描述内容名称的变量id
     */
    long descLabelId();

    Class<? extends WeaHookRequest> requestType() default WeaHookCommonRequest.class;

    Class<? extends WeaHookResponse> responseType() default WeaHookCommonResponse.class;
}
