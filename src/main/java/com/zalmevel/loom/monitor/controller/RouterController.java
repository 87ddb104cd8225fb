/*
 * Maps requests for /loom/console to the view named "console", so the console page is rendered by
 * the configured view resolver.
 */
package com.zalmevel.loom.monitor.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class RouterController {

    @RequestMapping("/loom/console")
    public String console() {
        return "console";
    }

}
