/*
 * Response that records one sub-result per success or fail call, not a single outcome. Each call
 * appends an entry to the matching list and returns this, so calls chain. The getters hand out the
 * live lists.
 */
package com.zalmevel.loom.context.domain;

import com.google.common.collect.Lists;
import com.zalmevel.common.base.errorcode.domain.OutErrorCode;

import java.util.List;

public class WeaHookCommonResponse extends WeaHookResponse {
    private final List<WeaHookCommonSubResponse> successList = Lists.newArrayList();

    private final List<WeaHookCommonSubResponse> failList = Lists.newArrayList();


    public List<WeaHookCommonSubResponse> getSuccessList() {
        return successList;
    }

    public List<WeaHookCommonSubResponse> getFailList() {
        return failList;
    }

    @Override
    public WeaHookResponse success(final String msg) {
        this.successList.add(WeaHookCommonSubResponse.success(msg));
        return this;
    }

    @Override
    public WeaHookResponse fail(final String msg, final OutErrorCode outErrorCode) {
        // The error code goes only into the new entry; the inherited outErrorCode field is not
        // touched.
        this.failList.add(WeaHookCommonSubResponse.fail(msg, outErrorCode));
        return this;
    }
}
