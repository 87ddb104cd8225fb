// Stands in for the host platform's message-queue producer. This stand-in host has no queue: each
// message is written to the log with its queue name, where the reports loom sends can be read.
package com.zalmevel.common.async.producer.client;

import cn.hutool.json.JSONUtil;

import com.zalmevel.common.async.bean.AsyncBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AsyncClient {

    private static final Logger log = LoggerFactory.getLogger(AsyncClient.class);

    public void send(AsyncBean<?> asyncBean) {
        Object message = asyncBean.getMessage();
        log.info("AsyncClient send queue:{}, message:{}", asyncBean.getQueue(),
                message instanceof CharSequence ? message : JSONUtil.toJsonStr(message));
    }
}
