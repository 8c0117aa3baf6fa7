/*
 * Plays server audio through a MediaPlayer on a HandlerThread made by start. Each message runs
 * playNext, which takes the next chunk under lock and writes it to a temporary file (WAV-wrapped
 * unless aue is "3"). It then prepares the MediaPlayer on that file and starts it. onCompletion
 * deletes the file, reports the end of the chunk and posts the next message. A Timer reports the
 * percent played of the current chunk every 100 ms. The polling flag keeps at most one look for a
 * chunk pending, and shutDown releases the player, timer and thread once.
 */
package com.baidu.speechsynthesizer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the server's chunks in order through a MediaPlayer, one temporary file per chunk. PCM is
 * wrapped as WAV; aue "3" (mp3) is played as it came.
 */
public class OnlineAudioPlayer implements Player {
    private Context context;
    private BaseDataBuffer buffer;
    private SynthesizerParams params;
    private PlayerListener listener;
    private int streamType = AudioManager.STREAM_MUSIC;
    private MediaPlayer mediaPlayer;
    private HandlerThread playerThread;
    private Handler handler;
    private Timer progressTimer;
    private File tempFile;
    /** Guards the MediaPlayer and the state flags below. */
    private final Object lock = new Object();
    /**
     * The absolute index of the chunk being played. It is set on the player thread and read by the
     * timer under lock.
     */
    private int chunkIndex;
    /**
     * Guarded by reportProgress's own monitor rather than by lock. It keeps the reported position
     * rising.
     */
    private int lastProgress = 0;
    private boolean started = false; // onPlayStart sent
    private boolean chunkLoaded = false; // a chunk is prepared and has not completed
    private boolean polling = false; // a look for the next chunk is pending
    private boolean paused = false;
    private boolean stopped = false;
    private boolean released = false;

