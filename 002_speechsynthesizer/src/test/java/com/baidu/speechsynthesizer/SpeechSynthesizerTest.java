/*
 * Drives SpeechSynthesizer's public calls end to end against a local SpeechServer. It records
 * listener events, delivered data, server requests and created media players. setUp points the
 * synthesizer at the server and sets pdt, so requests go without a token. The await helper moves
 * the main looper's clock forward while background requests run, which lets the tests wait for
 * events. Together the tests cover speaking, synthesizing, pausing, cancelling, parameters,
 * tokens, stream type and the error codes the synthesizer returns.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SpeechServer;

/** Part 002's public calls, through its SpeechSynthesizer against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {

    /**
     * The second argument to SpeechServer sets the piece length: with 4, TEXT takes three
     * requests, and with 100 it takes one.
     */
    static final String TEXT = "abcdefghij"; // pieces of 4: "abcd", "efgh", "ij"

    SpeechServer server;
    SpeechSynthesizer synthesizer;
    /**
     * The lists are synchronized because listener callbacks and server answers may come from other
     * threads than the test's.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        server = new SpeechServer(0, 4);
        // A 100 ms duration lets each piece's playback complete so finish is reached.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Each created player's shadow is kept so the stream type of the last one can be read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        synthesizer = create("1");
        assertEquals(0, synthesizer.setParam("server", server.url()));
        assertEquals(0, synthesizer.setParam("pdt", "1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The listener turns each callback into an event string, and onNewDataArrive also checks that
     * the given length matches the array.
     */
    SpeechSynthesizer create(String initParams) {
        return new SpeechSynthesizer(RuntimeEnvironment.getApplication(), initParams,
                new SpeechSynthesizerListener() {
                    public void onStartWorking(SpeechSynthesizer s) { events.add("start"); }
                    public void onSpeechStart(SpeechSynthesizer s) { events.add("speechStart"); }
                    public void onNewDataArrive(SpeechSynthesizer s, byte[] d, int length) {
                        assertEquals(d.length, length);
                        data.add(d);
                    }
                    public void onBufferProgressChanged(SpeechSynthesizer s, int amount) { }
                    public void onSpeechProgressChanged(SpeechSynthesizer s, int amount) { }
                    public void onSpeechPause(SpeechSynthesizer s) { events.add("pause"); }
                    public void onSpeechResume(SpeechSynthesizer s) { events.add("resume"); }
                    public void onCancel(SpeechSynthesizer s) { events.add("cancel"); }
                    public void onSpeechFinish(SpeechSynthesizer s) { events.add("finish"); }
                    public void onError(SpeechSynthesizer s, SpeechError e) { events.add("error " + e.errorCode); }
                });
    }

    /**
     * Polls for up to 10 s, failing with "timed out". Each round runs main-looper tasks due within
     * the next 50 ms and sleeps 5 ms so background threads can move on.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Returns the idx field of each request the server received, in the order received.
     */
    List<String> indices() {
        List<String> indices = new ArrayList<String>();
        for (Map<String, String> request : server.requests()) {
            indices.add(request.get("idx"));
        }
        return indices;
    }

    @Test
    public void speakPlaysEveryPieceInOrder() throws Exception {
        // speak plays the audio itself, so onNewDataArrive is never called and data stays empty.
        assertEquals(0, synthesizer.speak(TEXT));
        await(() -> events.contains("finish"));
        events.removeAll(Arrays.asList("pause", "resume")); // the player waits while data lacks
        assertEquals(Arrays.asList("start", "speechStart", "finish"), events);
        assertEquals(Arrays.asList("1", "2", "3"), indices());
        assertTrue(data.isEmpty());
    }

    @Test
    public void synthesizeHandsOnEachPieceForMp3AndDecodedAudio() throws Exception {
        assertEquals(0, synthesizer.synthesize(TEXT));
        await(() -> data.size() == 3);
        // Without aue the pieces are handed on as the server sent them; the first is "abcd" and
        // the third is "ij".
        assertArrayEquals(SpeechServer.pcmOf("abcd"), data.get(0));
        assertArrayEquals(SpeechServer.pcmOf("ij"), data.get(2));

        data.clear();
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE, "1"));
        assertEquals(0, synthesizer.synthesize(TEXT));
        await(() -> data.size() == 3);
        // With aue 1, each piece starts with "caff" and ends with its PCM. For i = 2 the text is
        // TEXT.substring(8, 10), which is "ij".
        for (int i = 0; i < 3; i++) {
            byte[] piece = data.get(i);
            byte[] pcm = SpeechServer.pcmOf(TEXT.substring(4 * i, Math.min(TEXT.length(), 4 * i + 4)));
            assertEquals("caff", new String(piece, 0, 4));
            assertArrayEquals(pcm, Arrays.copyOfRange(piece, piece.length - pcm.length, piece.length));
        }
    }

    @Test
    public void pauseResumeAndCancel() throws Exception {
        synthesizer.speak(TEXT);
        await(() -> events.contains("speechStart"));
        assertEquals(0, synthesizer.pause());
        assertEquals(0, synthesizer.resume());
        await(() -> events.contains("finish"));
        assertTrue(events.indexOf("pause") < events.indexOf("resume"));

        // Each answer now takes 300 ms. Four requests means the three of the first speak plus the
        // first of the second.
        server.setAnswerDelay(300);
        synthesizer.speak(TEXT);
        await(() -> server.requests().size() == 4);
        synthesizer.cancel();
        assertTrue(events.contains("cancel"));
        // Sleeping 700 ms lets the delayed answer come in after cancel. The count staying at 4
        // shows no further request was sent, and pause on the cancelled synthesizer returns 1005.
        Thread.sleep(700);
        await(() -> true);
        assertEquals(4, server.requests().size());
        assertEquals(1005, synthesizer.pause());
    }

    @Test
    public void cancelDropsAPieceWhoseArrivalIsQueued() throws Exception {
        server.setAnswerDelay(300);
        synthesizer.synthesize(TEXT);
        await(() -> data.size() == 1);
        // The steps drive the main looper by hand: wait for piece 2's answer, run it, then wait
        // for the arrival task it queued. Cancel comes while that arrival is still queued, so
        // piece 2 is never delivered and no third request is sent.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        waitForTask(main); // piece 2's answer
        main.runOneTask();
        waitForTask(main); // its arrival, queued for the synthesizer
        synthesizer.cancel();
        Thread.sleep(700);
        main.idleFor(Duration.ofMillis(700));
        assertEquals(1, data.size());
        assertEquals(2, server.requests().size());
    }

    /**
     * Spins while the looper has nothing queued, without running anything, so the caller can run
     * tasks one at a time.
     */
    static void waitForTask(ShadowLooper looper) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (looper.isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void setParamReachesTheRequestAndMovesTheServer() throws Exception {
        // setParam returns 0 for a known key, 1 for an unknown key and 2 for an empty value. Empty
        // values are refused for "server" too.
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "7"));
        assertEquals(1, synthesizer.setParam("unknown", "7"));
        assertEquals(2, synthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, ""));
        assertEquals(2, synthesizer.setParam("server", ""));
        synthesizer.synthesize(TEXT);
        await(() -> data.size() == 3);
        assertEquals("7", server.requests().get(0).get("spd"));

        // This server uses a piece length of 100, so TEXT takes one request and brings the data
        // count from 3 to 4.
        SpeechServer other = new SpeechServer(0, 100);
        try {
            synthesizer.setParam("server", other.url());
            synthesizer.synthesize(TEXT);
            await(() -> data.size() == 4);
            assertEquals(1, other.requests().size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void setApiKeyCarriesTheIssuedToken() throws Exception {
        // Without pdt the request carries a tok field. The token is fetched from the server's
        // token address, and keysOf reads back the key and secret it was issued for.
        SpeechSynthesizer keyed = create("1"); // no pdt: the request carries a token
        // tokenUrl is static, so it stays set for tests that run after this one.
        TtsConfig.tokenUrl = server.tokenUrl();
        keyed.setApiKey("key", "secret");
        keyed.synthesize(TEXT);
        await(() -> data.size() == 3);
        assertArrayEquals(new String[] {"key", "secret"}, server.keysOf(server.requests().get(0).get("tok")));
    }

    @Test
    public void setAudioStreamTypeReachesThePlayer() throws Exception {
        synthesizer.setAudioStreamType(AudioManager.STREAM_ALARM);
        synthesizer.speak(TEXT);
        await(() -> events.contains("finish"));
        // The stream type is checked on the last player created, which is the one that played this
        // speech.
        assertEquals(AudioManager.STREAM_ALARM, players.get(players.size() - 1).getTheAudioStreamType());
    }

    @Test
    public void mistakesTheCodeChecks() throws Exception {
        // 1003 means empty text, 1004 means text of 1025 characters (one too many), and 1005 means
        // a pause with nothing playing.
        assertEquals(1003, synthesizer.speak(""));
        char[] longText = new char[1025];
        Arrays.fill(longText, 'a');
        assertEquals(1004, synthesizer.speak(new String(longText)));
        assertEquals(1005, synthesizer.pause());

        // Empty init parameters report error 1001 through the listener, and synthesizing on that
        // instance returns 1002.
        SpeechSynthesizer uninitialized = create("");
        await(() -> events.contains("error 1001"));
        assertEquals(1002, uninitialized.synthesize(TEXT));

        // With the server stopped, the request cannot connect and error 2001 reaches the listener.
        server.stop();
        synthesizer.synthesize(TEXT);
        await(() -> events.contains("error 2001"));
    }
}
