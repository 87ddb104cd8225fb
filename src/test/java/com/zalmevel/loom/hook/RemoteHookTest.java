/*
 * Tests hooks that a remote configuration binds per tenant to RemoteController. Some tests go
 * through HTTP with a tenantKey header. Others build a LoomMethodParam by hand, bind a mock
 * request to the thread and call MethodUtil.invokeRemoteBeforeMethod directly. They restore the
 * static LoomContext.remoteUrl and the request attributes in finally blocks, since both are shared
 * across tests. One test overrides the loom.stub.remote.hooks property and then clears it before
 * running init again.
 */
package com.zalmevel.loom.hook;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.TestApplication;
import com.zalmevel.loom.context.cache.LoomContext;
import com.zalmevel.loom.context.cache.LoomLogger;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.common.vo.factory.LoomMethodParamFactory;
import com.zalmevel.seconddev.remote.RemoteController;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class RemoteHookTest {

    /**
     * Joinpoint key of the echo handler in the form Class#method(ParamTypes).
     */
    private static final String ECHO = "com.zalmevel.seconddev.remote.RemoteController#echo(String)";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Environment environment;

    @Test
    void remoteHooksRunForTheirTenantOnly() {
        // For t1 both remote hooks take part, giving echo:a-rb-ra. t2 gets the handler's plain
        // answer.
        assertThat(getWithTenant("/seconddev/remote/echo?q=a", "t1")).isEqualTo("echo:a-rb-ra");
        assertThat(getWithTenant("/seconddev/remote/echo?q=a", "t2")).isEqualTo("echo:a");
    }

    @Test
    @SuppressWarnings("unchecked")
    void monitorListsRemoteHooksUnderTheHandlerMethod() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) rest.getForObject("/api/loom/monitor/list", Map.class).get("data");
        // At least one entry must describe the before hook on echo, with its hook method and
        // tenant scope t1.
        assertThat(list).anySatisfy(m -> {
            assertThat(m.get("type")).isEqualTo("REMOTE_BEFORE");
            assertThat(m.get("joinpoint")).isEqualTo(ECHO);
            assertThat(m.get("method")).isEqualTo("com.zalmevel.seconddev.remote.RemoteHooks#before");
            assertThat(m.get("tenantScope")).isEqualTo("t1");
        });
        assertThat(list).anySatisfy(m -> assertThat(m.get("type")).isEqualTo("REMOTE_AFTER"));
    }

    @Test
    void agentInitFetchesTheConfigurationAgainAndEnhancesNewMethods() {
        String hooks = environment.getProperty("loom.stub.remote.hooks");
        assertThat(getWithTenant("/seconddev/remote/later?q=a", "t1")).isEqualTo("later:a");
        // Inserts a new after entry for /seconddev/remote/later and tenant t1 at the front of the
        // "after" object, keeping the existing entries. A system property takes precedence over
        // application properties in the Spring environment.
        System.setProperty("loom.stub.remote.hooks", hooks.replace("\"after\":{", "\"after\":{\"/seconddev/remote/later\":{\"t1\":[\"com.zalmevel.seconddev.remote.RemoteHooks#after\"]},"));
        try {
            // init fetches the configuration again and enhances the newly named handler.
            rest.getForObject("/api/loom/monitor/agent/init", Map.class);
            assertThat(getWithTenant("/seconddev/remote/later?q=a", "t1")).isEqualTo("later:a-ra");
        } finally {
            // Clearing the property and running init again restores the original hooks for the
            // other tests.
            System.clearProperty("loom.stub.remote.hooks");
            rest.getForObject("/api/loom/monitor/agent/init", Map.class);
        }
    }

    @Test
    void remoteServerIsCalledOnlyWithAUrl() throws Exception {
        LoomMethodParam param = LoomMethodParamFactory.getParam(RemoteController.class.getMethod("echo", String.class));
        // The arguments are set directly, as if echo had been called with "a".
        param.invocationArguments = new Object[] {"a"};
        String url = LoomContext.remoteUrl;
        // A mock request is bound to the current thread for the direct call and reset in finally,
        // so it does not leak into other tests.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            // A sign made unique by the nanosecond clock keeps this test's logs apart from all
            // others.
            LoomLogger.initLog("remote-test@" + System.nanoTime());
            // With an empty remote URL nothing is logged, so the logs read "[]". Once the real URL
            // is back, the before call logs its joinpoint.
            LoomContext.remoteUrl = "";
            MethodUtil.invokeRemoteBeforeMethod(param);
            assertThat(remoteLogs()).isEqualTo("[]");
            LoomContext.remoteUrl = url;
            MethodUtil.invokeRemoteBeforeMethod(param);
            assertThat(remoteLogs()).contains("remote before: " + ECHO);
        } finally {
            LoomContext.remoteUrl = url;
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void remoteParametersOfPrimitiveTypesAreTakenOver() throws Exception {
        LoomMethodParam param = LoomMethodParamFactory.getParam(RemoteController.class.getMethod("sum", int.class, int.class));
        Object[] args = {1, 2};
        param.invocationArguments = args;
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            MethodUtil.invokeRemoteBeforeMethod(param);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        // After the call the arguments are a new array, yet the int values 1 and 2 are kept
        // unchanged.
        assertThat(param.invocationArguments).isNotSameAs(args).containsExactly(1, 2);
    }

    private String remoteLogs() {
        // /loom/getLogs takes the sign in a JSON body and answers the logs kept under it.
        JSONObject sign = new JSONObject();
        sign.put("sign", LoomLogger.getSign());
        return rest.postForObject("/loom/getLogs", sign, String.class);
    }

    private String getWithTenant(String url, String tenantKey) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("tenantKey", tenantKey);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }
}
