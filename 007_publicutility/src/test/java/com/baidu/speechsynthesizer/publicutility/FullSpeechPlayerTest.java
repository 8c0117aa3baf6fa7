/*
 * Adds one test to those inherited from SpeechPlayerTest, reusing its player, its events list and
 * its file helper.
 */
package com.baidu.speechsynthesizer.publicutility;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Part 007's SpeechPlayer, which stands in front of part 004's on this class path: part 004's
 * player tests run again against it, and what only it does is tested here.
 */
public class FullSpeechPlayerTest extends SpeechPlayerTest {

    @Test
    public void anUnreadableSourceReports3003() throws IOException {
        FileInputStream in = file(new byte[] {1, 2});
        // Robolectric's ShadowMediaPlayer throws this exception from setDataSource only for a
        // matching DataSource, so fd, offset 0 and length 2 must equal what play is given.
        ShadowMediaPlayer.addException(DataSource.toDataSource(in.getFD(), 0, 2), new IOException("unreadable"));
        // play is not wrapped in a try, so the test requires play to return normally and report
        // the failure through the listener.
        player.play(in.getFD(), 0, 2);
        assertEquals(Arrays.asList("error 3003"), events);
        in.close();
    }
}