    public OnlineAudioPlayer(Context context, BaseDataBuffer buffer, SynthesizerParams params,
            PlayerListener listener) {
        this.context = context;
        this.buffer = buffer;
        this.params = params;
        this.listener = listener;
        // Made in the constructor, so stop or release before start still releases it through
        // shutDown.
        mediaPlayer = new MediaPlayer();
        // A chunk ending is what drives playback on; playNext is not posted again after play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (lock) {
                    if (stopped) {
                        return;
                    }
                    // Clearing chunkLoaded stops the timer, pause and resume from touching a
                    // player whose chunk has ended.
                    chunkLoaded = false;
                    deleteTempFile();
                    // the chunk's end is reported before the next chunk is looked for, so before
                    // onPlayFinish too
                    reportProgress(chunkIndex, 100);
                    // Set before posting, so that a resume in between does not post a second look.
                    polling = true;
                    handler.sendEmptyMessage(0);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                SpeechLogger.logE("media player error: " + what + ", " + extra);
                // Returning true marks the error as handled, so the MediaPlayer does not go on to
                // call onCompletion after it.
                fail(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? SpeechSynthesizer.SPEECH_PLAYER_ERROR_PLAYER_DIED
                        : SpeechSynthesizer.SPEECH_PLAYER_ERROR_UNKNOWN);
                return true;
            }
        });
    }

    @Override
    public int getType() {
        // Per Player.getType, 0 marks the online player.
        return 0;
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
        // A fresh thread on each start; shutDown quits it, and no start after that gets past
        // released.
        playerThread = new HandlerThread("OnlineAudioPlayer");
        playerThread.start();
        handler = new Handler(playerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                playNext();
            }
        };
        synchronized (lock) {
            // The first look for a chunk counts as pending, like every later one.
            polling = true;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs on the player thread: plays the next chunk, waits for one, or ends playback.
     */
    private void playNext() {
        AudioChunk chunk;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // Clearing polling here lets resume post a new look, since this one ends without
            // posting again.
            if (paused) {
                polling = false;
                return;
            }
            // taken under the lock, so that no chunk is asked for once stop() has returned
            chunk = buffer.hasNext() ? buffer.nextChunk() : null;
        }
        if (chunk != null) {
            // Math.abs because the last chunk comes with a negative index.
            chunkIndex = Math.abs(chunk.index);
            // A non-empty chunk is played, and the next look comes from onCompletion rather than
            // from here.
            if (chunk.data.length > 0) {
                play(chunk.data);
                return;
            }
            // An empty chunk that is not the last falls through and is followed at once by another
            // look.
            if (buffer.isFinished()) {
                // an empty last chunk ends playback; with nothing played before it, nothing was
                // heard at all
                if (started) {
                    finish();
                } else {
                    // For example, a synthesis whose only chunk is an empty last chunk reports
                    // NO_DATA_PLAYED instead of finishing.
                    fail(SpeechSynthesizer.SPEECH_PLAYER_ERROR_NO_DATA_PLAYED);
                }
                return;
            }
        } else if (buffer.isFinished()) {
            // Ends also when nothing was played, e.g. after a synthesis error.
            finish();
            return;
        } else {
            // No chunk yet: wait 50 ms, then post again, so the buffer is polled about 20 times a
            // second.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                SpeechLogger.logD("wait for data interrupted");
            }
        }
        synchronized (lock) {
            // Nothing is posted after a stop, because shutDown has quit the thread's looper.
            if (!stopped) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    private void play(byte[] data) {
        // aue "3" is written as an .mp3 file. Any other value is taken to be PCM and gets a WAV
        // header, so the MediaPlayer can open it.
        boolean mp3 = "3".equals(params.getSynthParams().get("aue"));
        try {
            // Files go to the app's cache directory. Each is deleted when its chunk completes,
            // when the next replaces it, or in shutDown.
            File file = File.createTempFile("tts_audio", mp3 ? ".mp3" : ".wav", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(mp3 ? data : CommonUtility.addWavHeader(data));
            out.close();
            // started is set only on the player thread, so onPlayStart and the progress timer
            // happen once.
            if (!started) {
                started = true;
                listener.onPlayStart(this);
                startProgressTimer();
            }
            synchronized (lock) {
                // A chunk is about to be loaded, so no look is pending.
                polling = false;
                // A stop while the file was written drops it without touching the released
                // MediaPlayer.
                if (stopped) {
                    file.delete();
                    return;
                }
                deleteTempFile();
                tempFile = file;
                // reset returns the player to its idle state, so a new data source can be set
                // after the last chunk.
                mediaPlayer.reset();
                FileInputStream in = new FileInputStream(file);
                mediaPlayer.setDataSource(in.getFD());
                in.close();
                mediaPlayer.setAudioStreamType(streamType);
                // prepare is synchronous and runs under the lock, so pause, resume and stop wait
                // until the chunk is ready.
                mediaPlayer.prepare();
                chunkLoaded = true;
                // a pause that came while this chunk was prepared holds it until resume
                if (!paused) {
                    mediaPlayer.start();
                }
            }
        } catch (IOException e) {
            SpeechLogger.logE("cannot play chunk: " + e);
            fail(SpeechSynthesizer.SPEECH_PLAYER_ERROR_INIT_FAILED);
        }
    }

    private void startProgressTimer() {
        // First run after 100 ms, then every 100 ms, on the Timer's own thread.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int index;
                int percent;
                synchronized (lock) {
                    // Skipped while paused, between chunks, or while the duration is unknown,
                    // which also keeps the division below from being by zero.
                    if (stopped || !chunkLoaded || !mediaPlayer.isPlaying()
                            || mediaPlayer.getDuration() <= 0) {
                        return;
                    }
                    index = chunkIndex;
                    // For example, 1500 ms into a 3000 ms chunk gives 1500 * 100 / 3000 = 50.
                    percent = mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration();
                }
                reportProgress(index, percent);
            }
        }, 100, 100);
    }

    /**
     * Reports the text position at this percent of a chunk; the reported position never goes
     * back.
     */
    private synchronized void reportProgress(int index, int percent) {
        int progress = buffer.getByteOffset(index, percent);
        // A smaller result is dropped. For example, after 12 a later 10 is not sent, so a timer
        // tick that lands after the chunk's 100% report cannot move progress back.
        if (progress > lastProgress) {
            lastProgress = progress;
            listener.onPlayProgress(this, progress);
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            paused = true;
            // With no chunk playing, the flag alone holds playback: play prepares the next chunk
            // without starting it, and playNext stops looking.
            if (chunkLoaded && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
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
            // A prepared chunk is started again. Otherwise a new look is posted, unless one is
            // already pending.
            if (chunkLoaded) {
                mediaPlayer.start();
            } else if (!polling) {
                polling = true;
                handler.sendEmptyMessage(0);
            }
        }
        listener.onPlayResume(this);
    }

    @Override
    public void stop() {
        shutDown();
    }

    @Override
    public void release() {
        // Marks the player so a later start reports SPEECH_PLAYER_ERROR_RELEASED; the MediaPlayer
        // is released by shutDown.
        released = true;
        shutDown();
    }

    private void finish() {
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
            chunkLoaded = false;
            // Released, not just stopped, so this player cannot play again.
            mediaPlayer.release();
            deleteTempFile();
        }
        // Cancelled outside the lock; a tick already running may still take the lock, but it then
        // sees stopped and returns.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (playerThread != null) {
            // Messages still queued are dropped, so playNext does not run again.
            playerThread.quit();
        }
        return true;
    }

    private void deleteTempFile() {
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }
}
