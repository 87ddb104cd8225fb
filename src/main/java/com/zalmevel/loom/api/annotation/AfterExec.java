/*
 * Runtime-retained method annotation without a type element. tenantKeys and enableLog have no
 * defaults, so the compiler rejects any use that leaves either of them out.
 */
package com.zalmevel.loom.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 增强方法注解，方法执行完毕后执行自定义拦截方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface AfterExec {
  // 目标方法
  String[] method() default {};
  // Defaults to 0. Methods that omit it share that value.
  int order() default 0;
  // 是否生效
  boolean status() default true;
  // 描述
  String descr() default "";
  // 生效租户
  String[] tenantKeys();
  // 是否记录日志
  boolean enableLog();
}
