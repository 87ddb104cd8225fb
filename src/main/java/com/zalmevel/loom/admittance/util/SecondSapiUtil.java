/*
 * Sends HTTP requests to SAPI endpoints on behalf of the current user through RestClient, after
 * checkUrl confirms the path starts with /sapi and is on the admittance list. Every request
 * carries headers rebuilt per call from the tenant RPC context, the logging MDC and the incoming
 * servlet request, including its cookies, plus a forwarding flag. The three public methods differ
 * in their body: an arbitrary object with the caller's media type, a form-encoded map, or no body
 * with the parameters moved into the query string.
 */
package com.zalmevel.loom.admittance.util;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.i18n.label.SystemEnv;
import com.zalmevel.framework.remote.client.rest.RestClient;
import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 二开中sapi远程调用工具类
 */
@Component
public class SecondSapiUtil {

    private static final Logger log = LoggerFactory.getLogger(SecondSapiUtil.class);

    @Autowired
    private RestClient restClient;
    @Autowired
    private AdmittanceCheckUtil admittanceCheckUtil;

    /**
     * checkUrl runs before any headers are built, so a rejected URL throws a RuntimeException
     * without reading the request context.
     */
    public <T> T postSapiForObj(String url, Object params, MediaType mediaType, Class<T> responseType, Object... urlVariables) {

        // 必须以/sapi开头
        this.checkUrl(url);

        HttpHeaders requestHeaders = getHttpHeaders();
        requestHeaders.setContentType(mediaType);
        if (log.isInfoEnabled()) {
            log.info("secondev sapi postSapiForObj== url:{},params:{}", url, JSONUtil.toJsonStr(params));
        }

        return restClient.postForObject(requestHeaders, url, params, responseType, urlVariables);
    }

    public <T> T postSapiForForm(String url, Map<String, Object> params, Class<T> responseType, Object... urlVariables) {

        // 必须以/sapi开头
        this.checkUrl(url);

        // Each map entry becomes a single-valued form field, and a null or empty map gives an
        // empty form rather than failing.
        MultiValueMap<String, Object> valueMap = getMultiValueParams(params);
        HttpHeaders requestHeaders = getHttpHeaders();
        List<MediaType> acceptTypes = new ArrayList<>();
        // Accept is fixed to UTF-8 JSON here, while postSapiForObj and getSapiForObj leave Accept
        // unset.
        acceptTypes.add(MediaType.APPLICATION_JSON_UTF8);
        requestHeaders.setAccept(acceptTypes);
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        if (log.isInfoEnabled()) {
            log.info("secondev sapi postSapiForForm== url:{},params:{}", url, JSONUtil.toJsonStr(params));
        }

        return restClient.postForObject(requestHeaders, url, valueMap, responseType, urlVariables);
    }

    public <T> T getSapiForObj(String url, Map<String, Object> params, MediaType mediaType, Class<T> responseType, Object... urlVariables) {

        // 必须以/sapi开头
        this.checkUrl(url);

        HttpHeaders requestHeaders = getHttpHeaders();
        requestHeaders.setContentType(mediaType);
        if (log.isInfoEnabled()) {
            log.info("secondev sapi getSapiForObj== url:{},params:{}", url, JSONUtil.toJsonStr(params));
        }

        // params must be non-null, because expandURL reads its keys. The body is null, so params
        // reach the server only through the query string, their values as URI variables after the
        // caller's own, which the client encodes.
        return restClient.getForObject(requestHeaders, this.expandURL(url, params), null, responseType,
                ArrayUtils.addAll(urlVariables, params.values().toArray()));
    }

    /**
     * The leading slash is added only to a local copy for these checks, so sapi/x passes as
     * /sapi/x while callers still send their own string. The admittance list must therefore hold
     * the slash-prefixed form. A null url throws NullPointerException at the first startsWith.
     */
    private void checkUrl(String url) {
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        if (!url.startsWith("/sapi")) {
            throw new RuntimeException(SystemEnv.getHtmlLabelName(292872, "不允许使用该工具发起非sapi类型的http接口请求"));
        }
        //链接是否准入
        boolean checkResult = admittanceCheckUtil.checkSapi(url);
        if(!checkResult){
            throw new RuntimeException(SystemEnv.getHtmlLabelName(292873,"url:[{0}]未获得准入允许,不允许调用", Collections.singletonList(url)) );
        }
    }

