/*
 * Tells whether advice runs before or after the target method.
 */
package com.zalmevel.loom.context.constance;

public enum LoomAdviceType {
    BEFORE,
    AFTER;
}
