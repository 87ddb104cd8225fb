/*
 * Drives the root interceptor through requests to ETestController. The preHandle steps come back
 * in the response, while the postHandle and afterCompletion steps, which run after the body is
 * produced, are read from Trace.CALLS. Every request carries an X-E-Id header and each recorded
 * call is stored as id:step, so one request's calls can be picked out of the shared list.
 * Switching an interceptor on is undone in finally because the Spring context is shared.
 */
package com.zalmevel.loom.context.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmevel.TestApplication;
import com.zalmevel.seconddev.filter.Trace;
import com.zalmevel.seconddev.interceptor.EDisabledInterceptor;
import com.zalmevel.seconddev.interceptor.EFirstInterceptor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LoomRootInterceptorTest {
    private static final String ORDER_URL = "/loomtest/e/interceptor/order";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void interceptorsRunOnceEachByDescendingOrderAroundTheControllerAndAFailingOneDoesNotStopTheOthers() throws Exception {
        // A fresh id keeps this run's calls apart from those of earlier requests.
        String id = UUID.randomUUID().toString();
        assertEquals(Arrays.asList("first.pre", "failing.pre", "second.pre", "controller"), get(ORDER_URL, id));
        // postHandle runs for first and then second, then afterCompletion runs in the same order;
        // failing has no entry in either.
        List<String> after = Arrays.asList("first.post", "second.post", "first.after", "second.after");
        // afterCompletion runs once the response is written, so it may come after the client has the answer
        for (int i = 0; i < 50 && calls(id).size() < after.size(); i++) {
            Thread.sleep(100);
        }
        // The loop waits up to 50 × 100 ms, 5 seconds, for the four calls before comparing.
        assertEquals(after, calls(id));
    }

    @Test
    void preHandleReturningFalseStopsTheRequestBeforeTheController() {
        // preHandle returning false ends the request with the interceptor's own body instead of
        // the controller's list.
        assertEquals("stopped by interceptor", rest.getForObject("/loomtest/e/interceptor/stop", String.class));
    }

    @Test
    void aDisabledInterceptorRunsOnlyWhileSwitchedOnThroughTheMonitor() {
        String cls = EDisabledInterceptor.class.getName();
        List<String> off = Arrays.asList("first.pre", "failing.pre", "second.pre", "controller");
        // The ids here only tag Trace.CALLS; the assertions read the response body.
        assertEquals(off, get(ORDER_URL, "off"));
        assertEquals(200, updateStatus(cls, true).get("code"));
        try {
            // Once switched on, disabled.pre runs after second.pre and before the controller.
            assertEquals(Arrays.asList("first.pre", "failing.pre", "second.pre", "disabled.pre", "controller"), get(ORDER_URL, "on"));
        } finally {
            updateStatus(cls, false);
        }
        assertEquals(off, get(ORDER_URL, "off"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void monitorListShowsEachInterceptorOnceWithStatusPatternOrderAndTenantScope() {
        get(ORDER_URL, "list");
        // The list is read after a request has gone through the interceptors, so traffic must not
        // add entries to it.
        List<Map<String, Object>> all = (List<Map<String, Object>>) rest.getForObject("/api/loom/monitor/list", Map.class).get("data");
        List<Map<String, Object>> mine = all.stream().filter(m -> "LOCAL_INTERCEPTOR".equals(m.get("type"))
                && String.valueOf(m.get("method")).startsWith("com.zalmevel.seconddev.interceptor.")).collect(Collectors.toList());
        // Five interceptors live in that package, and none is listed twice.
        assertEquals(5, mine.size());
        assertEquals(5, mine.stream().map(m -> m.get("method")).distinct().count());
        Map<String, Object> first = mine.stream().filter(m -> EFirstInterceptor.class.getName().equals(m.get("method")))
                .findFirst().orElseThrow(AssertionError::new);
        // EFirstInterceptor shows its URL pattern as joinpoint, order 10, status on, tenant scope
        // t1 and description "e first".
        assertEquals(Arrays.asList(ORDER_URL, 10, true, "t1", "e first"),
                Arrays.asList(first.get("joinpoint"), first.get("orderNum"), first.get("status"), first.get("tenantScope"), first.get("descr")));
    }

    private List<String> calls(String id) {
        // Keeps the calls tagged with the id and strips the prefix: with id abc, "abc:first.post"
        // becomes "first.post".
        return Trace.CALLS.stream().filter(c -> c.startsWith(id + ":")).map(c -> c.substring(id.length() + 1))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<String> get(String url, String id) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-E-Id", id);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), List.class).getBody();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> updateStatus(String method, boolean status) {
        return rest.postForObject("/api/loom/monitor/updateStatus?type=LOCAL_INTERCEPTOR&method={m}&status={s}", null, Map.class, method, status);
    }
}
