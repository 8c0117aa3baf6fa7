/*
 * Exercises EmbeddedSynthesizer directly under Robolectric, with no audio output or network. It
 * covers three rules: the licence check falling back to the default licence path, progress
 * interpolation between the ends of audio chunks, and the mapping from engine return values to
 * error codes. Every test builds its engine through newEngine.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.data.EmbeddedSynthesizer;
import com.baidu.speechsynthesizer.data.EmbeddedSynthesizerEngine;
import com.baidu.speechsynthesizer.params.SynthesizerParams;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the embedded engine rests on, where no end-to-end test takes their path. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedRulesTest {

    private static EmbeddedSynthesizer newEngine(Context context) {
        EmbeddedSynthesizer engine = new EmbeddedSynthesizer(context, new SynthesizerParams());
        // The listener discards every callback; the tests read results from the engine's own
        // methods rather than from callbacks.
        engine.setListener(new DataListener() {
            public void onDataArrive(BaseDataBuffer b, byte[] data, boolean isLast) { }
            public void onBufferProgress(BaseDataBuffer b, int progress) { }
            public void onSynthesizeFinish(BaseDataBuffer b, int errorCode) { }
        });
        return engine;
    }

    /** The only test here that checks a licence: the default path is kept from the first check. */
    @Test
    public void checkLicenseFallsBackToTheDefaultFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmbeddedSynthesizer engine = newEngine(context);
        // no path set: the default file, missing, so a licence is asked for and refused
        EmbeddedSynthesizer.setLicensePath(null);
        assertEquals(2, EmbeddedSynthesizer.checkLicense(context));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_LICENCE_DOWNLOAD_FAILED, engine.init(false));
        // a default file that exists wins over the (missing) path set; verifying it refuses
        EmbeddedSynthesizer.setLicensePath(new File(context.getFilesDir(), "missing.dat").getPath());
        // defaultLicensePath is a private static field, read by reflection so the file is written
        // at exactly the path checkLicense falls back to.
        Field defaultPath = EmbeddedSynthesizer.class.getDeclaredField("defaultLicensePath");
        defaultPath.setAccessible(true);
        // One byte is enough for the file to exist; its content only has to fail verification,
        // which turns result 2 into 1 and the download failure into the auth failure.
        Files.write(new File((String) defaultPath.get(null)).toPath(), new byte[] {1});
        assertEquals(1, EmbeddedSynthesizer.checkLicense(context));
        assertEquals(SpeechSynthesizer.SYNTHESIZER_AUTH_FAILED, engine.init(false));
    }

    @Test
    public void interpolateProgressBetweenChunkEnds() {
        EmbeddedSynthesizer engine = newEngine(RuntimeEnvironment.getApplication());
        // Retaining data is switched on before any audio is fed, so both chunks below are counted
        // when progress is interpolated.
        engine.setRetainData(true);
        engine.onAudioData(new byte[100]); // ends at byte 100
        engine.onProgress(4);
        engine.onAudioData(new byte[60]); // ends at byte 160
        engine.onProgress(10);
        assertEquals(0, engine.interpolateProgress(2, 0));
        // Before the first chunk end the range starts at byte 0 with progress 0, so 50 of 100
        // bytes over progress 0 to 4 gives 2.
        assertEquals(2, engine.interpolateProgress(1, 50)); // from the start of the audio
        assertEquals(4, engine.interpolateProgress(2, 100)); // a chunk's end: its progress
        // Byte 130 lies 30 bytes into the 60 between the ends at 100 (progress 4) and 160
        // (progress 10), so progress is 4 + 6 * 30 / 60 = 7.
        assertEquals(7, engine.interpolateProgress(2, 130)); // between two chunk ends
        assertEquals(10, engine.interpolateProgress(2, 200)); // past the last: the last progress
    }

    @Test
    public void toErrorCode() {
        // Both -1 and -2 give 1004, so the mapping is not one-to-one and a code cannot be turned
        // back into one engine value.
        assertEquals(1004, EmbeddedSynthesizerEngine.toErrorCode(-1));
        assertEquals(1004, EmbeddedSynthesizerEngine.toErrorCode(-2));
        assertEquals(1005, EmbeddedSynthesizerEngine.toErrorCode(-3));
        assertEquals(1006, EmbeddedSynthesizerEngine.toErrorCode(-4));
    }
}
