package com.zalmevel.loom.api.inter;

/**
 * How an advice reaches its target method.
 */
public enum InvokeType {
    SPRING_AOP,
    AGENT
}
