/*
 * Checks the registry LoomRegHookContainer builds from the annotated hook classes, in two shapes.
 * Reg hooks are looked up by async flag, module and event; wea hooks are looked up by sync flag
 * and code; each list is sorted by order. The test also calls the hooks' handle methods and reads
 * the monitor list endpoint to confirm each hook is registered once. The lookups are static, so
 * the test reads the same registry the running host uses.
 */
package com.zalmevel.loom.context.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.api.enums.WeaHookModuleInfo;
import com.zalmevel.loom.context.container.LoomRegHookContainer;
import com.zalmevel.loom.context.domain.WeaHookCommonRequest;
import com.zalmevel.loom.context.domain.WeaHookCommonResponse;
import com.zalmevel.loom.context.domain.WeaHookCommonSubResponse;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;
import com.zalmevel.loom.context.register.RegHookEvent;
import com.zalmevel.seconddev.reg.ERegHookAsync;
import com.zalmevel.seconddev.reg.ERegHookFirst;
import com.zalmevel.seconddev.reg.ERegHookSecond;
import com.zalmevel.seconddev.reg.ERegHookTwinA;
import com.zalmevel.seconddev.reg.ERegHookTwinB;
import com.zalmevel.seconddev.reg.EWeaHookAsync;
import com.zalmevel.seconddev.reg.EWeaHookFirst;
import com.zalmevel.seconddev.reg.EWeaHookSecond;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LoomRegHookContainerTest {
    private static final String CODE = "loomtest_e_code";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void regHooksAreRegisteredOnceUnderModuleAndEventInOrderWithTheirSettings() {
        // false asks for the synchronous list of module loomtestE, event submit.
        List<AbstractRegHookEvent> sync = LoomRegHookContainer.getModuleRegHookMap(false, "loomtestE", "submit");
        // Sorted by order: ERegHookFirst has order 1 and ERegHookSecond has order 2.
        assertEquals(Arrays.asList(ERegHookFirst.class.getName(), ERegHookSecond.class.getName()),
                sync.stream().map(AbstractRegHookEvent::getSecClazz).collect(Collectors.toList()));
        // Each handler prefixes its input with its own name.
        assertEquals(Arrays.asList("first:x", "second:x"), sync.stream().map(h -> h.handle("x")).collect(Collectors.toList()));
        AbstractRegHookEvent first = sync.get(0);
        AbstractRegHookEvent second = sync.get(1);
        // @RegHookExec registers as @RegHook does
        assertEquals(Arrays.asList(1, "all_teams", false, true), Arrays.asList(first.getOrder(), first.getExec_tks(), first.isEnableLog(), first.isStatus()));
        // These are the values of ERegHookSecond; its tenant scope is t1,t2 where the first hook
        // had all_teams.
        assertEquals(Arrays.asList("loomtestE", "submit", 2, "e second", false, true, "t1,t2"), Arrays.asList(second.getEventModule(),
                second.getEventName(), second.getOrder(), second.getDescr(), second.isAsync(), second.isStatus(), second.getExec_tks()));

        // true asks for the asynchronous list of the same module and event.
        List<AbstractRegHookEvent> async = LoomRegHookContainer.getModuleRegHookMap(true, "loomtestE", "submit");
        // There is one async hook, listed even though its status is false.
        assertEquals(1, async.size());
        assertEquals(Arrays.asList(ERegHookAsync.class.getName(), true, false),
                Arrays.asList(async.get(0).getSecClazz(), async.get(0).isAsync(), async.get(0).isStatus()));

        // An unknown event or module yields an empty list, not null.
        assertTrue(LoomRegHookContainer.getModuleRegHookMap(false, "loomtestE", "none").isEmpty());
        assertTrue(LoomRegHookContainer.getModuleRegHookMap(false, "loomtestNone", "submit").isEmpty());
    }

    @Test
    void weaHooksAreRegisteredUnderTheirCodeInTheSyncOrAsyncListSortedByOrder() {
        // Here true means the sync list, the opposite of getModuleRegHookMap, where true asks for
        // async.
        List<RegHookEvent> sync = LoomRegHookContainer.getRegHookEventListByCode(true, CODE);
        assertEquals(Arrays.asList(EWeaHookFirst.class.getName(), EWeaHookSecond.class.getName()),
                sync.stream().map(RegHookEvent::getSecClazz).collect(Collectors.toList()));
        WeaHookCommonRequest request = new WeaHookCommonRequest();
        request.setAppInfo(WeaHookModuleInfo.MEETING);
        WeaHookCommonResponse response = new WeaHookCommonResponse();
        // Each handler adds a sub-response to the success list; the first builds its message from
        // the request's app info.
        sync.forEach(h -> h.handle(request, response));
        assertEquals(Arrays.asList("first:weaver-meeting-service", "second"),
                response.getSuccessList().stream().map(WeaHookCommonSubResponse::getMsg).collect(Collectors.toList()));
        RegHookEvent first = sync.get(0);
        // @WeaHookExec registers as @WeaHookReg does
        assertEquals(Arrays.asList(CODE, 1, true, true, "t1", false),
                Arrays.asList(first.getCode(), first.getOrder(), first.isSync(), first.isStatus(), first.getExec_tks(), first.isEnableLog()));

        // false gives the async wea hooks of the same code.
        List<RegHookEvent> async = LoomRegHookContainer.getRegHookEventListByCode(false, CODE);
        assertEquals(Arrays.asList(EWeaHookAsync.class.getName()), async.stream().map(RegHookEvent::getSecClazz).collect(Collectors.toList()));
        // An unknown code yields null here, not an empty list.
        assertNull(LoomRegHookContainer.getRegHookEventListByCode(true, "loomtest_e_none"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void monitorListShowsEachRegHookOnce() {
        // the runner and EventHookScannerListener both ask for the registry at start; another call adds nothing
        LoomRegHookContainer.init();
        // The list is read after the extra init, so it must still show each hook once.
        List<Map<String, Object>> all = (List<Map<String, Object>>) rest.getForObject("/api/loom/monitor/list", Map.class).get("data");
        List<Object> mine = all.stream().filter(m -> "REG_HOOK".equals(m.get("type")) && "loomtestE:submit".equals(m.get("joinpoint")))
                .map(m -> m.get("method")).sorted().collect(Collectors.toList());
        // All three submit hooks appear, including the disabled async one, sorted by class name.
        assertEquals(Arrays.asList(ERegHookAsync.class.getName(), ERegHookFirst.class.getName(), ERegHookSecond.class.getName()), mine);
        // The extra init added no second copy to the registry either.
        assertEquals(2, LoomRegHookContainer.getModuleRegHookMap(false, "loomtestE", "submit").size());
        // two classes with equal annotations are listed each with its own handler
        List<Object> twins = all.stream().filter(m -> "loomtestE:twin".equals(m.get("joinpoint")))
                .map(m -> m.get("method")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(ERegHookTwinA.class.getName(), ERegHookTwinB.class.getName()), twins);
    }
}
