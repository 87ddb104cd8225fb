// Stands in for the host platform's SystemEnv label lookup. This stand-in host has no label
// table, so each label is its default text, with {0}-style arguments filled in.
package com.zalmevel.common.i18n.label;

import java.util.List;

public class SystemEnv {

    public static String getHtmlLabelName(long labelId, String defaultText) {
        return defaultText;
    }

    /**
     * {i} takes the i-th argument, e.g. ("url:[{0}]", ["/sapi/x"]) gives "url:[/sapi/x]".
     */
    public static String getHtmlLabelName(long labelId, String defaultText, List<?> args) {
        String text = getHtmlLabelName(labelId, defaultText);
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.size(); i++) {
            text = text.replace("{" + i + "}", String.valueOf(args.get(i)));
        }
        return text;
    }
}
