/*
 * Runs a console loop that, for each menu choice, opens a new WebSocket session, sends a
 * session.update carrying a fixed translation prompt, then sends text, Base64 audio chunks from a
 * local WAV file, or both, followed by a commit. A listener thread parses each incoming JSON
 * message with regular expressions. It streams response.text.delta fragments to the console and
 * prints token usage when response.done arrives. Two static latches link the threads: main waits
 * on one for session.created and on the other for the end of the round, then closes the socket and
 * shows the menu again.
 */
package com.iflytek.sparkaudio;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spark Audio 终端交互 Demo（零依赖版）
 *
 * 功能：
 * 1. 提供功能菜单：仅文本、文本+音频、仅音频
 * 2. 自定义文本 prompt（驱动翻译行为）
 * 3. 自动读取本地音频文件（audio/test.wav），跳过头44字节后 Base64 分片上传
 * 4. 模型采用指定格式输出（【中文】、【日文】、【英文】）
 * 5. 循环使用，每轮结束返回功能菜单，选 0 退出程序
 *
 * 环境：Java 11+
 */
public class SparkAudioDemo {

    private static final String SERVER_URL    = System.getProperty("sparkaudio.url", "wss://tokens.xf-yun.com/omni/v1/realtime");
    /**
     * Sent as the Authorization header of every WebSocket handshake in main.
     */
    private static final String AUTHORIZATION = "Bearer YOUR_API_KEY";

    // 默认音频文件路径（相对于当前工作目录）
    private static final String AUDIO_FILE = "./audio/test.wav";
    // 每片音频字节数
    private static final int CHUNK_BYTES = 32000;
    // 发包间隔
    private static final long CHUNK_INTERVAL_MS = 40;
    // JSON 字符串内容（含转义），展开写法避免长字符串时正则栈溢出
    private static final String STRING_BODY = "[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*";

    // 全局状态（volatile 保证多线程可见性）
    private static volatile boolean connected = false;
    /**
     * Written by the listener thread and reset by main before each round, so the output label
     * prints once per round at the first delta.
     */
    private static volatile boolean isFirstDelta = true;
    /**
     * Released only by session.created; main waits at most 5 seconds on it after each connect.
     */
    private static CountDownLatch sessionReadyLatch = new CountDownLatch(1);
    /**
     * Released by response.done, error, onClose or onError; the listener counts down whichever
     * latch this field holds at that moment.
     */
    private static CountDownLatch roundDoneLatch = new CountDownLatch(1);

