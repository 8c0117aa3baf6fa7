/*
 * Feeds SpeechPackage pieces straight into AudioBuffer with addChunk and takes them out with
 * nextChunk. Checks which index the buffer would request next and when it counts a text as
 * finished. Each piece's one-byte payload equals its index, so the first byte from nextChunk shows
 * which piece came out, and a negative index marks a text's last piece.
 */
package com.baidu.speechsynthesizer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechPackage;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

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

    /**
     * Builds a successful piece with errorNumber 0 whose single byte is its own index.
     */
    void add(int index) {
        SpeechPackage piece = new SpeechPackage();
        piece.errorNumber = 0;
        piece.index = index;
        piece.audioData = new byte[] {(byte) index};
        buffer.addChunk(piece);
    }

    @Test
    public void firstMissingIndexSkipsReceivedAndPendingIndexes() {
        // An empty buffer asks for 1. With 1, 2 and 4 received, the first gap is 3; counting 3 as
        // pending as well skips past 4 to give 5.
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
        // Receiving the last piece is not enough; it must also be consumed.
        assertFalse(buffer.isFinished());
        assertEquals(-3, buffer.nextChunk()[0]);
        assertTrue(buffer.isFinished());
    }

    @Test
    public void isFinishedWaitsForTheLastPieceStillDecodingAfterAnEarlierOneEnds() throws Exception {
        SpeechSynthesizerConfig config = new SpeechSynthesizerConfig();
        // aue 1 sends each piece to a decoder on its own thread, which delivers the result through
        // the handler.
        config.setParam("aue", "1");
        CountDownLatch lastHeld = new CountDownLatch(1);
        BlockingQueue<Thread> decoded = new LinkedBlockingQueue<Thread>();
        buffer = new AudioBuffer(config, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                try { // the last piece's decoder is held here until the test lets it go
                    if (msg.arg1 < 0) lastHeld.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                decoded.add(Thread.currentThread());
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        buffer.setKeepData(true);
        // The last piece goes in before piece 1, so it is still held when piece 1 is consumed.
        add(-2);
        add(1);
        decoded.take().join();
        buffer.nextChunk();
        // One piece has been consumed, but the last is still undelivered, so the text is not
        // finished.
        assertFalse(buffer.isFinished());
        lastHeld.countDown();
        decoded.take().join();
        buffer.nextChunk();
        assertTrue(buffer.isFinished());
    }
}
