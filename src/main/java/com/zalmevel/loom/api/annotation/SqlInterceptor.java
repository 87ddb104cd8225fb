package com.zalmevel.loom.api.annotation;

import com.zalmevel.loom.api.inter.SqlInterceptorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName SqlInterceptor
 * @Description 控制方法的SQL拦截
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface SqlInterceptor {
  // 是否拦截SQL
  boolean intercept() default true;
  // 拦截类型
  SqlInterceptorType[] types() default {SqlInterceptorType.TENANT_KEY};
}
