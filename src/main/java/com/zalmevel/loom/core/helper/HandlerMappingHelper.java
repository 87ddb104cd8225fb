package com.zalmevel.loom.core.helper;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringValueResolver;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.AbstractUrlHandlerMapping;
import org.springframework.web.servlet.handler.BeanNameUrlHandlerMapping;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class HandlerMappingHelper implements EmbeddedValueResolverAware {
    private static final Logger log = LoggerFactory.getLogger(HandlerMappingHelper.class);

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping mapping;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private BeanFactoryHelper beanFactoryHelper;
    /**
     * Null until Spring injects it; path resolution then leaves patterns unchanged.
     */
    @Nullable
    private StringValueResolver embeddedValueResolver;

    public void setEmbeddedValueResolver(StringValueResolver resolver) {
        this.embeddedValueResolver = resolver;
    }

    private List<Map<String, Object>> getAdaptedInterceptors(HandlerMapping handlerMapping) {
        List<Map<String, Object>> interceptors = Lists.newArrayList();
        // Reflection is needed because getAdaptedInterceptors is protected on
        // AbstractHandlerMapping, so handlerMapping must be one.
        Method method = ReflectUtil.getMethod(SimpleUrlHandlerMapping.class, "getAdaptedInterceptors");
        if (Objects.nonNull(method)) {
            HandlerInterceptor[] adaptedInterceptors = ReflectUtil.invoke(handlerMapping, method);
            if (Objects.nonNull(adaptedInterceptors)) {
                for (HandlerInterceptor interceptor : adaptedInterceptors) {
                    Map<String, Object> map = Maps.newHashMap();
                    // A MappedInterceptor wraps the real interceptor, so the wrapped class name is
                    // reported.
                    if (interceptor instanceof MappedInterceptor) {
                        map.put("name", ((MappedInterceptor) interceptor).getInterceptor().getClass().getName());
                    } else {
                        map.put("name", interceptor.getClass().getName());
                    }
                    // The pattern keys appear only when the field read gives a non-null value.
                    Object includePatterns = ReflectUtil.getFieldValue(interceptor, "includePatterns");
                    if (Objects.nonNull(includePatterns)) {
                        map.put("includePatterns", includePatterns);
                    }
                    Object excludePatterns = ReflectUtil.getFieldValue(interceptor, "excludePatterns");
                    if (Objects.nonNull(excludePatterns)) {
                        map.put("excludePatterns", excludePatterns);
                    }
                    interceptors.add(map);
                }
            }
        }
        return interceptors;
    }

    /**
     * Returns "urlmapping" (URL to handler class name) and "interceptors"; unrecognized mapping
     * types give an empty urlmapping.
     */
    public Map<String, Object> getMappings(HandlerMapping handlerMapping) {
        Map<String, Object> res = Maps.newHashMap();
        Map<String, String> urlmapping = Maps.newHashMap();
        List<Map<String, Object>> interceptors = Lists.newArrayList();
        // SimpleUrlHandlerMapping and BeanNameUrlHandlerMapping both extend
        // AbstractUrlHandlerMapping, so the subclass checks must come before the general one.
        if (handlerMapping instanceof SimpleUrlHandlerMapping) {
            Map<String, ?> urlMap = ((SimpleUrlHandlerMapping) handlerMapping).getUrlMap();
            for (String key : urlMap.keySet()) {
                // A null handler is reported as the text "null".
                urlmapping.put(key, Objects.isNull(urlMap.get(key)) ? "null" : urlMap.get(key).getClass().getName());
            }
        } else if (handlerMapping instanceof RequestMappingHandlerMapping) {
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = ((RequestMappingHandlerMapping) handlerMapping).getHandlerMethods();
            for (RequestMappingInfo info : handlerMethods.keySet()) {
                HandlerMethod handlerMethod = handlerMethods.get(info);
                Map<String, Object> entryMap = Maps.newHashMap();
                entryMap.put("beanName", handlerMethod.getBean());
                entryMap.put("path", handlerMethod.getMethod().getName());
                Set<String> urlSets = info.getPatternsCondition().getPatterns();
                for (String url : urlSets) {
                    // Several infos can share a URL (GET and POST on one path); the last one
                    // iterated overwrites the others.
                    urlmapping.put(url, handlerMethod.getBeanType().getName());
                }
            }
        } else if (handlerMapping instanceof BeanNameUrlHandlerMapping) {
            Map<String, Object> handlerMap = ((BeanNameUrlHandlerMapping) handlerMapping).getHandlerMap();
            for (String key : handlerMap.keySet()) {
                urlmapping.put(key, Objects.isNull(handlerMap.get(key)) ? "null" : handlerMap.get(key).getClass().getName());
            }
        } else if (handlerMapping instanceof AbstractUrlHandlerMapping) {
            Map<String, Object> handlerMap = ((AbstractUrlHandlerMapping) handlerMapping).getHandlerMap();
            for (String key : handlerMap.keySet()) {
                urlmapping.put(key, Objects.isNull(handlerMap.get(key)) ? "null" : handlerMap.get(key).getClass().getName());
            }
        }

        interceptors.addAll(getAdaptedInterceptors(handlerMapping));
        res.put("urlmapping", urlmapping);
        res.put("interceptors", interceptors);
        return res;
    }

    /**
     * The handler method that a request of this url and method would reach, best pattern first;
     * null when none matches. A blank method matches every method condition.
     */
    public String matchHandler(String url, String method) {
        Comparator<String> comparator = mapping.getPathMatcher().getPatternComparator(url);
        String bestPattern = null;
        HandlerMethod best = null;
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mapping.getHandlerMethods().entrySet()) {
            Set<RequestMethod> methods = entry.getKey().getMethodsCondition().getMethods();
            if (StrUtil.isNotBlank(method) && !methods.isEmpty() && methods.stream().noneMatch(m -> m.name().equalsIgnoreCase(method))) {
                continue;
            }
            List<String> patterns = Objects.isNull(entry.getKey().getPatternsCondition()) ? Lists.newArrayList()
                    : entry.getKey().getPatternsCondition().getMatchingPatterns(url);
            if (!patterns.isEmpty() && (bestPattern == null || comparator.compare(patterns.get(0), bestPattern) < 0)) {
                bestPattern = patterns.get(0);
                best = entry.getValue();
            }
        }
        return Objects.isNull(best) ? null : best.toString();
    }

    public void registerDevHandler(Object handler) {
    }

    public void registerControllerClass(Class<?> controllerClass, BeanDefinition beanDefinition) {
        // The bean must be registered under its fully qualified class name, since that string is
        // used as the bean name.
        Object controllerHandler = applicationContext.getBean(beanDefinition.getBeanClassName());
        // Every method is introspected before anything is registered, so a failure on one method
        // registers nothing.
        Map<Method, RequestMappingInfo> methods = MethodIntrospector.selectMethods(controllerClass, (MethodIntrospector.MetadataLookup<RequestMappingInfo>) (method) -> {
            try {
                return getMappingForMethod(method, controllerClass);
            } catch (Throwable ex) {
                throw new IllegalStateException("Ecode Dynamic Register Invalid mapping on handler class [" +
                        controllerClass.getName() + "]: " + method, ex);
            }
        });

        methods.forEach((method, requestMappingInfo) -> {
            if (Objects.isNull(requestMappingInfo)) {
                return;
            }
            // Picks the method that can be invoked on the bean's actual type, such as a proxy.
            Method invocableMethod = AopUtils.selectInvocableMethod(method, controllerClass);
            log.info("ecode dynamic register mapping path => {}", requestMappingInfo.getPatternsCondition().getPatterns());
            // drop any earlier registration of these paths before registering again
            for (String pattern : requestMappingInfo.getPatternsCondition().getPatterns()) {
                // Unregistering an unknown key does nothing. The key holds only the paths, so it
                // matches only an earlier mapping with no other conditions.
                RequestMappingInfo.Builder builder = RequestMappingInfo.paths(resolveEmbeddedValuesInPatterns(requestMappingInfo.getPatternsCondition().getPatterns().toArray(new String[0])));
                mapping.unregisterMapping(builder.build());
            }
            // the full key matches an earlier mapping of these paths with the same conditions
            mapping.unregisterMapping(requestMappingInfo);
            // Throws if an equal mapping is still bound to a different method.
            mapping.registerMapping(requestMappingInfo, controllerHandler, invocableMethod);
        });
    }

    public RequestMappingInfo createRequestMappingInfo(
            RequestMapping requestMapping, @Nullable RequestCondition<?> customCondition) {

        RequestMappingInfo.Builder builder = RequestMappingInfo
                .paths(resolveEmbeddedValuesInPatterns(requestMapping.path()))
                .methods(requestMapping.method())
                .params(requestMapping.params())
                .headers(requestMapping.headers())
                .consumes(requestMapping.consumes())
                .produces(requestMapping.produces())
                .mappingName(requestMapping.name());
        if (Objects.nonNull(customCondition)) {
            builder.customCondition(customCondition);
        }
        // Uses a default BuilderConfiguration, not the one held by the mapping.
        return builder.options(new RequestMappingInfo.BuilderConfiguration()).build();
    }

    public RequestMappingInfo createRequestMappingInfo(AnnotatedElement element) {
        // Merged lookup also finds composed annotations such as @GetMapping.
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);

        if (Objects.isNull(requestMapping)) {
            return null;
        }
        return createRequestMappingInfo(requestMapping, null);
    }

    /**
     * Returns null for methods with no mapping. Otherwise the order is prefix, then type, then
     * method, e.g. "/api" + "/user" + "/list" gives "/api/user/list".
     */
    public RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        RequestMappingInfo info = createRequestMappingInfo(method);
        if (Objects.nonNull(info)) {
            RequestMappingInfo typeInfo = createRequestMappingInfo(handlerType);
            if (Objects.nonNull(typeInfo)) {
                info = typeInfo.combine(info);
            }
            String prefix = getPathPrefix(handlerType);
            if (Objects.nonNull(prefix)) {
                info = RequestMappingInfo.paths(prefix).build().combine(info);
            }
        }
        return info;
    }

    public String getPathPrefix(Class<?> handlerType) {
        // The first prefix whose predicate accepts the type wins.
        for (Map.Entry<String, Predicate<Class<?>>> entry : mapping.getPathPrefixes().entrySet()) {
            if (entry.getValue().test(handlerType)) {
                String prefix = entry.getKey();
                if (this.embeddedValueResolver != null) {
                    prefix = this.embeddedValueResolver.resolveStringValue(prefix);
                }
                return prefix;
            }
        }
        return null;
    }

    /**
     * Keeps length and order, e.g. "/${app.base}/x" with app.base=svc becomes "/svc/x"; with no
     * resolver the same array is returned.
     */
    public String[] resolveEmbeddedValuesInPatterns(String[] patterns) {
        if (this.embeddedValueResolver == null) {
            return patterns;
        } else {
            String[] resolvedPatterns = new String[patterns.length];

            for (int i = 0; i < patterns.length; ++i) {
                resolvedPatterns[i] = this.embeddedValueResolver.resolveStringValue(patterns[i]);
            }

            return resolvedPatterns;
        }
    }

    public boolean isHandler(Class<?> handlerType) {
        // Merged lookup counts meta-annotations, so @RestController also qualifies.
        return AnnotatedElementUtils.hasAnnotation(handlerType, Controller.class) ||
                AnnotatedElementUtils.hasAnnotation(handlerType, RequestMapping.class);
    }


}
