/*
 * Host endpoints under the sapi prefix, all admitted for service loom-test, that answer with what
 * reached them. Every handler bumps HITS and goes through echo. echo reports five selected
 * headers, all cookies, the raw query string, the first value of each parameter and any JSON body.
 * The GET and form handlers pass a null body, and only the JSON POST passes one. Tests read HITS
 * to tell whether a call got through.
 */
package com.zalmevel.seconddev.admittance;

import com.zalmevel.loom.admittance.annotation.WeaSecondSapiAdmittance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

// the host's sapi endpoints that seconddev code calls; each answers what reached it
@RestController
@RequestMapping("/sapi/loomtest/admittance")
@WeaSecondSapiAdmittance(serviceName = "loom-test")
public class AdmittanceSapiController {
    /**
     * Static and shared by every request; nothing here resets it.
     */
    public static final AtomicInteger HITS = new AtomicInteger();

    @GetMapping("/echo")
    public Map<String, Object> get(HttpServletRequest request) {
        return echo(request, null);
    }

    @PostMapping("/echo")
    public Map<String, Object> post(HttpServletRequest request, @RequestBody Map<String, Object> body) {
        return echo(request, body);
    }

    @PostMapping("/form")
    public Map<String, Object> form(HttpServletRequest request) {
        return echo(request, null);
    }

    @GetMapping("/secret")
    public Map<String, Object> secret(HttpServletRequest request) {
        return echo(request, null);
    }

    private Map<String, Object> echo(HttpServletRequest request, Map<String, Object> body) {
        HITS.incrementAndGet();
        Map<String, Object> echo = new HashMap<>();
        for (String name : new String[]{"tenantKey", "eteamsId", "employeeId", "traceid", "secondevForwardFlag"}) {
            // Headers that did not arrive are stored as null.
            echo.put(name, request.getHeader(name));
        }
        Map<String, String> cookies = new HashMap<>();
        // getCookies returns null when the request has none, so an empty array keeps the cookie
        // map empty.
        Arrays.stream(request.getCookies() == null ? new Cookie[0] : request.getCookies())
                .forEach(c -> cookies.put(c.getName(), c.getValue()));
        echo.put("cookies", cookies);
        // The raw query string, which is null when the URL has none.
        echo.put("query", request.getQueryString());
        Map<String, String> params = new HashMap<>();
        // Keeps only the first value of each parameter, so a=1&a=2 reports "1". Form fields of a
        // POST are included as well.
        request.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
        echo.put("params", params);
        echo.put("body", body);
        return echo;
    }
}
