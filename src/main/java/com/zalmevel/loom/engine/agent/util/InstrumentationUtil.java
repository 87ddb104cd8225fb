package com.zalmevel.loom.engine.agent.util;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;

public class InstrumentationUtil {

    /**
     * The instrumentation of this JVM, attaching the Byte Buddy agent on first use.
     */
    public static Instrumentation getInst() {
        return ByteBuddyAgent.install();
    }
}
