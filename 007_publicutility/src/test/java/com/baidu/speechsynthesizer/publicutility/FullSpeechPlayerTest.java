package com.baidu.speechsynthesizer.publicutility;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Part 007's SpeechPlayer, which stands in front of part 004's on this class path: part 004's
 * player tests run again against it, and its own error handling is tested here.
 */
public class FullSpeechPlayerTest extends SpeechPlayerTest {

    @Test
    public void afterAPlayerErrorPlayingReports3005AndAnUnreadableSource3003() throws IOException {
        FileInputStream in = file(new byte[] {1, 2});
        ShadowMediaPlayer.addException(DataSource.toDataSource(in.getFD(), 0, 2), new IOException("unreadable"));
        player.play(in.getFD(), 0, 2);
        assertEquals(Arrays.asList("error 3003"), events);

        events.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
            info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        player.playAudioData(new byte[] {1, 2});
        idle(200);
        assertEquals("error 3002", events.get(0));
        events.clear();
        player.playAudioData(new byte[] {1, 2});
        assertEquals(Arrays.asList("error 3005"), events);
        in.close();
    }
}
