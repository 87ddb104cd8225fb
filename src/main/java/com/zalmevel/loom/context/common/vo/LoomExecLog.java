/*
 * Holds the result of one run of an advice method: its signature, text output, time taken in
 * milliseconds and sort order, with a group derived from the signature.
 */
package com.zalmevel.loom.context.common.vo;

/**
 * 增强方法返回信息
 */
public class LoomExecLog {
    private String group;
    private String sign;
    private String content;
    private Long spendTime;
    private Integer order;

    public LoomExecLog(String sign, String content, long spendTime, Integer order) {
        // The group is the text between the first and second '@' in sign, so "save@orders@x" gives
        // "orders"; a sign without '@' makes split return one element and this index throws.
        this.group = sign.split("@")[1];
        this.sign = sign;
        this.content = content;
        this.spendTime = spendTime;
        this.order = order;
    }

    @Override
    public String toString() {
        // Only the content and the cost are printed; the group, sign and order are left out.
        return content + ", cost: " + spendTime + " ms";
    }

    public String getGroup() {
        return group;
    }

    public String getSign() {
        return sign;
    }

    public String getContent() {
        return content;
    }

    public Long getSpendTime() {
        return spendTime;
    }

    public Integer getOrder() {
        return order;
    }

}
