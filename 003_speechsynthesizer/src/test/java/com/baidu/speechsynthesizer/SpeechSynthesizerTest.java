/*
 * Drives SpeechSynthesizer through its public calls against a local SpeechServer that splits text
 * into pieces of four characters. Every listener callback is recorded as a string in events, and
 * every data piece is kept in pieces. setUp clears the shared token, makes each MediaPlayer shadow
 * report a 1000 ms clip and keeps the latest shadow in mediaPlayer, then builds a synthesizer
 * pointed at the server with product id 1. Tests start work with speak or synthesize and then pump
 * the main looper through waitUntil, because callbacks and player completion only advance while
 * that looper's clock moves.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SpeechServer;

/** SpeechSynthesizer's public calls, run against the speech server stand-in (pieces of 4 characters). */
@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {

    /**
     * Twelve characters in pieces of four give abcd, efgh and ijkl, so buffer progress reads 4, 8
     * and 12.
     */
    private static final String TEXT = "abcdefghijkl"; // three pieces

    /**
     * These lists are written from listener callbacks and read by the test thread, so each one is
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<byte[]> pieces = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Integer> speechProgress = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Assigned by the MediaPlayer create listener and polled by waitForPlaying, hence volatile; it
     * always holds the most recently created player.
     */
    private volatile ShadowMediaPlayer mediaPlayer;
    private Context context;
    private SpeechServer server;
    private SpeechSynthesizer synthesizer;

    /**
     * Each callback becomes one token in events, except speech progress, which goes to its own
     * list so the exact event sequences the tests compare are not disturbed by a varying number of
     * progress reports.
     */
    private final SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
        public void onStartWorking(SpeechSynthesizer s) { events.add("startWorking"); }
        public void onSpeechStart(SpeechSynthesizer s) { events.add("speechStart"); }
        public void onNewDataArrive(SpeechSynthesizer s, byte[] data, boolean last) {
            pieces.add(data);
            events.add("data");
        }
        public void onBufferProgressChanged(SpeechSynthesizer s, int p) { events.add("buffer " + p); }
        public void onSpeechProgressChanged(SpeechSynthesizer s, int p) { speechProgress.add(p); }
        public void onSpeechPause(SpeechSynthesizer s) { events.add("buffering"); }
        public void onSpeechResume(SpeechSynthesizer s) { events.add("buffered"); }
        public void onCancel(SpeechSynthesizer s) { events.add("cancel"); }
        public void onSynthesizeFinish(SpeechSynthesizer s) { events.add("synthesizeFinish"); }
        public void onSpeechFinish(SpeechSynthesizer s) { events.add("speechFinish"); }
        public void onError(SpeechSynthesizer s, SpeechError e) { events.add("error " + e.errorCode); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh server for each test means requests() holds only this test's requests, indexed
        // from 0 in the order they were sent.
        server = new SpeechServer(0, 4);
        // The token URL is cleared and the shared TokenManager reset so that no token from an
        // earlier test is reused; the API key test sets its own URL.
        TtsConfig.tokenUrl = "";
        TokenManager.getInstance(context).resetToken();
        // Every clip reports a 1000 ms duration, so playback only completes as the looper clock is
        // advanced past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        synthesizer = newSynthesizer();
        // With a product id set, requests are answered without a token; the token tests build
        // their own synthesizer without one.
        synthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1");
    }

    @After
    public void tearDown() {
        // Servers created inside a test are stopped by that test; this stops the shared one.
        server.stop();
    }

    private SpeechSynthesizer newSynthesizer() {
        SpeechSynthesizer s = new SpeechSynthesizer(context, "", listener);
        // setParam returns 0 on success, 1 for an unknown key and 2 for an empty value, as
        // setParamPassesKnownKeysAndSwitchesServer shows.
        assertEquals(0, s.setParam("server", server.url()));
        return s;
    }

    /** Runs the main looper (and its clock, which drives the MediaPlayer) until done holds. */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Fifteen seconds of wall time bound the wait, and the failure message carries events to
        // show how far the run got.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; events: " + events);
            }
            // Each pass moves the main looper's clock by 20 ms, which runs posted callbacks and
            // advances the shadow player, then sleeps 10 ms so background threads can fetch and
            // write pieces.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private void waitFor(String event) throws InterruptedException {
        waitUntil(() -> events.contains(event));
    }

    private void waitForPlaying() throws InterruptedException {
        // mediaPlayer stays null until the first piece reaches a player, hence the null check.
        waitUntil(() -> mediaPlayer != null && mediaPlayer.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /**
     * The records are cleared first so the returned list describes this call only. Only the first
     * startWorking is removed, because tests compare exact sequences that start at the first
     * buffer or error event. The call returns once synthesizeFinish arrives, which also follows
     * errors.
     */
    private List<String> synthesizeAll(SpeechSynthesizer s, String text) throws InterruptedException {
        events.clear();
        pieces.clear();
        assertEquals(0, s.synthesize(text));
        waitFor("synthesizeFinish");
        List<String> result = new ArrayList<String>(events);
        result.remove("startWorking");
        return result;
    }

    @Test
    public void speakPlaysEveryPieceAndReportsEachStage() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        // speak returns 0 once the text is accepted; fetching and playing then run asynchronously
        // until speechFinish.
        waitFor("speechFinish");
        assertTrue(events.contains("startWorking"));
        assertEquals(3, pieces.size());
        assertTrue(events.containsAll(List.of("buffer 4", "buffer 8", "buffer 12")));
        // Speech starts before synthesis finishes, so early pieces play while later ones are still
        // being fetched.
        assertTrue(events.indexOf("speechStart") < events.indexOf("synthesizeFinish"));
        assertEquals("speechFinish", events.get(events.size() - 1));
        // Progress must have at least two reports, never decrease, rise above its first report and
        // never exceed the 12 characters of TEXT.
        assertTrue(speechProgress.size() >= 2);
        for (int i = 1; i < speechProgress.size(); i++) {
            assertTrue(speechProgress.toString(), speechProgress.get(i) >= speechProgress.get(i - 1));
        }
        int last = speechProgress.get(speechProgress.size() - 1);
        assertTrue(speechProgress.toString(), last > speechProgress.get(0) && last <= TEXT.length());
    }

    @Test
    public void synthesizeDeliversPiecesInOrderThenFinishes_plainAndDecoded() throws Exception {
        // synthesize reports buffer progress just before each piece's data, in order, and reports
        // no speech events because nothing is played.
        List<String> expected = List.of("buffer 4", "data", "buffer 8", "data", "buffer 12", "data",
                "synthesizeFinish");
        assertEquals(expected, synthesizeAll(synthesizer, TEXT));
        List<byte[]> plain = new ArrayList<byte[]>(pieces);
        // Four characters come back as 4 * 80 * 2 = 640 bytes, that is 160 bytes for each
        // character.
        assertEquals(4 * 80 * 2, plain.get(0).length);

        // any other aue goes through the decoder, which passes the stand-in's PCM through
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE,
                SpeechSynthesizer.AUDIO_ENCODE_OPUS));
        assertEquals(expected, synthesizeAll(synthesizer, TEXT));
        // The decoded run must match the plain run in both events and bytes.
        assertArrayEquals(plain.toArray(), pieces.toArray());
        // Requests 0 to 2 were the first run's three pieces, so index 3 is the second run's first
        // request, which now carries the OPUS aue value.
        assertEquals(SpeechSynthesizer.AUDIO_ENCODE_OPUS, server.requests().get(3).get("aue"));
        // idle again: a new request is taken
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.pause());
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        waitForPlaying();
        assertEquals(0, synthesizer.pause());
        // Ten simulated seconds far exceed the 1000 ms clip, so a finish here would mean the pause
        // had not held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        assertFalse(events.contains("speechFinish"));
        assertEquals(0, synthesizer.resume());
        waitFor("speechFinish");
        assertEquals(3, pieces.size());
    }

    @Test
    public void pauseBeforeTheFirstPieceHoldsUntilResume() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        // The pause is accepted straight after speak, before any piece has arrived or played.
        assertEquals(0, synthesizer.pause());
        waitFor("data"); // the next piece is asked for once this one is taken
        Thread.sleep(500); // time for the player thread to poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Data still arrives while paused, but neither speechStart nor any progress may be
        // reported.
        assertFalse(events.toString(), events.contains("speechStart"));
        assertTrue(speechProgress.isEmpty());
        assertEquals(0, synthesizer.resume());
        waitFor("speechFinish");
        assertEquals(3, pieces.size());
    }

    @Test
    public void cancelStopsSpeakingAndReportsOnCancel() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        waitForPlaying();
        synthesizer.cancel();
        // onCancel is checked straight after the call, with no looper pumping in between, and
        // afterwards pause is refused because nothing is playing.
        assertTrue(events.contains("cancel"));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.pause());
        // Ten more simulated seconds show that the cancelled speech never finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(events.contains("speechFinish"));
    }

    @Test
    public void synthesizeStopsTheSpeechBeforeIt() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        waitForPlaying();
        synthesizeAll(synthesizer, "abcd");
        // Starting a synthesize while speaking releases the speaking player, and END is the
        // shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
    }

    @Test
    public void aPieceThatCannotBeWrittenIsReportedAndTheSpeechEnds() throws Exception {
        File cache = context.getCacheDir();
        // Replacing the cache directory with a plain file makes every piece write fail; error 3004
        // is reported and the speech still ends with speechFinish.
        assertTrue(cache.delete() && cache.createNewFile()); // no piece can be written in it
        assertEquals(0, synthesizer.speak(TEXT));
        waitFor("speechFinish");
        assertTrue(events.toString(), events.contains("error 3004"));
    }

    @Test
    public void setParamPassesKnownKeysAndSwitchesServer() throws Exception {
        SpeechServer other = new SpeechServer(0, 4);
        try {
            assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "7"));
            assertEquals(1, synthesizer.setParam("unknown", "7"));
            assertEquals(2, synthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, ""));
            // The server key is matched regardless of case, and the empty address is refused with
            // 2, leaving other in place.
            assertEquals(0, synthesizer.setParam("SERVER", other.url()));
            assertEquals(2, synthesizer.setParam("server", "")); // keeps the address
            synthesizeAll(synthesizer, "abcd");
            // No request reached the first server, so the switch of address took effect.
            assertTrue(server.requests().isEmpty());
            Map<String, String> request = other.requests().get(0);
            assertEquals("7", request.get("spd"));
            // pdt carries the product id set in setUp.
            assertEquals("1", request.get("pdt"));
            // Keys that were refused by setParam are not forwarded to the server.
            assertFalse(request.containsKey("unknown") || request.containsKey("pit"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void apiKeyTokenIsSentAndRenewedAfterVerifyError() throws Exception {
        // With the token URL on the server, the synthesizer fetches a token made from the key and
        // secret, and keysOf maps that token back to them.
        TtsConfig.tokenUrl = server.tokenUrl();
        SpeechSynthesizer s = newSynthesizer(); // no product id: requests carry a token
        s.setApiKey("key", "secret");
        assertFalse(synthesizeAll(s, "abcd").toString().contains("error"));
        String token = server.requests().get(0).get("tok");
        assertArrayEquals(new String[] {"key", "secret"}, server.keysOf(token));

        server.revokeTokens();
        // After revocation the cached token is sent once more and rejected with 4502.
        assertTrue(synthesizeAll(s, "abcd").contains("error 4502"));
        // Request 1 still carries the first token, so the token is kept between texts rather than
        // fetched per request.
        assertEquals(token, server.requests().get(1).get("tok"));

        assertFalse(synthesizeAll(s, "abcd").toString().contains("error"));
        // The request after the rejection carries a new token, still made from the same key and
        // secret.
        String renewed = server.requests().get(2).get("tok");
        assertNotEquals(token, renewed);
        assertArrayEquals(new String[] {"key", "secret"}, server.keysOf(renewed));
    }

    @Test
    public void audioStreamTypeReachesPlayerAndLibVersion() throws Exception {
        // The stream type set before speaking is applied to the player created for the text.
        synthesizer.setAudioStreamType(AudioManager.STREAM_ALARM);
        assertEquals(0, synthesizer.speak("abcd"));
        waitForPlaying();
        assertEquals(AudioManager.STREAM_ALARM, mediaPlayer.getTheAudioStreamType());
        assertEquals("A1.1.2-15081+", synthesizer.libVersion());
        // The same version string is sent with each request as ver.
        assertEquals(synthesizer.libVersion(), server.requests().get(0).get("ver"));
    }

    @Test
    public void refusedCalls() {
        // Refused calls return their error code at once and fire no callbacks; pause and resume
        // are refused when nothing is playing.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.pause());
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.resume());
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR, synthesizer.speak(""));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR, synthesizer.synthesize(null));
        // 513 Chinese characters are 1026 GBK bytes
        String tooLong = String.join("", Collections.nCopies(513, "中"));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR, synthesizer.speak(tooLong));
        assertTrue(events.isEmpty());
    }

    @Test
    public void serverFailuresReachOnError() throws Exception {
        SpeechServer gone = new SpeechServer(0, 4);
        // A stopped server leaves an address that nothing answers, which gives error 2001 followed
        // by synthesizeFinish.
        gone.stop();
        SpeechSynthesizer s = new SpeechSynthesizer(context, "", listener);
        s.setParam("server", gone.url());
        s.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1");
        assertEquals(List.of("error 2001", "synthesizeFinish"), synthesizeAll(s, "abcd"));

        // no product id and no token: the server answers err_no 502
        assertEquals(List.of("error 4502", "synthesizeFinish"), synthesizeAll(newSynthesizer(), "abcd"));
    }
}
