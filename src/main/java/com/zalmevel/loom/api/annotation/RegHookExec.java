/*
 * Runtime-retained class annotation meta-annotated with Spring's @Component, so classes carrying
 * it are picked up by component scanning like @Component classes.
 */
package com.zalmevel.loom.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
@Documented
@Component
public @interface RegHookExec {
  // 模块名称
  String module();
  // 事件名称
  String event();
  // 事件描述
  String descr() default "";
  // 是否异步
  boolean async() default false;
  // 执行顺序
  int order() default 0;
  // 是否生效
  boolean status() default true;
  // 生效租户
  String[] tenantKeys();
  // 是否记录日志
  boolean enableLog();
}
