/*
 * An unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.zalmevel.loom.context.common.exception;

public class LoomParameterNotMatchedException extends RuntimeException{
    public LoomParameterNotMatchedException(String message) {
        super(message);
    }
}
