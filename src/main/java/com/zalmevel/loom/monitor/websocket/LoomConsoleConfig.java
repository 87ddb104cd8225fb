/*
 * Registers the console terminal's WebSocket endpoint and a view resolver for the console page.
 * One LoomConsoleHandler instance serves every connection on the path, and WebSocketInterceptor
 * runs during each handshake before it.
 */
package com.zalmevel.loom.monitor.websocket;

import com.zalmevel.loom.monitor.interceptor.WebSocketInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * 控制台: 视图 console (静态页 static/loom/console.html) 与其终端的 WebSocket 端点
 */
@Configuration
@EnableWebSocket
public class LoomConsoleConfig implements WebSocketConfigurer {

    public static final String CONSOLE_WS_PATH = "/loom/ws";

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // A single handler instance is built here, so its session map is shared by all
        // connections.
        registry.addHandler(new LoomConsoleHandler(), CONSOLE_WS_PATH).addInterceptors(new WebSocketInterceptor());
    }

    /**
     * Resolves only the view name "console" (RouterController) to the page, leaving every other
     * view name to the host's resolvers.
     */
    @Bean
    public ViewResolver loomConsoleViewResolver() {
        // The prefix and suffix turn the view name "console" into the forward path
        // /loom/console.html.
        InternalResourceViewResolver resolver = new InternalResourceViewResolver("/loom/", ".html");
        resolver.setViewNames("console");
        // Without the top order, a host resolver ranked earlier could claim "console" first.
        resolver.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return resolver;
    }
}
