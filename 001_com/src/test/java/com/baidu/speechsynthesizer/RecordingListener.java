/*
 * Collects every SpeechSynthesizerListener callback into lists the tests read, and lets a test
 * wait by turning the Robolectric main looper. Most callbacks become one string in events; each
 * data piece and its last flag go into two lists kept in step, and speech progress values into a
 * list of their own. Since callbacks are delivered only while the main looper runs, tests wait
 * through waitUntil or waitFor rather than by sleeping.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.speechsynthesizer.publicutility.SpeechError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records what a synthesizer reports, and runs the main looper until a test's condition holds. */
class RecordingListener implements SpeechSynthesizerListener {

    /**
     * Synchronized because tests read these lists while callbacks append to them; iterate a copy,
     * not the list itself.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<byte[]> pieces = Collections.synchronizedList(new ArrayList<byte[]>());
    final List<Boolean> lastFlags = Collections.synchronizedList(new ArrayList<Boolean>());
    final List<Integer> speechProgress = Collections.synchronizedList(new ArrayList<Integer>());

    public void onStartWorking(SpeechSynthesizer s) { events.add("startWorking"); }
    public void onSpeechStart(SpeechSynthesizer s) { events.add("speechStart"); }
    /**
     * pieces and lastFlags always grow together, so equal indices describe the same piece.
     */
    public void onNewDataArrive(SpeechSynthesizer s, byte[] data, boolean last) {
        pieces.add(data);
        lastFlags.add(last);
    }
    public void onBufferProgressChanged(SpeechSynthesizer s, int p) { events.add("buffer " + p); }
    public void onSpeechProgressChanged(SpeechSynthesizer s, int p) { speechProgress.add(p); }
    public void onSpeechPause(SpeechSynthesizer s) { events.add("pause"); }
    public void onSpeechResume(SpeechSynthesizer s) { events.add("resume"); }
    public void onCancel(SpeechSynthesizer s) { events.add("cancel"); }
    public void onSynthesizeFinish(SpeechSynthesizer s) { events.add("synthesizeFinish"); }
    public void onSpeechFinish(SpeechSynthesizer s) { events.add("speechFinish"); }
    public void onError(SpeechSynthesizer s, SpeechError e) { events.add("error " + e.code); }

    /** Runs the main looper (and the clock that drives the MediaPlayer) until done holds. */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Fifteen seconds of real time; the failure message lists the events and progress seen so
        // far.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; events: " + events + ", progress: " + speechProgress);
            }
            // Each round gives 20 ms of looper time, then a 5 ms real sleep so other threads can
            // post, so looper time runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    void waitFor(String event) throws InterruptedException {
        // Matches the event anywhere in the list, so tests clear events before waiting for one
        // that may already have been recorded.
        waitUntil(() -> events.contains(event));
    }
}
