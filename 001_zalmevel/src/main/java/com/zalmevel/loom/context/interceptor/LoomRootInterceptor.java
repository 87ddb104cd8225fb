package com.zalmevel.loom.context.interceptor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.LoomInterceptor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    private volatile boolean hasInit = false;
    // Google的集合
    // 字典，存储拦截器相关类实例
    private Map<String, ILoomInterceptor> instanceMap = Maps.newConcurrentMap();
    private Map<String, LoomInterceptor> loomInterceptorMap = Maps.newConcurrentMap();
    /**
     * getInterceptorClsList returns this list itself, not a copy.
     */
    private List<String> clazzList = Lists.newCopyOnWriteArrayList();
    private Map<String, Boolean> statusMap = Maps.newConcurrentMap();

    public List<String> getInterceptorClsList() {
        return clazzList;
    }

    public Boolean getCurStatus(String key) {
        return statusMap.get(key);
    }

    public LoomInterceptor getLoomInterceptorAnno(String key) {
        return loomInterceptorMap.get(key);
    }

    /**
     * A null status removes the key, so getCurStatus then returns null rather than false.
     */
    public void changeStatus(String key, Boolean status) {
        if (Objects.isNull(status)) {
            statusMap.remove(key);
        } else {
            statusMap.put(key, status);
        }
    }

    private void scanner() {
    }

    /**
     * Pattern.matches requires the whole url to match the regex, not just a part of it.
     */
    private boolean checkUrlPattern(String regex,String url){
        return Pattern.matches(regex, url);
    }

    /**
     * 执行框架二开提供插件逻辑的入口
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 是否放行请求
        boolean interruptFlag = true;
        // Always true, so Spring carries on to the handler for every request. Returning false
        // would stop the request here.
        return interruptFlag;
    }

    /**
     * 后置回调逻辑
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    /**
     * 二开入口，处理完成逻辑
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }
}
