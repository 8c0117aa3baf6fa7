/*
 * Shows the calls an app makes to speak a sentence. It creates a server SpeechSynthesizer with a
 * listener, sets the server URL and a product id, and calls speak. It then keeps turning the main
 * looper until onSpeechFinish or onError sets done. Every callback only prints a tagged line, so
 * the output shows the order of events for a text split into pieces of 8 characters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.SpeechSynthesizerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.SpeechServer;

/**
 * An app's part, run under Robolectric: speaks a text through the server synthesizer, against the
 * speech server stand-in, and prints each callback it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakExample {

    /**
     * Written by callbacks and read by the waiting loop, hence volatile; it becomes true on either
     * finish or error.
     */
    private volatile boolean done = false;

    private final SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
        public void onStartWorking(SpeechSynthesizer s) { print("onStartWorking"); }
        public void onSpeechStart(SpeechSynthesizer s) { print("onSpeechStart"); }
        public void onNewDataArrive(SpeechSynthesizer s, byte[] data, boolean last) {
            print("onNewDataArrive: " + data.length + " bytes" + (last ? ", last" : ""));
        }
        public void onBufferProgressChanged(SpeechSynthesizer s, int p) { print("onBufferProgressChanged: " + p); }
        public void onSpeechProgressChanged(SpeechSynthesizer s, int p) { print("onSpeechProgressChanged: " + p); }
        public void onSpeechPause(SpeechSynthesizer s) { print("onSpeechPause"); }
        public void onSpeechResume(SpeechSynthesizer s) { print("onSpeechResume"); }
        public void onCancel(SpeechSynthesizer s) { print("onCancel"); }
        public void onSynthesizeFinish(SpeechSynthesizer s) { print("onSynthesizeFinish"); }
        public void onSpeechFinish(SpeechSynthesizer s) {
            print("onSpeechFinish");
            done = true;
        }
        // An error also ends the wait, so the example prints it and returns normally instead of
        // running to the deadline.
        public void onError(SpeechSynthesizer s, SpeechError e) {
            print("onError: " + e.code + " " + e.description);
            done = true;
        }
    };

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void speak() throws Exception {
        SpeechServer server = new SpeechServer(0, 8);
        // Robolectric's MediaPlayer plays each piece for as long as this says
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        try {
            Context context = RuntimeEnvironment.getApplication();
            SpeechSynthesizer synthesizer = SpeechSynthesizer.newInstance(SpeechSynthesizer.SYNTHESIZER_SERVER,
                    context, "example-app", listener);
            synthesizer.setParam("server", server.url());
            // The product id lets requests through without a token.
            synthesizer.setParam(SpeechSynthesizer.PARAM_PRODUCT_ID, "1");
            print("speak returned " + synthesizer.speak("Hello from the example, spoken piece by piece."));
            long deadline = System.currentTimeMillis() + 15000;
            // Fifteen seconds of real time, each round giving 50 ms of looper time and then a 10
            // ms real sleep so the worker threads can post.
            while (!done && System.currentTimeMillis() < deadline) {
                // the main looper delivers the callbacks; its clock drives the MediaPlayer
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            if (!done) {
                throw new AssertionError("no onSpeechFinish within 15 s");
            }
        } finally {
            // Stops the server even when the wait fails or throws.
            server.stop();
        }
    }
}
