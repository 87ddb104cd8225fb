/*
 * Builds LoomMethodParam objects in two ways: from a reflected method, filling its path and the
 * type name and flag of each parameter, or from the JSON form of a param.
 */
package com.zalmevel.loom.context.common.vo.factory;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.util.ParameterUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

public class LoomMethodParamFactory {

    /**
     * The param of a method, without arguments; a primitive parameter carries its wrapper name.
     */
    public static LoomMethodParam getParam(Method method) {
        LoomMethodParam param = new LoomMethodParam();
        param.invocationPath = MethodUtil.getPathWithSimpleArgs(method);
        Parameter[] parameters = method.getParameters();
        param.parameters = new String[parameters.length];
        param.isParam = new boolean[parameters.length];
        // Both arrays follow the method's parameter order, so index i of parameters and isParam
        // describes the same parameter. For example, (int, @Returned String) gives
        // ["java.lang.Integer", "java.lang.String"] and [true, false].
        for (int i = 0; i < parameters.length; i++) {
            param.parameters[i] = ParameterUtil.getPkgClsName(parameters[i].getParameterizedType().getTypeName());
            param.isParam[i] = ParameterUtil.isParam(parameters[i]);
        }
        // invocationArguments, serviceName and proxy are left unset here.
        return param;
    }

    /**
     * A param as its JSON form holds it.
     */
    public static LoomMethodParam parse(JSONObject object) {
        return object.toJavaObject(LoomMethodParam.class);
    }
}
