/*
 * Keeps an ordered list of ILoomFilter instances and a per-thread position counter, and implements
 * the chain interface over a servlet request and response. Building an instance starts and stops a
 * stopwatch task and logs its name and elapsed milliseconds.
 */
package com.zalmevel.loom.context.filter;

import cn.hutool.core.date.StopWatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.LoomFilter;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 过滤器链
 */
public class LoomFilterChain implements ILoomFilterChain{
    private static final Logger log = LoggerFactory.getLogger(LoomFilterChain.class);
    /**
     * getLoomFilters hands out this same list, so anything a caller adds to it changes this
     * chain's filters.
     */
    private List<ILoomFilter> loomFilters = Lists.newArrayList();
    /**
     * Each thread sees its own index, so threads sharing one chain do not shift each other's
     * position.
     */
    private ThreadLocal<Integer> pos = new ThreadLocal<>();

    public LoomFilterChain() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("执行LoomFilter扫描");
        stopWatch.stop();
        StopWatch.TaskInfo lastTaskInfo = stopWatch.getLastTaskInfo();
        log.info("[{}] 用时 {} ms", lastTaskInfo.getTaskName(), lastTaskInfo.getTimeMillis());
    }

    public List<ILoomFilter> getLoomFilters() {
        return this.loomFilters;
    }

    public Map<String, LoomFilter> scannerLoomFilter() {
        return Maps.newHashMap();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse) {
    }

    private void internalDoFilter(ServletRequest servletRequest, ServletResponse servletResponse) {
        if (this.pos.get() < this.loomFilters.size()) {
            ILoomFilter filter = this.loomFilters.get(this.pos.get());
        }

    }
}
