/*
 * Plays queued synthesized audio one segment at a time with Android MediaPlayer. On a
 * HandlerThread, message 0 polls the AudioBuffer every 200 ms until data arrives or the queue is
 * finished. Message 2 writes the next SpeechPackage to a temp file, adding a WAV header unless
 * config "aue" is "3", then prepares and starts it synchronously. A completed segment posts
 * message 2 again, or stops the player once the queue is finished, and a Timer begun on each
 * prepare reports progress. The caller's thread, the handler thread, MediaPlayer callbacks and the
 * timer share the state flags, and start() must run first because it creates the thread.
 */
package com.baidu.speechsynthesizer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.playback.AudioBuffer;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 使用MediaPlayer的播放器实现类
 */
public class MediaPlayerPlayer extends BasePlayer {
    /**
     * Created only in the constructor; stop releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * File of the latest segment; it is removed on completion, by writeAndPlay when a stop came
     * first, or by stop.
     */
    private File tempFile;
    /**
     * True from the start of a prepared segment until it completes or stop runs. pause and start
     * use it to tell whether MediaPlayer holds a segment, and progress ticks only while it is
     * true.
     */
    private boolean playbackActive = false;
    private Context context;
    private PlayerThread playerThread;
    /**
     * Built on the player thread once its looper is ready, so it is null before then and after
     * stop; every caller outside the handler checks for null before posting.
     */
    private Handler handler;
    /**
     * Empty array used only as a lock. It makes writeAndPlay's reset, prepare and start, stop's
     * state changes and MediaPlayer stop, and each progress tick run one at a time.
     */
    private byte[] dataLock;
    /**
     * Replaced on every prepare, and the old one is cancelled first, so only one timer ticks at a
     * time.
     */
    private Timer progressTimer;
    /**
     * Highest percent stored for the current segment, reset to 0 on each prepare.
     */
    private int lastProgress = 0;
    /**
     * Package index passed to getProgressAt together with the segment percent.
     */
    private int currentSeq;

    /**
     * Sets up MediaPlayer and its listeners only; no thread runs and nothing plays until start().
     */
    public MediaPlayerPlayer(Context context, AudioBuffer dataQueue, SpeechSynthesizerConfig params, PlayerListener listener) {
        this.context = context;
        this.dataQueue = dataQueue;
        this.params = params;
        this.listener = listener;
        initMediaPlayer();
        // Assigned after initMediaPlayer, which only stores listeners that read dataLock later,
        // when they fire.
        dataLock = new byte[0];
    }

    /**
     * 初始化MediaPlayer对象，设置各类状态事件监听回调函数
     */
    private void initMediaPlayer() {
        this.mediaPlayer = new MediaPlayer();

        // On each finished segment the file is deleted first, then the queue decides: a finished
        // queue means a normal end, otherwise message 2 loads the next segment.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mplayer) {
                playbackActive = false;
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                    SpeechLogger.logV(tempFile.getName() + " deleted");
                }

