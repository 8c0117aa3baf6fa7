/*
 * Checks that the hybrid synthesizer uses the online engine while the server answers, switches to
 * the embedded engine when the server fails, carries text position and progress across the switch,
 * and passes its public calls to whichever engine runs. The hybrid, TokenManager and the licence
 * counter live for the whole process, so setUp puts back everything earlier tests may have changed
 * before each test. Tests freeze a request at its embedded licence check by holding
 * EmbeddedSynthesizer's class lock on another thread, and read or force private HybridSynthesizer
 * fields by reflection. RecordingListener collects events and progress, which the tests await with
 * waitFor and waitUntil.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Looper;

import com.baidu.speechsynthesizer.data.EmbeddedSynthesizer;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SpeechServer;

/**
 * The hybrid synthesizer's public calls, through newInstance(SYNTHESIZER_AUTO, ...) against the speech
 * server stand-in (pieces of 4 characters). The embedded engine's stand-in refuses every licence,
 * so a request that reaches it ends in 1001 (no licence file).
 */
@RunWith(RobolectricTestRunner.class)
public class HybridSynthesizerTest {

    /**
     * Buffer events come at 4, 8 and 10, and a switch after the first piece leaves "efghij" for
     * the embedded engine.
     */
    private static final String TEXT = "abcdefghij"; // pieces of 4, 4 and 2 characters

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    /**
     * Engine ids from the change listener, 0 for online and 1 for embedded, as the assertions read
     * them; a synchronized list, since threads other than the test thread add to it.
     */
    private final List<Integer> changes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> progress = listener.speechProgress;
    /**
     * Set on every MediaPlayer creation; volatile so the test thread's polling sees the newest
     * player.
     */
    private volatile ShadowMediaPlayer mediaPlayer;
    /**
     * Starts at zero, so tearDown's countDown does nothing in tests that never hold the licence
     * check.
     */
    private CountDownLatch licenceRelease = new CountDownLatch(0);
    private Application context;
    private SpeechServer server;
    private SpeechSynthesizer hybrid;
    private OfflineSynthesizer offline;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new SpeechServer(0, 4);
        // The token URL and keys are cleared and the token dropped because TokenManager is shared;
        // settingsReachTheEngines sets keys that would otherwise reach later tests.
        TtsConfig.tokenUrl = "";
        TokenManager.getInstance(context).mApiKey = null;
        TokenManager.getInstance(context).mSecretKey = null;
        TokenManager.getInstance(context).resetToken();
        // Every media source reports a duration of 100 ms and no preparation delay, so shadow
        // playback of each piece ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps the newest shadow player so the pause tests can read its state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        // The hybrid is a process-wide singleton: a new context rebuilds its engines, and what
        // else earlier tests left is set back here.
        SpeechSynthesizer.instanceCount = 1; // no licence re-check unless a test asks for one
        hybrid = SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_AUTO, context, "app", listener);
        // The embedded synthesizer behind the hybrid, reached with the same context and app id so
        // the same object comes back.
        offline = OfflineSynthesizer.getInstance(context, "app", null);
        hybrid.setSynthesizerChangeListener(changes::add);
        // Undoes a fixSynthesizer(SYNTHESIZER_SERVER) left over from an earlier test.
        hybrid.fixSynthesizer(SpeechSynthesizer.SYNTHESIZER_AUTO);
        hybrid.tryBluetoothSpeaker(false);
        hybrid.setAudioStreamType(AudioManager.STREAM_MUSIC);
        hybrid.pendingErrorCode = 0;
        // Acts as if the last service check had found the server, so each test starts on the
        // online engine.
        field("serviceAvailable").setBoolean(hybrid, true);
        // no product id yet: the server refuses a text with 502 until a test sets one
        assertEquals(0, hybrid.setParam("server", server.url()));
    }

    @After
    public void tearDown() {
        // Releases any held licence check first, so the holding thread leaves the class lock and
        // no request stays stuck behind it.
        licenceRelease.countDown();
        hybrid.cancel();
        hybrid.releaseSynthesizer();
        server.stop();
    }

    private Field field(String name) throws Exception {
        Field f = HybridSynthesizer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private SpeechSynthesizer onlineEngine() throws Exception {
        // The online engine the hybrid holds right now; a rebuild replaces it with a new object,
        // so identity shows whether one happened.
        return (SpeechSynthesizer) field("onlineSynthesizer").get(hybrid);
    }

    /** Holds every embedded licence check (checkLicense is static synchronized) until licenceRelease. */
    private void holdLicenceCheck() throws InterruptedException {
        // The caller returns only once the lock is taken, so the next request is sure to wait on
        // it.
        CountDownLatch held = new CountDownLatch(1);
        licenceRelease = new CountDownLatch(1);
        // The thread keeps its own latch, so later replacing the field cannot strand this hold.
        CountDownLatch release = licenceRelease;
        new Thread(() -> {
            // Locks the Class object, the monitor that a static synchronized method uses.
            synchronized (EmbeddedSynthesizer.class) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; leaving the block releases the lock either way.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
    }

    private boolean serviceAvailable() {
        try {
            return field("serviceAvailable").getBoolean(hybrid);
        } catch (Exception e) {
            // A reflection failure becomes a test failure rather than a false reading.
            throw new AssertionError(e);
        }
    }

    /** The texts the server was asked for, oldest first; "a" is the service check's. */
    private List<String> texts() {
        // Requests without a "tex" field are dropped, so only text requests count.
        return server.requests().stream().map(r -> r.get("tex")).filter(t -> t != null).toList();
    }

    private long serviceChecks() {
        // How often the hybrid has probed this test's server.
        return texts().stream().filter(t -> t.equals("a")).count();
    }

    private void assertProgressEndsAt(int end) {
        // Progress must never step back, checked pair by pair.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        // An empty progress list throws an index error here rather than failing the assertion.
        assertEquals(progress.toString(), end, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void speakOnline() throws Exception {
        // With product id 1 the server answers instead of refusing with 502.
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
        // A single change to 0: the online engine served the whole text.
        assertEquals(List.of(0), changes);
        // Speech events are filtered out because playback runs alongside synthesis and mixes in
        // among them; the buffer counts are the characters done after each piece.
        assertEquals(List.of("startWorking", "buffer 4", "buffer 8", "buffer 10", "synthesizeFinish"),
                events.stream().filter(e -> !e.startsWith("speech")).toList());
        assertTrue(events.indexOf("speechStart") > 0);
        assertEquals("speechFinish", events.get(events.size() - 1));
        // The whole text went in one request; the pieces come back in the answer.
        assertEquals(TEXT, server.requests().get(0).get("tex"));
        assertProgressEndsAt(TEXT.length());
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
    }

    /** Also the rules of the switch: the rest resumes at textPos + chunkLength, progress adds up. */
    @Test
    public void speakSwitchesToEmbeddedWhenServerStopsAnswering() throws Exception {
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        // A 300 ms delay per answer leaves time to stop the server after the first piece arrives
        // and before the second.
        server.setAnswerDelay(300);
        // Holding the check keeps the embedded engine from finishing, so audio and progress can be
        // fed to it by hand.
        holdLicenceCheck();
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("buffer 4");
        server.stop(); // the second piece gets no answer
        listener.waitUntil(() -> changes.contains(1));
        assertEquals(List.of(0, 1), changes);
        assertProgressEndsAt(4); // online playback ended after the first piece
        // Still playing: the switch hands over without taking the player back to idle.
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, hybrid.getPlayerStatus());

        // in the engine's place (its licence check is held): position 3 of "efghij" and its audio
        EmbeddedSynthesizer embedded = (EmbeddedSynthesizer) offline.dataTask;
        // Position 3 of "efghij" plus the 4 characters already spoken gives overall progress 7.
        embedded.onProgress(3);
        embedded.onAudioData(new byte[320]);
        listener.waitUntil(() -> progress.contains(7));
        assertTrue(events.contains("buffer 7"));
        // Releasing the check lets the licence be refused, which ends the request with the licence
        // error.
        licenceRelease.countDown();
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        assertFalse(events.contains("speechFinish"));
        // The failure ends playback without speechFinish, and speechStart fired only once across
        // both engines.
        assertEquals(1, events.stream().filter(e -> e.equals("speechStart")).count());
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
    }

    @Test
    public void synthesizeSwitchesAtOnceOnServerError() throws Exception {
        // Without a product id the server refuses, and synthesize switches to the embedded engine
        // without retrying online.
        assertEquals(0, hybrid.synthesize(TEXT)); // no product id: 502
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        assertEquals(List.of(0, 1), changes);
        assertFalse(events.contains("speechStart"));
        // The online error is not reported once the hybrid has switched; only the embedded result
        // reaches the listener.
        assertFalse(events.contains("error " + SpeechSynthesizer.SYNTHESIZER_VERIFY_ERROR));
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
    }

    @Test
    public void cancelDropsAQueuedSwitch() throws Exception {
        assertEquals(0, hybrid.synthesize(TEXT)); // 502
        long deadline = System.currentTimeMillis() + 15000;
        // Message 1 on workHandler is the queued switch; the loop gives up after 15 seconds.
        while (!hybrid.workHandler.hasMessages(1)) { // the switch waits on the paused main looper
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        hybrid.cancel();
        listener.waitFor("cancel");
        // Advances the main looper by two seconds of Robolectric time so any switch left in it
        // would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The switch was dropped: no change to 1 and no error event.
        assertEquals(List.of(0), changes);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));

        // a request cancelled during its licence re-check does not start afterwards
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        holdLicenceCheck();
        // 20 makes this speak re-check the licence, which the held lock keeps waiting.
        SpeechSynthesizer.instanceCount = 20;
        // How many texts had been asked for before this request; cancelling must keep it
        // unchanged.
        int asked = texts().size();
        events.clear();
        assertEquals(0, hybrid.speak(TEXT));
        hybrid.cancel();
        licenceRelease.countDown();
        // Real time for the released worker to run, then looper time for anything it posts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(asked, texts().size());
        assertFalse(events.contains("startWorking"));
    }

    @Test
    public void afterFailureEmbeddedUntilServiceCheckFindsServer() throws Exception {
        // The failure switches to embedded and schedules a service check.
        assertEquals(0, hybrid.synthesize(TEXT)); // 502
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        changes.clear();
        events.clear();
        // While the service is still marked unavailable, the next speak starts on the embedded
        // engine at once, so the only change is 1.
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        assertEquals(List.of(1), changes);

        // the check a second after the failure or the embedded start finds the server again
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        listener.waitUntil(() -> serviceAvailable());
        assertTrue(serviceChecks() > 0);
        changes.clear();
        // Back online, a new speak reports change 0 and finishes.
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
        assertEquals(List.of(0), changes);
    }

    @Test
    public void fixedServerReportsTheOnlineError() throws Exception {
        // Fixed to the server: failures come from the online engine and no switch happens.
        hybrid.fixSynthesizer(SpeechSynthesizer.SYNTHESIZER_SERVER);
        hybrid.fixSynthesizer(SpeechSynthesizer.SYNTHESIZER_RESERVE); // ignored
        assertEquals(SpeechSynthesizer.SYNTHESIZER_SERVER, hybrid.getFixedSynthesizer());
        assertEquals(0, hybrid.speak(TEXT)); // 502
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_VERIFY_ERROR);
        // Idles past any switch or service-check delay to show that none follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(0), changes);
        assertFalse(events.contains("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED));
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
    }

    @Test
    public void pauseResumeCancelReachTheRunningEngine() throws Exception {
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        assertEquals(0, hybrid.speak(TEXT));
        // Waits until the shadow player has started, so pause acts on running playback.
        listener.waitUntil(() -> mediaPlayer != null && mediaPlayer.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(0, hybrid.pause());
        listener.waitFor("pause");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PAUSE, hybrid.getPlayerStatus());
        // The pause reached the MediaPlayer itself, not only the hybrid's state.
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
        assertEquals(0, hybrid.resume());
        listener.waitFor("resume");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, hybrid.getPlayerStatus());
        hybrid.cancel();
        listener.waitFor("cancel");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
        // Five seconds of looper time: a cancelled request must never finish later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(events.contains("speechFinish"));

        // the embedded engine, kept running in its licence check
        field("serviceAvailable").setBoolean(hybrid, false);
        holdLicenceCheck();
        events.clear();
        assertEquals(0, hybrid.speak(TEXT));
        // speak reports playing at once, even while the engine waits in its licence check.
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, hybrid.getPlayerStatus());
        assertEquals(0, hybrid.pause());
        listener.waitFor("pause");
        // The embedded synthesizer and the hybrid both report the pause, so the hybrid passed it
        // on to the running engine.
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PAUSE, offline.getPlayerStatus());
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PAUSE, hybrid.getPlayerStatus());
        assertEquals(0, hybrid.resume());
        listener.waitFor("resume");
        assertEquals(SpeechSynthesizer.PLAYER_STATE_PLAYING, hybrid.getPlayerStatus());
        licenceRelease.countDown();
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
    }

    @Test
    public void speakStartsAfterOutOfTurnPauseAndResume() throws Exception {
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
        // Pause while not playing and resume while not paused return these errors and must leave
        // the next speak working.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_PLAYING, hybrid.pause());
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_PAUSED, hybrid.resume());
        events.clear();
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
    }

    @Test
    public void settingsReachTheEngines() throws Exception {
        SpeechSynthesizer online = onlineEngine();
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_SPEAKER, "0")); // online only
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_SAMPLE_RATE, "1")); // embedded only
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_SPEED, "5")); // both
        assertEquals(SpeechSynthesizer.SET_PARAM_FAILED, hybrid.setParam("unknown", "1"));
        // A value neither engine accepts returns SET_PARAM_FAILED, the same as an unknown key.
        assertEquals(SpeechSynthesizer.SET_PARAM_FAILED, hybrid.setParam(SpeechSynthesizer.PARAM_PITCH, "100"));
        // Online values land in the synthesis params and embedded ones in the extra params; the
        // speaker and the sample rate each reach only their own engine.
        assertEquals("0", online.params.getSynthParams().get("per"));
        assertEquals("5", online.params.getSynthParams().get("spd"));
        assertNull(online.params.getExtraParams().get("sample_rate"));
        assertEquals("1", offline.params.getExtraParams().get("sample_rate"));
        assertEquals("5", offline.params.getExtraParams().get("spd"));
        assertNull(offline.params.getSynthParams().get("per"));

        // setApiKey writes straight into the shared TokenManager, which setUp clears again.
        hybrid.setApiKey("key", "secret");
        assertEquals("key", TokenManager.getInstance(context).mApiKey);
        assertEquals("secret", TokenManager.getInstance(context).mSecretKey);
        hybrid.setAppId("id");
        assertEquals("id", SynthesizerParams.getSessionId());
        hybrid.setAudioStreamType(AudioManager.STREAM_ALARM);
        // Stream type and Bluetooth setting are copied into both engines.
        assertEquals(AudioManager.STREAM_ALARM, online.audioStreamType);
        assertEquals(AudioManager.STREAM_ALARM, offline.audioStreamType);
        hybrid.tryBluetoothSpeaker(true);
        assertTrue(online.bluetoothSpeakerEnabled && offline.bluetoothSpeakerEnabled);
    }

    @Test
    public void newInstanceSharesOneHybrid() throws Exception {
        // Type 7 gives null and creates nothing.
        assertNull(SpeechSynthesizer.newInstance(7, context, "app", listener));
        SpeechSynthesizer online = onlineEngine();
        // Same listener, context and app id: the hybrid and its online engine are reused even with
        // another type.
        assertSame(hybrid, SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_RESERVE, context, "app", listener));
        assertSame(online, onlineEngine());

        // A proxy whose every method returns null, used only as a different listener object.
        SpeechSynthesizerListener other = (SpeechSynthesizerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SpeechSynthesizerListener.class}, (p, m, a) -> null);
        assertSame(hybrid, SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_AUTO, context, "app", other));
        // The old engine is read before online is reassigned, because Java evaluates arguments
        // left to right.
        assertNotSame(online, online = onlineEngine());
        // A new app id rebuilds the online engine, and so does a new context object wrapping the
        // same app.
        assertSame(hybrid, SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_AUTO, context, "other", other));
        assertNotSame(online, online = onlineEngine());
        assertSame(hybrid, SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_AUTO,
                new ContextWrapper(context), "other", other));
        assertNotSame(online, onlineEngine());
    }

    @Test
    public void releaseStopsTheServiceCheck() throws Exception {
        assertEquals(0, hybrid.synthesize(TEXT)); // 502: a check is due a second later
        listener.waitFor("error " + SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED);
        // Released before the service check falls due.
        hybrid.releaseSynthesizer();
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, hybrid.getPlayerStatus());
        // Waits past the one-second delay; a check would have asked the server for "a".
        Thread.sleep(1500);
        assertEquals(0, serviceChecks());
    }

    @Test
    public void everyTwentiethRequestRechecksTheLicence() throws Exception {
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        // a licence file, which the verification refuses: the expiry notice is spoken first
        File licence = folder.newFile();
        // The empty temporary file serves as a licence file, which verification refuses.
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, licence.getPath()));
        // A count of 20 makes this request re-check the licence.
        SpeechSynthesizer.instanceCount = 20;
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
        // Read after the request, once the check has set the notice.
        String notice = EmbeddedSynthesizer.getExpiryPrefix();
        assertFalse(notice.isEmpty());
        // One request whose text is the notice followed by the text, URL-encoded as the server saw
        // it.
        assertEquals(List.of(URLEncoder.encode(notice + TEXT, "utf-8")), texts());
        // positions inside the notice read 0, the ones after it leave it out
        List<Integer> buffered = events.stream().filter(e -> e.startsWith("buffer "))
                .map(e -> Integer.valueOf(e.substring(7))).toList();
        // The first buffer event reads 0 while the notice is spoken, and the largest is 10, since
        // positions count only the text.
        assertEquals(0, (int) buffered.get(0));
        assertEquals(TEXT.length(), (int) Collections.max(buffered));
        assertProgressEndsAt(TEXT.length());

        // no licence file: nothing is added
        assertTrue(licence.delete());
        // 40, the next multiple of 20, forces another check, and with the file gone the prefix is
        // empty.
        SpeechSynthesizer.instanceCount = 40;
        events.clear();
        progress.clear();
        assertEquals(0, hybrid.speak(TEXT));
        listener.waitFor("speechFinish");
        assertEquals("", EmbeddedSynthesizer.getExpiryPrefix());
        assertEquals(List.of(URLEncoder.encode(notice + TEXT, "utf-8"), TEXT), texts());
        assertProgressEndsAt(TEXT.length());
    }

    @Test
    public void secondSpeakOnTheFirstRequestIsBusy() throws Exception {
        assertEquals(0, hybrid.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1"));
        SpeechSynthesizer.instanceCount = 0; // the first request re-checks the licence on a thread
        holdLicenceCheck();
        assertEquals(0, hybrid.speak(TEXT));
        // The first request is still inside its held check, so a second speak is refused as busy.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_BUSY, hybrid.speak("klmn"));
        licenceRelease.countDown();
        listener.waitFor("speechFinish");
        // Only the first text reached the server; "klmn" was never sent.
        assertEquals(List.of(TEXT), texts());
    }
}
