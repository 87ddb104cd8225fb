/*
 * Static entry point that stores the mapping config, the properties and an optional hook util,
 * then builds the advice containers once from Spring MVC's registered handler methods. Both init
 * overloads set the static fields before calling the synchronized initializer, which reads them.
 * The two-argument form leaves loomHookUtil as it was, so it stays null unless the three-argument
 * form ran earlier.
 */
package com.zalmevel.loom.context.boot;

import cn.hutool.core.date.StopWatch;

import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.loom.context.configuration.LoomRequestMappingHandlerConfig;
import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;
import com.zalmevel.loom.context.util.LoomHookUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * 启动流程入口
 */
public class LoomAdviceBoot {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LoomAdviceBoot.class);
    private static Logger logger = LoggerFactory.getLogger(LoomAdviceBoot.class);
    /* 是否已经初始化 */
    private static volatile boolean isLoomAdviceContainerInit = false;
    /* 初始化完的配置类 */
    private static LoomRequestMappingHandlerConfig config;
    /* loom 配置 */
    private static LoomProperties loomProperties;
    /* 套件的封装 */
    private static LoomHookUtil loomHookUtil;

    public static void init(LoomRequestMappingHandlerConfig config,LoomProperties loomProperties){
        LoomAdviceBoot.config = config;
        LoomAdviceBoot.loomProperties = loomProperties;
        LoomAdviceContainerInit();
    }

    public static void init(LoomRequestMappingHandlerConfig config, LoomProperties loomProperties,LoomHookUtil loomHookUtil){
        LoomAdviceBoot.config = config;
        LoomAdviceBoot.loomProperties = loomProperties;
        LoomAdviceBoot.loomHookUtil = loomHookUtil;
        LoomAdviceContainerInit();
    }

    /**
     * Synchronized on the class, so concurrent init calls run one at a time and only the first
     * that sees a non-empty mapping builds the containers.
     */
    private synchronized static void LoomAdviceContainerInit(){

        if (isLoomAdviceContainerInit)
            return;
        StopWatch stopWatch = new StopWatch("LOOM 容器初始化任务");
        stopWatch.start();
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = config.mapping().getHandlerMethods();
        // An empty handler map skips container setup and leaves the flag false, so a later init
        // call tries again.
        if (!handlerMethods.isEmpty()){
            /* 标记为已初始化 */
            isLoomAdviceContainerInit = !isLoomAdviceContainerInit;
            // LoomAdviceContainer gets only the handler map; the remote container also receives
            // the properties and the hook util.
            LoomAdviceContainer.init(handlerMethods);
            LoomRemoteAdviceContainer.init(handlerMethods,loomProperties,loomHookUtil);
        }
        stopWatch.stop();
        // The elapsed time is logged on every call that passes the flag check, including calls
        // where the map was empty and nothing was built.
        logger.info("loom timer ==> {}",stopWatch.toString());
    }

}
