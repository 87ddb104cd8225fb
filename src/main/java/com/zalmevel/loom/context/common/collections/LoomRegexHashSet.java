package com.zalmevel.loom.context.common.collections;

import java.util.HashSet;

/**
 * A set of regexes (see PathUtil.formatRegexPath): it contains a path held as it is or matched by
 * one of its regexes.
 */
public class LoomRegexHashSet extends HashSet<String> {

    @Override
    public boolean contains(Object o) {
        if (super.contains(o)) {
            return true;
        }
        if (!(o instanceof String)) {
            return false;
        }
        for (String regex : this) {
            if (LoomRegexHashMap.matches(regex, (String) o)) {
                return true;
            }
        }
        return false;
    }
}
