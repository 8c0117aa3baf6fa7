package com.baidu.speechsynthesizer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechPackage;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioBuffer's bookkeeping of received and consumed pieces. */
@RunWith(RobolectricTestRunner.class)
public class AudioBufferTest {

    AudioBuffer buffer;

    @Before
    public void setUp() {
        buffer = new AudioBuffer(new SpeechSynthesizerConfig(), new Handler(Looper.getMainLooper()));
        buffer.setKeepData(true);
        buffer.setRequestHandler(new Handler(Looper.getMainLooper()));
    }

    void add(int index) {
        SpeechPackage piece = new SpeechPackage();
        piece.errorNumber = 0;
        piece.index = index;
        piece.audioData = new byte[] {(byte) index};
        buffer.addChunk(piece);
    }

    @Test
    public void firstMissingIndexSkipsReceivedAndPendingIndexes() {
        assertEquals(1, buffer.firstMissingIndex(null));
        add(1);
        add(2);
        add(4);
        assertEquals(3, buffer.firstMissingIndex(null));
        assertEquals(5, buffer.firstMissingIndex(Collections.singleton(3)));
    }

    @Test
    public void isFinishedOnceTheLastPieceIsReceivedAndEveryPieceConsumed() {
        add(1);
        add(2);
        buffer.nextChunk();
        buffer.nextChunk();
        assertFalse(buffer.isFinished());
        add(-3);
        assertFalse(buffer.isFinished());
        assertEquals(-3, buffer.nextChunk()[0]);
        assertTrue(buffer.isFinished());
    }
}
