// Stands in for the host platform's REST client: real HTTP with the given headers, to the url
// joined to the base url of the setting loom.stub.rest.base-url (default: this host itself).
package com.zalmevel.framework.remote.client.rest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RestClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${loom.stub.rest.base-url:http://localhost:${server.port:8080}}")
    private String baseUrl;

    public <T> T postForObject(HttpHeaders headers, String url, Object body, Class<T> responseType, Object... urlVariables) {
        return exchange(HttpMethod.POST, headers, url, body, responseType, urlVariables);
    }

    public <T> T getForObject(HttpHeaders headers, String url, Object body, Class<T> responseType, Object... urlVariables) {
        return exchange(HttpMethod.GET, headers, url, body, responseType, urlVariables);
    }

    private <T> T exchange(HttpMethod method, HttpHeaders headers, String url, Object body, Class<T> responseType, Object... urlVariables) {
        String fullUrl = baseUrl.replaceAll("/+$", "") + (url.startsWith("/") ? url : "/" + url);
        return restTemplate.exchange(fullUrl, method, new HttpEntity<>(body, headers), responseType, urlVariables).getBody();
    }
}
