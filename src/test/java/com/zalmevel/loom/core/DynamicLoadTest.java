/*
 * Tests loading seconddev jars into the running application at run time, both through the loadJar,
 * loadedJarList and reload endpoints and through the watch on the dev lib dir. controllerJar
 * compiles a component plus a controller that injects it and serves its answer under URL. A GET
 * therefore shows both that the jar was loaded and that its beans were wired, and await polls that
 * URL for loads that happen in the background. Manually loaded jars go into the manual subfolder
 * of the dev lib dir. The last test drives DevLibDirScannerListener directly, with its own config
 * and a mock handler.
 */
package com.zalmevel.loom.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.digest.DigestUtil;

import com.zalmevel.TestApplication;
import com.zalmevel.loom.context.listener.DevLibDirScannerListener;
import com.zalmevel.loom.core.config.LoomConfig;
import com.zalmevel.loom.core.dynamic.handler.EcodeJarLoadHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Seconddev jars of the dev lib dir (loom.dev-lib.dir of the test settings) loaded at run time.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@SuppressWarnings("unchecked")
class DynamicLoadTest {

    /**
     * Base path of every controller built by controllerJar; each jar appends its own path, so
     * "load" gives /loomtest/monitor/dyn/load.
     */
    static final String URL = "/loomtest/monitor/dyn/";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LoomConfig loomConfig;

    /** a jar whose controller answers at URL + path what its component gives */
    static Map<String, byte[]> controllerJar(String name, String path, String answer) throws Exception {
        // The component text uses only %1$s for the class name and %3$s for the greeting. The
        // controller builds its mapping from %4$s%2$s, that is URL plus path. Both classes share
        // one package, so the controller can refer to the greeter by its simple name.
        return TestJars.compile("""
                package com.zalmevel.seconddev.monitor.dyn;
                @org.springframework.stereotype.Component
                public class %1$sGreeter {
                    public String greet() { return "%3$s"; }
                }
                """.formatted(name, path, answer), """
                package com.zalmevel.seconddev.monitor.dyn;
                @org.springframework.web.bind.annotation.RestController
                public class %1$sController {
                    @org.springframework.beans.factory.annotation.Autowired
                    private %1$sGreeter greeter;
                    @org.springframework.web.bind.annotation.GetMapping("%4$s%2$s")
                    public String answer() { return greeter.greet(); }
                }
                """.formatted(name, path, answer, URL));
    }

    /** answers what URL + path gives once it answers 200, waiting up to 15 s */
    static String await(TestRestTemplate rest, String path, String expected) throws InterruptedException {
        String body = null;
        // Up to 150 tries of 100 ms each, 15 s in all. The loop ends early once the body equals
        // expected; otherwise it returns the last body seen, so the caller's assertEquals shows
        // what was actually answered.
        for (int i = 0; i < 150 && !expected.equals(body); i++) {
            // The sleep comes before each request, giving the loader time before the first check.
            Thread.sleep(100);
            body = rest.getForEntity(URL + path, String.class).getBody();
        }
        return body;
    }

    private Path devLib(String name) {
        // Resolves the name against the configured dev lib dir; names may include a subfolder, as
        // in manual/load.jar.
        return Paths.get(loomConfig.getDevLibDir(), name);
    }

    private Map<String, Object> loadJar(String jarName) {
        return rest.getForObject("/api/loom/monitor/dynamic/loadJar?jarName={n}", Map.class, jarName);
    }

    @Test
    void loadJarRegistersTheJarsComponentsAndControllerAndAnswersItsClasses() throws Exception {
        // a subfolder, so that the dir watch does not load it as well
        Path jar = TestJars.jar(devLib("manual/load.jar"), null, controllerJar("Load", "load", "loaded"));
        // classList maps each loaded class name to its kind, here "controller" or "bean". md5,
        // path and cost of the jar are checked next.
        Map<String, Object> data = (Map<String, Object>) loadJar("manual/load.jar").get("data");
        assertEquals(Map.of("com.zalmevel.seconddev.monitor.dyn.LoadController", "controller",
                "com.zalmevel.seconddev.monitor.dyn.LoadGreeter", "bean"), data.get("classList"));
        assertEquals(DigestUtil.md5Hex(jar.toFile()), data.get("md5"));
        assertEquals(jar.toFile().getCanonicalPath(), data.get("path"));
        assertTrue(data.get("cost") instanceof Number);
        assertEquals("loaded", rest.getForObject(URL + "load", String.class));
    }

