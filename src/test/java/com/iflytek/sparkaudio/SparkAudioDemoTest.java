/*
 * Tests the demo program end to end by starting it as a separate JVM that reads menu choices from
 * its standard input and talks to a local stub WebSocket server. The stub is started once before
 * all tests and stopped after them. Each test passes its input and the shared server URL to run,
 * which returns everything the program printed. The helpers find and tokens then pull the reply
 * line and the token numbers out of that output, and slowLinkUrl can insert a throttled relay in
 * front of the stub.
 */
package com.iflytek.sparkaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iflytek.sparkaudio.stub.RealtimeServiceStub;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as a child process against the stand-in, with the menu input on its standard input. */
@Timeout(30) // a round that ends normally takes a few seconds; the program's own waits run to 60
class SparkAudioDemoTest {

    /**
     * This is the test JVM's working directory; audio/test.wav and target/classes are resolved
     * against it, so the tests must be run from the project root.
     */
    private static final Path ROOT = Paths.get("").toAbsolutePath();
    private static final Pattern REPLY = Pattern.compile("\\[模型输出\\] > (.*)");
    /**
     * The groups capture, in order, the total, input text, input audio and output text token
     * counts.
     */
    private static final Pattern TOKENS = Pattern.compile("Token消耗: 总 (\\d+) \\(输入文本 (\\d+) / 输入音频 (\\d+) / 输出文本 (\\d+)\\)");

