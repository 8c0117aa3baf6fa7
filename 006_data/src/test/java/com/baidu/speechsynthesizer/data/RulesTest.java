/*
 * Feeds audio and progress to the synthesizer by hand through onAudioData and onProgress, with no
 * engine running, then checks how byte offsets map to text progress. Each onProgress is read as
 * the text position reached at the end of the audio given so far. So these calls set the points
 * (1000 bytes, 4) and (2500 bytes, 10).
 */
package com.baidu.speechsynthesizer.data;

import static org.junit.Assert.assertEquals;

import com.baidu.speechsynthesizer.params.SynthesizerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule its public calls rest on: a byte offset before the first chunk's end is interpolated from (0, 0). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void interpolatesFromTheStartOfTheAudio() {
        EmbeddedTtsSynthesizer s = new EmbeddedTtsSynthesizer(RuntimeEnvironment.getApplication(), new DataListener() {
            public void onDataArrive(BaseDataBuffer b, byte[] data, boolean last) {}
            public void onBufferProgress(BaseDataBuffer b, int progress) {}
            public void onSynthesizeFinish(BaseDataBuffer b, int error) {}
        }, new SynthesizerParams());
        // Data is retained before any chunk arrives, so both chunks are kept for the lookups.
        s.setRetainData(true);
        // what the engine hands back: chunks ending at 1000 bytes (text 4) and 2500 bytes (text 10)
        s.onAudioData(new byte[1000]);
        s.onProgress(4);
        // This chunk is 1500 bytes, so the second point falls at 1000 + 1500 = 2500 bytes.
        s.onAudioData(new byte[1500]);
        s.onProgress(10);
        assertEquals(2, s.interpolateProgress(2, 500)); // 500 * 4 / 1000
        assertEquals(0, s.getByteOffset(2, 200));       // 200 * 4 / 1000, rounded down
    }
}
