/*
 * Runs the admittance scan against the test host and checks both what it collected and the report
 * it logged. The collected info maps a kind (SAPI or DUBBO) to an application name and then to its
 * entries. The test rebuilds the report from that info plus the application name, encodes it with
 * LoomHookUtil.encodeStr, and expects that exact string in the captured queue line.
 */
package com.zalmevel.loom.admittance;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.json.JSONUtil;
import com.zalmevel.TestApplication;
import com.zalmevel.loom.admittance.scanner.AdmittanceScanner;
import com.zalmevel.loom.context.util.LoomHookUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.util.StopWatch;

/**
 * The admittance report on the UPDATE_SEC_ADMITTANCE queue (the AsyncClient stand-in logs it).
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class AdmittanceScannerTest {
    private static final String PKG = "com.zalmevel.seconddev.admittance.";

    @Autowired
    private AdmittanceScanner scanner;
    @Autowired
    private LoomHookUtil loomHookUtil;

    @Test
    void reportHoldsTheScannedSapiUrlsAndDubboEntriesWithTheApplicationName(CapturedOutput output) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("before");
        scanner.scanAndSendMQ(stopWatch);

        Map<String, Map<String, Set<String>>> info = scanner.getAdmittanceInfo();
        // The secret URL is listed even though the SAPI admittance list leaves it out, so the scan
        // reports every /sapi URL the host serves.
        assertThat(info.get("SAPI").get("loom-test")).containsExactlyInAnyOrder("/sapi/loomtest/admittance/echo",
                "/sapi/loomtest/admittance/form", "/sapi/loomtest/admittance/secret");
        // Dubbo entries read service#method#group#version: the group service is listed as ALL for
        // group loom version 1.0, and greet is listed with its full signature and an empty group
        // and version.
        assertThat(info.get("DUBBO").get("loom-test")).containsExactlyInAnyOrder(
                PKG + "AdmittanceGroupService#ALL#loom#1.0", PKG + "AdmittanceRpcService#greet(java.lang.String,int)##");

        Map<String, Object> report = new HashMap<>();
        report.put("SAPI", info.get("SAPI"));
        report.put("DUBBO", info.get("DUBBO"));
        report.put("applicationName", "loom-test");
        assertThat(output).contains("queue:ECODE_TASK_QUEUE_UPDATE_SEC_ADMITTANCE_QUEUE, message:"
                + loomHookUtil.encodeStr(JSONUtil.toJsonStr(report)));
        // More than one task means the scanner recorded at least one timed step of its own after
        // "before".
        assertThat(stopWatch.getTaskCount()).isGreaterThan(1);
    }
}
