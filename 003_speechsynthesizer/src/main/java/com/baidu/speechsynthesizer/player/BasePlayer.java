/*
 * Abstract base for an audio player: it holds the config, stream type, data queue, listener and
 * the state flags that a subclass reads and updates while it plays. The public pause() and stop()
 * are the user's calls and forward to the protected overloads with fixed flags, while subclasses
 * call those overloads with other flags for data waits and for the end of playback.
 */
package com.baidu.speechsynthesizer.player;

import android.media.AudioManager;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.playback.AudioBuffer;

/**
 * 音频播放器基类
 */
public abstract class BasePlayer {
    protected SpeechSynthesizerConfig params;
    protected int streamType = AudioManager.STREAM_MUSIC;
    protected boolean started = false;// 是否已经开始播放
    protected boolean stoppedByUser = false;// 是否被手动停止
    protected boolean playing = false;//当前是否正在播放
    protected boolean paused = false;//播放器是否被暂停
    protected boolean waitingForData = false;
    protected boolean released = false;
    protected AudioBuffer dataQueue;
    protected PlayerListener listener;

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * 开始播放（第一次调用时开始播放，暂停之后调用该函数恢复播放）
     */
    public abstract void start();

    /**
     * 暂停播放（用户手动调用暂停函数）
     */
    public void pause() {
        pause(true);
    }

    /**
     * 暂停当前播放
     *
     * @param notify 为true时记录为用户暂停，为false时通知监听者进入等待
     */
    protected abstract void pause(boolean notify);

    /**
     * 停止播放器（用户手动停止）
     */
    public void stop() {
        // fromUser is true and the second flag is false, so MediaPlayerPlayer sends no onStop for
        // this call.
        stop(true, false);
    }

    /**
     * 停止播放
     *
     * @param fromUser     是否是用户手动停止播放
     * @param isPlayFinish 是否因为播放完成调用了stop
     */
    protected abstract void stop(boolean fromUser, boolean isPlayFinish);
}
