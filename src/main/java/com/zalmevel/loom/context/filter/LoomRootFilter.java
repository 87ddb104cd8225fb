/*
 * Runs plug-in servlet filters, found by scanning com.zalmevel.seconddev for @LoomFilter, ahead of
 * the rest of the chain. The first request triggers a one-time scan. The scan fills four shared
 * structures keyed by class name: the ordered list, the annotation, the enabled flag and the
 * instance. Each request then calls every enabled, instantiated filter whose regex matches the
 * URI, and one returning false ends the request before chain.doFilter.
 */
package com.zalmevel.loom.context.filter;

import cn.hutool.core.date.StopWatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.context.cache.BaseHolder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * @Description: 二开过滤器
 */
@WebFilter(filterName = "loomRootFilter", urlPatterns = {"/**"})
@Component
@Order(1)
public class LoomRootFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(LoomRootFilter.class);
    // 初始化标识
    private volatile boolean hasInit = false;
    // 缓存类实例
    private Map<String, ILoomFilter> instanceMap = Maps.newConcurrentMap();
    // 缓存注解的属性
    private Map<String, LoomFilter> loomFilterMap = Maps.newConcurrentMap();

    // classlist
    private List<String> clazzList = Lists.newCopyOnWriteArrayList();
    // 执行状态
    private Map<String, Boolean> statusMap = Maps.newConcurrentMap();

    public LoomRootFilter() {

    }

    // Returns the live list in execution order, not a copy, so a caller's changes alter what
    // doFilter runs.
    public List<String> getFilterClsList() {
        return this.clazzList;
    }

    public Boolean getCurStatus(String key) {
        return statusMap.get(key);
    }

    public LoomFilter getLoomFilterAnno(String key) {
        return loomFilterMap.get(key);
    }

    // A null status removes the entry, and doFilter then treats the class as disabled because only
    // Boolean.TRUE enables it.
    public void changeStatus(String key, Boolean status) {
        if (Objects.isNull(status)) {
            statusMap.remove(key);
        } else {
            statusMap.put(key, status);
        }
    }

    /*** 扫描*/
    private void scannerLoomFilter() {
        // Locking on the class object makes all instances share one scan, and the re-check lets
        // threads that waited return without scanning again.
        synchronized (LoomRootFilter.class) {
            if (hasInit) {
                return;
            }
            StopWatch stopWatch = new StopWatch();
            stopWatch.start("二开过滤器扫描");

            // 这里扫描注解, 需要扫描特定包下面
            Reflections reflections = new Reflections("com.zalmevel.seconddev");
            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(LoomFilter.class);
            for (Class<?> clazz : classes) {
                log.debug("loom filter class => {}", clazz.getName());
                LoomFilter loomFilter = clazz.getAnnotation(LoomFilter.class);
                statusMap.put(clazz.getName(), loomFilter.enable());  // 是否开启
                clazzList.add(clazz.getName());
                loomFilterMap.put(clazz.getName(), loomFilter);
                ILoomFilter seconddevFilter = null;
                // A filter that is a Spring bean is taken from the context; otherwise its no-arg
                // constructor is used, and a failure is only logged.
                if(!BaseHolder.getApplicationContext().getBeansOfType(clazz).isEmpty()) {
                    seconddevFilter = ((ILoomFilter) BaseHolder.getApplicationContext().getBean(clazz, (Object[]) null));
                } else {
                    try {
                        seconddevFilter = (ILoomFilter) clazz.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        log.error("loom filter class constructor error => {}", e.getMessage());
                    }
                }
                // A class that could not be built stays in clazzList and statusMap but is skipped
                // by doFilter, which needs an instance.
                if(Objects.nonNull(seconddevFilter)) {
                    instanceMap.put(clazz.getName(), seconddevFilter);
                }
            }

            // 调动排序
            clazzList.sort((a, b) -> loomFilterMap.get(b).order() - loomFilterMap.get(a).order());

            stopWatch.stop();
            StopWatch.TaskInfo lastTaskInfo = stopWatch.getLastTaskInfo();
            log.info("[{}] 用时 {} ms", lastTaskInfo.getTaskName(), lastTaskInfo.getTimeMillis());
            // Set last, after the sort, so a thread reading true outside the lock sees complete
            // lists sorted by descending order(): orders 1, 5 and 3 run as 5, 3, 1.
            hasInit = true;
        }
    }

    // Empty: scanning waits for the first doFilter call.
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /***
     * 是否匹配url规则
     * @param regex 表达式
     * @param url  url地址
     * @return 匹配布尔
     */
    private boolean checkUrlPattern(String regex, String url) {
        // The whole URI must match: "/api/.*" accepts "/api/user" but not "/api", and the regex is
        // compiled on every call.
        return Pattern.matches(regex, url);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if(!hasInit){
            scannerLoomFilter();
        }
        boolean proceed = true;
        for(String clazz: clazzList) {
            LoomFilter loomFilter = loomFilterMap.get(clazz);
            // The URI excludes the query string, and the cast assumes an HTTP request.
            if(Boolean.TRUE.equals(statusMap.get(clazz)) && Objects.nonNull(instanceMap.get(clazz)) // 是否启用
                    && checkUrlPattern(loomFilter.urlRegexPattern(), ((HttpServletRequest)request).getRequestURI())) { // 是否匹配url
                // An exception is logged and proceed stays true, so later filters and the chain
                // still run.
                try {
                    proceed = instanceMap.get(clazz).doFilter(request, response);
                } catch (Exception e) {
                    log.error("loom filter {}, {} exec exception => {}", clazz, loomFilter.desc(), e.getMessage());
                }

                // Returning here skips both the later plug-ins and chain.doFilter.
                if(!proceed) {
                    return;
                }
            }
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        log.info("注意==============>loomRootFilter要销毁了...");
    }
}
