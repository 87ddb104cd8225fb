/*
 * Checks SecondRpcUtil.doInvoke against the admitted Dubbo entries. Each call passes a
 * SecondRpcEntity naming service, method, group and version, then a tenant, then parameter types
 * given either as class-name strings or as classes, then the arguments. A refused call must throw
 * with the entity in its message and leave the implementing bean's call counter unchanged. One
 * test switches admittance off through LoomProperties and restores it in finally, because the
 * Spring context is shared by the test classes.
 */
package com.zalmevel.loom.admittance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.admittance.entity.SecondRpcEntity;
import com.zalmevel.loom.admittance.util.SecondRpcUtil;
import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.seconddev.admittance.AdmittanceRpcServiceImpl;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * SecondRpcUtil against the DUBBO and DEFAULT lists of application.properties (served by the
 * LoomHookInfoService stand-in): AdmittanceRpcService#greet(java.lang.String,int) exact,
 * AdmittanceGroupService#ALL for group loom version 1.0, shout in DEFAULT only.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class SecondRpcTest {
    private static final String PKG = "com.zalmevel.seconddev.admittance.";

    @Autowired
    private SecondRpcUtil secondRpcUtil;
    @Autowired
    private AdmittanceRpcServiceImpl rpcService;
    @Autowired
    private LoomProperties loomProperties;

    /**
     * A null group or version stands for an entity without one, as the greet entry has.
     */
    private static SecondRpcEntity entity(String service, String method, String group, String version) {
        SecondRpcEntity entity = new SecondRpcEntity();
        entity.setServiceName(PKG + service);
        entity.setMethodName(method);
        entity.setGroup(group);
        entity.setVersion(version);
        return entity;
    }

    private void refused(SecondRpcEntity entity, Class<?>... types) {
        // The counter is read before the call; if it is equal afterwards, the refusal came before
        // the bean was reached.
        int calls = rpcService.calls.get();
        Exception e = assertThrows(Exception.class, () -> secondRpcUtil.doInvoke(entity, "t1", types, "Ann"));
        assertEquals("未准入的二开rpc接口调用:" + entity, e.getMessage());
        assertEquals(calls, rpcService.calls.get());
    }

    @Test
    void admittedCallReachesTheImplementingBean() throws Exception {
        // The types are given as class-name strings; with a count of 2 the greeting comes back
        // twice.
        String result = secondRpcUtil.doInvoke(entity("AdmittanceRpcService", "greet", null, null), "t1",
                new String[]{"java.lang.String", "int"}, "Ann", 2);
        assertEquals("hi Ann hi Ann", result);
    }

    @Test
    void allEntryAdmitsEveryMethodOfItsServiceForItsGroupAndVersionAndDefaultIsMergedIn() throws Exception {
        assertEquals("pong Ann", secondRpcUtil.doInvoke(entity("AdmittanceGroupService", "ping", "loom", "1.0"), "t1",
                new Class<?>[]{String.class}, "Ann"));
        assertEquals("ANN", secondRpcUtil.doInvoke(entity("AdmittanceRpcService", "shout", null, null), "t1",
                new Class<?>[]{String.class}, "Ann"));

        refused(entity("AdmittanceGroupService", "ping", "loom", "2.0"), String.class);
        // An entity with no group or version does not match the entry admitted for group loom
        // version 1.0.
        refused(entity("AdmittanceGroupService", "ping", null, null), String.class);
        // a service whose name only begins the admitted one's
        refused(entity("AdmittanceGroup", "ping", "loom", "1.0"), String.class);
    }

    @Test
    void unadmittedCallThrowsAndReachesNothing() {
        refused(entity("AdmittanceRpcService", "whisper", null, null), String.class);
        // Admission is by full signature: greet(String) is refused while greet(String,int) is
        // admitted.
        refused(entity("AdmittanceRpcService", "greet", null, null), String.class);
    }

    @Test
    void withAdmittanceSwitchedOffEveryCallPasses() throws Exception {
        loomProperties.setEnableAdmittance(false);
        try {
            // whisper is in no list, yet it passes while the switch is off.
            assertEquals("ann", secondRpcUtil.doInvoke(entity("AdmittanceRpcService", "whisper", null, null), "t1",
                    new Class<?>[]{String.class}, "Ann"));
        } finally {
            loomProperties.setEnableAdmittance(true);
        }
        assertTrue(loomProperties.getEnableAdmittance());
    }
}
