/*
 * Declares one refreshable properties source in the default group for the config center, through
 * an annotation on an empty class.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.framework.client.annotation.WeaverConfigCenter;

@WeaverConfigCenter(sources = {
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-loom-hookreg.properties",group = "DEFAULT_GROUP",refresh = "true")})
public class LoomHookRegConfigCenter {
}
