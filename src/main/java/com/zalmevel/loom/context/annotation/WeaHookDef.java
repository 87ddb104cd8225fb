/*
 * Runtime type annotation carrying one WeaHookModuleInfo value. The @Component meta-annotation
 * makes each annotated class a Spring component-scan candidate.
 */
package com.zalmevel.loom.context.annotation;

import com.zalmevel.loom.api.enums.WeaHookModuleInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)//注解会在class字节码文件中存在，在运行时保留
@Target({ElementType.TYPE})//定义注解应用的目标
@Component
public @interface WeaHookDef {
    WeaHookModuleInfo moduleInfo();
}
