// Stands in for the host platform's WeaverConfigCenter: names the config-center files a class
// takes its settings from. This stand-in host has no config center; the settings are read from
// the host's own application.properties.
package com.zalmevel.framework.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WeaverConfigCenter {

    ConfigProperty[] sources();

    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface ConfigProperty {
        String dataId();

        String group();

        String refresh();
    }
}
