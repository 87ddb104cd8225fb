/*
 * Runtime annotation for types or methods that tags an API with a code and a module. The
 * @Component meta-annotation makes annotated classes Spring component-scan candidates.
 */
package com.zalmevel.loom.context.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)//注解会在class字节码文件中存在，在运行时保留
@Target({ElementType.TYPE, ElementType.METHOD})//定义注解应用的目标
@Component
public @interface WeaHookApi {
    String code();

    String module();

    String desc() default "";
}
