/*
 * Exposes read-only views of the Spring MVC handler mappings. One endpoint lists each
 * HandlerMapping of the application's DispatcherServlet with its class, the class name of its
 * class loader and the mappings HandlerMappingHelper extracts from it. Another asks the helper
 * which handler matches a given URL and HTTP method, and both wrap their data in
 * LoomResult.success.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.util.ClassUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.core.helper.HandlerMappingHelper;
import com.zalmevel.loom.core.util.WebContextUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerMapping;

/**
 * @description: 获取请求地址
 */
@RestController
@RequestMapping(value = "/api/loom/monitor/mapping")
@WeaPermission(publicPermission = true)
public class RequestMappingController {

    private static final Logger log = LoggerFactory.getLogger(RequestMappingController.class);

    /**
     * Does the per-mapping extraction and the URL matching; this controller only gathers inputs
     * and wraps results.
     */
    @Autowired
    private HandlerMappingHelper handlerMappingHelper;

    @GetMapping("/getHandlerMappings")
    public LoomResult<List<Map<String, Object>>> getHandlerMappings(HttpServletRequest request) {
        WebApplicationContext webApplicationContext = WebContextUtils.getWebApplicationContext(request);
        // 获取spring分发器
        String[] dsNames = webApplicationContext.getBeanNamesForType(DispatcherServlet.class);
        // Only the first DispatcherServlet bean name is used, and with none registered, indexing
        // dsNames[0] throws.
        DispatcherServlet bean = webApplicationContext.getBean(dsNames[0], DispatcherServlet.class);
        // 处理器映射器
        List<HandlerMapping> handlerMappings = bean.getHandlerMappings();
        List<Map<String, Object>> res = Lists.newArrayList();
        // Builds one map per mapping, in the dispatcher's order: clsName from ClassUtil.getClass,
        // classloader as the loading loader's class name, and mapping from the helper.
        for (HandlerMapping handlerMapping : handlerMappings) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("clsName", ClassUtil.getClass(handlerMapping));
            map.put("classloader", handlerMapping.getClass().getClassLoader().getClass().getName());
            map.put("mapping", handlerMappingHelper.getMappings(handlerMapping));
            res.add(map);
        }
        return LoomResult.success(res);
    }

    @GetMapping("/matchUrl")
    public LoomResult<Map<String, Object>> matchUrl(String url, String method) {
        Map<String, Object> res = Maps.newHashMap();
        res.put("url", url);
        res.put("method", method);
        res.put("handler", handlerMappingHelper.matchHandler(url, method));
        return LoomResult.success(res);
    }

}
