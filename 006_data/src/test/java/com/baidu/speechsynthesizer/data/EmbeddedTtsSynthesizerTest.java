/*
 * Checks the return codes and listener events of EmbeddedTtsSynthesizer's public calls when no
 * engine can be brought up. Each test gets a new synthesizer whose DataListener records every
 * callback as a string in events and counts down finished on onSynthesizeFinish, so the
 * asynchronous speak can be awaited and its exact event sequence compared. The licence path is
 * static and is pointed at the temporary folder, at either an absent or an empty file.
 */
package com.baidu.speechsynthesizer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.speechsynthesizer.params.SynthesizerParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The embedded synthesizer's public calls, on the engine stand-in (which refuses every licence). */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedTtsSynthesizerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the listener may be called on a thread other than the test's, which
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of one: only the first onSynthesizeFinish releases await; any later finish would
     * show only in events.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private EmbeddedTtsSynthesizer synthesizer;

    @Before
    public void setUp() {
        synthesizer = new EmbeddedTtsSynthesizer(RuntimeEnvironment.getApplication(), new DataListener() {
            public void onDataArrive(BaseDataBuffer b, byte[] data, boolean last) { events.add("data"); }
            public void onBufferProgress(BaseDataBuffer b, int progress) { events.add("progress " + progress); }
            public void onSynthesizeFinish(BaseDataBuffer b, int error) {
                events.add("finish " + error);
                finished.countDown();
            }
        }, new SynthesizerParams());
    }

    /**
     * The file is named but never created, so the path points at nothing. setLicensePath is
     * static, so the path outlives this test.
     */
    private void noLicenceFile() {
        EmbeddedTtsSynthesizer.setLicensePath(new File(folder.getRoot(), "none.dat").getPath());
    }

    @Test
    public void initWithoutLicenceFileIs1001() {
        noLicenceFile();
        assertEquals(1001, synthesizer.initEngine(false));
    }

    @Test
    public void initWithRefusedLicenceFileIs1002() throws Exception {
        // newFile creates an empty file, so the licence is found but not accepted, which gives
        // 1002 instead of the 1001 for a missing file.
        EmbeddedTtsSynthesizer.setLicensePath(folder.newFile("licence.dat").getPath());
        assertEquals(1002, synthesizer.initEngine(false));
    }

    @Test
    public void reinitDataBeforeTheEngineIsUpIs2002() throws Exception {
        // initEngine is never called in this test, so reinitData runs before any engine start.
        assertEquals(2002, synthesizer.reinitData(folder.newFile("speech.dat").getPath()));
    }

    @Test
    public void speakEndsAtTheLicenceCheck() throws Exception {
        noLicenceFile();
        synthesizer.setRetainData(true);
        // With no licence file, the whole run is expected to end in a single finish callback
        // carrying 1001, with no data or progress before it.
        synthesizer.speak("你好", true);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("finish 1001"), events);
        assertTrue(synthesizer.isFinished());
        // Even with data retained, nothing was synthesized, so there is no chunk to hand out.
        assertNull(synthesizer.nextChunk());
    }

    /**
     * The timeout fails the test if stop blocks waiting for work that never started. The empty
     * events list shows that stop and release send no finish callback.
     */
    @Test(timeout = 5000)
    public void stopWithNothingRunningReturnsThenRelease() {
        synthesizer.stop();
        synthesizer.release();
        assertTrue(events.isEmpty());
    }
}
