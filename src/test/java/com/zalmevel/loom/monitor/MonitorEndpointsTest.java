/*
 * Drives the loom operator endpoints over HTTP with TestRestTemplate against the app running on
 * its defined port, reading each JSON reply as a Map. The helpers get, data and post wrap the
 * calls, and data also asserts a 200 code and returns the data field. entry and handler each read
 * one row from the list and matchUrl endpoints. Several tests change shared state, such as a
 * hook's status, the enhanced bytecode, or files beside the classpath root and loom's jar. They
 * restore that state or delete their files in finally blocks, because every test shares one
 * running context.
 */
package com.zalmevel.loom.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.SecureUtil;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.core.TestJars;
import com.zalmevel.loom.monitor.service.LoomModeHookService;
import com.zalmevel.loom.monitor.util.LoomUtil;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.seconddev.interceptor.EFirstInterceptor;
import com.zalmevel.seconddev.monitor.MonitorHook;
import com.zalmevel.seconddev.monitor.MonitorSpareBean;
import com.zalmevel.seconddev.monitor.MonitorTarget;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The operator endpoints under /api/loom, each through the running test host.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@SuppressWarnings("unchecked")
class MonitorEndpointsTest {

    private static final String TARGET = MonitorTarget.class.getName();

    @Autowired
    private TestRestTemplate rest;

    /**
     * Called directly, not over HTTP, by the second-dev jar info test.
     */
    @Autowired
    private LoomModeHookService loomModeHookService;

    /**
     * Fills URI template variables such as {c} from args in order and decodes the JSON body as a
     * raw Map. No status check is made, so error replies come back for the caller to inspect.
     */
    private Map<String, Object> get(String url, Object... args) {
        return rest.getForObject(url, Map.class, args);
    }

    /**
     * Asserts the reply's code field is 200 and shows the whole reply if it is not. It then
     * returns the data field cast to whatever T the caller assigns it to, so a wrong type surfaces
     * as ClassCastException at the caller.
     */
    private <T> T data(String url, Object... args) {
        Map<String, Object> res = get(url, args);
        assertEquals(200, res.get("code"), String.valueOf(res));
        return (T) res.get("data");
    }

