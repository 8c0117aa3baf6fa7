/*
 * Wires AudioBuffer, RequestDispatcher and MediaPlayerPlayback together by hand against a
 * SpeechServer that splits text into four-character pieces. The buffer posts each received piece
 * to a main-looper handler that copies it into output. The dispatcher posts errors to a handler
 * that records the message's what and error code in events, and the playback listener writes its
 * stages to events too. The DataSource file descriptor transform captures each clip's bytes as a
 * shadow player is handed a descriptor, so a test can compare what played with what arrived.
 * Before reusing the objects for another text, tests reset the buffer, the dispatcher and the
 * playback.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.speechsynthesizer.audio.AudioBuffer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.playback.BasePlayback;
import com.baidu.speechsynthesizer.playback.MediaPlayerPlayback;
import com.baidu.speechsynthesizer.playback.PlaybackListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.request.RequestDispatcher;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.SpeechServer;

/** Part 004's pieces assembled as a caller would: buffer, dispatcher and playback against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SynthesisTest {

    static final String TEXT = "abcdefghij"; // pieces of 4: "abcd", "efgh", "ij"
    /**
     * Indexed in step with output and clips by assertPiecesReachedOutputAndPlayed.
     */
    static final String[] PIECES = {"abcd", "efgh", "ij"};

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<Message> output = Collections.synchronizedList(new ArrayList<Message>());
    final List<byte[]> clips = Collections.synchronizedList(new ArrayList<byte[]>());
    final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
    SpeechServer server;
    SpeechSynthesizerConfig config;
    AudioBuffer buffer;
    RequestDispatcher dispatcher;
    MediaPlayerPlayback playback;

    @Before
    public void setUp() throws Exception {
        server = new SpeechServer(0, 4);
        // TtsConfig.url is static, so each test points it at its own server before the dispatcher
        // is built.
        TtsConfig.url = server.url();
        // A 100 ms clip lets playback finish within a few looper steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // what each clip's file holds, read when the player is given it
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            clips.add(read(fd, offset));
            // The returned string becomes the clip's data source key; building it from the
            // descriptor and offset keeps each clip's key distinct.
            return fd.toString() + offset;
        });
        config = new SpeechSynthesizerConfig();
        buffer = new AudioBuffer(config, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied with Message.obtain because the looper recycles the
                // original once handleMessage returns.
                output.add(Message.obtain(msg));
            }
        });
        buffer.setKeepData(true);
        dispatcher = new RequestDispatcher(context, config, buffer, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Error messages carry a SpeechError in obj and are recorded as, for example,
                // "1001 4502".
                events.add(msg.what + " " + ((SpeechError) msg.obj).errorCode);
            }
        });
        playback = new MediaPlayerPlayback(context, buffer, config, new PlaybackListener() {
            public void onPlayStarted(BasePlayback p) { events.add("started"); }
            public void onWaiting(BasePlayback p) { events.add("waiting"); }
            public void onResumed(BasePlayback p) { events.add("resumed"); }
            public void onPlayFinished(BasePlayback p) { events.add("finished"); }
            public void onPlaybackError(BasePlayback p, int errorCode) { events.add("error " + errorCode); }
        });
    }

    @After
    public void tearDown() {
        // The playback is reset before the server stops, so no clip is left running into the next
        // test.
        playback.reset();
        server.stop();
    }

    /**
     * Uses a positional read from the offset to the end of the file, so the array length is the
     * file size minus the offset.
     */
    static byte[] read(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
            channel.read(bytes, offset);
            return bytes.array();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass gives the looper 50 ms, with a wall-clock limit of ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    void request(String text) {
        // A new serial number gives each text its own session id in the buffer.
        buffer.setSessionId(CommonUtility.generateSerialNumber());
        dispatcher.setText(text);
        dispatcher.dispatch();
    }

    void speak(String text) {
        request(text);
        playback.start();
    }

    List<String> playEvents() {
        List<String> played = new ArrayList<String>(events);
        played.removeAll(Arrays.asList("waiting", "resumed"));
        return played;
    }

    /**
     * For pieces abcd, efgh and ij, each output message has what 1 and arg1 set to 1, 2 and then
     * -3 for the last piece. Its obj holds the raw PCM, and the played clip is that PCM either as
     * it stands or behind a WAV header.
     */
    void assertPiecesReachedOutputAndPlayed(boolean wavHeader) {
        assertEquals(3, output.size());
        assertEquals(3, clips.size());
        for (int i = 0; i < 3; i++) {
            byte[] pcm = SpeechServer.pcmOf(PIECES[i]);
            assertEquals(1, output.get(i).what);
            assertEquals(i == 2 ? -3 : i + 1, output.get(i).arg1);
            assertArrayEquals(pcm, (byte[]) output.get(i).obj);
            assertArrayEquals(wavHeader ? CommonUtility.addWavHeader(pcm) : pcm, clips.get(i));
        }
    }

    @Test
    public void textIsFetchedPieceByPieceAndPlayedForMp3AndDecodedAudio() throws Exception {
        // pdt 1 lets requests through without a token.
        config.setParam("pdt", "1");
        speak(TEXT);
        await(() -> events.contains("finished"));
        assertEquals(Arrays.asList("started", "finished"), playEvents());
        assertPiecesReachedOutputAndPlayed(false);

        events.clear();
        output.clear();
        clips.clear();
        // aue 1 sends the pieces through decoding, and those clips are then played with a WAV
        // header added.
        config.setParam("aue", "1");
        buffer.reset();
        dispatcher.reset();
        playback.reset();
        speak(TEXT);
        await(() -> events.contains("finished"));
        assertEquals(Arrays.asList("started", "finished"), playEvents());
        assertPiecesReachedOutputAndPlayed(true);
    }

    @Test
    public void pauseAndStartAgainThenReset() throws Exception {
        config.setParam("pdt", "1");
        speak(TEXT);
        // isReallyPlaying holds once the first player has started and its clock is running.
        await(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
        playback.pause();
        // Half a second of looper time after the pause shows nothing finishing, and only waiting
        // has been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("started", "waiting"), events);
        playback.start();
        await(() -> events.contains("finished"));
        // Starting again after the pause resumes the same text, reporting resumed rather than a
        // second started.
        assertEquals(Arrays.asList("started", "waiting", "resumed"), events.subList(0, 3));
        assertEquals("finished", events.get(events.size() - 1));
        assertEquals(3, clips.size());

        // reset in the middle of a text: it goes quiet, and the next text plays from its start
        events.clear();
        clips.clear();
        buffer.reset();
        dispatcher.reset();
        playback.reset();
        speak(TEXT);
        await(() -> players.get(players.size() - 1).isReallyPlaying());
        // The reset comes mid-text, while a later piece is still to play.
        playback.reset();
        Thread.sleep(300);
        await(() -> true);
        // The sleep and the trivial await give background threads a chance to post, and the extra
        // second of looper time lets any late event surface.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the first started remains, so after the reset no clip, error or finished was
        // reported.
        assertEquals(Arrays.asList("started"), events);

        buffer.reset();
        dispatcher.reset();
        clips.clear();
        speak("xyz");
        await(() -> events.contains("finished"));
        // The earlier started is still in events, so the new text adds one started and one
        // finished; xyz fits in a single piece, so its first clip is its whole PCM.
        assertEquals(Arrays.asList("started", "started", "finished"), playEvents());
        assertArrayEquals(SpeechServer.pcmOf("xyz"), clips.get(0));
    }

    @Test
    public void aClipThatCannotBeSetIsReportedAndSkipped() throws Exception {
        config.setParam("pdt", "1");
        DataSource.setFileDescriptorTransform((fd, offset) ->
                clips.add(read(fd, offset)) && clips.size() == 1 ? "unreadable" : fd.toString() + offset);
        ShadowMediaPlayer.addException(DataSource.toDataSource("unreadable"), new IOException("unreadable"));
        speak(TEXT);
        await(() -> events.contains("finished"));
        // The failed first clip is reported as 3003, and playback goes on with the next clip,
        // which reports started again.
        assertEquals(Arrays.asList("started", "error 3003", "started", "finished"), playEvents());
        assertEquals(3, clips.size());
    }

    @Test
    public void dispatchCalledAgainAtOnceQueuesAnotherRequest() throws Exception {
        config.setParam("pdt", "1");
        request(TEXT);
        // A second dispatch straight after the first is accepted, and output still arrives.
        dispatcher.dispatch();
        await(() -> !output.isEmpty());
    }

    @Test
    public void serverErrorsAndSilenceReachTheErrorHandler() throws Exception {
        // no pdt and no keys: the server answers err_no 502
        request(TEXT);
        // A server error answer reaches the handler as what 1001 with code 4502.
        await(() -> events.contains("1001 4502"));

        events.clear();
        server.stop();
        buffer.reset();
        dispatcher.reset();
        request(TEXT);
        // With the server stopped, the dispatcher posts what 1002 with code 2001.
        await(() -> events.contains("1002 2001"));
    }
}
