/*
 * Runtime marker for types or methods whose RPC interfaces are recorded under a service name, with
 * an optional group and version that default to empty.
 */
package com.zalmevel.loom.admittance.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface WeaSecondRpcAdmittance {
    String serviceName();

    String group() default "";

    String version() default "";
}
