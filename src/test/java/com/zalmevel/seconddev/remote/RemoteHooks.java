package com.zalmevel.seconddev.remote;

import com.zalmevel.loom.api.annotation.Returned;
import com.zalmevel.loom.api.inter.Holder;

/**
 * Named by the remote hook configuration, not by annotations.
 */
public class RemoteHooks {

    public void before(Holder<String> q) {
        q.set(q.get() + "-rb");
    }

    public void after(@Returned Holder<String> result) {
        result.set(result.get() + "-ra");
    }
}
