/*
 * Plays embedded-engine audio on its own thread. start builds a streaming AudioTrack and launches
 * playAll. playAll polls the shared buffer every 20 ms, writes each chunk's PCM to the track and
 * reports the playback position after every write. pause, resume and stop run on the caller's
 * thread and change the track and the flags under lock. shutDown flips stopped exactly once, so
 * only one of finish, fail and stop wins, and at most one of onPlayFinish and onPlayError is ever
 * sent.
 */
package com.baidu.speechsynthesizer.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

/**
 * Plays the embedded engine's chunks in order, writing their PCM (16 kHz, mono, 16 bit) to an
 * AudioTrack.
 */
public class EmbeddedAudioPlayer implements Player {
    /**
     * The track is opened at this rate, so the engine's PCM must be 16 kHz mono 16-bit, or it
     * plays at the wrong speed.
     */
    private static final int SAMPLE_RATE = 16000;

    private BaseDataBuffer buffer;
    private PlayerListener listener;
    private int streamType = AudioManager.STREAM_MUSIC;
    private AudioTrack audioTrack;
    /** Guards the AudioTrack and the state flags below. */
    private final Object lock = new Object();
    private boolean trackPlaying = false;
    /**
     * Volatile because playAll reads it outside the lock on every loop.
     */
    private volatile boolean paused = false;
    /**
     * Volatile for the same reason; once true it never goes back, so a player plays only once.
     */
    private volatile boolean stopped = false;
    private boolean released = false;

    public EmbeddedAudioPlayer(BaseDataBuffer buffer, SynthesizerParams params, PlayerListener listener) {
        this.buffer = buffer;
        this.listener = listener;
    }

    @Override
    public int getType() {
        // Per Player.getType, 1 marks the offline player.
        return 1;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public void start() {
        if (released) {
            listener.onPlayError(this, SpeechSynthesizer.SPEECH_PLAYER_ERROR_RELEASED);
            return;
        }
        // The smallest buffer the platform accepts; a write blocks as soon as it is full.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Uses the stream type as it stands now, so setAudioStreamType only has an effect before
        // start.
        audioTrack = new AudioTrack(streamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // A track that failed to initialize is reported through fail, so stopped is set and no
        // thread is started.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            fail(SpeechSynthesizer.SPEECH_PLAYER_ERROR_INIT_FAILED);
            return;
        }
        new Thread("EmbeddedAudioPlayer") {
            @Override
            public void run() {
                playAll();
            }
        }.start();
    }

    private void playAll() {
        boolean started = false;
        // Total bytes written over all chunks so far. It is passed with the chunk's index to
        // getByteOffset to give the progress.
        int written = 0;
        while (!stopped) {
            // While paused, the loop only sleeps. The finished check is skipped then, so a paused
            // player never reports onPlayFinish.
            if (paused || !buffer.hasNext()) {
                // Ends also when nothing was played, e.g. after a synthesis error.
                if (!paused && buffer.isFinished()) {
                    finish();
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    SpeechLogger.logD("wait for data interrupted");
                }
                continue;
            }
            AudioChunk chunk = buffer.nextChunk();
            // stop may have come while nextChunk ran. Checking again under the lock keeps a
            // stopped track from being played again.
            synchronized (lock) {
                if (stopped) {
                    return;
                }
                // A pause that came in after nextChunk leaves the track paused, and the write
                // below then blocks until resume.
                if (!paused && !trackPlaying) {
                    audioTrack.play();
                    trackPlaying = true;
                }
            }
            if (!started) {
                started = true;
                listener.onPlayStart(this);
            }
            // Blocks while the track's buffer is full, and so while the track is paused.
            int result = audioTrack.write(chunk.data, 0, chunk.data.length);
            // A stop during the blocking write ends the thread without a progress or error report.
            if (stopped) {
                return;
            }
            // A negative write result is an AudioTrack error code. A dead object gives PLAYER_DIED
            // and anything else gives UNKNOWN.
            if (result < 0) {
                SpeechLogger.logE("audio track write error: " + result);
                fail(result == AudioTrack.ERROR_DEAD_OBJECT ? SpeechSynthesizer.SPEECH_PLAYER_ERROR_PLAYER_DIED
                        : SpeechSynthesizer.SPEECH_PLAYER_ERROR_UNKNOWN);
                return;
            }
            written += chunk.data.length;
            // Math.abs because the server marks the last chunk with a negative index.
            listener.onPlayProgress(this, buffer.getByteOffset(Math.abs(chunk.index), written));
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            paused = true;
            // A track that is not playing yet is left alone; the flag alone makes playAll hold
            // back.
            if (trackPlaying) {
                audioTrack.pause();
                trackPlaying = false;
            }
        }
        listener.onPlayPause(this);
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            paused = false;
            // Calls play whatever trackPlaying was, so resuming a paused track and resuming before
            // the first chunk both start it.
            audioTrack.play();
            trackPlaying = true;
        }
        listener.onPlayResume(this);
    }

    @Override
    public void stop() {
        shutDown();
    }

    @Override
    public void release() {
        // Set first, so a later start reports SPEECH_PLAYER_ERROR_RELEASED instead of building a
        // new track.
        released = true;
        shutDown();
        synchronized (lock) {
            if (audioTrack != null) {
                // Released only after shutDown has stopped the track, and under the lock so it
                // cannot race a pause or resume.
                audioTrack.release();
            }
        }
    }

    private void finish() {
        // Reports only when this call did the stopping; after stop() or an earlier error, nothing
        // is sent.
        if (shutDown()) {
            listener.onPlayFinish(this);
        }
    }

    private void fail(int errorCode) {
        if (shutDown()) {
            listener.onPlayError(this, errorCode);
        }
    }

    /**
     * @return false when the player had already stopped
     */
    private boolean shutDown() {
        synchronized (lock) {
            if (stopped) {
                return false;
            }
            stopped = true;
            // Only a playing track is stopped. A paused track, or one never started, is left as it
            // is.
            if (trackPlaying) {
                // a stream track plays out what was written before it stops
                audioTrack.stop();
                trackPlaying = false;
            }
        }
        return true;
    }
}
