/*
 * Runtime type annotation declaring a hook implementation: its code, order, sync and status flags,
 * tenant keys and logging switch. It is also a component-scan candidate via @Component.
 */
package com.zalmevel.loom.context.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)//注解会在class字节码文件中存在，在运行时保留
@Target({ElementType.TYPE})//定义注解应用的目标
@Component
public @interface WeaHookExec {
    String code();

    int order() default 0;
    boolean sync() default true;

    boolean status() default true;

    // Unlike WeaHookReg, tenantKeys and enableLog have no defaults here, so every use must set
    // them.
    String[] tenantKeys();

    /**
     * 是否开启hook记录日志功能
     **/
    boolean enableLog();
}
