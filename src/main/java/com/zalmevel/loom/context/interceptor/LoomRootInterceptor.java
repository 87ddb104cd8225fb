/*
 * Runs plug-in Spring MVC interceptors, found by scanning com.zalmevel.seconddev for
 * @LoomInterceptor. Each callback first scans once if needed. It then walks the name list, sorted
 * by descending order(), and calls every interceptor that is enabled, has an instance and has a
 * regex matching the request URI. Only preHandle can stop the walk: the first false ends it and is
 * returned to Spring MVC. Exceptions from each interceptor are logged with their stack trace and
 * swallowed.
 */
package com.zalmevel.loom.context.interceptor;

import cn.hutool.core.date.StopWatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.context.cache.BaseHolder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
@Order(1)
public class LoomRootInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(LoomRootInterceptor.class);
    /**
     * Read without the lock as a fast path; it is volatile and set last in scanner, so a true read
     * also sees the filled maps and sorted list.
     */
    private volatile boolean hasInit = false;
    // 缓存类实例
    private Map<String, ILoomInterceptor> instanceMap = Maps.newConcurrentMap();
    // 缓存注解属性
    private Map<String, LoomInterceptor> loomInterceptorMap = Maps.newConcurrentMap();
    // class
    private List<String> clazzList = Lists.newCopyOnWriteArrayList();
    // 状态
    private Map<String, Boolean> statusMap = Maps.newConcurrentMap();

    public LoomRootInterceptor() {

    }

    /**
     * Live list in execution order, not a copy.
     */
    public List<String> getInterceptorClsList() {
        return this.clazzList;
    }

    public Boolean getCurStatus(String key) {
        return statusMap.get(key);
    }

    public LoomInterceptor getLoomInterceptorAnno(String key) {
        return loomInterceptorMap.get(key);
    }

    /**
     * Null removes the flag, which the callbacks treat as disabled since only Boolean.TRUE enables
     * an interceptor.
     */
    public void changeStatus(String key, Boolean status) {
        if (Objects.isNull(status)) {
            statusMap.remove(key);
        } else {
            statusMap.put(key, status);
        }
    }

    private void scanner() {
        // Locks on the class object so every instance shares one scan, and the re-check returns
        // for threads that waited while another scanned.
        synchronized (LoomRootInterceptor.class) {
            if (hasInit) {
                return;
            }
            StopWatch stopWatch = new StopWatch();
            stopWatch.start("二开拦截器扫描");
            // 这里扫描注解, 需要扫描特定包下面
            Reflections reflections = new Reflections("com.zalmevel.seconddev");
            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(LoomInterceptor.class);
            for (Class<?> clazz : classes) {
                log.debug("loom interceptor class => {}", clazz.getName());
                LoomInterceptor loomInterceptor = clazz.getAnnotation(LoomInterceptor.class);
                statusMap.put(clazz.getName(), loomInterceptor.enable());  // 是否开启
                clazzList.add(clazz.getName());
                loomInterceptorMap.put(clazz.getName(), loomInterceptor);
                ILoomInterceptor seconddevInterceptor = null;
                // A bean of this type comes from the context; otherwise the no-arg constructor is
                // used, and a failure leaves the class listed with no instance, so the callbacks
                // skip it.
                if(!BaseHolder.getApplicationContext().getBeansOfType(clazz).isEmpty()) {
                    seconddevInterceptor = (ILoomInterceptor) BaseHolder.getApplicationContext().getBean(clazz);
                } else {
                    try {
                        seconddevInterceptor = ((ILoomInterceptor) clazz.getDeclaredConstructor().newInstance());
                    } catch (Exception e) {
                        log.error("loom interceptior class constructor error => {}", e.getMessage());
                        log.error("err: ", e);
                    }
                }
                if(Objects.nonNull(seconddevInterceptor)) {
                    instanceMap.put(clazz.getName(), seconddevInterceptor);
                }
            }

            // 调动排序
            clazzList.sort((a, b) -> loomInterceptorMap.get(b).order() - loomInterceptorMap.get(a).order());

            stopWatch.stop();
            StopWatch.TaskInfo lastTaskInfo = stopWatch.getLastTaskInfo();
            log.info("[{}] 用时 {} ms", lastTaskInfo.getTaskName(), lastTaskInfo.getTimeMillis());
            // Written after the sort, in which orders 1, 5 and 3 run as 5, 3, 1.
            hasInit = true;
        }
    }

    /***
     * 是否匹配url规则
     * @param regex 表达式
     * @param url  url地址
     * @return 匹配布尔
     */
    private boolean checkUrlPattern(String regex, String url) {
        // The whole URI, without query string, must match: "/api/.*" matches "/api/x" but not
        // "/api".
        return Pattern.matches(regex, url);

    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if(!hasInit){
            scanner();
        }
        boolean proceed = true;
        for(String clazz: clazzList) {
            LoomInterceptor loomInterceptor = loomInterceptorMap.get(clazz);
            if(Boolean.TRUE.equals(statusMap.get(clazz)) && Objects.nonNull(instanceMap.get(clazz))
                    && checkUrlPattern(loomInterceptor.urlRegexPattern(), request.getRequestURI())){
                // A thrown exception leaves proceed true, since any false already broke the loop,
                // so the next interceptors still run.
                try {
                    proceed = instanceMap.get(clazz)
                            .preHandle(request, response, handler);
                } catch (Exception e) {
                    log.error("loom interceptor {}, {} preHandle exec exception => {}",
                            clazz, loomInterceptor.desc(), e.getMessage());
                    log.error("err: ", e);
                }
                // Later interceptors are skipped, and false reaches Spring MVC, which then does
                // not call the handler.
                if(!proceed) {
                    break;
                }

            }
        }

        return proceed;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        if(!hasInit){
            scanner();
        }

        // Uses the same descending order as preHandle, not reversed; Spring MVC calls this only
        // after the root's preHandle returned true.
        for(String clazz: clazzList) {
            LoomInterceptor loomInterceptor = loomInterceptorMap.get(clazz);
            if(Boolean.TRUE.equals(statusMap.get(clazz)) && Objects.nonNull(instanceMap.get(clazz))
                    && checkUrlPattern(loomInterceptor.urlRegexPattern(), request.getRequestURI())){
                try {
                    instanceMap.get(clazz).postHandle(request, response, handler, modelAndView);
                } catch (Exception e) {
                    log.error("loom interceptor {}, {} postHandle exec exception => {}",
                            clazz, loomInterceptor.desc(), e.getMessage());
                    log.error("err: ", e);
                }
            }
        }

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        if(!hasInit){
            scanner();
        }

        // Also in preHandle's order; ex is the handler's exception or null, and Spring MVC calls
        // this only when the root's preHandle returned true.
        for(String clazz: clazzList) {
            LoomInterceptor loomInterceptor = loomInterceptorMap.get(clazz);
            if(Boolean.TRUE.equals(statusMap.get(clazz)) && Objects.nonNull(instanceMap.get(clazz))
                    && checkUrlPattern(loomInterceptor.urlRegexPattern(), request.getRequestURI())){
                try {
                    instanceMap.get(clazz).afterCompletion(request, response, handler, ex);
                } catch (Exception e) {
                    log.error("loom interceptor {}, {} afterCompletion exec exception => {}",
                            clazz, loomInterceptor.desc(), e.getMessage());
                    log.error("err: ", e);
                }
            }
        }

    }
}
