package com.zalmevel.seconddev.monitor;

import org.springframework.stereotype.Component;

/**
 * A bean nothing uses, for the monitor's removeBean.
 */
@Component
public class MonitorSpareBean {
}
