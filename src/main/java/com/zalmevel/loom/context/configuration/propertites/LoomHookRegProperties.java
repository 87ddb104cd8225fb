/*
 * Binds two loom.remote settings to a refresh-scoped bean, so their values are re-read when the
 * Spring Cloud context refreshes; the placeholder defaults match the field initializers.
 */
package com.zalmevel.loom.context.configuration.propertites;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
@Data
public class LoomHookRegProperties {

    @Value("${loom.remote.enable-hook-api:false}")
    private Boolean enableHookApi = false;

    @Value("${loom.remote.hook-accredit:}")
    private String hookAccredit = "";

}
