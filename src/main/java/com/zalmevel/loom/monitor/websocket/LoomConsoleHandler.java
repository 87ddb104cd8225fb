/*
 * Bridges console WebSocket sessions to CommandResolver. Opening a session stores a
 * send-serialising wrapper of it and an empty input buffer for its user. Each text message is
 * handed to CommandResolver.send with that wrapper while the user is set as
 * CommandResolver.currentUser. Closing removes the wrapper, the user's buffer and interrupt flag,
 * and destroys any log listener left over from monitoring. Sessions are keyed by session id;
 * buffers, flags and listeners are keyed by user.
 */
package com.zalmevel.loom.monitor.websocket;

import com.zalmevel.loom.context.listener.LoomListener;
import com.zalmevel.loom.monitor.util.CommandResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 控制台终端: 每个会话的用户(WebSocketInterceptor 放入的 user_uuid)有自己的输入缓冲,
 * 每条消息以该用户为 CommandResolver.currentUser 交给 CommandResolver.send
 */
public class LoomConsoleHandler extends TextWebSocketHandler {

    public static final String USER_KEY = "user_uuid";

    /**
     * The monitor writes from the hooked method's thread while the session's own thread writes
     * too, so each session is wrapped once to send one message at a time.
     */
    private final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // The decorator limits a send to 10000 ms and queued output to 1024 * 1024 bytes (1 MiB).
        sessions.put(session.getId(), new ConcurrentWebSocketSessionDecorator(session, 10000, 1024 * 1024));
        CommandResolver.inputBuffers.put(getUser(session), new StringBuilder());
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        CommandResolver.currentUser.set(getUser(session));
        try {
            CommandResolver.send(message.getPayload(), sessions.get(session.getId()));
        } finally {
            // Removed in finally, even when send throws, so the user does not stay set after this
            // message.
            CommandResolver.currentUser.remove();
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        String user = getUser(session);
        sessions.remove(session.getId());
        CommandResolver.inputBuffers.remove(user);
        CommandResolver.isInterrupted.remove(user);
        // 关闭时仍在监控的, 注销其日志监听
        LoomListener listener = CommandResolver.listners.remove(user);
        if (listener != null) {
            listener.distory();
        }
    }

    private static String getUser(WebSocketSession session) {
        return (String) session.getAttributes().get(USER_KEY);
    }
}
