package com.zalmevel.loom.context.common.vo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One call of an enhanced method: its path, the type names of its parameters and the arguments,
 * which advice may change.
 */
public class LoomMethodParam {

    public String invocationPath;

    public String[] parameters;

    public boolean[] isParam;

    public Object[] invocationArguments;

    public String serviceName;

    private Object proxy;

    @JSONField(serialize = false)
    public Object getProxy() {
        return proxy;
    }

    public void setProxy(Object proxy) {
        this.proxy = proxy;
    }

    /**
     * Takes over the arguments of another param, such as the one a remote hook handed back.
     */
    public void modifyBy(LoomMethodParam other) {
        if (other != null && other != this && other.invocationArguments != null) {
            this.invocationArguments = other.invocationArguments;
        }
    }
}
