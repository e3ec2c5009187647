/*
 * Stand-in for the realtime speech-and-text model service that SparkAudioDemo connects to; it is
 * not that service and runs no model. It listens on 127.0.0.1 only, keeps a session and an input
 * buffer for each connection, and answers each event the program sends with a reply built from
 * what that connection sent: the reply states the text and the length of the audio it received.
 */
package com.iflytek.sparkaudio.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RealtimeServiceStub extends WebSocketServer {

    private static final int DEFAULT_PORT = 8765;
    // 16 kHz, 16-bit mono PCM: 32000 bytes a second; one audio token each 40 ms
    private static final int BYTES_PER_SECOND = 32000;
    private static final int BYTES_PER_AUDIO_TOKEN = BYTES_PER_SECOND / 25;
    // The inside of a JSON string literal, escapes included, and the literal itself
    // (unrolled, so that a long Base64 string does not overflow the regex engine's stack)
    private static final String STRING_BODY = "[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*";
    private static final String STRING = "\"" + STRING_BODY + "\"";
    private static final Pattern SESSION_BODY = Pattern.compile("\"session\"\\s*:\\s*\\{((?:[^{}\"]|" + STRING + ")*)\\}");
    private static final Pattern SESSION_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(" + STRING + "|[^,]+)");

    /** What one connection has sent so far. */
    private static class Session {
        final Map<String, String> fields = new LinkedHashMap<>();
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Kept JSON-escaped, as it arrived; null until an append carries text
        String text;
    }

    private final AtomicInteger ids = new AtomicInteger();

    public RealtimeServiceStub(int port) throws IOException {
        super(ServerSocketChannel.open().setOption(StandardSocketOptions.SO_REUSEADDR, true).bind(new InetSocketAddress("127.0.0.1", port)));
        // Kept on after start too, so that a restart can bind the port while closed connections linger
        setReuseAddr(true);
    }

    public static void main(String[] args) throws IOException {
        RealtimeServiceStub stub = new RealtimeServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.start();
        System.out.println("[stub] ws://127.0.0.1:" + stub.getPort() + "/omni/v1/realtime");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        session.fields.put("id", "\"sess_" + ids.incrementAndGet() + "\"");
        session.fields.put("model", "\"spark-audio\"");
        session.fields.put("instructions", "\"\"");
        session.fields.put("input_audio_format", "\"raw\"");
        session.fields.put("temperature", "1.0");
        session.fields.put("max_tokens", "4096");
        conn.setAttachment(session);
        conn.send("{\"type\":\"session.created\",\"session\":" + toJson(session.fields) + "}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        switch (field(message, "type")) {
            case "session.update":
                Matcher body = SESSION_BODY.matcher(message);
                if (body.find()) {
                    Matcher f = SESSION_FIELD.matcher(body.group(1));
                    while (f.find()) {
                        session.fields.put(f.group(1), f.group(2).trim());
                    }
                }
                conn.send("{\"type\":\"session.updated\",\"session\":" + toJson(session.fields) + "}");
                break;
            case "input_audio_buffer.append":
                session.audio.writeBytes(Base64.getDecoder().decode(field(message, "audio")));
                String text = field(message, "text");
                if (!text.isEmpty()) {
                    session.text = text;
                }
                break;
            case "input_audio_buffer.commit":
                commit(conn, session, field(message, "event_id"));
                break;
        }
    }

    private void commit(WebSocket conn, Session session, String eventId) {
        if (session.audio.size() == 0 && session.text == null) {
            conn.send("{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\",\"code\":\"input_audio_buffer_commit_empty\","
                    + "\"message\":\"提交 " + eventId + " 前没有追加任何输入\"}}");
            return;
        }
        int audioBytes = session.audio.size();
        String text = session.text;
        session.audio.reset();
        session.text = null;
        conn.send("{\"type\":\"input_audio_buffer.cleared\"}");

        String[] deltas = {
                "已收到",
                text == null ? "文本：无" : "文本：「" + text + "」",
                audioBytes == 0 ? "，音频：无" : String.format("，音频：%d 字节（%.2f 秒）", audioBytes, audioBytes / (double) BYTES_PER_SECOND)
        };
        int outputTokens = 0;
        for (String delta : deltas) {
            conn.send("{\"type\":\"response.text.delta\",\"delta\":\"" + delta + "\"}");
            outputTokens += unescapedLength(delta);
        }
        conn.send("{\"type\":\"response.text.done\"}");

        int textTokens = text == null ? 0 : unescapedLength(text);
        int audioTokens = (audioBytes + BYTES_PER_AUDIO_TOKEN - 1) / BYTES_PER_AUDIO_TOKEN;
        conn.send(String.format("{\"type\":\"response.done\",\"response\":{\"status\":\"completed\","
                        + "\"usage\":{\"total_tokens\":%d,\"input_tokens_details\":{\"text_tokens\":%d,\"audio_tokens\":%d},"
                        + "\"output_tokens_details\":{\"text_tokens\":%d}}}}",
                textTokens + audioTokens + outputTokens, textTokens, audioTokens, outputTokens));
    }

    /** The string value of the first "key" in json, still escaped, or "" when there is none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"(" + STRING_BODY + ")\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static int unescapedLength(String escaped) {
        return escaped.replaceAll("\\\\(.)", "$1").length();
    }

    private static String toJson(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(e -> "\"" + e.getKey() + "\":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[stub] " + ex);
    }

    @Override
    public void onStart() {
    }
}
