package com.zalmevel.loom.context.common.collections;

import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A map whose keys are regexes (see PathUtil.formatRegexPath): a path is found under its exact key
 * or under the first key that matches it as a regex.
 */
public class LoomRegexHashMap<V> extends HashMap<String, V> {

    @Override
    public V get(Object key) {
        String matched = matchedKey(key);
        return matched == null ? null : super.get(matched);
    }

    @Override
    public boolean containsKey(Object key) {
        return matchedKey(key) != null;
    }

    private String matchedKey(Object key) {
        if (super.containsKey(key)) {
            return (String) key;
        }
        if (!(key instanceof String)) {
            return null;
        }
        for (String regex : keySet()) {
            if (matches(regex, (String) key)) {
                return regex;
            }
        }
        return null;
    }

    static boolean matches(String regex, String path) {
        try {
            return Pattern.matches(regex, path);
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