    private static RealtimeServiceStub stub;
    private static String url;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 asks the system for a free port, which is why url is built from getPort only
        // after start.
        stub = new RealtimeServiceStub(0);
        stub.start();
        url = "ws://127.0.0.1:" + stub.getPort() + "/omni/v1/realtime";
    }

    @AfterAll
    static void stopStub() throws Exception {
        stub.stop();
    }

    @Test
    void textOnlyRoundPrintsSessionReplyAndTokenUsage() throws Exception {
        // The quotes and the backslash must survive JSON escaping. The stub counts the unescaped
        // characters, so the 17 characters here should give 17 input text tokens.
        String text = "你好 \"world\" C:\\tmp";
        String out = run(ROOT, url, "1\n" + text + "\n0\n");
        assertTrue(out.contains("会话建立：默认配置") && out.contains("\"model\":\"spark-audio\""), out);
        String reply = find(REPLY, out).group(1);
        assertTrue(reply.contains(text), out);
        assertTrue(out.contains("状态     : completed"), out);
        int[] tokens = tokens(out);
        assertEquals(text.length(), tokens[1]);
        assertEquals(0, tokens[2]);
        // The stub counts one output token per unescaped character of its deltas, so this holds
        // only if the printed reply is exactly those deltas joined together.
        assertEquals(reply.length(), tokens[3]);
        assertEquals(tokens[1] + tokens[2] + tokens[3], tokens[0]);
    }

    @Test
    void textAndAudioRoundSendsEveryChunk() throws Exception {
        // The first 44 bytes are the standard WAV header; the rest is PCM.
        long pcm = Files.size(ROOT.resolve("audio/test.wav")) - 44;
        String out = run(ROOT, url, "2\nhello\n0\n");
        // The chunk count is a ceiling division by 32000; for example, 64001 bytes gives
        // (64001+31999)/32000 = 3 chunks.
        assertTrue(out.contains("PCM 数据 " + pcm + " 字节 → 分割为 " + (pcm + 31999) / 32000 + " 片上传"), out);
        String reply = find(REPLY, out).group(1);
        assertTrue(reply.contains("hello") && reply.contains(pcm + " 字节"), out);
    }

    @Test
    void audioOnlyRoundSendsNoText() throws Exception {
        long pcm = Files.size(ROOT.resolve("audio/test.wav")) - 44;
        String out = run(ROOT, url, "3\n0\n");
        assertTrue(find(REPLY, out).group(1).contains(pcm + " 字节"), out);
        // With no text appended the stub's text stays null, which gives zero input text tokens.
        assertEquals(0, tokens(out)[1]);

        // Over a slow uplink a chunk is still being written when the next send is due
        out = run(ROOT, slowLinkUrl(), "3\n0\n", "-Djdk.httpclient.sendBufferSize=4096");
        assertTrue(find(REPLY, out).group(1).contains(pcm + " 字节"), out);
    }

    @Test
    void badInputAndUnreachableServerReturnToMenu() throws Exception {
        // The input sends an invalid option, then option 1 with empty text, then 0 to exit. The
        // menu prompt therefore appears three times.
        String out = run(ROOT, url, "9\n1\n\n0\n");
        assertTrue(out.contains("⚠️ 无效选项，请重新选择。") && out.contains("⚠️ 文本不能为空"), out);
        // The limit of -1 keeps trailing empty pieces, so the number of prompts is the number of
        // pieces minus one.
        assertEquals(3, out.split("请选择功能编号 >", -1).length - 1, out);

        int closedPort;
        // The port is bound and then released, so nothing should be listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        out = run(ROOT, "ws://127.0.0.1:" + closedPort + "/omni/v1/realtime", "1\n0\n");
        assertTrue(out.contains("[系统] 连接失败: "), out);
    }

    @Test
    void missingOrEmptyAudioEndsInServiceError(@TempDir Path dir) throws Exception {
        // The temp directory holds no audio, yet the round still commits. The stub then answers
        // its empty-commit error.
        String out = run(dir, url, "3\n0\n");
        assertTrue(out.contains("⚠️ 找不到音频文件: ./audio/test.wav"), out);
        assertTrue(Pattern.compile("❌ \\[错误\\] \\S+ - \\S+").matcher(out).find(), out);

        Files.createDirectories(dir.resolve("audio"));
        // Only the 44-byte header is written, so the file holds no PCM.
        Files.write(dir.resolve("audio/test.wav"), Arrays.copyOf(Files.readAllBytes(ROOT.resolve("audio/test.wav")), 44));
        out = run(dir, url, "3\n0\n");
        assertTrue(out.contains("⚠️ 音频文件太小或格式不正确"), out);
    }

    /** Runs the program from dir against serverUrl, checks that it exits with 0 and returns what it printed. */
    private static String run(Path dir, String serverUrl, String input, String... javaOptions) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dsparkaudio.url=" + serverUrl));
        command.addAll(List.of(javaOptions));
        command.addAll(List.of("-cp", ROOT.resolve("target/classes").toString(), SparkAudioDemo.class.getName()));
        // Merging stderr into stdout puts errors in the returned text as well.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin gives the program end-of-file once all the input is written.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /** Forwards one connection to the stand-in, passing on what the program sends at 256 KB a second. */
    private static String slowLinkUrl() throws IOException {
        ServerSocket server = new ServerSocket();
        // The small buffer is set before bind so that the accepted socket takes it, which keeps
        // the receive window small.
        server.setReceiveBufferSize(4096);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new Thread(() -> {
            // Only one connection is accepted, and the try-with-resources then closes the
            // listener.
            try (server; Socket in = server.accept(); Socket out = new Socket(InetAddress.getLoopbackAddress(), stub.getPort())) {
                new Thread(() -> {
                    try {
                        // The direction from the stub back to the program is passed on
                        // unthrottled.
                        out.getInputStream().transferTo(in.getOutputStream());
                    } catch (IOException e) {
                        // the program has closed the connection
                    }
                }).start();
                byte[] buffer = new byte[4096];
                // At 4096 bytes every 16 ms the rate is about 256 KB a second. The loop stops when
                // read returns -1 at end of stream.
                for (int n; (n = in.getInputStream().read(buffer)) > 0; Thread.sleep(16)) {
                    out.getOutputStream().write(buffer, 0, n);
                }
            } catch (Exception e) {
                // the connection has ended
            }
        }).start();
        return "ws://127.0.0.1:" + server.getLocalPort() + "/omni/v1/realtime";
    }

    private static Matcher find(Pattern pattern, String out) {
        Matcher m = pattern.matcher(out);
        assertTrue(m.find(), out);
        return m;
    }

    /** Total, input text, input audio and output text tokens of the token line. */
    private static int[] tokens(String out) {
        Matcher m = find(TOKENS, out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
    }
}
