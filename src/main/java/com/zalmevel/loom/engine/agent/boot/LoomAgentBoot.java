/*
 * Installs a Byte Buddy agent that weaves LoomAspect advice into selected methods of loaded
 * classes, and can later undo that by redefining classes from saved bytes. init builds and
 * installs the agent when no Instrumentation is held yet. On later calls it retransforms the
 * matching loaded classes instead. ClassNameMatcher picks candidate types, and
 * LoomAgentBuilderTransformer picks their methods and backs up each class's bytes into
 * classBytesMap. reset redefines classes from classBytesMap and lists them in resetSets so the
 * transformer leaves them as they are; all this state lives in static fields shared by these
 * paths.
 */
package com.zalmevel.loom.engine.agent.boot;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zalmevel.loom.context.cache.BaseHolder;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;
import com.zalmevel.loom.engine.agent.LoomAspect;
import com.zalmevel.loom.engine.agent.attach.LoomWithTransformationsOnly;
import com.zalmevel.loom.engine.agent.util.ClassUtil;
import com.zalmevel.loom.engine.agent.util.InstrumentationUtil;
import com.zalmevel.loom.engine.agent.util.LoomAgentUtil;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.MethodList;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class LoomAgentBoot {

  /** logger */
  private static final Logger log = LoggerFactory.getLogger(LoomAgentBoot.class);

  /** instrumentation */
  public static Instrumentation inst = null;

  /** agent builder */
  public static AgentBuilder agentBuilder = null;

  /** agent classes */
  public static Set<Class<?>> agentClasses = Sets.newConcurrentHashSet();

  /** classBytes map */
  public static Map<String, byte[]> classBytesMap = Maps.newConcurrentMap();

  /** reset sets */
  public static Set<String> resetSets = Sets.newConcurrentHashSet();


  /** init */
  public static void init() {
    init(false);
  }

  /** init */
  public static List<String> init(boolean isReset) {
    try {

      // A reset call runs LoomRemoteAdviceContainer.init before anything else; that container's
      // methods map is one of the sources checkNeedEnhance reads to decide what gets enhanced.
      if (isReset) {
        LoomRemoteAdviceContainer.init();
      }

      Integer pid = LoomAgentUtil.getCurrentPid();
      log.info("init loom agent, current pid: {}", pid);

      StopWatch stopWatch = new StopWatch("LOOM agent 字节码注入");

      stopWatch.start("初始化");
      // Only a call made while inst is still null builds and installs the agent, whose transformer
      // then acts on matching classes as they load or are retransformed; this branch adds nothing
      // to agentClasses.
      if (Objects.isNull(inst)) {
        inst = InstrumentationUtil.getInst();

        // Class format changes are disabled and retransformation is used because a loaded class
        // can only have its method bodies rewritten, which is all the advice does; every listener
        // writes to System.err.
        agentBuilder =
            new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(
                    AgentBuilder.RedefinitionStrategy.Listener.StreamWriting.toSystemError())
                .with(new LoomWithTransformationsOnly(
                      AgentBuilder.Listener.StreamWriting.toSystemError()))
                .with(
                    AgentBuilder.InstallationListener.StreamWriting.toSystemError());

        agentBuilder = applyHooks(agentBuilder);

        // install agent
        agentBuilder.installOnByteBuddyAgent();

      } else {

        // clear
        resetSets.clear();
        // Clearing resetSets lets previously reset classes be enhanced again, and clearing
        // classBytesMap makes the loop below store fresh backups.
        agentClasses.clear();
        classBytesMap.clear();

        // re enhance
        for (Class<?> cls : inst.getAllLoadedClasses()) {
          if (LoomAgentUtil.checkNeedEnhance(cls)) {
            // The backup is read before retransformClasses, and the put afterwards overwrites
            // whatever the transformer stored under this name during the retransformation.
            byte[] bakBytes = ClassUtil.getClassByte(cls);
            inst.retransformClasses(cls);
            classBytesMap.put(cls.getName(), bakBytes);
            agentClasses.add(cls);
          }
        }
      }

      stopWatch.stop();
      log.info("loom timer ==> {}", stopWatch);
    } catch (Exception e) {
      log.error("loom enhance init error: ", e);
    }

    // Copies the concurrent set into a list of class names; the order follows the set's iteration
    // and is not fixed.
    return Lists.newArrayList(agentClasses.toArray(new Class<?>[0]))
                   .stream()
                   .map(Class::getName)
                   .collect(Collectors.toList());
  }



  /**
   * apply agent builder
   */
  private static AgentBuilder applyHooks(AgentBuilder agentBuilder) {

    // The matcher filters by class and the transformer by method, so only types accepted by
    // ClassNameMatcher reach LoomAgentBuilderTransformer.
    return agentBuilder
                       .type(new ClassNameMatcher())
                       .transform(new LoomAgentBuilderTransformer());
  }


  /**
   * Chooses which declared methods of a matched type receive LoomAspect advice, and stores a byte
   * backup of the class the first time one of its methods qualifies.
   */
  static class LoomAgentBuilderTransformer implements AgentBuilder.Transformer {

    public DynamicType.Builder<?> innerTransform(DynamicType.Builder<?> builder,
        TypeDescription typeDescription) {

      // Types named in resetSets come back unchanged, so any transformation that runs after reset
      // does not weave the advice in again.
      if(resetSets.contains(typeDescription.getName())) {
        log.info("enhance reset classname: {}", typeDescription.getName());
        return builder;
      }

      List<MethodDescription.InDefinedShape> mList = Lists.newArrayList();
      // match method
      MethodList<MethodDescription.InDefinedShape> declaredMethods =
          typeDescription.getDeclaredMethods();
      for (MethodDescription.InDefinedShape m : declaredMethods) {
        // A method whose name equals the type's full name, ignoring case, is never advised.
        if (StrUtil.equalsIgnoreCase(m.getName(), typeDescription.getName())) {
          continue;
        }

        if (!LoomAgentUtil.checkNeedEnhance(typeDescription.getName(), m.getName())) {
          continue;
        }

        log.info("enhance classname: {}, method: {}", typeDescription.getName(), m.getName());

        try {
          byte[] bakData = null;
          // Only a class with no backup yet is looked up, first as the bean registered under its
          // name and then through Class.forName; if both fail, no bytes are stored.
          if (!classBytesMap.containsKey(typeDescription.getName())) {
            // check spring bean
            Class<?> cls = null;
            try {
              cls = BaseHolder.getBean(typeDescription.getName()).getClass();
            } catch (Exception ignore) {
              // ignore exception
              try {
                cls = Class.forName(typeDescription.getName());
              } catch (ClassNotFoundException e) {
                // ignore exception
              }
            }
            if(cls != null) {
              bakData = ClassUtil.getClassByte(cls);
            }
          }

          if (Objects.nonNull(bakData)) {
            classBytesMap.put(typeDescription.getName(), bakData);
          }
        } catch (Exception e) {
          // A failed backup is only logged; the method is still added below and advised.
          log.error("loom class back error: ", e);
        }

        mList.add(m);
      }

      if(CollectionUtil.isNotEmpty(mList)) {

        Advice advice = Advice.to(LoomAspect.class);
        // The advice goes only onto methods that match an entry of mList through checkIsMatch.
        AsmVisitorWrapper.ForDeclaredMethods declaredMethodsVisitor = advice.on(methodDescription -> {
          for (MethodDescription.InDefinedShape m : mList) {
            if(checkIsMatch(m, methodDescription)) {
              return true;
            }
          }
          return false;
        });

        return builder.visit(declaredMethodsVisitor);
      }

      return builder;
    }

    /**
     * Both Transformer signatures delegate to innerTransform; the class loader, module and
     * protection domain are not used.
     */
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
        TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule) {
      return innerTransform(builder, typeDescription);
    }

    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
        TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule,
        ProtectionDomain protectionDomain) {
      return innerTransform(builder, typeDescription);
    }

  }

  /**
   * Matches by exact name, parameter count and each parameter type's string form in order,
   * ignoring return and declaring types; e.g. run(java.lang.String) against run(java.lang.Object)
   * differs at index 0 and gives false.
   */
  public static boolean checkIsMatch(MethodDescription.InDefinedShape m, MethodDescription methodDescription) {
    if(!StrUtil.equals(m.getName(), methodDescription.getName())) {
        return false;
    }

    if(m.getParameters().size() != methodDescription.getParameters().size()) {
      return false;
    }

    for(int i = 0; i < m.getParameters().size(); i ++) {
      if(!StrUtil.equals(m.getParameters().get(i).getType().toString(), methodDescription.getParameters().get(i).getType().toString())) {
        return false;
      }
    }

    return true;
  }

  static class ClassNameMatcher implements ElementMatcher<TypeDescription> {

    @Override
    public boolean matches(TypeDescription typeDescription) {
      try {
        // Only names under the fixed package prefix are considered, then the class-level rule
        // check decides; any exception counts as no match.
        if(!typeDescription.getName().startsWith("com.zalmevel")) {
            return false;
        }

        boolean res = LoomAgentUtil.checkNeedEnhance(typeDescription.getName());

        if(res) {
          log.debug("loom class match check ok classname: {}", typeDescription.getName());
        }

        return res;
      } catch (Exception ignore) {
        // ignore
      }

      return false;
    }
  }


  /**
   * reset
   */
  public static List<String> reset() throws UnmodifiableClassException, ClassNotFoundException {
    return reset(null);
  }

  /**
   * reset
   */
  public static List<String> reset(List<String> resetClsList) throws UnmodifiableClassException, ClassNotFoundException {

    // With no list given, every class that has a saved backup is reset.
    if(Objects.isNull(resetClsList)) {
      resetClsList = Lists.newArrayList(classBytesMap.keySet().toArray(new String[0]));
    }

    List<String> res = Lists.newArrayList();

    for(String clsName : resetClsList) {
      // a class never backed up has no original bytes to go back to
      if (!classBytesMap.containsKey(clsName)) {
        continue;
      }
      // The name goes into resetSets before the redefinition, so the transformer leaves this type
      // alone if it runs during it or during a later retransformation.
      resetSets.add(clsName);
      // Class.forName resolves the name through LoomAgentBoot's class loader; a missing class or a
      // refused redefinition throws out of the loop, leaving earlier classes restored and later
      // ones untouched, and restored names stay in classBytesMap.
      ClassDefinition classDefinition = new ClassDefinition(Class.forName(clsName),
          classBytesMap.get(clsName));
      inst.redefineClasses(classDefinition);
      res.add(clsName);
    }

    return res;
  }

}
