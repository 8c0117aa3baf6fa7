/*
 * Drives the server synthesizer's public calls end to end under Robolectric. Each test points a
 * SpeechSynthesizer at a fresh SpeechServer, calls speak, synthesize, pause, resume, cancel or
 * setParam, and waits through RecordingListener for an expected callback. It then checks the
 * recorded events, data pieces and speech progress, and the request parameters the server saw.
 * Callbacks and ShadowMediaPlayer's clock only move while the main looper is idled, so every wait
 * turns that looper rather than only sleeping.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.speechsynthesizer.data.AudioDataBuffer;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SpeechServer;

/** The server synthesizer's public calls, against the speech server stand-in (pieces of 4 characters). */
@RunWith(RobolectricTestRunner.class)
public class OnlineSynthesizerTest {

    /**
     * Ten characters give three pieces, so buffer progress steps through 4, 8 and 10 and only the
     * third piece is flagged last.
     */
    private static final String TEXT = "abcdefghij"; // pieces of 4, 4 and 2 characters

    private final RecordingListener listener = new RecordingListener();
    /**
     * These alias the listener's own lists, so a test's events.clear() also empties what the
     * listener has recorded.
     */
    private final List<String> events = listener.events;
    private final List<byte[]> pieces = listener.pieces;
    private final List<Boolean> lastFlags = listener.lastFlags;
    private final List<Integer> speechProgress = listener.speechProgress;
    /**
     * Written by the create listener registered in setUp whenever a MediaPlayer is made, and read
     * by the test thread while it waits, hence volatile; it always holds the newest player's
     * shadow.
     */
    private volatile ShadowMediaPlayer mediaPlayer;
    private Application context;
    private SpeechServer server;
    private SpeechSynthesizer synthesizer;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new server per test, stopped in tearDown; a test that replaces it must point the
        // synthesizer at the new URL again.
        server = new SpeechServer(0, 4);
        // Clears the token URL and TokenManager's keys and token, so no test inherits credentials
        // or a token from an earlier one.
        TtsConfig.tokenUrl = "";
        TokenManager.getInstance(context).mApiKey = null;
        TokenManager.getInstance(context).mSecretKey = null;
        TokenManager.getInstance(context).resetToken();
        // Every piece reports a 100 ms duration with no preparation delay, so a piece finishes
        // playing after 100 ms of main looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        // The default synthesizer has a product id, which lets its requests through without a
        // token; mistakesAreReported shows the refusal without one.
        synthesizer = newSynthesizer(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a server synthesizer that reports to the shared listener and sends to the current
     * server's URL; each setParam must return 0 or the test fails here.
     */
    private SpeechSynthesizer newSynthesizer(boolean withProductId) {
        SpeechSynthesizer s = SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_SERVER, context,
                "app", listener);
        assertEquals(0, s.setParam("server", server.url()));
        if (withProductId) {
            assertEquals(0, s.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        }
        return s;
    }

    private int totalBytes() {
        int total = 0;
        // Iterates a copy because callbacks may still be appending; copying goes through the
        // synchronized list's lock, while iterating it directly would not.
        for (byte[] piece : new ArrayList<byte[]>(pieces)) {
            total += piece.length;
        }
        return total;
    }

    @Test
    public void speakDecodesAndPlaysEveryPiece() throws Exception {
        assertEquals(0, synthesizer.speak(TEXT));
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, synthesizer.getPlayerStatus());
        listener.waitFor("speechFinish");
        // A spoken request carries aue 1, the default encoding.
        assertEquals("1", server.requests().get(0).get("aue"));
        assertTrue(events.containsAll(List.of("startWorking", "speechStart", "buffer 4", "buffer 8",
                "buffer 10", "synthesizeFinish")));
        assertEquals("speechFinish", events.get(events.size() - 1));
        // the stand-in's PCM (160 bytes a character) comes through the decoder unchanged
        assertEquals(TEXT.length() * 160, totalBytes());
        // One flag per piece: three pieces, and only the last is marked last.
        assertEquals(List.of(false, false, true), lastFlags);
        // Speech progress must rise strictly and end at 10, the text's length in characters.
        for (int i = 1; i < speechProgress.size(); i++) {
            assertTrue(speechProgress.toString(), speechProgress.get(i) > speechProgress.get(i - 1));
        }
        assertEquals(TEXT.length(), (int) speechProgress.get(speechProgress.size() - 1));
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, synthesizer.getPlayerStatus());
    }

    @Test
    public void synthesizeMp3HandsOverEveryPieceWithoutPlaying() throws Exception {
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE,
                SpeechSynthesizer.AUDIO_ENCODE_MP3));
        assertEquals(0, synthesizer.synthesize(TEXT));
        // Waits for both the finish event and the last-flagged piece, because the test checks both
        // and does not rely on which arrives first.
        listener.waitUntil(() -> events.contains("synthesizeFinish") && lastFlags.contains(true));
        // One more second of looper time lets any late callback arrive before the check that
        // nothing was played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(false, false, true), lastFlags);
        assertEquals(TEXT.length() * 160, totalBytes());
        assertEquals("3", server.requests().get(0).get("aue"));
        assertFalse(events.contains("speechStart") || events.contains("speechFinish"));
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, synthesizer.getPlayerStatus());
    }

    @Test
    public void pauseResumeAndCancelDuringSpeak() throws Exception {
        // Before any speak, pause and resume are both refused as not started.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.pause());
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED, synthesizer.resume());
        assertEquals(0, synthesizer.speak(TEXT));
        // Waits until the player has actually started, since pause and resume are judged against
        // the player's state.
        listener.waitUntil(() -> mediaPlayer != null && mediaPlayer.getState() == ShadowMediaPlayer.State.STARTED);
        // While playing, resume is refused as not paused, and a second pause is refused as not
        // playing, so neither call repeats silently.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_PAUSED, synthesizer.resume());
        assertEquals(0, synthesizer.pause());
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_PLAYING, synthesizer.pause());
        listener.waitFor("pause");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PAUSE, synthesizer.getPlayerStatus());
        // Advances looper time twice with a real sleep between, so worker threads can post too; a
        // paused player must still not reach speechFinish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(events.contains("speechFinish"));

        assertEquals(0, synthesizer.resume());
        listener.waitFor("resume");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, synthesizer.getPlayerStatus());
        // A cancel after resume returns the player to idle, and even 10 s more of looper time
        // brings no speechFinish.
        synthesizer.cancel();
        listener.waitFor("cancel");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, synthesizer.getPlayerStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(events.contains("speechFinish"));
    }

    @Test
    public void cancelEndsAHeldError() throws Exception {
        // Delaying each answer keeps the first piece playing long enough for the server to be
        // stopped before the next request goes out.
        server.setAnswerDelay(300);
        assertEquals(0, synthesizer.speak(TEXT));
        listener.waitFor("speechStart");
        server.stop(); // the second piece's request fails while the first piece plays
        // Polls the synthesizer's pendingErrorCode until it is nonzero, giving up after 10 s; the
        // error is held there while the first piece plays.
        for (long end = System.currentTimeMillis() + 10000; synthesizer.pendingErrorCode == 0; Thread.sleep(5)) {
            assertTrue("no error held", System.currentTimeMillis() < end);
        }
        // After cancel, a fresh speak against a new server must finish normally rather than
        // surface the held error.
        synthesizer.cancel();
        server = new SpeechServer(0, 4);
        assertEquals(0, synthesizer.setParam("server", server.url()));
        events.clear();
        assertEquals(0, synthesizer.speak("a fresh request"));
        // Stops on either outcome, so a stale error fails fast with the event list in the message.
        listener.waitUntil(() -> events.contains("speechFinish") || events.contains("error 3001"));
        assertTrue(events.toString(), events.contains("speechFinish"));
    }

    @Test
    public void cancelDropsAnAnswerAlreadyQueued() throws Exception {
        server.setAnswerDelay(300);
        assertEquals(0, synthesizer.synthesize(TEXT));
        listener.waitFor("buffer 4");
        // Reaches the AudioDataBuffer's private handler through reflection to get the looper that
        // processes answers, so its queue can be held.
        Field handler = AudioDataBuffer.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ShadowLooper dispatcher = shadowOf(((Handler) handler.get(synthesizer.dataTask)).getLooper());
        dispatcher.pause(); // the second piece's answer waits in its queue
        // Waits until the paused looper holds a message, meaning the second answer has arrived but
        // not yet been handled.
        for (long end = System.currentTimeMillis() + 10000; dispatcher.isIdle(); Thread.sleep(5)) {
            assertTrue("no answer queued", System.currentTimeMillis() < end);
        }
        // Cancel goes first and the queue is released after it, so the queued answer only runs
        // once the request is cancelled.
        synthesizer.cancel();
        dispatcher.unPause();
        // The real sleep outlasts the 300 answer delay; cancel must still be the last event, and
        // only two requests may have reached the server.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("cancel", events.get(events.size() - 1));
        assertEquals(2, server.requests().size());
    }

    @Test
    public void settingsReachTheRequestsAndThePlayer() throws Exception {
        SpeechServer other = new SpeechServer(0, 4);
        try {
            // Redirects requests to another server, so the setUp server must see none.
            assertEquals(0, synthesizer.setParam("server", other.url()));
            assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5"));
            assertEquals(SpeechSynthesizer.PARAM_KEY_INVALID, synthesizer.setParam("unknown", "5"));
            assertEquals(SpeechSynthesizer.PARAM_VALUE_INVALID, synthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "100"));
            synthesizer.setAudioStreamType(AudioManager.STREAM_ALARM);
            assertEquals(0, synthesizer.speak("abc"));
            listener.waitFor("speechFinish");
            assertTrue(server.requests().isEmpty());
            Map<String, String> request = other.requests().get(0);
            assertEquals("5", request.get("spd"));
            assertFalse(request.containsKey("unknown") || request.containsKey("pit"));
            // The stream type given before speak is the one the player was created with.
            assertEquals(AudioManager.STREAM_ALARM, mediaPlayer.getTheAudioStreamType());
        } finally {
            other.stop();
        }

        // without a product id, requests carry the token issued for the keys given
        SpeechSynthesizer keyed = newSynthesizer(false);
        // With no product id, the synthesizer asks this token URL for a token for the keys given;
        // keysOf maps the token sent back to those keys.
        TtsConfig.tokenUrl = server.tokenUrl();
        keyed.setApiKey("key", "secret");
        events.clear();
        assertEquals(0, keyed.synthesize("abc"));
        listener.waitFor("synthesizeFinish");
        assertArrayEquals(new String[] {"key", "secret"}, server.keysOf(server.requests().get(0).get("tok")));
        assertEquals(TtsConfig.version, keyed.libVersion());
    }

    @Test
    public void bluetoothSpeaker() throws Exception {
        synthesizer.tryBluetoothSpeaker(true);
        // Without the BLUETOOTH permission speak returns this code, yet speech still runs to
        // speechFinish.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_NO_BLUETOOTH_PERMISSION, synthesizer.speak(TEXT));
        listener.waitFor("speechFinish");

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(context).grantPermissions("android.permission.BLUETOOTH");
        // With the permission but SCO unavailable off call, enabling fails with this code, here
        // even when given a null callback.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_BLUETOOTH_SCO_UNAVAILABLE,
                synthesizer.enableBluetoothAudio(null));
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // Once SCO is available, enabling returns 0 and switches SCO on; disabling switches it off
        // again.
        assertEquals(0, synthesizer.enableBluetoothAudio(connected -> { }));
        assertTrue(audio.isBluetoothScoOn());
        synthesizer.disableBluetoothAudio();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void mistakesAreReported() throws Exception {
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR, synthesizer.speak(""));
        // counted in GBK bytes: 513 Chinese characters are 1026 bytes
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR,
                synthesizer.speak(new String(new char[513]).replace('\0', '中')));
        assertEquals(0, synthesizer.speak(TEXT));
        // A second speak while the first is running is refused as busy; cancel frees the
        // synthesizer for the checks below.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_BUSY, synthesizer.speak(TEXT));
        synthesizer.cancel();

        // no product id and no token: the server refuses with 502
        events.clear();
        assertEquals(0, newSynthesizer(false).synthesize(TEXT));
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_VERIFY_ERROR);

        // a server that does not answer
        SpeechServer dead = new SpeechServer(0, 4);
        dead.stop();
        events.clear();
        assertEquals(0, synthesizer.setParam("server", dead.url()));
        assertEquals(0, synthesizer.speak(TEXT));
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR);

        // no network at all
        events.clear();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, synthesize still returns 0; the failure comes through onError
        // and the player stays idle.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SpeechSynthesizer offline = newSynthesizer(true);
        assertEquals(0, offline.synthesize(TEXT));
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_ERROR_NETWORK_DISCONNECTED);
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, offline.getPlayerStatus());
    }
}
