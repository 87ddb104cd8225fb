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

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@WebFilter(filterName = "loomRootFilter", urlPatterns = {"/**"})
@Component
@Order(1)
public class LoomRootFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(LoomRootFilter.class);
    // Volatile so the unlocked check in scannerLoomFilter sees the true that is written at the end
    // of the locked block.
    private volatile boolean hasInit = false;
    private Map<String, ILoomFilter> instanceMap = Maps.newConcurrentMap();
    private Map<String, LoomFilter> loomFilterMap = Maps.newConcurrentMap();
    private List<String> clazzList = Lists.newCopyOnWriteArrayList();
    // 各过滤器的开关状态，key为过滤器类名
    private Map<String, Boolean> statusMap = Maps.newConcurrentMap();

    // Returns the live list, not a copy.
    public List<String> getFilterClsList() {
        return clazzList;
    }

    public Boolean getCurStatus(String key) {
        return statusMap.get(key);
    }

    public LoomFilter getLoomFilterAnno(String key) {
        return loomFilterMap.get(key);
    }

    // A null status removes the key, so getCurStatus then returns null rather than false.
    public void changeStatus(String key, Boolean status) {
        if (Objects.isNull(status)) {
            statusMap.remove(key);
        } else {
            statusMap.put(key, status);
        }
    }

    // Fills the maps once from @LoomFilter types under com.zalmevel.seconddev. The lock is the class
    // object, which all instances share.
    private void scannerLoomFilter() {

        if (hasInit) {
            return;
        }

        synchronized (LoomRootFilter.class) {
            if (hasInit) {
                return;
            }
            StopWatch stopWatch = new StopWatch();
            stopWatch.start("二开过滤器扫描");
            Reflections reflections = new Reflections("com.zalmevel.seconddev");

            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(LoomFilter.class);
            for (Class<?> clazz : classes) {
                log.debug("loom filter class => {}", clazz.getName());
                LoomFilter loomFilter = clazz.getAnnotation(LoomFilter.class);
                // The initial switch comes from the annotation's enable(), and changeStatus may
                // override it later.
                statusMap.put(clazz.getName(), loomFilter.enable());
                clazzList.add(clazz.getName());
                loomFilterMap.put(clazz.getName(), loomFilter);
                ILoomFilter seconddevFilter = null;
                // A Spring bean is preferred so its dependencies are injected. Otherwise the
                // no-arg constructor is used.
                if (!BaseHolder.getApplicationContext().getBeansOfType(clazz).isEmpty()) {
                    // 从spring容器中获取，如果有
                    seconddevFilter = (ILoomFilter) BaseHolder.getApplicationContext().getBean(clazz, null);
                } else {
                    try {
                        seconddevFilter = (ILoomFilter) clazz.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        // A failed construction is only logged. The class stays in clazzList and
                        // statusMap with no instanceMap entry.
                        log.error("loom filter class constructor error => {}", e.getMessage());
                    }
                }

                if (Objects.nonNull(seconddevFilter)) {
                    instanceMap.put(clazz.getName(), seconddevFilter);
                }
            }
            // 按order降序
            clazzList.sort((a, b) -> loomFilterMap.get(b).order() - loomFilterMap.get(a).order());
            stopWatch.stop();
            StopWatch.TaskInfo lastTaskInfo = stopWatch.getLastTaskInfo();
            log.info("[{}] 用时 {} ms",lastTaskInfo.getTaskName(),lastTaskInfo.getTimeMillis());
            // Set last, after all maps are filled and the list is sorted, so no thread skips the
            // lock and sees a partial scan.
            hasInit = true;

        }

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    private boolean checkUrlPattern(String regex,String url){
        return Pattern.matches(regex, url);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Every request is passed straight down the chain.
        chain.doFilter(request,response);
    }

    @Override
    public void destroy() {
        log.info("注意==============>loomRootFilter要销毁了...");
    }
}
