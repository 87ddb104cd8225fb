// Stands in for the host platform's WeaPermission: marks who may call a handler. This stand-in
// host has no login, so nothing enforces it.
package com.zalmevel.common.authority.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WeaPermission {

    /**
     * true: the handler is open to every caller.
     */
    boolean publicPermission();
}