    @Test
    void aJarIsKeyedByItsSeconddevIdElseItsNameAndLoadingItAgainReplacesTheEarlierVersion() throws Exception {
        // v1 and v2 share the seconddev id "monitor-dyn" in their manifests and define the same
        // classes. plain.jar has no id.
        TestJars.jar(devLib("manual/v1.jar"), "monitor-dyn", controllerJar("Version", "version", "v1"));
        TestJars.jar(devLib("manual/v2.jar"), "monitor-dyn", controllerJar("Version", "version", "v2"));
        TestJars.jar(devLib("manual/plain.jar"), null, controllerJar("Plain", "plain", "plain"));
        assertEquals(200, loadJar("manual/v1.jar").get("code"));
        assertEquals("v1", rest.getForObject(URL + "version", String.class));
        // Loading v2 under the same id replaces v1, and loading the unrelated plain.jar afterwards
        // leaves that in place, so the version path answers v2.
        assertEquals(200, loadJar("manual/v2.jar").get("code"));
        assertEquals(200, loadJar("manual/plain.jar").get("code"));
        assertEquals("v2", rest.getForObject(URL + "version", String.class));

        List<Map<String, Object>> loaded = (List<Map<String, Object>>) rest.getForObject("/api/loom/monitor/dynamic/loadedJarList", Map.class).get("data");
        // jarFlag is the key of each loaded jar: the seconddev id when the manifest has one,
        // otherwise the file name, as the plain.jar check below shows.
        Map<String, Object> byId = loaded.stream().filter(m -> "monitor-dyn".equals(m.get("jarFlag"))).findFirst().orElseThrow();
        assertEquals(devLib("manual/v2.jar").toFile().getCanonicalPath(), byId.get("jarPath"));
        assertEquals(Arrays.asList("com.zalmevel.seconddev.monitor.dyn.VersionController", "com.zalmevel.seconddev.monitor.dyn.VersionGreeter"),
                ((Map<String, Object>) byId.get("list")).keySet().stream().sorted().collect(Collectors.toList()));
        assertTrue(loaded.stream().anyMatch(m -> "plain.jar".equals(m.get("jarFlag"))));

        // a GET controller of a jar of another flag takes over the path of an earlier one
        TestJars.jar(devLib("manual/again1.jar"), null, controllerJar("AgainOne", "again", "a1"));
        // again1 and again2 have no id and different names, so they are separate entries whose
        // differently named controllers both map GET on the same path.
        TestJars.jar(devLib("manual/again2.jar"), null, controllerJar("AgainTwo", "again", "a2"));
        assertEquals(200, loadJar("manual/again1.jar").get("code"));
        assertEquals(200, loadJar("manual/again2.jar").get("code"));
        assertEquals("a2", rest.getForObject(URL + "again", String.class));
    }

    @Test
    void aJarCopiedIntoTheDevLibDirIsLoadedByTheWatchAndReloadLoadsEveryJarOfTheDirAgain() throws Exception {
        // The jar is built outside the dev lib dir and moved in atomically, so the watch never
        // sees a partly written file.
        Path staged = TestJars.jar(Paths.get("target/loom-devlib-stage/watched.jar"), null, controllerJar("Watched", "watched", "watched"));
        Files.move(staged, devLib("watched.jar"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        assertEquals("watched", await(rest, "watched", "watched"));

        // reload answers a map from jar file name to that jar's class map, for example watched.jar
        // mapping WatchedController to "controller".
        Map<String, Object> reloaded = (Map<String, Object>) rest.getForObject("/api/loom/monitor/dynamic/reload", Map.class).get("data");
        assertEquals("controller", ((Map<String, Object>) reloaded.get("watched.jar")).get("com.zalmevel.seconddev.monitor.dyn.WatchedController"));
        // Every key must be a jar file name, since reload covers the jars of the dir.
        assertTrue(reloaded.keySet().stream().allMatch(name -> name.endsWith(".jar")));
        assertEquals("watched", rest.getForObject(URL + "watched", String.class));
    }

    @Test
    void loadJarRefusesABlankNameANameLeavingTheDirAMissingFileAndAFolder() throws Exception {
        Files.createDirectories(devLib("manual"));
        // Four refusals in order: a blank name, a relative name that leaves the dir, a name with
        // no file behind it, and manual, which exists but is a folder. manual is created first so
        // that the last case hits a directory.
        assertEquals(Arrays.asList("jarName parameter is empty", "jar path is not allowed", "jar is not exists", "jar is not file"),
                Arrays.asList(loadJar(" ").get("msg"), loadJar("../loom-outside/out.jar").get("msg"),
                        loadJar("missing.jar").get("msg"), loadJar("manual").get("msg")));
    }

    @Test
    void withTheWatchSetToNTheDevLibDirIsNeitherScannedNorWatched() throws Exception {
        Path dir = Files.createTempDirectory("loom-nowatch");
        TestJars.jar(dir.resolve("x.jar"), null, Map.of());
        // A fresh LoomConfig rather than the application's bean, so turning the watch off here
        // does not affect the other tests.
        LoomConfig config = new LoomConfig();
        config.setDevLibDir(dir.toString());
        config.setDevLibDirWatch("N");
        config.setWatchIntervalTime("100");
        EcodeJarLoadHandler handler = Mockito.mock(EcodeJarLoadHandler.class);
        DevLibDirScannerListener listener = new DevLibDirScannerListener();
        // Both fields are set by reflection, bypassing Spring injection.
        ReflectionTestUtils.setField(listener, "loomConfig", config);
        ReflectionTestUtils.setField(listener, "jarLoadHandler", handler);
        // The listener is driven with a null event, so its startup work must not depend on the
        // event.
        listener.onApplicationEvent(null);
        // A new jar appears after startup. With a 100 ms interval, the 1.5 s wait gives a running
        // watch many chances to notice it.
        Files.copy(dir.resolve("x.jar"), dir.resolve("y.jar"));
        Thread.sleep(1500);
        // No call at all on the handler means neither the startup scan of x.jar nor a watch
        // reaction to y.jar took place.
        Mockito.verifyNoInteractions(handler);
    }
}
