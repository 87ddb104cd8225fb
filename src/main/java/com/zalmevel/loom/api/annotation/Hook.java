/*
 * Runtime-retained class-level annotation with two optional elements: a string that defaults to
 * empty and an int that defaults to 0.
 */
package com.zalmevel.loom.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Hook {
    String value() default "";
    int order() default 0;

}
