// Stands in for the host platform's shared cache, here an in-memory one of this host: a value
// under a key within a bucket.
package com.zalmevel.common.cache.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class BaseCache {

    private final Map<String, Map<String, Object>> buckets = new ConcurrentHashMap<>();

    /**
     * null when the bucket or the key holds nothing.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String bucket, String key) {
        Map<String, Object> values = buckets.get(bucket);
        return values == null ? null : (T) values.get(key);
    }
}
