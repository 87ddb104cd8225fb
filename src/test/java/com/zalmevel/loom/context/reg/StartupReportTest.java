/*
 * Checks the three startup reports of LoomAgentApplicationRunner by calling its report methods
 * directly and then reading back what was logged. message finds the last captured stdout line that
 * names a queue, Base64-decodes and gunzips its payload, and parses it as JSON. mine narrows each
 * report's list to entries whose key starts with a test prefix, so entries from other scanned code
 * do not disturb the assertions. All three runner calls come before any read, so each queue has a
 * line to find.
 */
package com.zalmevel.loom.context.reg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.api.enums.WeaHookModuleInfo;
import com.zalmevel.loom.context.domain.WeaHookCommonRequest;
import com.zalmevel.loom.engine.agent.LoomAgentApplicationRunner;
import com.zalmevel.seconddev.reg.EHookApi;
import com.zalmevel.seconddev.reg.EHookApiMethod;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The reports LoomAgentApplicationRunner sends at start, read from the log of the queue stand-in.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class StartupReportTest {

    @Autowired
    private LoomAgentApplicationRunner runner;

    @Test
    void reportsCarryTheScannedHookDefinitionsApisAndModeHooksEncoded(CapturedOutput output) {
        // These three calls must run before any message is read. message throws an AssertionError
        // when no line for a queue was logged, so dropping a call fails the matching check.
        runner.updateHook();
        runner.insertWeaHookApiInfoCache();
        runner.insertLoomMethodsInCache();

        JSONObject def = message(output, "ECODE_TASK_QUEUE_UPDATE_HOOK_DEF_QUEUE");
        assertEquals("loom-test", def.getStr("applicationName"));
        // Filtering on the code prefix keeps only the two test definitions, whatever else the scan
        // picks up. Sorting makes the comparison independent of list order.
        List<JSONObject> defs = mine(def.getJSONArray("hookInfoList").toList(JSONObject.class), "code", "loomtest_e_def");
        assertEquals(Arrays.asList("loomtest_e_def_a", "loomtest_e_def_b"),
                defs.stream().map(d -> d.getStr("code")).sorted().collect(Collectors.toList()));
        JSONObject defA = defs.stream().filter(d -> "loomtest_e_def_a".equals(d.getStr("code"))).findFirst().get();
        // All seven fields are compared as one list, so a mismatch shows every field at once.
        // moduleNameLabelId is read with getInt, so the label id must be an integer in the JSON.
        assertEquals(Arrays.asList(WeaHookModuleInfo.MEETING.getModuleName(), WeaHookModuleInfo.MEETING.getAppName(),
                        WeaHookModuleInfo.MEETING.getLabelId(), "loom-test", "e", "def a", WeaHookCommonRequest.class.getName()),
                Arrays.asList(defA.getStr("moduleName"), defA.getStr("appName"), defA.getInt("moduleNameLabelId"),
                        defA.getStr("serviceName"), defA.getStr("owner"), defA.getStr("desc"), defA.getStr("requestClassPath")));

        JSONObject api = message(output, "ECODE_TASK_QUEUE_UPDATE_HOOK_API_QUEUE");
        // Each API entry is reduced to class#method#code. The prefix "loomtest_e_api" also matches
        // "loomtest_e_api_m", which is how the EHookApiMethod entry passes the filter.
        Set<String> apis = mine(api.getJSONArray("hookApiInfoSet").toList(JSONObject.class), "codeStr", "loomtest_e_api").stream()
                .map(a -> a.getStr("clazzName") + "#" + a.getStr("methodName") + "#" + a.getStr("codeStr")).collect(Collectors.toSet());
        // A set is compared, so the order and duplicates of the reported entries do not matter.
        assertEquals(new HashSet<>(Arrays.asList(EHookApi.class.getName() + "#submit#loomtest_e_api",
                EHookApi.class.getName() + "#approve#loomtest_e_api", EHookApiMethod.class.getName() + "#reject#loomtest_e_api_m")), apis);

        JSONObject mode = message(output, "ECODE_TASK_QUEUE_UPDATE_MODE_HOOK_QUEUE");
        // Mode hooks are selected by exact hookPath rather than by prefix. The two paths together
        // must give exactly six entries.
        List<JSONObject> regHooks = mode.getJSONArray("modeHooks").toList(JSONObject.class).stream()
                .filter(m -> Arrays.asList("loomtestE_submit", "loomtest_e_code").contains(m.getStr("hookPath"))).collect(Collectors.toList());
        assertEquals(6, regHooks.size());
        regHooks.forEach(m -> assertEquals(Arrays.asList("loom-test", "reg_hook"), Arrays.asList(m.getStr("serviceName"), m.getStr("hookType"))));
    }

    /**
     * An entry without the key counts as an empty string, so it is dropped for any non-empty
     * prefix.
     */
    private static List<JSONObject> mine(List<JSONObject> entries, String key, String prefix) {
        return entries.stream().filter(e -> e.getStr(key, "").startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * The last message logged for the queue: gzip + Base64 of a JSON text.
     */
    private static JSONObject message(CapturedOutput output, String queue) {
        // For a queue Q the marker is "queue:Q, message:". Whatever follows it on the line,
        // trimmed, is the encoded payload.
        String marker = "queue:" + queue + ", message:";
        // Splitting on \R handles any line break. A reduce that keeps b yields the last matching
        // line, so a later send to the same queue wins over an earlier one.
        String line = Arrays.stream(output.getOut().split("\\R")).filter(l -> l.contains(marker)).reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("nothing sent to " + queue));
        String encoded = line.substring(line.indexOf(marker) + marker.length()).trim();
        // The payload is unpacked in reverse of how it was built: Base64 to bytes, gunzip as UTF-8
        // text, then parse as a JSON object.
        return JSONUtil.parseObj(ZipUtil.unGzip(Base64.decode(encoded), "UTF-8"));
    }
}
