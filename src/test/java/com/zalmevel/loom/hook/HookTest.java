/*
 * Spring Boot tests of the local hooks that GreetHook puts on GreetService and on URL handlers
 * under /seconddev/hook. Each test calls the hooked service or a URL and checks how the advice
 * changed arguments, results or exceptions. Some tests also switch an advice on and off, send
 * tenant headers, read the log queue output, or reset and re-init the agent through the monitor
 * endpoints. The expected strings encode the advice effects: "bob" becoming "hello BOB!" shows
 * that both the before and the after advice took part.
 */
package com.zalmevel.loom.hook;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.context.cache.LoomLogger;
import com.zalmevel.seconddev.hook.GreetHook;
import com.zalmevel.seconddev.hook.GreetService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class HookTest {

    @Autowired
    private GreetService greetService;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void beforeChangesArgumentAndAfterChangesResult() {
        assertThat(greetService.greet("bob")).isEqualTo("hello BOB!");
        // The proxy the advice saw is the injected bean itself.
        assertThat(GreetHook.lastProxy).isSameAs(greetService);
        // No log entry is left under the current sign after the call.
        assertThat(LoomLogger.logs).doesNotContainKey(LoomLogger.getSign());
    }

    @Test
    void thrownAdviceGetsTheTargetsException() {
        assertThatThrownBy(() -> greetService.fail("boom")).isInstanceOf(IllegalStateException.class);
        assertThat(GreetHook.lastThrown).hasMessage("boom");
    }

    @Test
    void urlHookRunsOnTheHandlerMappedThere() {
        assertThat(rest.getForObject("/seconddev/hook/echo?q=a", String.class)).isEqualTo("url:a");
        // one handler at two URLs keeps the advice of both
        assertThat(rest.getForObject("/seconddev/hook/twice?q=a", String.class)).isIn("a12", "a21");
    }

    @Test
    void adviceTakingFewerArgumentsChangesOnlyThoseItTakes() {
        // Only the first argument is wrapped in angle brackets, matching an advice that takes one
        // of the two arguments.
        assertThat(greetService.join("a", "b")).isEqualTo("<a>+b");
    }

    @Test
    void adviceRunInHookOrderPlusAdviceOrder() {
        // In x12 the advice that appends 1 runs before the one that appends 2.
        assertThat(greetService.order("x")).isEqualTo("x12");
    }

    @Test
    void switchedOffAdviceRunsOnlyWhileSwitchedOn() {
        assertThat(greetService.switched("x")).isEqualTo("x");
        // Method key in the form Class#method(ParamTypes), with the parameter type written as
        // shown.
        String method = "com.zalmevel.seconddev.hook.GreetHook#off(Holder<String>)";
        updateStatus(method, true);
        // With the status on, the advice makes the result "on". Switching it off restores the
        // plain answer, so the status is read on each call.
        assertThat(greetService.switched("x")).isEqualTo("on");
        updateStatus(method, false);
        assertThat(greetService.switched("x")).isEqualTo("x");
    }

    @Test
    void tenantKeysLimitAdviceToTheirTenants() {
        // Only tenant t1 gets the suffix; t2 passes through unchanged.
        assertThat(getWithTenant("/seconddev/hook/tenant?q=a", "t1")).isEqualTo("a-t1");
        assertThat(getWithTenant("/seconddev/hook/tenant?q=a", "t2")).isEqualTo("a");
    }

    @Test
    void adviceWithEnableLogSendsItsLogRecord(CapturedOutput output) throws InterruptedException {
        greetService.greet("log");
        // The log is sent in the background, so the test polls up to 50 × 100 ms for its text
        // before asserting.
        for (int i = 0; i < 50 && !output.getOut().contains("upper"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains("ECODE_TASK_QUEUE_HOOK_LOG_QUEUE").contains("upper");
    }

    @Test
    @SuppressWarnings("unchecked")
    void enhanceListNamesEnhancedClassesAndResetRestoresThem() {
        Map<String, Object> list = rest.getForObject("/api/loom/monitor/agent/enhanceList", Map.class);
        assertThat((List<String>) ((Map<String, Object>) list.get("data")).get("list")).contains(GreetService.class.getName());
        // reset removes the enhancement, after which greet answers without hooks. init applies the
        // hooks again, and running it last leaves the shared context hooked for the other tests.
        rest.getForObject("/api/loom/monitor/agent/reset", Map.class);
        assertThat(greetService.greet("bob")).isEqualTo("hello bob");
        rest.getForObject("/api/loom/monitor/agent/init", Map.class);
        assertThat(greetService.greet("bob")).isEqualTo("hello BOB!");
    }

    private void updateStatus(String method, boolean status) {
        // type LOCAL_BEFORE names the kind of advice being switched. The endpoint must answer 200.
        Map<?, ?> res = rest.postForObject("/api/loom/monitor/updateStatus?type=LOCAL_BEFORE&method={m}&status={s}",
                null, Map.class, method, status);
        assertThat(res.get("code")).isEqualTo(200);
    }

    private String getWithTenant(String url, String tenantKey) {
        HttpHeaders headers = new HttpHeaders();
        // The tenant travels in the tenantKey header.
        headers.set("tenantKey", tenantKey);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }
}