    /** posts the name, value pairs as a form */
    private Map<String, Object> post(String url, Object... nameValues) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Reads the arguments as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last name. Each value is stringified, so false
        // becomes "false" and null becomes "null".
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add((String) nameValues[i], String.valueOf(nameValues[i + 1]));
        }
        // Posting a MultiValueMap makes RestTemplate encode the body as a form rather than JSON.
        return rest.postForObject(url, form, Map.class);
    }

    /**
     * Sends type, method and status as form fields and returns the raw reply so refusals can be
     * checked. For example, updateStatus("LOCAL_BEFORE", hook, false) posts status=false.
     */
    private Map<String, Object> updateStatus(String type, String method, boolean status) {
        return post("/api/loom/monitor/updateStatus", "type", type, "method", method, "status", status);
    }

    /**
     * Decodes a Base64 string field of a reply; a non-string value throws ClassCastException.
     */
    private static String decode(Object base64) {
        return Base64.decodeStr((String) base64);
    }

    @Test
    void healthOnItsFourPathsAndTheEnvironment() {
        // The same health data is expected on all four prefixes. Only the two svc paths should
        // report svc under serivceName; the others should report null.
        for (String path : Arrays.asList("/api/loom/monitor/health", "/api/svc/loom/monitor/health",
                "/papi/loom/monitor/health", "/papi/svc/loom/monitor/health")) {
            Map<String, Object> health = data(path);
            assertTrue(health.keySet().containsAll(Arrays.asList("maxMemory", "memoryFreeRate", "threadCount", "loomJar")), path);
            // The loomConfig map must match exactly, so any extra key reported by health fails the
            // test.
            assertEquals(Map.of("devLibDir", "target/loom-devlib-test", "devLibDirWatch", "y", "watchIntervalTime", "300"), health.get("loomConfig"));
            assertEquals(path.contains("svc") ? "svc" : null, health.get("serivceName"));
        }
        Map<String, Object> env = data("/api/loom/monitor/env/allConfigValues");
        // The JVM argument, PATH and system property checks compare the endpoint's view with this
        // test JVM's, which holds because the server runs in the same process.
        assertTrue(((List<String>) env.get("jvmArgs")).contains("-Djdk.attach.allowAttachSelf=true"));
        assertEquals(System.getenv("PATH"), ((Map<String, Object>) env.get("env")).get("PATH"));
        assertEquals(System.getProperty("java.version"), ((Map<String, Object>) env.get("systemProps")).get("java.version"));
    }

    @Test
    void listShowsTheHookAndUpdateStatusSwitchesItOrRefusesAnUnknownTypeAndABlankMethod() {
        String hook = MonitorHook.class.getName() + "#before()";
        // entry is called twice here, and each call fetches the list anew.
        assertTrue(entry(hook).get("status").equals(true) && "monitor test".equals(entry(hook).get("descr")), String.valueOf(entry(hook)));
        assertEquals(200, updateStatus("LOCAL_BEFORE", hook, false).get("code"));
        // originStatus must stay true after the switch. The finally block switches the hook back
        // on so that a failed assertion cannot leave it off for later tests.
        try {
            assertEquals(Arrays.asList(false, true), Arrays.asList(entry(hook).get("status"), entry(hook).get("originStatus")));
        } finally {
            updateStatus("LOCAL_BEFORE", hook, true);
        }
        // REG_HOOK is refused with the same code as an unknown type, while a blank method gets a
        // different code.
        assertEquals(Arrays.asList(1000, 1000, 10001), Arrays.asList(
                updateStatus("NO_SUCH_TYPE", hook, true).get("code"), updateStatus("REG_HOOK", hook, true).get("code"),
                updateStatus("LOCAL_BEFORE", " ", true).get("code")));
    }

    /**
     * Fetches the whole list on every call and requires exactly one row for the method, whose type
     * and joinpoint must match the hook's annotation. A duplicate or missing row fails with the
     * full list in the message.
     */
    private Map<String, Object> entry(String method) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) get("/api/loom/monitor/list").get("data");
        List<Map<String, Object>> mine = list.stream().filter(m -> method.equals(m.get("method"))).collect(Collectors.toList());
        assertEquals(1, mine.size(), String.valueOf(list));
        assertEquals(Arrays.asList("LOCAL_BEFORE", TARGET + "#greet(String)"), Arrays.asList(mine.get(0).get("type"), mine.get(0).get("joinpoint")));
        return mine.get(0);
    }

    @Test
    void dependencyListAndGetJarServeTheJarsBesideLoomAndTheXmlOfTheClasspathRoot() throws Exception {
        // The jar goes in the folder holding the file that LoomUtil.getClsInfo reports for Hook,
        // so the dependency listing sees it beside loom.
        File libDir = new File((String) LoomUtil.getClsInfo(Hook.class).get("path")).getParentFile();
        // The jar holds only a manifest with Implementation-Version 1.2.3, which the listing must
        // report as its version.
        Path jar = TestJars.jarWithManifest(libDir.toPath().resolve("_monitortest-dep.jar"), Map.of("Implementation-Version", "1.2.3"), Map.of());
        // An empty resource name resolves to the classpath root directory, which is where the XML
        // must be served from.
        Path root = Paths.get(getClass().getClassLoader().getResource("").toURI());
        Path xml = Files.writeString(root.resolve("monitortest-download.xml"), "<beans/>");
        // Written one level above the root so that a ../ in jarName must be refused.
        Path outside = Files.writeString(root.getParent().resolve("monitortest-outside.xml"), "<beans/>");
        try {
            List<Map<String, Object>> deps = data("/api/loom/monitor/dependencyList");
            Map<String, Object> dep = deps.stream().filter(m -> "_monitortest-dep.jar".equals(m.get("jarName"))).findFirst().orElseThrow();
            assertEquals(Arrays.asList("1.2.3", SecureUtil.md5(jar.toFile())), Arrays.asList(dep.get("version"), dep.get("md5")));
            // Lists this process's open file descriptors through /proc/self/fd, which exists on
            // Linux. The test fails if any descriptor links to the jar, so the listing must close
            // the jar after reading its manifest and md5.
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                assertFalse(fds.anyMatch(fd -> {
                    try {
                        // A descriptor can close between listing and reading, so an IOException
                        // counts as no match.
                        return Files.readSymbolicLink(fd).equals(jar.toRealPath());
                    } catch (IOException e) {
                        return false;
                    }
                }), "the listing left the jar open");
            }

            // Downloads must equal the files on disk byte for byte, both the jar and an XML file
            // from the classpath root.
            assertArrayEquals(Files.readAllBytes(jar), rest.getForObject("/api/loom/monitor/getJar?jarName=_monitortest-dep.jar", byte[].class));
            assertArrayEquals(Files.readAllBytes(xml), rest.getForObject("/api/loom/monitor/getJar?jarName=monitortest-download.xml", byte[].class));
            // Path traversal gets no permission, while a missing jar and a missing txt file both
            // get resource is not found.
            assertEquals(Arrays.asList("no permission", "resource is not found.", "resource is not found."), Arrays.asList(
                    get("/api/loom/monitor/getJar?jarName=../monitortest-outside.xml").get("msg"),
                    get("/api/loom/monitor/getJar?jarName=missing.jar").get("msg"),
                    get("/api/loom/monitor/getJar?jarName=monitortest-download.txt").get("msg")));
        } finally {
            // Cleanup runs even on failure so the extra jar and XML files do not appear in other
            // tests' listings.
            Files.delete(jar);
            Files.delete(xml);
            Files.delete(outside);
        }
    }

    @Test
    void secListGroupsTheLoadedSeconddevClassesByKindAndSecJarClsListReadsTheUnderscoreJars() throws Exception {
        Map<String, Object> sec = (Map<String, Object>) get("/api/loom/monitor/secList").get("data");
        assertTrue(((List<String>) sec.get("classes")).contains(TARGET));
        List<Object> hooks = ((List<Map<String, Object>>) sec.get("loomHook")).stream().map(m -> m.get("name")).collect(Collectors.toList());
        // MonitorHook must appear exactly once among the hook names, and neither the plain target
        // nor the interceptor may appear there.
        assertEquals(1, hooks.stream().filter(MonitorHook.class.getName()::equals).count(), String.valueOf(hooks));
        assertFalse(hooks.contains(TARGET));
        assertFalse(hooks.contains(EFirstInterceptor.class.getName()));

        // The jar goes in the package directory of MonitorTarget on the classpath, named with a
        // leading underscore.
        Path dir = Paths.get(MonitorTarget.class.getResource(".").toURI());
        Path jar = TestJars.jar(dir.resolve("_monitortest-sec.jar"), null, TestJars.classFile(MonitorSpareBean.class));
        try {
            Map<String, Object> res = get("/api/loom/monitor/secJarClsList?baseCls={c}", TARGET);
            // The reply is keyed by jar file name, and each value is a list of class rows; the
            // spare bean must be this jar's only class.
            assertEquals(List.of(MonitorSpareBean.class.getName()), ((List<Map<String, Object>>) res.get("_monitortest-sec.jar"))
                    .stream().map(m -> m.get("name")).collect(Collectors.toList()));
        } finally {
            Files.delete(jar);
        }
    }

    @Test
    void agentEndpointsListDownloadDecompileResetAndInitTheEnhancedClass() {
        // The target must already be enhanced when this test starts.
        assertTrue(((Map<String, List<String>>) data("/api/loom/monitor/agent/enhanceList")).get("list").contains(TARGET));

        ResponseEntity<byte[]> download = rest.getForEntity("/api/loom/monitor/agent/downOriginBytecode?className={c}", byte[].class, TARGET);
        // The download is named after the simple class name plus .class.
        assertEquals("attachment;filename=MonitorTarget.class", download.getHeaders().getFirst("Content-Disposition"));
        // Only the first four bytes are compared against a fixed constant, not the full bytecode.
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE}, Arrays.copyOf(download.getBody(), 4));
        // An empty className gets no permission, while an unknown class name gets no class found.
        assertEquals(Arrays.asList("no permission", "no class found."), Arrays.asList(
                get("/api/loom/monitor/agent/downOriginBytecode?className=").get("msg"),
                get("/api/loom/monitor/agent/originBytecodeStr?className=com.zalmevel.NoSuchClass").get("msg")));

        Map<String, Object> code = data("/api/loom/monitor/agent/originBytecodeStr?className={c}", TARGET);
        assertEquals("MonitorTarget", code.get("className"));
        assertTrue(decode(code.get("decompileContent")).contains("return \"hello \" + name;"));
        assertFalse(decode(code.get("decompileContent")).contains("LoomAspect"));
        assertTrue(decode(code.get("currentDecompileContent")).contains("LoomAspect.before("));
        try {
            // reset returns the names of the classes it reset, after which the current bytecode
            // has no LoomAspect call.
            assertTrue(((List<String>) data("/api/loom/monitor/agent/reset")).contains(TARGET));
            code = data("/api/loom/monitor/agent/originBytecodeStr?className={c}", TARGET);
            assertFalse(decode(code.get("currentDecompileContent")).contains("LoomAspect"));
        } finally {
            // init runs in finally to weave the target again, so later tests still see it enhanced
            // even if the reset checks fail.
            assertTrue(((List<String>) data("/api/loom/monitor/agent/init")).contains(TARGET));
        }
        code = data("/api/loom/monitor/agent/originBytecodeStr?className={c}", TARGET);
        // Rereads the bytecode to confirm that init restored the LoomAspect.before call.
        assertTrue(decode(code.get("currentDecompileContent")).contains("LoomAspect.before("));
    }

    @Test
    void beanEndpointsListDescribeAndRemoveBeans() {
        List<Map<String, Object>> beans = (List<Map<String, Object>>) ((Map<String, Object>) data("/api/loom/monitor/bean/getAllBeanList")).get("beans");
        assertTrue(beans.stream().anyMatch(m -> "monitorTarget".equals(m.get("beanName"))));
        Map<String, Object> methods = data("/api/loom/monitor/bean/methods?beanName=monitorTarget");
        assertEquals(TARGET, methods.get("beanType"));
        // Methods are listed in the same form as java.lang.reflect.Method.toString, with
        // modifiers, return type and fully qualified parameter types.
        assertTrue(((List<String>) methods.get("methods")).contains("public java.lang.String " + TARGET + ".greet(java.lang.String)"));

        // The spare bean stays removed for the rest of the shared context, and describing it
        // afterwards fails with 500.
        assertEquals(true, data("/api/loom/monitor/bean/removeBean?beanName=monitorSpareBean"));
        assertEquals(500, get("/api/loom/monitor/bean/methods?beanName=monitorSpareBean").get("code"));
        // Removing an unknown bean reports false, with a message that names the bean.
        Map<String, Object> unknown = get("/api/loom/monitor/bean/removeBean?beanName=noSuchBean");
        assertEquals(false, unknown.get("data"));
        assertTrue(String.valueOf(unknown.get("msg")).contains("noSuchBean"));
    }

    @Test
    void handlerMappingsMatchUrlAndServletList() {
        List<Map<String, Object>> mappings = data("/api/loom/monitor/mapping/getHandlerMappings");
        // One mapping row must map the list URL to MonitorController under mapping.urlmapping.
        assertTrue(mappings.stream().anyMatch(m -> "com.zalmevel.loom.monitor.controller.MonitorController".equals(
                ((Map<String, Map<String, Object>>) m.get("mapping")).get("urlmapping").get("/api/loom/monitor/list"))));

        String controller = "com.zalmevel.loom.monitor.controller.";
        // Expected handlers, in order: GET list matches; GET updateStatus matches nothing while
        // POST matches; an empty method still finds the health handler; an unmapped URL gives
        // null.
        assertEquals(Arrays.asList(controller + "MonitorController#list(String)", null, controller + "MonitorController#updateStatus(String, String, Boolean)",
                        controller + "HealthController#index(String)", null),
                Arrays.asList(handler("/api/loom/monitor/list", "GET"), handler("/api/loom/monitor/updateStatus", "GET"),
                        handler("/api/loom/monitor/updateStatus", "POST"), handler("/api/svc/loom/monitor/health", ""),
                        handler("/loomtest/monitor/nothing", "GET")));

        List<Map<String, Object>> servlets = data("/api/loom/monitor/servletList");
        // The dispatcher servlet row must be exactly this name, this class and a single / mapping.
        assertTrue(servlets.contains(Map.of("name", "dispatcherServlet", "className", "org.springframework.web.servlet.DispatcherServlet",
                "mappings", List.of("/"))), String.valueOf(servlets));
    }

    /**
     * Asserts that the endpoint echoes the url and method it was given, then returns the handler,
     * which is null when nothing matched.
     */
    private Object handler(String url, String method) {
        Map<String, Object> res = data("/api/loom/monitor/mapping/matchUrl?url={u}&method={m}", url, method);
        assertEquals(Arrays.asList(url, method), Arrays.asList(res.get("url"), res.get("method")));
        return res.get("handler");
    }

    @Test
    void secondevDubboConfigXmlIsCreatedListedAndUpdatedOnlyWithTheCurrentMd5() throws Exception {
        Path root = Paths.get(getClass().getClassLoader().getResource("").toURI());
        Path xml = root.resolve("applicationContext-monitortest-secondev-dubbo.xml");
        String base = "/api/loom/resource/config/";
        try {
            // The call for module monitortest leaves the XML at the classpath root, and its md5
            // and decoded content must match that file.
            Map<String, Object> created = data(base + "getSecDubboConfigXml?moduleName=monitortest");
            assertEquals(Arrays.asList(SecureUtil.md5(xml.toFile()), Files.readString(xml)), Arrays.asList(created.get("md5"), decode(created.get("content"))));

            String content = "<beans xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\">\n"
                    + "\t<dubbo:service ref=\"a\" interface=\"com.x.A\" />\n</beans>";
            // A wrong md5 is refused with code 10010 and the file's current md5 in data.
            Map<String, Object> stale = post(base + "updateSecDubboConfigXml", "moduleName", "monitortest", "md5", "stale", "content", Base64.encode(content));
            assertEquals(10010, stale.get("code"));
            assertEquals(created.get("md5"), ((Map<String, Object>) stale.get("data")).get("md5"));
            // With the md5 from the first call the update succeeds, and the file then holds
            // exactly the new content.
            assertEquals(true, post(base + "updateSecDubboConfigXml", "moduleName", "monitortest", "md5", created.get("md5"), "content", Base64.encode(content)).get("data"));
            assertEquals(content, Files.readString(xml, StandardCharsets.UTF_8));

            // The list parses each dubbo:service element into a map of its attributes; the entry
            // is found by file name.
            List<Map<String, Object>> configs = data(base + "dubboConfigList");
            Map<String, Object> listed = configs.stream().filter(m -> xml.getFileName().toString().equals(m.get("name"))).findFirst().orElseThrow();
            assertEquals(List.of(Map.of("ref", "a", "interface", "com.x.A")), listed.get("data"));

            String configData = "[{\"ref\":\"a\",\"interface\":\"com.x.A\",\"group\":\"g\"}]";
            // The stale md5 gets a refresh message. The listed md5 used next is the md5 of the
            // file after the earlier update.
            assertEquals("config file has changed, please refresh.",
                    post(base + "updateDubboConfig", "configName", xml.getFileName(), "md5", "stale", "configData", configData).get("msg"));
            assertEquals(true, post(base + "updateDubboConfig", "configName", xml.getFileName(), "md5", listed.get("md5"), "configData", configData).get("data"));
            // Parses the file on disk directly to confirm that the group attribute was written.
            assertEquals(List.of(Map.of("ref", "a", "interface", "com.x.A", "group", "g")), LoomUtil.parseDubboRpcConfig(Files.readString(xml)));
        } finally {
            // Uses deleteIfExists because the file may never have been created if the first call
            // failed.
            Files.deleteIfExists(xml);
        }
    }

    @Test
    void aClassFindsItsJarInAFolderWhoseNameHasASpace() throws Exception {
        // The folder name contains a space, which appears as %20 in the jar URL, so PathUtil must
        // turn it back into the real path.
        Path jar = TestJars.jar(Paths.get("target/monitortest jars/spare.jar"), null, TestJars.classFile(MonitorSpareBean.class));
        // A null parent means the class is loaded from the jar alone, not from the test classpath
        // where it also exists.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            // Canonical files are compared so that relative and absolute forms of the same path
            // match.
            assertEquals(jar.toFile().getCanonicalFile(), PathUtil.getJarFileByClazz(loader.loadClass(MonitorSpareBean.class.getName())).getCanonicalFile());
        }
    }

    @Test
    void secondDevHookJarInfoListsTheSeconddevJarsBesideLoom() throws Exception {
        Path lib = Paths.get(LoomModeHookService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        // One name has a leading underscore, one starts with secondev, and one has neither.
        List<Path> jars = Arrays.asList(lib.resolve("_monitortest-mode.jar"), lib.resolve("secondevmonitortest.jar"), lib.resolve("monitortest-other.jar"));
        for (Path jar : jars) {
            TestJars.jar(jar, null, Map.of());
        }
        try {
            Map<String, Map<String, Object>> info = loomModeHookService.getSecondDevHookJarInfo();
            // The underscore jar's MD5, length and lastModified must match the file on disk.
            assertEquals(Arrays.asList(SecureUtil.md5(jars.get(0).toFile()), jars.get(0).toFile().length(), jars.get(0).toFile().lastModified()),
                    Arrays.asList(info.get("_monitortest-mode.jar").get("MD5"), info.get("_monitortest-mode.jar").get("length"),
                            info.get("_monitortest-mode.jar").get("lastModified")));
            assertTrue(info.containsKey("secondevmonitortest.jar"));
            // A jar with neither prefix is left out.
            assertFalse(info.containsKey("monitortest-other.jar"));
        } finally {
            for (Path jar : jars) {
                Files.delete(jar);
            }
        }
    }
}
