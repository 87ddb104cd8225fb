/*
 * Drives the root filter through HTTP requests to ETestController, whose answer lists the filters
 * that ran, in order. It also reads the monitor's list and status endpoints. Switching a filter on
 * changes state in the Spring context the test classes share, so it is switched back off in
 * finally.
 */
package com.zalmevel.loom.context.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmevel.TestApplication;
import com.zalmevel.seconddev.filter.EDisabledFilter;
import com.zalmevel.seconddev.filter.EFirstFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LoomRootFilterTest {
    private static final String ORDER_URL = "/loomtest/e/filter/order";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void matchingFiltersRunOnceEachByDescendingOrderAndAFailingOneDoesNotStopTheOthers() {
        // failing records its step and then fails, yet second and the controller still run.
        assertEquals(Arrays.asList("first", "failing", "second", "controller"), get(ORDER_URL));
    }

    @Test
    void aFilterReturningFalseStopsOnlyTheUrisItsPatternMatchesWhole() {
        // The stop filter returns false and supplies its own body, so the controller never
        // answers.
        assertEquals("stopped by filter", rest.getForObject("/loomtest/e/filter/stop", String.class));
        // /loomtest/e/filter/stopped begins with the stop URI but is not matched whole, so only
        // the controller step is recorded.
        assertEquals(Arrays.asList("controller"), get("/loomtest/e/filter/stopped"));
    }

    @Test
    void aDisabledFilterRunsOnlyWhileSwitchedOnThroughTheMonitor() {
        String cls = EDisabledFilter.class.getName();
        assertEquals(Arrays.asList("first", "failing", "second", "controller"), get(ORDER_URL));
        assertEquals(200, updateStatus(cls, true).get("code"));
        try {
            // Once switched on, disabled runs after second and before the controller.
            assertEquals(Arrays.asList("first", "failing", "second", "disabled", "controller"), get(ORDER_URL));
        } finally {
            updateStatus(cls, false);
        }
        assertEquals(Arrays.asList("first", "failing", "second", "controller"), get(ORDER_URL));
    }

    @Test
    @SuppressWarnings("unchecked")
    void monitorListShowsEachFilterOnceWithStatusPatternOrderAndTenantScope() {
        get(ORDER_URL);
        List<Map<String, Object>> all = (List<Map<String, Object>>) rest.getForObject("/api/loom/monitor/list", Map.class).get("data");
        List<Map<String, Object>> mine = all.stream().filter(m -> "LOCAL_FILTER".equals(m.get("type"))
                && String.valueOf(m.get("method")).startsWith("com.zalmevel.seconddev.filter.")).collect(Collectors.toList());
        // Five filters live in that package, and each is listed once.
        assertEquals(5, mine.size());
        assertEquals(5, mine.stream().map(m -> m.get("method")).distinct().count());
        Map<String, Object> first = find(mine, EFirstFilter.class.getName());
        // For EFirstFilter, joinpoint is the URL pattern, beside its order, status, tenant scope
        // and description.
        assertEquals(Arrays.asList(ORDER_URL, 10, true, "t1,t2", "e first"),
                Arrays.asList(first.get("joinpoint"), first.get("orderNum"), first.get("status"), first.get("tenantScope"), first.get("descr")));
        Map<String, Object> disabled = find(mine, EDisabledFilter.class.getName());
        // A filter that is off from the start has status and originStatus false and tenant scope
        // ALL.
        assertEquals(Arrays.asList(false, false, "ALL"),
                Arrays.asList(disabled.get("status"), disabled.get("originStatus"), disabled.get("tenantScope")));
    }

    private Map<String, Object> find(List<Map<String, Object>> entries, String method) {
        return entries.stream().filter(m -> method.equals(m.get("method"))).findFirst().orElseThrow(AssertionError::new);
    }

    @SuppressWarnings("unchecked")
    private List<String> get(String url) {
        return rest.getForObject(url, List.class);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> updateStatus(String method, boolean status) {
        // The placeholders are filled from the arguments, so the class name is URL-encoded.
        return rest.postForObject("/api/loom/monitor/updateStatus?type=LOCAL_FILTER&method={m}&status={s}", null, Map.class, method, status);
    }
}
