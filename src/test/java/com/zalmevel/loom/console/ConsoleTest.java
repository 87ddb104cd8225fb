package com.zalmevel.loom.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.TestApplication;
import com.zalmevel.seconddev.console.ConsoleHook;
import com.zalmevel.seconddev.console.ConsoleTarget;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ConsoleTest {

    private static final String HOST = "localhost:18089";
    private static final String PROMPT = "[COLOR_1]loom$> [END]";
    private static final String GREET = ConsoleTarget.class.getName() + "#greet(String)";

    @Autowired
    private ConsoleTarget target;

    @Test
    void consolePageAndTerminalKeepEachSessionsInput() throws Exception {
        ResponseEntity<String> page = new RestTemplate().getForEntity("http://" + HOST + "/loom/console", String.class);
        assertTrue(MediaType.TEXT_HTML.isCompatibleWith(page.getHeaders().getContentType()));
        assertTrue(page.getBody().contains("new WebSocket("), page.getBody());

        Terminal a = new Terminal();
        Terminal b = new Terminal();
        a.type("loom --met");
        b.type("loom -");
        a.type("ricx\u007f\r");
        String metric = a.until(PROMPT);
        assertTrue(metric.contains("x\b \b\r\n{\"local\":{"), metric);
        assertTrue(metric.contains("\"remote\":{") && metric.contains("\"" + GREET + "\""), metric);
        b.type("-metric\r");
        assertTrue(b.until(PROMPT).contains("\"" + GREET + "\""));
        a.close();
        b.close();
    }

    @Test
    void monitorPrintsEachHookedCallUntilCtrlC() throws Exception {
        Terminal t = new Terminal();
        t.type("loom -m\r");
        String watched = t.until(ConsoleHook.class.getName() + "#before()", () -> target.greet("loom"));
        assertTrue(watched.contains("[COLOR_2]SIGN =>" + GREET + "@"), watched);
        // keys are ignored while monitoring; Ctrl-C gives the prompt back and stops the monitor
        t.type("x\u0003");
        t.until(PROMPT);
        target.greet("loom");
        t.type("loom --metric\r");
        String metric = t.until(PROMPT);
        assertTrue(metric.startsWith("loom --metric\r\n{\"local\":{"), metric);
        assertFalse(metric.contains("SIGN =>"), metric);
        t.close();
    }

    /** A console client: sends keys one message each, as the page does, and keeps what comes back. */
    private static class Terminal extends TextWebSocketHandler {
        private final StringBuffer out = new StringBuffer();
        private final WebSocketSession session;
        private int mark;

        Terminal() throws Exception {
            session = new StandardWebSocketClient().doHandshake(this, "ws://" + HOST + "/loom/ws").get(5, TimeUnit.SECONDS);
            session.sendMessage(new TextMessage(""));
            until(PROMPT);
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            out.append(message.getPayload());
        }

        void type(String keys) throws IOException {
            for (char key : keys.toCharArray()) {
                session.sendMessage(new TextMessage(String.valueOf(key)));
            }
        }

        String until(String expected) throws InterruptedException {
            return until(expected, () -> { });
        }

        /** What came since the last wait, up to expected; meanwhile runs while it has not come. */
        String until(String expected, Runnable meanwhile) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            int at;
            while ((at = out.indexOf(expected, mark)) < 0) {
                assertTrue(System.currentTimeMillis() < deadline, "no " + expected + " in " + out);
                meanwhile.run();
                Thread.sleep(50);
            }
            String seen = out.substring(mark, at + expected.length());
            mark = at + expected.length();
            return seen;
        }

        void close() throws IOException {
            session.close();
        }
    }
}
