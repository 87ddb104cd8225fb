/*
 * Turns keystrokes from a web terminal into line editing and console commands. send receives each
 * raw chunk and renders it as spaced hex through str2HexStr to recognise control keys. It then
 * edits the calling user's line buffer and echoes to the session, handing the finished line to
 * exec on Enter. All state is held in static maps keyed by the user id that the caller places in
 * currentUser before calling send, so one class serves every session.
 */
package com.zalmevel.loom.monitor.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalmevel.loom.context.common.vo.LoomExecLog;
import com.zalmevel.loom.context.container.LoomMetricContainer;
import com.zalmevel.loom.context.listener.LogListener;
import com.zalmevel.loom.context.listener.LoomListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class CommandResolver {

    /**
     * Hex forms of the arrow and F1 to F12 key sequences, filled by the static block; send drops
     * any input that matches one of them.
     */
    public static Set<String> forbidKey = new HashSet<>();
    /**
     * Text typed since the last Enter, per user; send reads the entry for currentUser, so that
     * entry must exist before the first keystroke arrives.
     */
    public static Map<String, StringBuilder> inputBuffers = new ConcurrentHashMap<>();
    /**
     * True while a user is in monitor mode; a missing entry counts as false.
     */
    public static Map<String, Boolean> isInterrupted = new ConcurrentHashMap<>();
    /**
     * Id of the user whose message this thread is handling; send and exec read it at every step.
     */
    public static ThreadLocal<String> currentUser = new ThreadLocal<>();
    /**
     * Listener registered by the monitor command for each user, set to null once Ctrl-C ends
     * monitoring.
     */
    public static Map<String, LoomListener> listners = Collections.synchronizedMap(new HashMap<>());
    /**
     * Each key string is the exact output of str2HexStr for that key's escape bytes: uppercase and
     * space-separated.
     */
    public static String KEY_UP = "1B 5B 41";
    public static String KEY_DOWN = "1B 5B 42";
    public static String KEY_RIGHT = "1B 5B 43";
    public static String KEY_LEFT = "1B 5B 44";
    public static String KEY_F1 = "1B 4F 50";
    public static String KEY_F2 = "1B 4F 51";
    public static String KEY_F3 = "1B 4F 52";
    public static String KEY_F4 = "1B 4F 53";
    public static String KEY_F5 = "1B 5B 31 35 7E";
    public static String KEY_F6 = "1B 5B 31 37 7E";
    public static String KEY_F7 = "1B 5B 31 38 7E";
    public static String KEY_F8 = "1B 5B 31 39 7E";
    public static String KEY_F9 = "1B 5B 32 30 7E";
    public static String KEY_F10 = "1B 5B 32 31 7E";
    public static String KEY_F11 = "1B 5B 32 33 7E";
    public static String KEY_F12 = "1B 5B 32 34 7E";

    static {
        forbidKey.add(KEY_UP);
        forbidKey.add(KEY_DOWN);
        forbidKey.add(KEY_RIGHT);
        forbidKey.add(KEY_LEFT);
        forbidKey.add(KEY_F1);
        forbidKey.add(KEY_F2);
        forbidKey.add(KEY_F3);
        forbidKey.add(KEY_F4);
        forbidKey.add(KEY_F5);
        forbidKey.add(KEY_F6);
        forbidKey.add(KEY_F7);
        forbidKey.add(KEY_F8);
        forbidKey.add(KEY_F9);
        forbidKey.add(KEY_F10);
        forbidKey.add(KEY_F11);
        forbidKey.add(KEY_F12);
    }

    /**
     * Renders each byte of str, using the platform default charset, as two uppercase hex digits
     * separated by spaces. For example, "\r" gives "0D", "ab" gives "61 62", and an empty string
     * gives "".
     */
    public static String str2HexStr(String str) {

        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            // Masking before the shift keeps only the high nibble, so negative bytes still index 0
            // to 15.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        // trim drops the space left after the last byte.
        return sb.toString().trim();
    }

    public static void send(String command, WebSocketSession webSocketSession) throws IOException {
        StringBuilder builder = inputBuffers.get(currentUser.get());
        String hex = str2HexStr(command);
        // In monitor mode every key except 03 (Ctrl-C) is ignored. Ctrl-C destroys the user's
        // listener, clears its entry, prints a fresh prompt and leaves monitor mode.
        if (isInterrupted.get(currentUser.get()) != null && isInterrupted.get(currentUser.get())) {
            if (!hex.equals("03")) {
                return;
            } else {
                listners.get(currentUser.get()).distory();
                listners.put(currentUser.get(), null);
                webSocketSession.sendMessage(new TextMessage("\r\n"));
                webSocketSession.sendMessage(new TextMessage("[COLOR_1]loom$> [END]"));
                isInterrupted.put(currentUser.get(), false);
                return;
            }
        }
        // 7F is backspace: it removes the last buffered char and echoes "\b \b", which moves the
        // cursor back, blanks that cell and moves back again. On an empty buffer nothing happens.
        if (hex.equals("7F")) {
            if (builder.length() == 0) {
                return;
            } else {
                builder.deleteCharAt(builder.length() - 1);
                webSocketSession.sendMessage(new TextMessage("\b \b"));
                return;
            }
        }
        if (forbidKey.contains(hex)) {
            return;
        }

        // Enter installs a new buffer before running the old text, so the next keystroke starts a
        // clean line. The prompt is skipped when the command has switched the user into monitor
        // mode.
        if (command.equals("\r")) {
            inputBuffers.put(currentUser.get(), new StringBuilder());
            String cmd = builder.toString();
            exec(cmd, webSocketSession);
            if (isInterrupted.get(currentUser.get()) != null && isInterrupted.get(currentUser.get())) {
                return;
            }
            webSocketSession.sendMessage(new TextMessage("\r\n"));
            webSocketSession.sendMessage(new TextMessage("[COLOR_1]loom$> [END]"));
            return;
        }
        // tab
        if (command.equals("\t")) {
            // Tab is stored and echoed as four spaces.
            command = "    ";
        }

        // An empty chunk only redraws the prompt.
        if ("".equals(command)) {
            webSocketSession.sendMessage(new TextMessage("[COLOR_1]loom$> [END]"));
            return;
        }

        // Ordinary input is appended and echoed back, so the terminal shows what was typed.
        builder.append(command);
        webSocketSession.sendMessage(new TextMessage(command));
    }

    /**
     * Compares the whole line exactly. The two checks are independent, and any other text sends
     * nothing before send prints the prompt.
     */
    private static void exec(String cmd, WebSocketSession webSocketSession) throws IOException {
        if (cmd.equals("loom --metric")) {
            // With circular reference detection off, repeated objects are written out in full
            // rather than as references.
            String result = "\r\n"+ JSON.toJSONString(LoomMetricContainer.getMethods(),
                    SerializerFeature.DisableCircularReferenceDetect);
            webSocketSession.sendMessage(new TextMessage(result));
        }

        if (cmd.equals("loom --monitor") || cmd.equals("loom -m")) {
            // The flag is set before the listener is registered, so send skips the prompt and
            // routes later keys to the Ctrl-C check.
            isInterrupted.put(currentUser.get(), true);
            webSocketSession.sendMessage(new TextMessage("\r\n"));
            // The listener writes each sign, followed by its exec logs one per line in COLOR_2, to
            // this session. Whatever register() returns is kept as this user's listener for Ctrl-C
            // to destroy.
            listners.put(currentUser.get(), ((LogListener) (log_sign, loomExecLogs) -> {
                try {
                    webSocketSession.sendMessage(new TextMessage("\r\n"));
                    webSocketSession.sendMessage(new TextMessage("[COLOR_2]SIGN =>" + log_sign + "[END]"));
                    webSocketSession.sendMessage(new TextMessage("\r\n"));
                    for (LoomExecLog loomExecLog : loomExecLogs) {
                        webSocketSession.sendMessage(new TextMessage("[COLOR_2]" + loomExecLog.toString() + "[END]"));
                        webSocketSession.sendMessage(new TextMessage("\r\n"));
                    }
                    webSocketSession.sendMessage(new TextMessage("\r\n"));
                } catch (Exception e) {

                }
            }).register());

        }
    }

}
