package com.baidu.speechsynthesizer.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How HttpRequestThread reads the server's answers; the server here answers what each case sets. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestThreadTest {

    HttpServer server;
    volatile String type;
    volatile String body;
    final List<Message> results = Collections.synchronizedList(new ArrayList<Message>());

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        TtsConfig.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Message request(String type, String body) throws Exception {
        this.type = type;
        this.body = body;
        results.clear();
        new HttpRequestThread(RuntimeEnvironment.getApplication(), 7, new StringEntity("idx=7"),
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        results.add(Message.obtain(msg));
                    }
                }).start();
        long end = System.currentTimeMillis() + 5000;
        while (results.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return results.get(0);
    }

    @Test
    public void multipartIsSplitAtTheBoundaryTheContentTypeNames() throws Exception {
        Message result = request("multipart/form-data; boundary=XY",
                "--XY{\"err_no\":0,\"sn\":\"s1\",\"idx\":-2}--XY\u0001\u0002-X\u0003--XY");
        assertEquals(2, result.what);
        SpeechPackage answer = (SpeechPackage) result.obj;
        assertEquals(0, answer.errorNumber.intValue());
        assertEquals("s1", answer.serialNumber);
        assertEquals(-2, answer.index.intValue());
        assertArrayEquals(new byte[] {1, 2, '-', 'X', 3}, answer.audioData);
    }

    @Test
    public void badAnswersGive2002() throws Exception {
        String good = "--XY{\"err_no\":0,\"sn\":\"s1\",\"idx\":1}--XY\u0001\u0002--XY";
        String[][] answers = {
            {"application/json; charset=utf-8", "{\"err_no\":0,\"sn\":\"s1\",\"idx\":1}"}, // no boundary
            {"multipart/form-data; boundary=XY", good.substring(0, good.length() - 4)}, // no audio end
            {"multipart/form-data; boundary=XY", "--XY{err_no--XY\u0001--XY"}, // header not JSON
            {"application/json", "not json"},
        };
        for (String[] answer : answers) {
            Message result = request(answer[0], answer[1]);
            assertEquals(answer[1], 3, result.what);
            assertEquals(answer[1], 2002, result.arg1);
            assertEquals(7, result.obj);
        }
    }
}
