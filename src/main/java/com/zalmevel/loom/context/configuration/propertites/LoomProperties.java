package com.zalmevel.loom.context.configuration.propertites;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Where the remote loom server is, and whether seconddev calls must be admitted.
 */
@Configuration
@RefreshScope
@Data
public class LoomProperties {

    /**
     * Base url of the remote loom server, such as http://localhost:8080; blank calls nothing remote.
     */
    @Value("${loom.remote.url:}")
    private String url = "";

    @Value("${loom.remote.enable-admittance:true}")
    private Boolean enableAdmittance = true;

}
