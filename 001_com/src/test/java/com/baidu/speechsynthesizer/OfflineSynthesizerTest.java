/*
 * Checks the embedded engine through the hybrid with no active network, so every request goes to
 * the embedded side and stops at its licence check. setUp drops the shared EventRecorder and gives
 * each test a licence path in the app's files directory where no file exists yet, so the first
 * check always asks for a licence and is refused. The tests then look at listener events, player
 * state, the event record file and how data files are parsed. The hybrid itself and the licence
 * counter still carry over between tests, which customResourceNeedsAnIdleEngine allows for.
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
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import com.baidu.speechsynthesizer.publicutility.DataInfoUtils;
import com.baidu.speechsynthesizer.utility.statistics.EventRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The embedded engine's public calls, through the hybrid synthesizer with the network down, on the
 * engine library's stand-in (which refuses every licence).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSynthesizerTest {

    private static final String APP = "app";
    private static final String TEXT = "abcdefghij";

    private final RecordingListener listener = new RecordingListener();
    private final List<String> events = listener.events;
    private Application context;
    private File licence;
    private SpeechSynthesizer synthesizer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the hybrid keeps to the embedded engine.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the recorder and the licence path are process-wide: each test gets its own recorder,
        // and a licence path of its own, where no file is yet
        EventRecorder.releaseInstance();
        // The hybrid is built after the recorder is dropped, so it takes the fresh recorder and
        // starts it.
        synthesizer = SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_RESERVE, context, APP, listener);
        licence = new File(context.getFilesDir(), "licence.dat");
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_LICENCE_FILE, licence.getPath()));
    }

    private String recorded() {
        try {
            // Reads the file EventRecorder writes; a missing or unreadable file reads as empty, so
            // a polling caller keeps waiting instead of failing.
            return new String(Files.readAllBytes(new File(context.getFilesDir(), "tts_events.log").toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private static File dataFile(File dir) throws Exception {
        File file = new File(dir, "text.dat");
        // A header line, then key=value lines for the fields DataInfoUtils reads: date, speaker,
        // gender, category and language.
        Files.write(file.toPath(), ("#embedded-tts-data 1\ndate=20240101\nspeaker=f7\ngender=female\n"
                + "category=standard\nlanguage=zh\n").getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void initEngineIsRefusedALicence() throws Exception {
        // no licence file: the engine asks for one and is refused
        assertEquals(SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED, synthesizer.initEngine());
        // a licence file: verifying it refuses
        Files.write(licence.toPath(), new byte[] {1, 2, 3});
        assertEquals(SpeechSynthesizer.SYNTHESIZER_AUTH_FAILED, synthesizer.initEngine());
    }

    @Test
    public void speakAndSynthesizeStopAtTheLicenceCheck() throws Exception {
        // speak accepts the text; the failure arrives later as an error event.
        assertEquals(0, synthesizer.speak(TEXT));
        listener.waitFor("error 1001");
        listener.waitUntil(() -> synthesizer.getPlayerStatus() == SpeechSynthesizer.PLAYER_STATE_IDLE);
        // No playback start, no audio pieces and no finish once the licence is refused.
        assertFalse(events.toString(), events.contains("speechStart") || !listener.pieces.isEmpty()
                || events.contains("speechFinish"));

        events.clear();
        assertEquals(0, synthesizer.synthesize(TEXT));
        listener.waitFor("error 1001");
        listener.waitUntil(() -> synthesizer.getPlayerStatus() == SpeechSynthesizer.PLAYER_STATE_IDLE);
        assertFalse(events.toString(), !listener.pieces.isEmpty() || events.contains("synthesizeFinish"));
        // The failure is also recorded, as a line with 1001 in its code field.
        listener.waitUntil(() -> recorded().contains(",1001,"));
    }

    @Test
    public void modelAndLicenceFilesAreSet() {
        // Non-empty paths for both model files are accepted.
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, "/data/text.dat"));
        assertEquals(0, synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, "/data/speech.dat"));
        // each engine answers an empty value with 2012; the hybrid reports both refusing as 2015
        for (String key : new String[] {SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, SpeechSynthesizer.PARAM_TTS_LICENCE_FILE}) {
            assertEquals(SpeechSynthesizer.SET_PARAM_FAILED, synthesizer.setParam(key, ""));
        }
    }

    @Test
    public void customResourceNeedsAnIdleEngine() throws Exception {
        // With no engine running, both resource calls report the uninitialized error.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_UNINITIALIZED_ERROR, synthesizer.loadCustomResource("domain"));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_UNINITIALIZED_ERROR, synthesizer.freeCustomResource());
        // every 20th hybrid request checks the licence on a worker thread before it starts the
        // engine: step past it, so that speak below starts the engine before it returns
        if (SpeechSynthesizer.instanceCount % 20 == 0) {
            // A synthesize that ends in the licence error uses up that licence check.
            assertEquals(0, synthesizer.synthesize(TEXT));
            listener.waitFor("error 1001");
        }
        OfflineSynthesizer offline = OfflineSynthesizer.getInstance(context, APP, null);
        synchronized (offline) { // the player can't hand the engine back to idle meanwhile
            assertEquals(0, synthesizer.speak(TEXT));
            // While the engine works on speak, both resource calls report busy.
            assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_BUSY, synthesizer.loadCustomResource("domain"));
            assertEquals(SpeechSynthesizer.SYNTHESIZER_ERROR_BUSY, synthesizer.freeCustomResource());
        }
        // Lets the request end before the next test.
        listener.waitUntil(() -> synthesizer.getPlayerStatus() == SpeechSynthesizer.PLAYER_STATE_IDLE);
    }

    @Test
    public void releaseSynthesizer() throws Exception {
        EventRecorder recorder = EventRecorder.getInstance(context);
        // init stops at the licence download, with the recorder already fetched for the checks
        // below.
        assertEquals(SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED, synthesizer.initEngine());
        synthesizer.releaseSynthesizer();
        assertEquals(SpeechSynthesizer.PLAYER_STATE_IDLE, synthesizer.getPlayerStatus());
        // the hybrid still holds the recorder
        assertFalse(recorder.isDisabled());
        // The hybrid's release neither closes nor replaces the shared recorder.
        assertSame(recorder, EventRecorder.getInstance(context));

        // the embedded synthesizer alone on a new recorder: its release stops and drops it
        EventRecorder.releaseInstance();
        // A new ContextWrapper makes getInstance build a separate embedded synthesizer, which
        // takes the newly built recorder.
        OfflineSynthesizer offline = OfflineSynthesizer.getInstance(new ContextWrapper(context), APP, null);
        EventRecorder own = EventRecorder.getInstance(context);
        assertFalse(own.isDisabled());
        offline.releaseSynthesizer();
        // Its release was the recorder's last user, so the file is closed and the singleton
        // dropped; the next getInstance builds a new one.
        assertTrue(own.isDisabled());
        assertNotSame(own, EventRecorder.getInstance(context));
    }

    @Test
    public void dataInfoUtilsReadDataFiles() throws Exception {
        String path = dataFile(context.getFilesDir()).getPath();
        assertTrue(DataInfoUtils.verifyDataFile(path));
        // A path that does not exist fails verification.
        assertFalse(DataInfoUtils.verifyDataFile(path + ".missing"));
        String[] expected = {"20240101", "f7", "female", "standard", "zh"};
        int[] params = {DataInfoUtils.TTS_DATA_PARAM_DATE, DataInfoUtils.TTS_DATA_PARAM_SPEAKER,
                DataInfoUtils.TTS_DATA_PARAM_GENDER, DataInfoUtils.TTS_DATA_PARAM_CATEGORY,
                DataInfoUtils.TTS_DATA_PARAM_LANGUAGE};
        for (int i = 0; i < params.length; i++) {
            // Each field comes back exactly as written in the data file.
            assertEquals(expected[i], DataInfoUtils.getDataFileParam(path, params[i]));
        }
        // A missing file gives null rather than an exception.
        assertNull(DataInfoUtils.getDataFileParam(path + ".missing", DataInfoUtils.TTS_DATA_PARAM_DATE));
        // The engine params include the data file header line.
        assertTrue(DataInfoUtils.getEngineParams().contains("#embedded-tts-data 1"));
        // getDatParams formats the speaker as a key=value pair.
        assertEquals("speaker=f7", DataInfoUtils.getDatParams("f7"));
    }
}
