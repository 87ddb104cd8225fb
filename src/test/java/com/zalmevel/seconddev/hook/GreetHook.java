/*
 * Hooks on GreetService methods: each one changes a Holder that stands for an argument or for the
 * returned value, or stores the thrown exception or the proxy in a static field for tests to read
 * afterwards. Traced through both greet hooks, greet("bob") gives "hello BOB!".
 */
package com.zalmevel.seconddev.hook;

import com.zalmevel.loom.api.annotation.After;
import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.annotation.Proxy;
import com.zalmevel.loom.api.annotation.Returned;
import com.zalmevel.loom.api.annotation.Thrown;
import com.zalmevel.loom.api.inter.Holder;

@Hook("com.zalmevel.seconddev.hook.GreetService")
public class GreetHook {

    /**
     * Set by thrown(); it keeps only the latest exception.
     */
    public static volatile Throwable lastThrown;

    /**
     * Set by exclaim() on each greet call; it keeps only the latest proxy.
     */
    public static volatile Object lastProxy;

    @Before(method = "greet(String)")
    public void upper(Holder<String> name) {
        name.set(name.get().toUpperCase());
    }

    @After(method = "greet(String)")
    public void exclaim(@Returned Holder<String> result, @Proxy Object proxy) {
        result.set(result.get() + "!");
        lastProxy = proxy;
    }

    @After(method = "fail(String)")
    public void thrown(@Thrown Throwable e) {
        lastThrown = e;
    }

    /**
     * Same target method as FirstHook.first, which has order 1, and each hook appends its own
     * digit.
     */
    @Before(method = "order(String)", order = 2)
    public void second(Holder<String> s) {
        s.set(s.get() + "2");
    }

    /**
     * Declared with status = false; if this hook ran, switched would return "on" whatever it was
     * passed.
     */
    @Before(method = "switched(String)", status = false)
    public void off(Holder<String> s) {
        s.set("on");
    }

    /**
     * Appends "-t1", so HookController's /tenant?q=x answers "x-t1" when this hook runs and "x"
     * when it does not.
     */
    @Before(method = "tenant(String)", tenantKeys = "t1")
    public void onlyT1(Holder<String> s) {
        s.set(s.get() + "-t1");
    }

    /**
     * Declares one Holder for the two-argument join; if it is bound to the first argument,
     * join("a","b") gives "<a>+b".
     */
    @Before(method = "join(String,String)")
    public void wrap(Holder<String> first) {
        first.set("<" + first.get() + ">");
    }
}
