// Stands in for the host platform's RPC client. The services of this stand-in host run in the host
// itself, so a call reaches the context's bean that implements the named service interface.
package com.zalmevel.framework.remote.client.rest;

import com.zalmevel.framework.remote.client.entity.RestRpcEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class RestRpcClient {

    private static final Logger log = LoggerFactory.getLogger(RestRpcClient.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * parameterTypes are class names, as "int", "java.lang.String" or "[Ljava.lang.String;".
     */
    public Object invoke(RestRpcEntity entity, String[] parameterTypes, Object... args) throws Exception {
        ClassLoader classLoader = applicationContext.getClassLoader();
        Class<?>[] types = new Class<?>[parameterTypes == null ? 0 : parameterTypes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = ClassUtils.forName(parameterTypes[i], classLoader);
        }
        return invoke(entity, types, args);
    }

    public Object invoke(RestRpcEntity entity, Class<?>[] parameterTypes, Object... args) throws Exception {
        log.info("RestRpcClient invoke service:{}, method:{}, group:{}, version:{}, headers:{}", entity.getService(),
                entity.getMethodName(), entity.getGroup(), entity.getVersion(), entity.getHeaders());
        Class<?> service = ClassUtils.forName(entity.getService(), applicationContext.getClassLoader());
        Method method = service.getMethod(entity.getMethodName(), parameterTypes == null ? new Class<?>[0] : parameterTypes);
        try {
            return method.invoke(applicationContext.getBean(service), args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
