package com.zalmevel.loom.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 过滤器注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LoomFilter {

    /**
     * 通配URL
     */
    String urlRegexPattern() default "/.*";

    /**
     * filter的优先级
     */
    int order() default 0;

    /**
     * filter的描述
     */
    String desc() default "";
    
    /**
     * tenant-key
     */
    String[] tenantKeys() default {};
    
    /**
     * 是否开启
     */
    boolean enable() default true;

}
