package com.zalmevel.loom.context.handler;

import com.zalmevel.loom.context.configuration.LoomRequestMappingHandlerConfig;
import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

@Component
public class LoomAdviceContainerProcessor implements BeanPostProcessor {
    private static Logger logger = LoggerFactory.getLogger(LoomAdviceContainerProcessor.class);

    public static volatile boolean isLoomAdviceContainerInit = false;

    LoomRequestMappingHandlerConfig config;

    @Autowired
    private LoomProperties loomProperties;

    @Autowired
    private LoomRemoteAdviceContainer loomRemoteAdviceContainer;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if(!isLoomAdviceContainerInit) {
            StopWatch stopWatch = new StopWatch("LOOM 容器初始化任务");
            stopWatch.start();
            Map<RequestMappingInfo, HandlerMethod> handlerMethods =
                    config.mapping().getHandlerMethods();
            if (!handlerMethods.isEmpty()) {
                isLoomAdviceContainerInit =  !isLoomAdviceContainerInit;
                LoomAdviceContainer.init(handlerMethods);
                loomRemoteAdviceContainer.init(handlerMethods, loomProperties);
            }
            stopWatch.stop();
            logger.info("loom timer ==> {}", stopWatch.toString());
        }

        return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
    }

    @Autowired
    public void setConfig(LoomRequestMappingHandlerConfig config) {
        this.config = config;
    }
}
