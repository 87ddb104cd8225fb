/*
 * Runtime marker for types or methods whose sapi URL mappings are collected under the given
 * service name.
 */
package com.zalmevel.loom.admittance.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface WeaSecondSapiAdmittance {
    String serviceName();

}
