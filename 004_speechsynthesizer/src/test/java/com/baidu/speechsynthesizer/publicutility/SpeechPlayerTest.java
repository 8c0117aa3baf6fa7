/*
 * Plays single clips through SpeechPlayer and checks what reaches its listener. Each shadow player
 * reports a 100 ms clip. The file descriptor transform reads the bytes each player is given into
 * clips, so the played bytes can be compared with the input. All work stays on the main looper, so
 * finished and errors only appear after idle advances its clock.
 */
package com.baidu.speechsynthesizer.publicutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Part 004's SpeechPlayer: one clip from data or from part of a file. Part 007 runs these again
 * against its own SpeechPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechPlayerTest {

    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<String>();
    final List<byte[]> clips = new ArrayList<byte[]>();
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    SpeechPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        // what the player is given, read from the descriptor at the offset
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) (channel.size() - offset));
                channel.read(bytes, offset);
                clips.add(bytes.array());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Keying the data source on the descriptor and offset keeps each clip's key distinct.
            return fd.toString() + offset;
        });
        player = new SpeechPlayer(context, new SpeechPlayerListener() {
            public void onFinished(SpeechPlayer p) { events.add("finished"); }
            public void onError(SpeechPlayer p, SpeechError e) { events.add("error " + e.errorCode); }
        });
    }

    static void idle(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Writes content to a temporary file in the cache directory and opens it; the caller closes
     * the stream once playback is done.
     */
    FileInputStream file(byte[] content) throws IOException {
        File file = File.createTempFile("clip", ".wav", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return new FileInputStream(file);
    }

    @Test
    public void playAudioDataPlaysAWavTempFileToTheEnd() {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        player.playAudioData(pcm);
        // playAudioData puts a WAV header in front of the raw PCM before handing it to the player.
        assertArrayEquals(CommonUtility.addWavHeader(pcm), clips.get(0));
        assertEquals(State.STARTED, players.get(0).getState());
        idle(200);
        assertEquals(Arrays.asList("finished"), events);
        // The temporary clip file is removed once playback ends, leaving the cache directory
        // empty.
        assertEquals(0, context.getCacheDir().listFiles().length);
    }

    @Test
    public void playPlaysThePartOfAFileGiven() throws IOException {
        FileInputStream in = file(new byte[] {9, 9, 1, 2, 3, 4, 9});
        // Offset 2 and length 4 select 1, 2, 3 and 4 from 9, 9, 1, 2, 3, 4, 9; the transform reads
        // on to the end of the file, so only the first four bytes are compared.
        player.play(in.getFD(), 2, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(clips.get(0), 4));
        idle(200);
        in.close();
        assertEquals(Arrays.asList("finished"), events);
    }

    @Test
    public void pauseResumeAndStop() {
        player.playAudioData(new byte[] {1, 2});
        idle(50);
        player.pause();
        // Half a second paused, far past the 100 ms clip, without any finish.
        idle(500);
        assertEquals(State.PAUSED, players.get(0).getState());
        assertTrue(events.isEmpty());
        player.resume();
        idle(200);
        assertEquals(Arrays.asList("finished"), events);

        events.clear();
        player.playAudioData(new byte[] {1, 2});
        idle(50);
        player.stop();
        // After stop, even half a second of looper time brings no finish event.
        idle(500);
        assertEquals(State.STOPPED, players.get(0).getState());
        assertTrue(events.isEmpty());
    }

    @Test
    public void afterAPlayerErrorPlayingAgainReports3005() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
            // An error scheduled 50 ms into the 100 ms clip ends it with 3002 instead of finished.
            info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        player.playAudioData(new byte[] {1, 2});
        idle(200);
        assertEquals("error 3002", events.get(0));
        events.clear();
        FileInputStream in = file(new byte[] {1, 2});
        player.play(in.getFD(), 0, 2);
        player.playAudioData(new byte[] {1, 2});
        in.close();
        // After that error, both later plays, from a file and from data, report 3005 at once, with
        // no looper pumping in between.
        assertEquals(Arrays.asList("error 3005", "error 3005"), events);
    }
}
