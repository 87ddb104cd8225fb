/*
 * Gates WebSocket handshakes and tags each accepted session with a fresh random id, stored in the
 * session attributes under LoomConsoleHandler.USER_KEY. Only servlet-backed requests pass, and any
 * other request type is refused. afterHandshake does nothing.
 */
package com.zalmevel.loom.monitor.interceptor;

import java.util.Map;
import java.util.UUID;

import com.zalmevel.loom.monitor.websocket.LoomConsoleHandler;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class WebSocketInterceptor implements HandshakeInterceptor {
    @Override
    public boolean beforeHandshake(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse, WebSocketHandler webSocketHandler, Map<String, Object> attributes) throws Exception {
        if (serverHttpRequest instanceof ServletServerHttpRequest) {
            // A random UUID with its dashes removed gives a 32-character hex id that differs for
            // each connection.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            attributes.put(LoomConsoleHandler.USER_KEY, uuid);
            return true;
        }
        // Returning false aborts the handshake.
        return false;
    }

    @Override
    public void afterHandshake(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse, WebSocketHandler webSocketHandler, Exception e) {

    }
}
