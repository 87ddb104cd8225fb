/*
 * An unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.zalmevel.loom.context.common.exception;

public class LoomSqlInterceptorException extends RuntimeException{
    public LoomSqlInterceptorException(String message) {
        super(message);
    }
}
