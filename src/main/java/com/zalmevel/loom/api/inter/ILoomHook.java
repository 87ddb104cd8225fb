package com.zalmevel.loom.api.inter;

/**
 * Marks the beans that hold hook advice.
 */
public interface ILoomHook {
}
