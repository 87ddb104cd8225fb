/*
 * Builds jar files for the tests. compile writes each source into a temp folder, runs the system
 * Java compiler against the Spring jars and returns the class files keyed by jar entry name.
 * classFile gives the same kind of map for a class already on the classpath. jar and
 * jarWithManifest write any such map into a jar whose manifest may carry a seconddev id, so the
 * maps from compile and classFile feed straight into jar.
 */
package com.zalmevel.loom.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RestController;

/**
 * Builds seconddev jars at test time: classes compiled from source, or class files copied.
 */
public final class TestJars {

    private TestJars() {
    }

    /**
     * Compiles the sources (against spring-web) and answers the class files sorted by entry name.
     */
    public static Map<String, byte[]> compile(String... sources) throws Exception {
        Path dir = Files.createTempDirectory("loom-src");
        // Four leading slots hold -d with the folder and -cp with the classpath, followed by one
        // file path per source.
        String[] args = new String[sources.length + 4];
        args[0] = "-d";
        args[1] = dir.toString();
        args[2] = "-cp";
        // The classpath joins the code source locations of three Spring annotation classes with
        // the platform separator, so the compiled sources can use those annotations.
        args[3] = Stream.of(RestController.class, Component.class, Autowired.class).map(TestJars::location)
                .collect(Collectors.joining(File.pathSeparator));
        for (int i = 0; i < sources.length; i++) {
            // The regex keeps only the identifier after "public class", for example LoadGreeter.
            // javac requires a public class to sit in a file of the same name.
            String name = sources[i].replaceAll("(?s).*public class (\\w+).*", "$1");
            Path file = dir.resolve(name + ".java");
            Files.writeString(file, sources[i]);
            args[i + 4] = file.toString();
        }
        // Null streams mean javac uses the standard streams. A non-zero result means a compile
        // error, printed on stderr.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new IllegalStateException("test sources do not compile");
        }
        // A TreeMap keeps the entries sorted by name, so the entry order in the jar is the same on
        // every run.
        Map<String, byte[]> classes = new TreeMap<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                // Paths relative to the temp folder, with forward slashes, become entry names such
                // as com/zalmevel/seconddev/monitor/dyn/LoadGreeter.class on any platform.
                classes.put(dir.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return classes;
    }

    private static String location(Class<?> cls) {
        try {
            // Turns the code source URL into a file path. The checked exceptions of toURI are
            // rethrown unchecked so the method can be used inside a stream.
            return Paths.get(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class file of a class on the test classpath, by entry name.
     */
    public static Map<String, byte[]> classFile(Class<?> cls) throws IOException {
        String entry = cls.getName().replace('.', '/') + ".class";
        // The same slash-separated name serves as the jar entry name and as the resource name for
        // the class loader.
        return Map.of(entry, cls.getClassLoader().getResourceAsStream(entry).readAllBytes());
    }

    /**
     * Writes a jar of the entries; a non-null seconddevId goes into the manifest.
     */
    public static Path jar(Path target, String seconddevId, Map<String, byte[]> entries) throws IOException {
        // Without an id the manifest carries only its version.
        return jarWithManifest(target, seconddevId == null ? Map.of() : Map.of("weaver-ecode-seconddev-id", seconddevId), entries);
    }

    /**
     * Writes a jar of the entries with these manifest attributes.
     */
    public static Path jarWithManifest(Path target, Map<String, String> attributes, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.forEach(manifest.getMainAttributes()::putValue);
        // Parent folders are created first, so targets in new subfolders such as manual/ work.
        // toAbsolutePath makes sure a bare file name still has a parent.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // JarOutputStream writes the manifest as its first entry. The resources close in reverse
        // order, so the jar is finished before the file stream closes.
        try (OutputStream out = Files.newOutputStream(target); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return target;
    }
}
