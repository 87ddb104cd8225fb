package com.zalmevel.loom.monitor.controller;

import com.google.common.collect.Lists;
import com.zalmevel.loom.core.entity.LoomResult;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/loom/monitor")
public class ServletController {

    private static final Logger log = LoggerFactory.getLogger(ServletController.class);

    @GetMapping("/servletList")
    public LoomResult<List<Map<String, Object>>> servletList() {
        List<Map<String, Object>> mapList = Lists.newArrayList();
        return LoomResult.success(mapList);
    }

}
