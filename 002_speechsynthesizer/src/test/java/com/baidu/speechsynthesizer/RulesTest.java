/*
 * Checks the ordering and request rules under the public calls. SpeechDataOrganizer must hand out
 * audio only in index order and report the first index not yet held, skipping indices already in
 * flight. It must drop decodes that finish after a reset. AudioFilePlayer must play again after a
 * stop. SpeechPackageRequest must turn multipart and JSON answers into a success message and bad
 * answers into a failure message. The tests use a negative index for the last piece, at the
 * position given by its absolute value.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechDataOrganizer;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.network.RequestDispatcher;
import com.baidu.speechsynthesizer.network.SpeechPackageRequest;
import com.baidu.speechsynthesizer.player.AudioFilePlayer;
import com.baidu.speechsynthesizer.player.SpeechPlayerListener;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules its public calls rest on: the organizer's order and next index, the request's answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a successful package (errorNumber 0) holding the given audio bytes.
     */
    static SpeechPackage speechPackage(int index, byte... audio) {
        SpeechPackage p = new SpeechPackage();
        p.index = index;
        p.errorNumber = 0;
        p.audioData = audio;
        return p;
    }

    @Test
    public void organizerHandsOutInOrderAndAsksForTheFirstFreeIndex() {
        SpeechDataOrganizer organizer = new SpeechDataOrganizer(new SpeechSynthesizerConfig());
        List<Integer> asked = new ArrayList<Integer>();
        organizer.setRequestHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                asked.add(msg.what);
            }
        });
        // Pieces arrive out of order. The first gap is 2, and with 2 in flight the next free index
        // is 4. Only piece 1 can be handed out, because 3 must wait for 2.
        organizer.addSpeechPackage(speechPackage(3, (byte) 3));
        organizer.addSpeechPackage(speechPackage(1, (byte) 1));
        assertEquals(2, organizer.getNextIndex(null));
        assertEquals(4, organizer.getNextIndex(new HashSet<Integer>(Arrays.asList(2))));
        assertArrayEquals(new byte[] {1}, organizer.getAvailableBytes());
        assertFalse(organizer.hasNewBytes()); // 3 waits for 2
        assertNull(organizer.getAvailableBytes());
        // Piece -4 marks 4 as the last piece, so once 2 arrives every index up to 4 is held and
        // the next index is 5. Pieces 2, 3 and 4 then come out in order, and only after 4 is
        // everything fetched.
        organizer.addSpeechPackage(speechPackage(-4, (byte) 4));
        organizer.addSpeechPackage(speechPackage(2, (byte) 2));
        assertEquals(5, organizer.getNextIndex(null));
        assertArrayEquals(new byte[] {2}, organizer.getAvailableBytes());
        assertArrayEquals(new byte[] {3}, organizer.getAvailableBytes());
        assertFalse(organizer.isAllDataFetchedByPlayer());
        assertArrayEquals(new byte[] {4}, organizer.getAvailableBytes());
        assertTrue(organizer.isAllDataFetchedByPlayer());
        // asked for more only when drained before the end
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(RequestDispatcher.REQUEST_NEXT_PACKAGE), asked);
    }

    @Test
    public void organizerWaitsForAPieceMissingBelowTheLast() {
        // The last piece is 3 (from -3) but 2 has not arrived, so handing out 1 cannot finish the
        // data.
        SpeechDataOrganizer organizer = new SpeechDataOrganizer(new SpeechSynthesizerConfig());
        organizer.setRequestHandler(new Handler(Looper.getMainLooper()));
        organizer.addSpeechPackage(speechPackage(1, (byte) 1));
        organizer.addSpeechPackage(speechPackage(-3, (byte) 3));
        assertArrayEquals(new byte[] {1}, organizer.getAvailableBytes());
        assertFalse(organizer.isAllDataFetchedByPlayer()); // 2 is still to come
    }

    @Test
    public void resetDropsEveryDecodeOfTheOldRequest() {
        // The paused executor holds every AsyncTask decode until the test runs it. Setting aue to
        // "1" is what gives the pieces a decode step here.
        PausedExecutorService decoder = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(decoder);
        SpeechSynthesizerConfig config = new SpeechSynthesizerConfig();
        config.setParam("aue", "1");
        SpeechDataOrganizer organizer = new SpeechDataOrganizer(config);
        for (int index : new int[] {1, 2, -3}) {
            organizer.addSpeechPackage(speechPackage(index, (byte) index, (byte) 0));
        }
        // Trace: piece 1 is decoded first. After reset, the old decodes of 2 and 3 still run, yet
        // with 1 in flight the next index is 2, so neither late result was kept.
        decoder.runNext(); // 1 decoded, 2 and 3 still queued
        organizer.reset();
        decoder.runAll();
        assertEquals(2, organizer.getNextIndex(Collections.singleton(1)));
    }

    @Test
    public void playerPlaysAgainAfterStop() throws Exception {
        // Every media source reports a 100 ms duration with no preparation delay, so playback can
        // start and finish under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The proxy records the name of each listener method called.
        SpeechPlayerListener listener = (SpeechPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SpeechPlayerListener.class}, (proxy, method, args) -> events.add(method.getName()));
        SpeechDataOrganizer organizer = new SpeechDataOrganizer(new SpeechSynthesizerConfig());
        AudioFilePlayer player = new AudioFilePlayer(RuntimeEnvironment.getApplication(), organizer,
                new SpeechSynthesizerConfig(), listener);
        // The first play and stop happen with no data. The test passes only if the second play,
        // once the final piece is held, still reaches onStartPlaying.
        player.play();
        player.stop();
        organizer.addSpeechPackage(speechPackage(-1, (byte) 1));
        player.play();
        SpeechSynthesizerTest.await(() -> events.contains("onStartPlaying"));
        player.stop();
    }

    /** Runs one request against a server that answers with the given type and body. */
    static Message answer(int status, String type, byte[] body) throws Exception {
        // Port 0 binds any free loopback port. The server sends the same status, type and body to
        // every request.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // TtsConfig.url is a static field, so it stays pointed at this server after the call.
        TtsConfig.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Message[] result = new Message[1];
        try {
            // The copy from Message.obtain is needed because the looper recycles msg once
            // handleMessage returns.
            new SpeechPackageRequest(RuntimeEnvironment.getApplication(), 7, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    result[0] = Message.obtain(msg);
                }
            }).execute(new StringEntity("sn=1&idx=7"));
            SpeechSynthesizerTest.await(() -> result[0] != null);
        } finally {
            server.stop(0);
        }
        return result[0];
    }

    /**
     * Sends the body with boundary B, so parts are split by "--B".
     */
    static Message multipart(String body) throws Exception {
        return answer(200, "multipart/form-data; boundary=B", body.getBytes("utf-8"));
    }

    @Test
    public void requestReadsMultipartAndJsonAnswers() throws Exception {
        // A header part, an audio part and a closing separator make a whole answer. The header's
        // idx and sn reach the package, and the bytes between the second and third separators
        // become the audio.
        Message ok = multipart("--B{\"err_no\":0,\"sn\":\"s\",\"idx\":-2}--Baudio--B");
        assertEquals(RequestDispatcher.REQUEST_SUCCESS, ok.what);
        SpeechPackage p = (SpeechPackage) ok.obj;
        assertEquals(-2, (int) p.index);
        assertEquals("s", p.serialNumber);
        assertEquals("audio", new String(p.audioData, "utf-8"));

        // A JSON answer with a nonzero err_no still comes back as REQUEST_SUCCESS; the error
        // travels inside the package.
        Message error = answer(200, "application/json", "{\"err_no\":501,\"err_msg\":\"bad\"}".getBytes());
        assertEquals(RequestDispatcher.REQUEST_SUCCESS, error.what);
        assertEquals(501, (int) ((SpeechPackage) error.obj).errorNumber);
        assertEquals("bad", ((SpeechPackage) error.obj).errorMessage);
    }

    @Test
    public void requestReportsBadAnswers() throws Exception {
        // Each bad answer gives REQUEST_FAILED with code 2002 in arg1 and the request index 7 in
        // obj. These are a missing separator, missing audio, a header that is not JSON, and an
        // unknown content type.
        for (Message bad : new Message[] {
                multipart("--B{\"err_no\":0,\"sn\":\"s\",\"idx\":1}"), // one separator
                multipart("--B{\"err_no\":0,\"sn\":\"s\",\"idx\":1}--B"), // no audio
                multipart("--Bnot json--Baudio--B"),
                answer(200, "text/plain", "x".getBytes())}) {
            assertEquals(RequestDispatcher.REQUEST_FAILED, bad.what);
            assertEquals(2002, bad.arg1);
            assertEquals(7, bad.obj);
        }
        // A non-200 status is reported with the HTTP status itself in arg1.
        assertEquals(404, answer(404, "text/plain", "x".getBytes()).arg1);
    }
}
