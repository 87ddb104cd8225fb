/*
 * Finds the root web application context kept in the request's servlet context, and throws
 * IllegalStateException when none is stored there.
 */
package com.zalmevel.loom.core.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web application context serving a request.
 */
public class WebContextUtils {

    public static WebApplicationContext getWebApplicationContext(HttpServletRequest request) {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext());
    }
}
