/*
 * Holds a shared, mutable remote URL string that starts out empty.
 */
package com.zalmevel.loom.context.cache;

public class LoomContext {
    public static String remoteUrl = "";
}