                if (dataQueue.isFinished()) {
                    // playing is still true here, so this stop sends no no-data error, only
                    // onStop.
                    stop(false, true);
                    SpeechLogger.logD("player stopped");
                } else {
                    if (handler != null) {
                        // 播放下一段数据
                        handler.sendEmptyMessage(2);
                    } else {
                        SpeechLogger.logD("mediaPlayerHandler is null, probably stopped by user");
                    }
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mplayer, int what, int extra) {
                int code;
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        code = SpeechSynthesizer.SPEECH_PLAYER_ERROR_PLAYER_DIED;
                        break;
                    default:
                        code = SpeechSynthesizer.SPEECH_PLAYER_ERROR_UNKNOWN;
                }
                listener.onError(MediaPlayerPlayer.this, code);
                // Returning false leaves the error unhandled, so MediaPlayer then calls the
                // completion listener, which advances to the next segment or stops.
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mplayer) {
                // Each prepared segment restarts its percent at 0 and gets a fresh timer, with the
                // first tick after 100 ms and then one every 200 ms.
                lastProgress = 0;
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                }
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Under dataLock, so stop cannot release the player during a tick.
                        synchronized (dataLock) {
                            if (playbackActive && mediaPlayer.isPlaying()) {
                                int seekDelay = 400;
                                // The 400 ms lead moves the percent ahead: at 1600 ms of a 4000 ms
                                // segment, (1600 + 400) * 100 / 4000 = 50.
                                int progress = (mediaPlayer.getCurrentPosition() + seekDelay) * 100 / mediaPlayer.getDuration();
                                if (progress > lastProgress) {
                                    lastProgress = progress;
                                } else {
                                    // When the percent stalls, lastProgress + 1 is reported but
                                    // not stored: with 50 stored, two flat ticks both report 51.
                                    if (lastProgress < 100) {
                                        progress = lastProgress + 1;
                                    }
                                }
                                // Near the end the lead overshoots, e.g. 3800 of 4000 ms gives
                                // 105, which is reported as 100.
                                if (progress > 100) {
                                    progress = 100;
                                }
                                // The buffer turns this segment percent into the value the
                                // listener receives.
                                progress = dataQueue.getProgressAt(currentSeq, progress);
                                SpeechLogger.logV("onPlayProgressChange: " + progress);
                                listener.onProgress(MediaPlayerPlayer.this, progress);
                            }
                        }
                    }
                }, 100, 200);
            }
        });
    }

    /**
     * All queue polling and segment loading run on this thread's looper, so writeAndPlay and the
     * 200 ms sleeps block only this thread.
     */
    private class PlayerThread extends HandlerThread {
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0: // 等待并检查是否有可播放的数据
                            // One poll at a time: start() may post message 0 while one waits.
                            removeMessages(0);
                            if (dataQueue.hasNext()) {
                                // Data is waiting but playback is stopped or paused, so the
                                // message is dropped and polling ends. start() posts message 0 to
                                // go on.
                                if (stoppedByUser || paused) {
                                    break;
                                }
                                if (waitingForData) {
                                    listener.onResume(MediaPlayerPlayer.this);
                                    waitingForData = false;
                                }
                                sendEmptyMessage(2);
                            } else {
                                if (dataQueue.isFinished()) {
                                    SpeechLogger.logD("no more data");
                                    // With an empty finished queue, the player stops only when it
                                    // was started and no segment is playing; a playing segment
                                    // ends through the completion listener instead. fromUser is
                                    // true here, so no no-data error is sent.
                                    if (!playing && MediaPlayerPlayer.this.started) {
                                        MediaPlayerPlayer.this.stop(true, true);
                                    }
                                } else {
                                    try {
                                        // Blocks this looper for 200 ms per poll; an interrupt
                                        // only ends the wait early.
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        SpeechLogger.logD("cancel wait package");
                                    }
                                    // onBuffering fires once per wait and only after a segment has
                                    // played; the flag is cleared, with onResume, when data
                                    // returns.
                                    if (playing && !waitingForData) {
                                        waitingForData = true;
                                        listener.onBuffering(MediaPlayerPlayer.this);
                                    }
                                    SpeechLogger.logD("wait for new data...");
                                    sendEmptyMessage(0);
                                }
                            }
                            break;
                        case 2: // 播放下一段数据
                            // A paused player drops this message; start() posts message 0 to
                            // resume.
                            if (paused) {
                                break;
                            }
                            if (dataQueue.hasNext()) {
                                SpeechPackage response = dataQueue.next();
                                // The sign of index is ignored for the progress lookup.
                                currentSeq = Math.abs(response.index);
                                byte[] data = response.audioData;
                                // An empty last package ends playback: if no segment has played
                                // yet, stop reports the no-data error before onStop.
                                if (dataQueue.isFinished()) {
                                    SpeechLogger.logD("all data enqueued");
                                    if (data.length == 0) {
                                        MediaPlayerPlayer.this.stop(false, true);
                                    }
                                }
                                if (data.length > 0) {
                                    // With aue "3" the data is written as it is under an mp3
                                    // extension; any other value gets a WAV header first.
                                    if (params.getConfig().get("aue").equals("3")) {
                                        playMp3(data);
                                    } else {
                                        playWav(data);
                                    }
                                    SpeechLogger.logD("player playing");
                                }
                            } else {
                                sendEmptyMessage(0);
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            handler.sendEmptyMessage(0);
        }

        public PlayerThread(String name) {
            super(name);
        }
    }

    /**
     * 播放MP3音频片段
     *
     * @param data 音频片段数据
     */
    private void playMp3(byte[] data) {
        writeAndPlay(data, "mp3");
    }

    /**
     * 播放WAV音频片段
     *
     * @param data 音频片段数据
     */
    private void playWav(byte[] data) {
        writeAndPlay(CommonUtility.addWavHeader(data), "wav");
    }

    /**
     * 将当前音频片段数据写入到临时文件，用于播放器播放
     *
     * @param data      音频片段数据
     * @param extension 文件扩展名
     */
    private void writeAndPlay(byte[] data, String extension) {
        try {
            tempFile = File.createTempFile("baidu_speech", extension, this.context.getCacheDir());
            tempFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

            // Sent before the first segment starts; playing stays false if that load fails, so the
            // next segment sends onStart again.
            if (!playing) {
                this.listener.onStart(this);
            }
            synchronized (dataLock) {
                // stoppedByUser is set by every stop, including the end of playback, so a segment
                // written during any stop is discarded.
                if (stoppedByUser) {
                    SpeechLogger.logD("player has stopped by user");
                    tempFile.delete();
                    return;
                }
                mediaPlayer.reset();
                FileInputStream fis = new FileInputStream(tempFile);
                try {
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                // Read for each segment, so setStreamType takes effect from the next loaded
                // segment.
                mediaPlayer.setAudioStreamType(streamType);
                // prepare is synchronous; playbackActive is set before start so that the timer and
                // pause see the loaded segment.
                mediaPlayer.prepare();
                playbackActive = true;
                mediaPlayer.start();
                if (!playing) {
                    playing = true;
                }
            }
        } catch (IOException e) {
            // An I/O failure is reported as an unknown player error, then playback goes on as
            // after a completed segment.
            e.printStackTrace();
            this.listener.onError(this, SpeechSynthesizer.SPEECH_PLAYER_ERROR_UNKNOWN);
            if (dataQueue.isFinished()) {
                stop(false, true);
            } else if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void start() {
        if (!started) {
            this.playerThread = new PlayerThread("MediaPlayerThread");
            this.playerThread.start();
            // Clears the flag that any earlier stop left set, so writeAndPlay will play again.
            this.stoppedByUser = false;
            this.started = true;
        } else {
            this.paused = false;
            // If a segment is loaded, MediaPlayer resumes it; otherwise message 0 goes on to the
            // next one. Before the looper exists, its own first message 0 does.
            if (playbackActive) {
                mediaPlayer.start();
            } else if (handler != null) {
                this.handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void pause(boolean notify) {
        if (playbackActive) {
            // paused takes the value of notify: a user pause stops the handler from loading more,
            // while an internal pause (false) leaves paused false so polling goes on.
            this.paused = notify;
            mediaPlayer.pause();
        } else if (notify) {
            // Nothing is loaded before or between segments: messages 0 and 2 hold the next one.
            this.paused = true;
        }
        if (!notify) {
            this.listener.onBuffering(this);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void stop(boolean fromUser, boolean notify) {
        SpeechLogger.logD("player will stop");
        // The no-data error goes out only for a non-user stop that notifies, after start but
        // before any segment has played.
        if (!playing && notify && !fromUser && this.started) {
            this.listener.onError(this, SpeechSynthesizer.SPEECH_PLAYER_ERROR_NO_DATA_PLAYED);
        }
        synchronized (dataLock) {
            // Set under the lock, so a writeAndPlay in progress either finishes its start first or
            // sees the flag and returns.
            this.stoppedByUser = true;
            playbackActive = false;
            this.paused = false;
            waitingForData = false;
            if (playing) {
                playing = false;
                mediaPlayer.stop();
            }
        }

        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
        }

        releaseMediaPlayer();
        SpeechLogger.logV("media player released");
        // A segment stopped before it completed keeps its file, so it is deleted here.
        if (tempFile != null) {
            tempFile.delete();
        }
        // quit ends the looper, and the null handler makes later completion or error paths post
        // nothing.
        if (playerThread != null && handler != null) {
            playerThread.quit();
            playerThread = null;
            handler = null;
        }
        // started gates onStop, so a second stop sends nothing; notify false, as for a user stop,
        // also sends nothing.
        if (started) {
            started = false;
            if (notify) {
                this.listener.onStop(this);
            }
        }
    }
}
