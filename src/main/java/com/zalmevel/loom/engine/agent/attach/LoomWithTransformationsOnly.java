package com.zalmevel.loom.engine.agent.attach;

import net.bytebuddy.agent.builder.AgentBuilder;

/**
 * Hands only the transformations and errors of the loom agent on to the given listener.
 */
public class LoomWithTransformationsOnly extends AgentBuilder.Listener.WithTransformationsOnly {

    public LoomWithTransformationsOnly(AgentBuilder.Listener delegate) {
        super(delegate);
    }
}
