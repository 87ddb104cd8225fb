/*
 * Checks SecondSapiUtil from two sides. A call to the host's /api endpoint makes it issue get,
 * JSON and form calls to the /sapi echo endpoint, which answers with what it received. Direct
 * calls check URL handling and refusal. AdmittanceSapiController.HITS counts arrivals, so an
 * unchanged count proves that a refused call sent nothing.
 */
package com.zalmevel.loom.admittance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.admittance.util.SecondSapiUtil;
import com.zalmevel.seconddev.admittance.AdmittanceSapiController;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * SecondSapiUtil calling this host's /sapi endpoints (AdmittanceSapiController) over HTTP; the
 * SAPI list of application.properties admits /sapi/loomtest/admittance/echo and /form.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class SecondSapiTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private SecondSapiUtil secondSapiUtil;

    @Test
    @SuppressWarnings("unchecked")
    void admittedCallsReachTheTargetWithTheCallersIdentity() {
        // This is the identity of the caller, which the forwarded calls must carry on.
        HttpHeaders headers = new HttpHeaders();
        headers.set("tenantKey", "t1");
        headers.set("eteamsId", "e1");
        headers.set("employeeId", "u1");
        headers.set("traceId", "tr1");
        headers.set(HttpHeaders.COOKIE, "sid=abc");
        Map<String, Map<String, Object>> result = rest.exchange("/api/loomtest/admittance/call", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class).getBody();

        // Each echo must carry the caller's headers. traceId comes back under the key traceid, and
        // the cookies gain ETEAMSID, taken from eteamsId, beside the caller's own sid.
        for (Map<String, Object> echo : result.values()) {
            assertEquals("t1", echo.get("tenantKey"));
            assertEquals("e1", echo.get("eteamsId"));
            assertEquals("u1", echo.get("employeeId"));
            assertEquals("tr1", echo.get("traceid"));
            assertEquals("forwarded", echo.get("secondevForwardFlag"));
            assertEquals(Map.of("sid", "abc", "ETEAMSID", "e1"), echo.get("cookies"));
        }
        // Per call kind: get turns its params into the query string, JSON sends its body, and form
        // sends form params.
        assertEquals("a=1&b=x", result.get("get").get("query"));
        assertEquals(Map.of("k", "v"), result.get("json").get("body"));
        assertEquals(Map.of("f", "1"), result.get("form").get("params"));
    }

    @Test
    void urlsAreCheckedWithALeadingSlashAndRefusedBeforeAnyCall() {
        // There is no leading slash here; the URL is checked with one added, so it is admitted as
        // the echo URL.
        assertEquals("a=1", secondSapiUtil.getSapiForObj("sapi/loomtest/admittance/echo", Map.of("a", 1),
                MediaType.APPLICATION_JSON, Map.class).get("query"));
        // A value holding &, a space and # arrives as a single parameter, so it is encoded rather
        // than pasted into the query.
        assertEquals(Map.of("a", "x & b=1#"), secondSapiUtil.getSapiForObj("/sapi/loomtest/admittance/echo",
                Map.of("a", "x & b=1#"), MediaType.APPLICATION_JSON, Map.class).get("params"));

        int hits = AdmittanceSapiController.HITS.get();
        RuntimeException e = assertThrows(RuntimeException.class, () -> secondSapiUtil.getSapiForObj(
                "/api/loomtest/admittance/call", Map.of(), MediaType.APPLICATION_JSON, Map.class));
        assertEquals("不允许使用该工具发起非sapi类型的http接口请求", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> secondSapiUtil.postSapiForForm(
                "/sapi/loomtest/admittance/secret", Map.of(), Map.class));
        assertEquals("url:[/sapi/loomtest/admittance/secret]未获得准入允许,不允许调用", e.getMessage());
        // Neither refused call reached the controller.
        assertEquals(hits, AdmittanceSapiController.HITS.get());
    }
}
