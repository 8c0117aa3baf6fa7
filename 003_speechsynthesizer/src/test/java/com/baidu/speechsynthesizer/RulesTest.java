/*
 * Checks the rules under the public calls. AudioBuffer hands out pieces in index order, finds the
 * first missing index, and turns a position inside a piece into overall progress. The dispatcher
 * must accept a second start at once. RequestTask must post one message per answer: 2 with a
 * parsed package, or 3 with a failure code and the request index. SpeechError must map server
 * codes to descriptions. Each test builds its own objects against the Robolectric application.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.playback.AudioBuffer;
import com.baidu.speechsynthesizer.playback.AudioListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.request.RequestDispatcher;
import com.baidu.speechsynthesizer.request.RequestTask;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under its public calls: AudioBuffer's indexes and progress, RequestTask's answers, SpeechError's texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives each piece a one-byte audio that equals its index, so the order of output can be read
     * off the bytes.
     */
    private static SpeechPackage piece(int index, int progress) {
        SpeechPackage p = new SpeechPackage();
        p.errorNumber = 0;
        p.index = index;
        p.progress = progress;
        p.audioData = new byte[] {(byte) index};
        return p;
    }

    @Test
    public void audioBufferFindsMissingIndexAndMapsProgress() {
        List<Integer> ends = new ArrayList<Integer>();
        AudioBuffer buffer = new AudioBuffer(context, new SpeechSynthesizerConfig());
        buffer.setKeepData(true);
        buffer.setHandler(new Handler(Looper.getMainLooper()));
        buffer.setListener(new AudioListener() {
            public void onChunk(AudioBuffer b, byte[] data, boolean last) {}
            public void onProgress(AudioBuffer b, int progress) {}
            public void onError(AudioBuffer b, int which) { ends.add(which); }
        });
        // With only piece 2 held, 1 is missing, and with 1 in flight the next is 3. Nothing can be
        // handed out yet.
        buffer.onResponse(piece(2, 40));
        assertEquals(1, buffer.findMissingIndex(null));
        assertEquals(3, buffer.findMissingIndex(Set.of(1)));
        assertFalse(buffer.hasNext());
        buffer.onResponse(piece(1, 20));
        buffer.onResponse(piece(-3, 70));
        // Once the last piece (-3) is in, the listener's onError is called once with 0.
        assertEquals(List.of(0), ends); // the last piece ends the synthesis
        assertEquals(4, buffer.findMissingIndex(null));

        // Progress is interpolated from the previous piece's progress (0 before the first) to this
        // piece's. Piece 1 at 50% gives 0 + 0.5 × 20 = 10, and piece 3 at 50% gives 40 + 0.5 × (70
        // − 40) = 55.
        assertEquals(0, buffer.getProgressAt(0, 50));
        assertEquals(10, buffer.getProgressAt(1, 50));
        assertEquals(55, buffer.getProgressAt(3, 50));
        assertEquals(70, buffer.getProgressAt(5, 10)); // past the last piece: the last one's progress

        assertFalse(buffer.isFinished());
        // Pieces come out as 1, 2, 3, the last still holding the byte -3. After that next returns
        // null, and only then is the buffer finished.
        for (int i = 1; i <= 3; i++) {
            assertArrayEquals(new byte[] {(byte) (i == 3 ? -3 : i)}, buffer.next().audioData);
        }
        assertNull(buffer.next());
        assertTrue(buffer.isFinished());
    }

    @Test
    public void dispatcherTakesASecondStartAtOnce() {
        SpeechSynthesizerConfig config = new SpeechSynthesizerConfig();
        config.setParam("pdt", "1");
        TtsConfig.url = "http://127.0.0.1:9/"; // nothing answers there
        RequestDispatcher dispatcher = new RequestDispatcher(context, config, new AudioBuffer(context, config),
                new AudioListener() {
                    public void onChunk(AudioBuffer b, byte[] data, boolean last) {}
                    public void onProgress(AudioBuffer b, int progress) {}
                    public void onError(AudioBuffer b, int which) {}
                });
        // Both starts run on the test thread, one right after the other. The test passes if
        // neither throws and cancelAll stops what was started.
        dispatcher.start();
        dispatcher.start(); // before the new thread could have set its handler
        dispatcher.cancelAll();
    }

    /** Sends one RequestTask to a server answering with the given type and body; returns what it posts. */
    private Object[] answerOf(String contentType, byte[] body) throws Exception {
        // The server reads the whole request body before answering. A null content type sends no
        // Content-Type header.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Object[]> posted = new ArrayList<Object[]>();
        try {
            TtsConfig.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    posted.add(new Object[] {msg.what, msg.arg1, msg.obj});
                }
            };
            // run executes the task on the test thread, and idling the main looper delivers what
            // it posted. Exactly one message is expected.
            new RequestTask(context, 7, new StringEntity("idx=7"), handler).run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /**
     * Puts the separator before every part, so ("a", "b", "") gives separator, a, separator, b,
     * separator.
     */
    private static byte[] multipart(String... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : parts) {
            out.writeBytes(("----BD**TTS++LIB" + part).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void requestTaskParsesAnswersAndReportsBadOnes() throws Exception {
        String multipartType = "multipart/form-data; boundary=--BD**TTS++LIB";
        Object[] ok = answerOf(multipartType,
                multipart("{\"err_no\":0,\"sn\":\"s1\",\"idx\":-2,\"percent\":9}", "AUDIO", ""));
        assertEquals(2, ok[0]);
        SpeechPackage p = (SpeechPackage) ok[2];
        assertEquals(Integer.valueOf(0), p.errorNumber);
        assertEquals("s1", p.serialNumber);
        assertEquals(Integer.valueOf(-2), p.index);
        assertEquals(9, p.progress);
        assertArrayEquals(utf8("AUDIO"), p.audioData);

        // A JSON answer with an error is still message 2; err_no and err_msg are carried in the
        // package.
        Object[] error = answerOf("application/json", utf8("{\"err_no\":501,\"err_msg\":\"bad idx\"}"));
        assertEquals(2, error[0]);
        assertEquals(Integer.valueOf(501), ((SpeechPackage) error[2]).errorNumber);
        assertEquals("bad idx", ((SpeechPackage) error[2]).errorMessage);

        // failures post message 3 with the code in arg1 and the index in obj
        Object[][] bad = {
                answerOf(multipartType, multipart("{\"err_no\":0,\"sn\":\"s\",\"idx\":1}", "AUDIO")), // no end
                answerOf(multipartType, utf8("no separator")),
                answerOf("application/json", utf8("not json")),
                answerOf("application/json; charset=utf-8", utf8("{\"err_no\":0}")), // not exact: multipart
        };
        for (Object[] b : bad) {
            assertArrayEquals(new Object[] {3, 2002, 7}, b);
        }
        // An answer without a Content-Type gives code 2999 instead of 2002.
        assertArrayEquals(new Object[] {3, 2999, 7}, answerOf(null, utf8("{}")));
    }

    @Test
    public void speechErrorDescribesServerCodes() {
        String backend = "服务器后端错误，详细信息参见SDK回传的SpeechError对象";
        // Codes 4504 and 4999 get the same description, both from the constructor and from the
        // static method. 4503 has its own text, and 5000 falls through to the undefined-error
        // text.
        assertEquals(backend, new SpeechError(4504).errorDescription);
        assertEquals(backend, SpeechError.errorDescription(4999));
        assertEquals("引擎后端错误（请检查参数和文本）", SpeechError.errorDescription(4503));
        assertEquals("未定义错误", SpeechError.errorDescription(5000));
    }
}
