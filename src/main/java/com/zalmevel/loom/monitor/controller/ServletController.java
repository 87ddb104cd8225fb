/*
 * Exposes a JSON endpoint that lists every servlet registered in the running servlet context. For
 * each registration it builds a map holding the servlet's name, class name and URL mappings. The
 * list is returned wrapped as a successful LoomResult.
 */
package com.zalmevel.loom.monitor.controller;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.core.entity.LoomResult;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/loom/monitor")
public class ServletController {

    private static final Logger log = LoggerFactory.getLogger(ServletController.class);

    @Autowired
    private ServletContext servletContext;

    @GetMapping("/servletList")
    public LoomResult<List<Map<String, Object>>> servletList() {
        List<Map<String, Object>> mapList = Lists.newArrayList();
        // getServletRegistrations returns a map keyed by servlet name; only its values are read,
        // in the map's own iteration order.
        for (ServletRegistration registration : servletContext.getServletRegistrations().values()) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("name", registration.getName());
            map.put("className", registration.getClassName());
            // Mappings stay as the collection the registration returns, so each entry may hold
            // zero or more URL patterns.
            map.put("mappings", registration.getMappings());
            mapList.add(map);
        }
        // A context with no registrations still yields success, with an empty list.
        return LoomResult.success(mapList);
    }

}
