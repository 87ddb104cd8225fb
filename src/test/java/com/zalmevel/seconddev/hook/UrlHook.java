/*
 * Hooks keyed by URL paths under /seconddev/hook rather than by a class name, each rewriting the q
 * parameter. For example, /echo?q=a answers "url:a", /twice?q=a answers "a1" and /twice2?q=a
 * answers "a2".
 */
package com.zalmevel.seconddev.hook;

import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.inter.Holder;

@Hook("/seconddev/hook")
public class UrlHook {

    @Before(method = "/echo")
    public void url(Holder<String> q) {
        q.set("url:" + q.get());
    }

    @Before(method = "/twice")
    public void twice(Holder<String> q) {
        q.set(q.get() + "1");
    }

    @Before(method = "/twice2")
    public void twice2(Holder<String> q) {
        q.set(q.get() + "2");
    }
}
