package com.zalmevel.loom.monitor.util;

import cn.hutool.core.io.IoUtil;

import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.engine.agent.boot.LoomAgentBoot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.bytebuddy.dynamic.ClassFileLocator;

import org.benf.cfr.reader.api.CfrDriver;
import org.benf.cfr.reader.api.ClassFileSource;
import org.benf.cfr.reader.api.OutputSinkFactory;
import org.benf.cfr.reader.bytecode.analysis.parse.utils.Pair;

/**
 * Java source of a class file, decompiled with CFR.
 */
public class DecompileUtil {

    /**
     * The class as it runs now, with the enhancement the agent gave it (read back through the
     * instrumentation).
     */
    public static String decompileClass(String className) throws IOException, ClassNotFoundException {
        // Agent classes are checked first; only when none matches by name is the class loaded with
        // Class.forName, which throws ClassNotFoundException if it is absent.
        Class<?> cls = LoomAgentBoot.agentClasses.stream().filter(c -> c.getName().equals(className)).findFirst().orElse(null);
        if (Objects.isNull(cls)) {
            cls = Class.forName(className);
        }
        byte[] bytes = ClassFileLocator.ForInstrumentation.of(LoomAgentBoot.inst, cls).locate(className).resolve();
        return decompileClass(className, bytes);
    }

    /**
     * The source of the given bytes of className; the classes it refers to are read from the
     * classpath where found.
     */
    public static String decompileClass(String className, byte[] bytes) {
        // Example: "a.b.C" becomes "a/b/C" plus the class suffix; this path is both what CFR
        // analyses and the key getClassFileContent matches to serve the given bytes.
        String classPath = className.replace('.', '/') + LoomConstant.CLASS_SUFFIX;
        StringBuilder source = new StringBuilder();
        ClassFileSource classFileSource = new ClassFileSource() {
            @Override
            public void informAnalysisRelativePathDetail(String usePath, String classFilePath) {
            }

            @Override
            public Collection<String> addJar(String jarPath) {
                return Collections.emptyList();
            }

            @Override
            public String getPossiblyRenamedPath(String path) {
                return path;
            }

            @Override
            public Pair<byte[], String> getClassFileContent(String path) throws IOException {
                if (classPath.equals(path)) {
                    return Pair.make(bytes, path);
                }
                // Referenced classes come from the context class loader; a missing one surfaces to
                // CFR as an IOException.
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                    if (Objects.isNull(in)) {
                        throw new IOException("class file not found: " + path);
                    }
                    return Pair.make(IoUtil.readBytes(in), path);
                }
            }
        };
        OutputSinkFactory outputSinkFactory = new OutputSinkFactory() {
            @Override
            public List<SinkClass> getSupportedSinks(SinkType sinkType, Collection<SinkClass> available) {
                // Only string sinks are requested, so every sink below receives text.
                return Collections.singletonList(SinkClass.STRING);
            }

            @Override
            public <T> Sink<T> getSink(SinkType sinkType, SinkClass sinkClass) {
                // Only JAVA output is appended; text from other sink types is dropped.
                return sinkType == SinkType.JAVA ? text -> source.append(text) : text -> { };
            }
        };
        // The sink fills source during analyse, so the builder is read only after it returns.
        new CfrDriver.Builder().withOverrideClassFileSource(classFileSource).withOutputSink(outputSinkFactory)
                .build().analyse(Collections.singletonList(classPath));
        return source.toString();
    }
}
