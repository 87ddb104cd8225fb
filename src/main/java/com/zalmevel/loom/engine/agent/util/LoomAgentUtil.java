/*
 * Decides whether a class, or one of its methods, should be enhanced by checking three rule
 * sources in turn: methods registered with LoomAdviceContainer, forced "class#method" strings, and
 * hook paths from LoomRemoteAdviceContainer; the first hit returns true. A blank method name asks
 * only whether the class appears in any source. It also reads the current process id.
 */
package com.zalmevel.loom.engine.agent.util;

import cn.hutool.core.util.StrUtil;

import com.zalmevel.loom.context.common.collections.LoomRegexHashMap;
import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * loom agent util
 */
public class LoomAgentUtil {

  /**
   * get current process id
   */
  public static Integer getCurrentPid() {
    try {
      String processName = ManagementFactory.getRuntimeMXBean().getName();
      // The runtime name is taken as "pid@host", e.g. "12345@box" gives 12345; any other form
      // fails to parse and is rethrown carrying only the message.
      return Integer.parseInt(processName.split("@")[0]);
    } catch (Exception e) {
      throw new RuntimeException("get current process id error: " + e.getMessage());
    }
  }

  /**
   * check is need enhance
   */
  public static boolean checkNeedEnhance(String className, String methodName) {

    // inner agent methods
    HashSet<Method> agentProxiedMethods = LoomAdviceContainer.getAgentProxiedMethods();
    // Declaring class names are compared ignoring case; when a method name is given, it must also
    // match ignoring case.
    for (Method method : agentProxiedMethods) {
      if (StrUtil.equalsIgnoreCase(method.getDeclaringClass().getName(), className)) {
        if (StrUtil.isNotBlank(methodName)) {
          if (StrUtil.equalsIgnoreCase(methodName, method.getName())) {
            return true;
          }
        } else {
          return true;
        }
      }
    }

    // force proxied methods
    Set<String> forceAgentMethods = LoomAdviceContainer.getForceAgentMethods();
    for (String methodpath : forceAgentMethods) {
      // Matching here is a case-sensitive prefix test, e.g. the entry "com.a.B#run(int)" matches
      // class com.a.B and method run.
      if (methodpath.startsWith(className + "#")) {
        if (StrUtil.isBlank(methodName)) {
          return true;
        } else {
          if(methodpath.startsWith(className + "#" + methodName)) {
            return true;
          }
        }
      }
    }

    // remote inject
    Map<String, Object> methods = LoomRemoteAdviceContainer.getMethods();
    for(Map.Entry<String, Object> entry : methods.entrySet()) {
      // Any exception, such as a value that is not a LoomRegexHashMap, skips the rest of that
      // entry and moves on to the next.
      try {
        LoomRegexHashMap<List<Object>> keys = (LoomRegexHashMap<List<Object>>) entry.getValue();
        for (String hookPath : keys.keySet()) {
          // Keys holding "/" or lacking "." or "#" are skipped; the class part is everything
          // before the first "#".
          if (hookPath.contains("/") || !hookPath.contains(".") || !hookPath.contains("#")) {
            continue;
          }

          String hookClass = hookPath.substring(0, hookPath.indexOf("#"));

          if (StrUtil.equalsIgnoreCase(hookClass, className)) {

            // A method name is read only from keys with "[", taken between "#" and "["; e.g.
            // "com.a.B#run[x]" matches method run ignoring case, while a key without "[" counts
            // only for class-level checks.
            if (hookPath.contains("[")) {
              String hookMethod = hookPath.substring(hookPath.indexOf("#") + 1, hookPath.indexOf("["));
              if (StrUtil.isNotBlank(methodName)) {
                if (StrUtil.equalsIgnoreCase(hookMethod, methodName)) {
                  return true;
                }
              }
            }

            if(StrUtil.isBlank(methodName)) {
              return true;
            }
          }
        }
      } catch ( Exception e) {}
    }

    return false;
  }

  public static boolean checkNeedEnhance(String className) {
    return checkNeedEnhance(className, "");
  }

  public static boolean checkNeedEnhance(Class<?> cls) {
    return checkNeedEnhance(cls.getName(), "");
  }
}
