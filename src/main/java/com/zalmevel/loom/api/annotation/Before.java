/*
 * Runtime-retained method annotation whose elements all have defaults, so a bare @Before compiles.
 * Unset, it targets "all_teams", is enabled and logs.
 */
package com.zalmevel.loom.api.annotation;

import com.zalmevel.loom.api.inter.InvokeType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 增强方法注解，方法执行前执行增强自定义方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Before {
  // 目标方法
  String[] method() default {};
  // Defaults to InvokeType.SPRING_AOP when not given.
  InvokeType type() default InvokeType.SPRING_AOP;
  // Defaults to 0. Methods that omit it share that value.
  int order() default 0;
  // 是否生效
  boolean status() default true;
  // 描述
  String descr() default "";
  // 生效租户
  String[] tenantKeys() default { "all_teams" };
  // 是否记录日志
  boolean enableLog() default true;
}
