/*
 * Static shared list that LogListener's register and distory modify.
 */
package com.zalmevel.loom.context.listener;

import java.util.ArrayList;
import java.util.List;

public class LogListenerContainer {
    public static List<LogListener> listenerList = new ArrayList<>();
}
