/*
 * Groups a call's arguments into lists keyed by their declared parameter type name. At positions
 * flagged in isParam, a Holder argument is replaced by the object it holds. Results are cached by
 * invocation path, so the first call for a path fixes the result for every later call, whatever
 * arguments or onlyHolder value those later calls pass.
 */
package com.zalmevel.loom.context.common.util;

import com.zalmevel.loom.api.inter.Holder;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @Description param与object的映射
 */
public class InvocationUtil {
    /**
     * Keyed by invocationPath; entries are added and never removed.
     */
    private final HashMap<String, Map<String, List<Object>>> mappingCache = new HashMap<>();

    public Map<String, List<Object>> mappingClassToObject(LoomMethodParam loomMethodParam, Object[] arguments) {
        return mappingClassToObject(loomMethodParam, arguments, false);
    }

    public Map<String, List<Object>> mappingClassToObject(LoomMethodParam loomMethodParam, Object[] arguments, boolean onlyHolder) {
        String path = loomMethodParam.invocationPath;
        Map<String, List<Object>> data;
        if ((data = mappingCache.get(path)) != null) {
            return data;
        } else {
            List<LoomParameter> loomParameters = new ArrayList<>();
            // Indexes parameters and isParam by argument position, so both arrays need at least
            // arguments.length entries.
            for (int i = 0; i < arguments.length; i++) {
                String typeName = loomMethodParam.parameters[i];
                if (loomMethodParam.isParam[i]) {
                    if (arguments[i] instanceof Holder) {
                        // "com.zalmevel.loom.api.inter.Holder<java.lang.String>" becomes
                        // "java.lang.String" by dropping the prefix and the trailing ">". The
                        // grouped value is the held object.
                        typeName = typeName.replace(Holder.class.getName() + "<", "");
                        typeName = typeName.substring(0, typeName.length() - 1);
                        loomParameters.add(new LoomParameter(typeName, ((Holder) arguments[i]).get()));
                    } else {
                        // With onlyHolder set, a flagged argument that isn't a Holder is left out.
                        if (!onlyHolder) {
                            loomParameters.add(new LoomParameter(typeName, arguments[i]));
                        }
                    }
                } else {
                    if (!onlyHolder) {
                        loomParameters.add(new LoomParameter(typeName, arguments[i]));
                    }
                }
            }
            // Each list keeps the argument order, e.g. types String, Integer, String give {String:
            // [a0, a2], Integer: [a1]}; a null type name makes groupingBy throw.
            data = loomParameters.stream().collect(Collectors.groupingBy(LoomParameter::getTypeName, Collectors.mapping(LoomParameter::getObject, Collectors.toList())));
            mappingCache.put(path, data);
        }
        return data;
    }


    /**
     * Pairs one argument, or its held object, with the type name it is grouped under.
     */
    protected static class LoomParameter {
        private final String type;
        private final Object object;

        public LoomParameter(String type, Object object) {
            this.type = type;
            this.object = object;
        }

        public String getTypeName() {
            return type;
        }

        public Object getObject() {
            return object;
        }
    }
}