    private MultiValueMap<String, Object> getMultiValueParams(Map<String, Object> params) {

        MultiValueMap<String, Object> outerMap = new LinkedMultiValueMap<String, Object>();
        if (params == null || params.isEmpty()) {
            return outerMap;
        }

        // LinkedMultiValueMap keeps the iteration order of params, so form fields are added in
        // that order.
        Set<String> keys = params.keySet();
        for (String key : keys) {
            outerMap.add(key, params.get(key));
        }

        return outerMap;
    }

    /**
     * For example, "/sapi/p" with {a=1,b=x} gives "/sapi/p?a={a}&b={b}", and a url already holding
     * "?" starts with "&". Each value is a URI variable placeholder, in the map's iteration order.
     */
    private String expandURL(String url, Map<String, Object> params) {
        Set<String> keys = params.keySet();
        StringBuilder sb = new StringBuilder(url);
        String step = url.contains("?") ? "&" : "?";
        for (String key : keys) {
            sb.append(step).append(key).append("={").append(key).append("}");
            step = "&";
        }

        log.info("SecondSapiUtil expandURL url result:{}", sb);
        return sb.toString();
    }


    /**
     * Each call builds fresh headers, and values that are null or empty are left out instead of
     * being sent blank.
     */
    private HttpHeaders getHttpHeaders() {

        HttpHeaders requestHeaders = new HttpHeaders();

        String tenantKey = TenantRpcContext.getTenantKey();
        String eteamsId = TenantRpcContext.getEteamsId();
        String employeeId = TenantRpcContext.getEmployeeId();
        // The MDC value stored under traceId is forwarded under the lower-case header name
        // traceid.
        String traceId = MDC.get("traceId");

        if (StringUtils.isNotEmpty(employeeId)) {
            requestHeaders.set("employeeId", employeeId);
        }

        if (StringUtils.isNotEmpty(tenantKey)) {
            requestHeaders.set("tenantKey", tenantKey);
        }
        if (StringUtils.isNotEmpty(eteamsId)) {
            requestHeaders.set("eteamsId", eteamsId);
        }
        if (StringUtils.isNotEmpty(traceId)) {
            requestHeaders.set("traceid", traceId);
        }

        // Outside a request-bound thread RequestContextHolder has no attributes, so the timezone
        // header and request cookies are skipped, but the context-based headers still go out.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (servletRequestAttributes != null) {
            HttpServletRequest request = servletRequestAttributes.getRequest();
            String timezoneoffset = request.getHeader("timezoneoffset");
            if (StringUtils.isNotEmpty(timezoneoffset)) {
                requestHeaders.set("timezoneoffset", timezoneoffset);
            }
        }

        // 设置转发请求标识
        requestHeaders.set("secondevForwardFlag","forwarded");

        List<String> cookieList = getCookieList();
        if (!CollectionUtils.isEmpty(cookieList)) {
            // put replaces any Cookie header with the list, one name=value string per element.
            requestHeaders.put(HttpHeaders.COOKIE, cookieList);
        }
        if (log.isInfoEnabled()) {
            // only header names are logged, values carry session data
            log.info("secondev sapi httpHeader:{}", JSONObject.toJSONString(requestHeaders.keySet()));
        }
        return requestHeaders;
    }


    /**
     * 获取Cookie
     */
    private List<String> getCookieList() {

        // Copies each incoming cookie as name=value, without attributes such as path or domain.
        List<String> cookieList = new ArrayList<>();
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (servletRequestAttributes != null) {
            HttpServletRequest request = servletRequestAttributes.getRequest();
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    cookieList.add(cookie.getName() + "=" + cookie.getValue());
                }
            }
        }

        // The ETEAMSID cookie is appended from the tenant context even when no servlet request
        // exists, so calls from background threads still carry it. Blank ids are left out.
        if (StringUtils.isNotBlank(TenantRpcContext.getEteamsId())) {
            cookieList.add("ETEAMSID=" + TenantRpcContext.getEteamsId());
        }
        if (log.isInfoEnabled()) {
            log.info("secondev sapi cookieList size:{}", cookieList.size());
        }

        return cookieList;
    }
}
