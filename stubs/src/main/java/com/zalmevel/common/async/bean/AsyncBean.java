// Stands in for the host platform's AsyncBean: one message for a message-queue queue.
package com.zalmevel.common.async.bean;

import lombok.Data;

import java.io.Serializable;

@Data
public class AsyncBean<T> implements Serializable {

    private String queue;

    private T message;
}
