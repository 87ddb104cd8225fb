package com.zalmevel.loom.core.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * The answer of the monitor endpoints: code 200 with data, or a failure code with its message.
 */
@Data
public class LoomResult<T> implements Serializable {

    private int code;

    private String msg;

    private T data;

    public static <T> LoomResult<T> success(T data) {
        LoomResult<T> result = new LoomResult<>();
        result.setCode(200);
        result.setMsg("ok");
        result.setData(data);
        return result;
    }

    public static <T> LoomResult<T> fail(String msg) {
        return fail(500, msg);
    }

    public static <T> LoomResult<T> fail(int code, String msg) {
        LoomResult<T> result = new LoomResult<>();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }
}
