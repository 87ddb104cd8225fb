/*
 * Single success or failure entry holding a message, a boolean status and, for failures, an error
 * code. The static success and fail factories set status to true or false. The no-arg constructor
 * leaves status false and both references null, so a bare instance reads as a failure.
 */
package com.zalmevel.loom.context.domain;

import com.zalmevel.common.base.errorcode.domain.OutErrorCode;

import java.io.Serializable;

public class WeaHookCommonSubResponse implements Serializable {

    private String msg;

    private boolean status;

    private OutErrorCode outErrorCode;

    public String getMsg() {
        return msg;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(final boolean status) {
        this.status = status;
    }

    public OutErrorCode getOutErrorCode() {
        return outErrorCode;
    }

    public void setOutErrorCode(final OutErrorCode outErrorCode) {
        this.outErrorCode = outErrorCode;
    }

    public static WeaHookCommonSubResponse success(String msg) {
        WeaHookCommonSubResponse response = new WeaHookCommonSubResponse();
        response.setMsg(msg);
        // On success entries outErrorCode stays null, so callers should not expect a code there.
        response.setStatus(true);
        return response;
    }

    /**
     * Stores msg and outErrorCode as given, with no null check on either.
     */
    public static WeaHookCommonSubResponse fail(String msg, OutErrorCode outErrorCode) {
        WeaHookCommonSubResponse response = new WeaHookCommonSubResponse();
        response.setMsg(msg);
        response.setStatus(false);
        response.setOutErrorCode(outErrorCode);
        return response;
    }
}