    public static void main(String[] args) throws Exception {
        Scanner scanner = new Scanner(System.in);

        // ==========================================
        // 主循环：每轮结束后返回菜单，选 0 退出整个程序
        // ==========================================
        while (true) {
            // ── 停留在主菜单，直到用户选择功能 ──
            System.out.println("\n============= 功能菜单 =============");
            System.out.println("  1  仅文本输入，触发推理");
            System.out.println("  2  文本 + 音频输入，触发推理");
            System.out.println("  3  仅音频输入，触发推理");
            System.out.println("  0  退出");
            System.out.println("====================================");
            System.out.print("请选择功能编号 > ");
            // Trimming makes input such as " 1 " select option 1; any text other than 0 to 3 is
            // rejected only after a connection is made.
            String choice = scanner.nextLine().trim();

            // 选 0 立即退出整个程序
            if ("0".equals(choice)) {
                System.out.println("[系统] 正在退出...");
                // Closing this Scanner also closes System.in; the return ends the program.
                scanner.close();
                return;
            }

            // ── 建立 WebSocket 连接 ──
            System.out.println("\n[系统] 正在连接服务器...");
            // A CountDownLatch cannot be reset, so new ones are created for every connection; a
            // latch left at zero by the last round would make both waits pass at once.
            sessionReadyLatch = new CountDownLatch(1);
            roundDoneLatch = new CountDownLatch(1);
            isFirstDelta = true;

            HttpClient client = HttpClient.newHttpClient();
            WebSocket ws;
            try {
                // join blocks until the handshake ends; a refused or failed handshake surfaces as
                // the exception caught below.
                ws = client.newWebSocketBuilder()
                        .header("Authorization", AUTHORIZATION)
                        .buildAsync(URI.create(SERVER_URL), new WebSocketListener())
                        .join();
            } catch (Exception e) {
                System.out.println("[系统] 连接失败: " + e.getMessage());
                continue; // 连接失败返回菜单
            }

            // 等待 session.created 事件（连接建立完成标志）
            if (!sessionReadyLatch.await(5, TimeUnit.SECONDS)) {
                System.out.println("[系统] 未收到 session.created，连接超时");
                // The socket is closed before going back to the menu, so the next round always
                // starts from a new connection.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "timeout");
                continue; // 超时返回菜单
            }

            // ── 自定义 Prompt（默认翻译指令） ──
            String instructions = "请听这段音频，然后不要做听写，直接将音频内容分别翻译成中文、日文和英文。请严格按以下格式输出：\n【中文】：...\n【日文】：...\n【英文】：...";
            // The prompt goes through escapeJson because its newlines would otherwise break the
            // hand-built JSON; event_id comes from the millisecond clock, so two messages in the
            // same millisecond share an id.
            String updateMsg = String.format(
                    "{\"event_id\":\"evt_%d\",\"type\":\"session.update\",\"session\":{\"model\":\"spark-audio\",\"instructions\":\"%s\",\"input_audio_format\":\"raw\",\"temperature\":0.8,\"max_tokens\":8192}}",
                    System.currentTimeMillis(), escapeJson(instructions)
            );
            ws.sendText(updateMsg, true);
            // A fixed pause stands in for waiting on session.updated, which the listener only
            // prints.
            Thread.sleep(500);

            // ── 根据用户选择执行对应模式 ──
            if ("1".equals(choice)) {
                // 1. 仅文本输入
                System.out.print("👉 输入文本 > ");
                String text = scanner.nextLine().trim();
                if (text.isEmpty()) {
                    System.out.println("⚠️ 文本不能为空");
                    ws.sendClose(WebSocket.NORMAL_CLOSURE, "empty text");
                    continue; // 返回菜单
                }
                // Text-only mode sends an append event that has a text field and no audio field.
                String appendMsg = String.format(
                        "{\"event_id\":\"evt_%d\",\"type\":\"input_audio_buffer.append\",\"text\":\"%s\"}",
                        System.currentTimeMillis(), escapeJson(text)
                );
                // A send may not start while another is pending, so the commit waits for the append;
                // a failed send is left to the listener, which reports the closed connection.
                ws.sendText(appendMsg, true).exceptionally(e -> null).join();
                doCommit(ws);
            } else if ("2".equals(choice)) {
                // 2. 文本 + 音频
                System.out.print("👉 输入文本 > ");
                String text = scanner.nextLine().trim();
                if (text.isEmpty()) {
                    System.out.println("⚠️ 文本不能为空");
                    ws.sendClose(WebSocket.NORMAL_CLOSURE, "empty text");
                    continue;
                }
                // The text rides only on the first audio chunk; uploadAudio returns early if the
                // file is missing or too short.
                uploadAudio(ws, text);
                doCommit(ws);
            } else if ("3".equals(choice)) {
                // 3. 仅音频
                uploadAudio(ws, null);
                // The commit is sent even if uploadAudio returned without sending any chunk.
                doCommit(ws);
            } else {
                System.out.println("⚠️ 无效选项，请重新选择。");
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "invalid choice");
                continue;
            }

            // 等待模型响应完成或超时 → 返回菜单
            roundDoneLatch.await(60, TimeUnit.SECONDS);
            // 无论是否正常结束，都发送关闭握手并清理连接
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            // The pause comes before the next loop replaces the latches, which gives the close
            // handshake time to run.
            Thread.sleep(500);
            // → 回到 while 循环顶部，重新显示菜单
        }
    }

    // ========================================================
    // 音频上传方法
    // ========================================================
    private static void uploadAudio(WebSocket ws, String text) throws Exception {
        // Reads the whole file into memory, drops the header and sends the PCM as a series of
        // append events paced by CHUNK_INTERVAL_MS.
        System.out.println("\n[系统] 正在读取音频: " + AUDIO_FILE);
        byte[] fileBytes;
        try {
            fileBytes = Files.readAllBytes(Paths.get(AUDIO_FILE));
        } catch (IOException e) {
            System.out.println("⚠️ 找不到音频文件: " + AUDIO_FILE);
            return;
        }

        // 跳过 WAV 前 44 字节文件头，留下纯 PCM 数据
        if (fileBytes.length <= 44) {
            // A file of 44 bytes or fewer has nothing left after the header.
            System.out.println("⚠️ 音频文件太小或格式不正确");
            return;
        }
        // The header is taken to be exactly 44 bytes; no WAV fields are parsed.
        byte[] pcm = Arrays.copyOfRange(fileBytes, 44, fileBytes.length);

        // 按每片 CHUNK_BYTES 字节分割
        // Rounding up keeps the tail: 100000 PCM bytes give ceil(3.125) = 4 chunks.
        int totalChunks = (int) Math.ceil((double) pcm.length / CHUNK_BYTES);
        System.out.println("[系统] PCM 数据 " + pcm.length + " 字节 → 分割为 " + totalChunks + " 片上传");

        for (int i = 0; i < totalChunks; i++) {
            int start = i * CHUNK_BYTES;
            // The last chunk can be shorter, as with the fourth chunk of 100000 bytes, which
            // covers bytes 96000 to 100000.
            int end = Math.min(start + CHUNK_BYTES, pcm.length);
            byte[] chunk = Arrays.copyOfRange(pcm, start, end);

            // Base64 编码当前音频分片
            String base64Audio = Base64.getEncoder().encodeToString(chunk);

            // 拼接发送消息（仅第一片携带文本）
            StringBuilder msg = new StringBuilder();
            // Base64 output uses only letters, digits, '+', '/' and '=', so it goes into the JSON
            // without escaping; a full 32000-byte chunk becomes 42668 characters.
            msg.append(String.format(
                    "{\"event_id\":\"evt_%d\",\"type\":\"input_audio_buffer.append\",\"audio\":\"%s\"",
                    System.currentTimeMillis(), base64Audio));

            // The text is attached only once, to chunk 0; mode 3 passes null, so no text field is
            // ever added.
            if (i == 0 && text != null) {
                msg.append(String.format(",\"text\":\"%s\"", escapeJson(text)));
            }
            msg.append("}");

            // Waits for the chunk to be written, as the next send may not start while this one is
            // pending; a failed send is left to the listener, which reports the closed connection.
            ws.sendText(msg.toString(), true).exceptionally(e -> null).join();
            // Sleeping between chunks paces the upload; 4 chunks take at least 160 ms.
            Thread.sleep(CHUNK_INTERVAL_MS);
        }
        System.out.println("[系统] 音频分片发送完毕");
    }

    /** 提交请求并重置状态，准备接收新一轮模型响应 */
    private static void doCommit(WebSocket ws) {
        // Both are reset just before the commit, so only end events that arrive after this line
        // release main's 60-second wait.
        isFirstDelta = true;
        roundDoneLatch = new CountDownLatch(1);
        String commitMsg = String.format(
                "{\"event_id\":\"evt_%d\",\"type\":\"input_audio_buffer.commit\"}",
                System.currentTimeMillis()
        );
        ws.sendText(commitMsg, true);
        System.out.println("\n[系统] 音频提交完成，等待模型响应...");
    }

    // ========================================================
    // WebSocketListener（零依赖轻量事件处理器）
    // ========================================================
    private static class WebSocketListener implements WebSocket.Listener {
        /**
         * Holds the pieces of a text message until the piece marked last arrives; each connection
         * gets its own listener, so the buffer is not shared.
         */
        private StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            connected = true;
            System.out.println("[系统] 连接建立成功");
            // The JDK WebSocket delivers messages only after request is called, so without this
            // request onText would never run.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buffer.append(data);
            // Only a complete message is parsed; partial frames would not be valid JSON.
            if (last) {
                String message = buffer.toString();
                buffer.setLength(0);
                handleMessage(message);
            }
            // Each delivered piece uses up the one requested message, so the listener asks again
            // here to keep receiving.
            webSocket.request(1);
            // Returning null tells the WebSocket that the data may be reused at once, since it has
            // already been copied into buffer.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            connected = false;
            System.out.println("\n[系统] 连接关闭 (code=" + statusCode + ")");
            // Releases main's wait when the server ends the connection, so main does not have to
            // wait out the full 60 seconds.
            roundDoneLatch.countDown(); // 释放等待线程
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            System.out.println("\n[系统错误] " + error.getMessage());
            roundDoneLatch.countDown();
        }
    }

    // ========================================================
    // 服务端消息事件处理
    // ========================================================
    private static void handleMessage(String json) {
        // extractString returns "" when no type is found, so the switch never sees null; unknown
        // or missing types match no case and are ignored.
        String type = extractString(json, "type");

        switch (type) {

            // 💡 会话建立成功，输出默认配置
            case "session.created":
                System.out.println("\n-------------------- 会话建立：默认配置 --------------------");
                // The pretty-print puts each field on its own line: {"a":1,"b":2} becomes "{\n
                // \"a\":1,\n  \"b\":2\n}".
                String sessionStr = extractObjectString(json, "session");
                if (sessionStr != null) {
                    sessionStr = sessionStr
                            .replaceAll(",\"", ",\n  \"")
                            .replace("{", "{\n  ")
                            .replace("}", "\n}");
                    System.out.println("  " + sessionStr);
                }
                // Unblocks main's 5-second wait; this is the only place sessionReadyLatch is
                // released.
                sessionReadyLatch.countDown();
                break;

            // ✅ 配置更新成功
            case "session.updated":
                System.out.println("[系统] 会话配置已更新");
                System.out.println("\n-------------------- 开始交互 --------------------");
                break;

            // 💬 模型返回的流式文本片段
            case "response.text.delta":
                String delta = extractString(json, "delta");
                // 第一个 delta 到达时打印前缀标签
                if (isFirstDelta) {
                    System.out.print("\n[模型输出] > ");
                    isFirstDelta = false;
                }
                System.out.print(delta);
                System.out.flush();
                break;

            // 📝 当前轮次所有文本分片传输完毕
            case "response.text.done":
                System.out.println(); // 文本结束换行
                break;

            // 🏁 全部数据推送结束，展示 Token 消耗并返回菜单
            case "response.done":
                // Missing counts show as 0; for "usage":{"total_tokens":120,...} total is 120.
                int total = extractIntExact(json, "usage", "total_tokens");
                int input_text = extractIntExact(json, "input_tokens_details", "text_tokens");
                int input_audio = extractIntExact(json, "input_tokens_details", "audio_tokens");
                int output_text = extractIntExact(json, "output_tokens_details", "text_tokens");
                // Takes the first "status" string anywhere in the message, whatever object it is
                // nested in.
                String status = extractString(json, "status");

                System.out.println("\n-------------------- 推理结束 --------------------");
                System.out.println("  状态     : " + status);
                System.out.println("  Token消耗: 总 " + total +
                        " (输入文本 " + input_text + " / 输入音频 " + input_audio +
                        " / 输出文本 " + output_text + ")");
                System.out.println("--------------------------------------------------");

                // This is the normal end of a round; main then closes the socket and shows the
                // menu.
                roundDoneLatch.countDown(); // 通知主循环可以返回菜单
                break;

            // 🧹 缓冲区清空确认
            case "input_audio_buffer.cleared":
                System.out.println("\n[系统] 缓冲区已清空");
                break;

            // ❌ 错误信息展示
            case "error":
                // Both fields are looked up inside the "error" object; a missing field prints as
                // an empty string.
                String code = extractStringExact(json, "error", "code");
                String msg = extractStringExact(json, "error", "message");
                System.out.println("\n❌ [错误] " + code + " - " + msg);
                // An error also ends the round, so main does not wait the full 60 seconds.
                roundDoneLatch.countDown();
                break;
        }
    }

    // ========================================================
    // 工具方法
    // ========================================================

    /** JSON 字符串转义，防止注入 */
    private static String escapeJson(String s) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again: a"b plus a newline becomes a\"b\n.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /** JSON 字符串反转义：把 \n、\" 等转义及 Unicode 转义还原为原字符 */
    private static String unescapeJson(String s) {
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s).replaceAll(r -> {
            String e = r.group(1);
            String c = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : "b".equals(e) ? "\b" : "f".equals(e) ? "\f" : "n".equals(e) ? "\n"
                    : "r".equals(e) ? "\r" : "t".equals(e) ? "\t" : e;
            return Matcher.quoteReplacement(c);
        });
    }

    /** 提取直接字段的字符串值: "key": "value" */
    private static String extractString(String json, String key) {
        // The match takes the first occurrence of the key anywhere in the text and stops at the
        // next unescaped double quote; if there is no match, the result is "".
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"(" + STRING_BODY + ")\"").matcher(json);
        return m.find() ? unescapeJson(m.group(1)) : "";
    }

    /** 提取嵌套字段的字符串值: "parent": {... "child": "value" ...} */
    private static String extractStringExact(String json, String parent, String child) {
        // [^}]* keeps the match inside the parent's object, up to the first closing brace after
        // its opening brace.
        Matcher m = Pattern.compile("\"" + parent + "\"\\s*:\\s*\\{[^}]*\"" + child + "\"\\s*:\\s*\"(" + STRING_BODY + ")\"")
                .matcher(json);
        return m.find() ? unescapeJson(m.group(1)) : "";
    }

    /** 提取嵌套字段的整数值: "parent": {... "child": 123 ...} */
    private static int extractIntExact(String json, String parent, String child) {
        // Only unsigned digit runs match; "usage":{"total_tokens":42} gives 42, and no match gives
        // 0.
        Matcher m = Pattern.compile("\"" + parent + "\"\\s*:\\s*\\{[^}]*\"" + child + "\"\\s*:\\s*(\\d+)")
                .matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** 提取嵌套对象为字符串 */
    private static String extractObjectString(String json, String key) {
        // The captured object ends at the first closing brace, so any nested object cuts it short.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\{[^}]*\\})").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
