/*
 * Exercises the jar deploy endpoints over HTTP against the running test application. deploy builds
 * a multipart request with an optional token header, the form fields path, deploypath and
 * isDynamic, and the jar bytes under a chosen file name. Each test then checks the returned map
 * and the files on disk. Jars come from TestJars, and the dynamic case reuses DynamicLoadTest to
 * build a controller jar and to wait until its URL answers. clearEmptyJar is reached by GET with a
 * libPath query parameter.
 */
package com.zalmevel.loom.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zalmevel.TestApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Jars uploaded to /loom/deploy/jar, the token checked by the ecode server of the test host.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@SuppressWarnings("unchecked")
class DeployTest {

    /**
     * Value sent in the loom_deploy_token header. The tests expect it to be accepted, while any
     * other value yields code 1003.
     */
    private static final String TOKEN = "loom-monitor-test-token";

    @Autowired
    private TestRestTemplate rest;

    private Map<String, Object> deploy(String token, String name, byte[] bytes, String deploypath, String isDynamic) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // With a null token the header is left out entirely, which the endpoint answers with code
        // 1002.
        if (token != null) {
            // the ecode server that checks it is the one of loom.ecode.service-url
            headers.add("loom_deploy_token", token);
        }
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("path", "/opt/host");
        body.add("deploypath", deploypath);
        body.add("isDynamic", isDynamic);
        // ByteArrayResource reports no file name on its own. Overriding getFilename makes the part
        // go out as a file with that name, which the answered jar path then carries with an
        // underscore prefix.
        body.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        // The JSON answer is read as a plain Map, so numeric codes come back as Integer and
        // compare equal to int literals.
        return rest.postForObject("/loom/deploy/jar", new HttpEntity<>(body, headers), Map.class);
    }

    @Test
    void aDynamicDeployWritesTheJarIntoTheDevLibDirWhereTheWatchLoadsIt() throws Exception {
        byte[] jar = Files.readAllBytes(TestJars.jar(Files.createTempFile("deployed", ".jar"), null,
                DynamicLoadTest.controllerJar("Deployed", "deployed", "deployed")));
        // With an empty deploypath and isDynamic "y", the jar is expected in the dev lib directory
        // under target with an underscore prefix: deployed.jar becomes _deployed.jar.
        Map<String, Object> res = deploy(TOKEN, "deployed.jar", jar, "", "y");
        assertEquals(200, res.get("code"));
        assertEquals(new File("target/loom-devlib-test/_deployed.jar").getCanonicalPath(),
                new File((String) res.get("deploayJarPath")).getCanonicalPath());
        // The load happens through the directory watch, not within the request, so the test polls
        // the controller URL instead of calling it once.
        assertEquals("deployed", DynamicLoadTest.await(rest, "deployed", "deployed"));
    }

    @Test
    void aDeployWritesUnderscoreNameIntoEveryFolderOfDeploypathAndAnswersTheFirst() throws Exception {
        Path first = Files.createTempDirectory("loom-deploy").resolve("first");
        Path second = Files.createTempDirectory("loom-deploy");
        byte[] jar = Files.readAllBytes(TestJars.jar(Files.createTempFile("lib", ".jar"), "lib", Map.of("a.txt", new byte[]{1})));
        // deploypath lists folders separated by commas, and the spaces around the comma must be
        // tolerated. The folder first does not exist yet, so the deploy has to create it.
        Map<String, Object> res = deploy(TOKEN, "lib.jar", jar, first + " , " + second, "n");
        // Only the first folder's path is answered, though both folders receive a byte-identical
        // copy.
        assertEquals(first.resolve("_lib.jar").toFile().getCanonicalPath(), res.get("deploayJarPath"));
        assertArrayEquals(jar, Files.readAllBytes(first.resolve("_lib.jar")));
        assertArrayEquals(jar, Files.readAllBytes(second.resolve("_lib.jar")));
    }

    @Test
    void aMissingHeaderARefusedTokenAndAnEmptyFileAreRefused() throws Exception {
        Path dir = Files.createTempDirectory("loom-deploy");
        // The three refusals are checked in one list: no header gives 1002, a wrong token 1003,
        // and an empty file 500.
        assertEquals(Arrays.asList(1002, 1003, 500), Arrays.asList(
                deploy(null, "a.jar", new byte[]{1}, dir.toString(), "n").get("code"),
                deploy("wrong-token", "a.jar", new byte[]{1}, dir.toString(), "n").get("code"),
                deploy(TOKEN, "a.jar", new byte[0], dir.toString(), "n").get("code")));
        // None of the refused requests may leave a file behind in the target folder.
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void clearEmptyJarMovesTheEmptyAndBrokenJarsOfTheLoomLibFolderAndRefusesOtherFolders() throws Exception {
        Path lib = Files.createTempDirectory("loom-lib");
        // The folder holds a loom jar, a valid underscore jar, an empty jar and one that is not a
        // zip, so only the last two should be moved away.
        TestJars.jar(lib.resolve("loom-1.0.0.jar"), null, Map.of());
        TestJars.jar(lib.resolve("_good.jar"), "good", Map.of());
        Files.createFile(lib.resolve("_empty.jar"));
        Files.writeString(lib.resolve("_broken.jar"), "not a jar");
        Map<String, Object> res = rest.getForObject("/loom/deploy/clearEmptyJar?libPath={p}", Map.class, lib.toString());
        assertEquals(200, res.get("code"));
        // The remaining entries are sorted for a stable comparison.
        assertEquals(List.of("_good.jar", "loom-1.0.0.jar"), Arrays.stream(lib.toFile().list()).sorted().toList());

        Path other = Files.createTempDirectory("loom-other");
        Files.createFile(other.resolve("_empty.jar"));
        // The second folder holds no loom jar and is refused with code 500. Its empty jar stays in
        // place.
        res = rest.getForObject("/loom/deploy/clearEmptyJar?libPath={p}", Map.class, other.toString());
        assertEquals(Arrays.asList(500, "libPath is not allowed operate."), Arrays.asList(res.get("code"), res.get("msg")));
        assertFalse(other.toFile().list().length == 0);
    }
}
