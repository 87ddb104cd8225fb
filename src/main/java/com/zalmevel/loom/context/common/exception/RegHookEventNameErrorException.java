/*
 * An unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.zalmevel.loom.context.common.exception;

public class RegHookEventNameErrorException extends RuntimeException{
    public RegHookEventNameErrorException(String message) {
        super(message);
    }
}
