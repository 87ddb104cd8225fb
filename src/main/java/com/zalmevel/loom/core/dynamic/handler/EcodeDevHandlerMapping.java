package com.zalmevel.loom.core.dynamic.handler;

/**
 * Declares no fields or methods, so it adds no state or behavior.
 */
public class EcodeDevHandlerMapping
{
}
