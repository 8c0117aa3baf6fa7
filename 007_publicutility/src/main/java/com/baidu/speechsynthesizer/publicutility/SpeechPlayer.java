/*
 * Plays synthesized speech through one Android MediaPlayer, either from raw audio bytes written to
 * a cache temp file behind a WAV header, or from a caller's file descriptor range. The constructor
 * creates the player and attaches callbacks: completion deletes the temp file and reports
 * onFinished, while an error reports a code and releases the player. Once released, the play
 * methods report error 3005 instead of playing. The instance lock guards the player in release and
 * in the play methods.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SpeechPlayer has embedded MediaPlayer function.
 * 
 */
public class SpeechPlayer {
    private Context context;
    private MediaPlayer mediaPlayer;
    private File tempFile;
    private SpeechPlayerListener listener;
    /**
     * Applied on each play call, so a change takes effect from the next clip, not the one already
     * playing.
     */
    private int audioStreamType = AudioManager.STREAM_MUSIC; // STREAM_MUSIC is default audio stream type
    
    public SpeechPlayer(Context context, SpeechPlayerListener listener) {
        this.context = context;
        this.listener = listener;
        this.setupListeners();
    }
    
    private void setupListeners() {
        // At construction mediaPlayer is still null, so this release does nothing the first time.
        this.releaseMediaPlayer();
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // delete temporary audio file
                if (tempFile != null && tempFile.exists()) {
                    // Covers clips that finish normally; a clip that never completes leaves its
                    // file for the next playAudioData call to delete.
                    tempFile.delete();
                    SpeechLogger.logV(tempFile.getName() + " temp file deleted");
                }
                if (listener != null) {
                    listener.onFinished(SpeechPlayer.this);
                }
            }
        });
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    int errCode = 0;
                    // Server-died errors become 3002 and every other error kind becomes 3004.
                    switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        errCode = 3002;
                        break;
                    default:
                        errCode = 3004;
                        break;
                    }
                    listener.onError(SpeechPlayer.this, new SpeechError(errCode));
                }
                // Leaves mediaPlayer null, so this object can no longer play; later play calls
                // report 3005.
                SpeechPlayer.this.releaseMediaPlayer();
                return false;
            }
        });
    }
    
    /**
     * Set audio stream type
     * @param audioStreamType
     */
    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }
    
    /**
     * Release inner mediaplayer resources
     */
    public synchronized void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Save audio data into file and then play it. The temp file of the call before is deleted.
     * 
     * @param audioData
     */
    public void playAudioData(byte[] audioData) {
        try {
            // A clip that failed or was cut off never completed, so its temp file goes here.
            if (tempFile != null) {
                tempFile.delete();
            }
            // The suffix has no dot, so the name ends in "wav" directly after the random part.
            tempFile = File.createTempFile("baidu_speech", "wav", context.getCacheDir());
            // Fallback deletion at JVM exit if neither completion nor a later call removes the
            // file.
            tempFile.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            try {
                // What is written is the header-prefixed array from CommonUtility, not audioData
                // itself.
                byte[] audioHeaderData = CommonUtility.addWavHeader(audioData);
                outputStream.write(audioHeaderData); // prepend wave header data
            } finally {
                outputStream.close();
            }
            // The lock is held from the null check through start, so a concurrent release cannot
            // null the player in the middle of setup.
            synchronized (this) {
                if (mediaPlayer == null) {
                    if (listener != null) {
                        listener.onError(SpeechPlayer.this, new SpeechError(3005));
                    }
                    // The temp file was already written here; it is removed by the next call or at
                    // exit.
                    return;
                }    
                mediaPlayer.reset();
                FileInputStream fis = new FileInputStream(tempFile);            
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    // The stream is closed once setDataSource has returned; playback reads the
                    // data through the player.
                    fis.close();
                }
                mediaPlayer.setAudioStreamType(audioStreamType);
                // prepare is synchronous and blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(SpeechPlayer.this, new SpeechError(3003));
            }
            e.printStackTrace();
        }
    }

    /**
     * Play according to File File Descriptor
     * 
     * @param fd:
     *            file descriptor
     * @param off:
     *            byte offset
     * @param len:
     *            length of bytes
     */
    public void play(FileDescriptor fd, long off, long len) {
        try {
            synchronized (this) {
                if (mediaPlayer == null) {
                    if (listener != null) {
                        listener.onError(SpeechPlayer.this, new SpeechError(3005));
                    }
                    return;
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fd, off, len);
                mediaPlayer.setAudioStreamType(audioStreamType);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(SpeechPlayer.this, new SpeechError(3003));
            }
            e.printStackTrace();
        }
    }
    
    /**
     * Pause current playing
     */
    public void pause() {
        // pause, resume and stop do nothing once the player has been released.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }
    
    /**
     * Resume current paused playing
     */
    public void resume() {
        if (mediaPlayer != null) {
            // start continues from the paused position rather than from the beginning.
            mediaPlayer.start();
        }
    }
    
    /**
     * Stop playing
     */
    public void stop() {
        if (mediaPlayer != null) {
            // A stopped player can be used again because both play methods call reset before
            // setting a new source.
            mediaPlayer.stop();
        }
    }

}
