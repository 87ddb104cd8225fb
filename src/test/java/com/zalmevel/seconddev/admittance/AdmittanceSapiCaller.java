/*
 * Exposes one GET endpoint that makes three calls to the host's sapi endpoints through
 * SecondSapiUtil. They are a GET with a query map, a JSON POST and a form POST. It returns their
 * decoded answers under get, json and form. The traceId header is put into the MDC for the
 * duration of those calls, so the echoed headers can be compared with it.
 */
package com.zalmevel.seconddev.admittance;

import com.zalmevel.loom.admittance.util.SecondSapiUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

// seconddev code calling the host's sapi endpoints within a request of its own
@RestController
public class AdmittanceSapiCaller {
    @Autowired
    private SecondSapiUtil secondSapiUtil;

    @GetMapping("/api/loomtest/admittance/call")
    public Map<String, Object> call(@RequestHeader("traceId") String traceId) {
        // the platform's trace filter puts the trace id into the MDC
        MDC.put("traceId", traceId);
        try {
            // A LinkedHashMap keeps a before b, giving a stable query order.
            Map<String, Object> query = new LinkedHashMap<>();
            query.put("a", 1);
            query.put("b", "x");
            Map<String, Object> result = new HashMap<>();
            result.put("get", secondSapiUtil.getSapiForObj("/sapi/loomtest/admittance/echo", query, MediaType.APPLICATION_JSON, Map.class));
            result.put("json", secondSapiUtil.postSapiForObj("/sapi/loomtest/admittance/echo", Map.of("k", "v"), MediaType.APPLICATION_JSON, Map.class));
            result.put("form", secondSapiUtil.postSapiForForm("/sapi/loomtest/admittance/form", Map.of("f", "1"), Map.class));
            return result;
        } finally {
            // Removed in finally so the trace id does not linger on the worker thread for later
            // requests.
            MDC.remove("traceId");
        }
    }
}
