// Stands in for the host platform's RpcReference: a field filled with a reference to a remote
// service. Here RpcReferenceInjector fills it with the context's bean of the field's type.
package com.zalmevel.framework.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RpcReference {
}
