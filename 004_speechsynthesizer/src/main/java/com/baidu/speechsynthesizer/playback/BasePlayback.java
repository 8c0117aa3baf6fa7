/*
 * Base class for a player that drains an audio buffer chunk by chunk. It holds the buffer, the
 * synthesis config, the listener to notify, the message codes and the state flags that a
 * subclass's playback loop reads and updates. Subclasses supply start, pause, reset and the audio
 * stream type.
 */
package com.baidu.speechsynthesizer.playback;

import com.baidu.speechsynthesizer.audio.AudioBuffer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;

public abstract class BasePlayback {

	/** 播放器消息 : 等待数据缓存 */
	protected final static int WAIT_AVAILABLE = 0;
	/** 播放器消息 : 播放下一段 */
	protected final static int PLAY_NEXT = 1;
	/** 播放器消息 : 开始 */
	protected final static int START_PLAYBACK = 4;

	/** 播放器监听器 */
	protected PlaybackListener listener;

	/** 合成参数 */
	protected SpeechSynthesizerConfig params;
	/** 数据队列 */
	protected AudioBuffer dataQueue;

	/** 播放器是否已开始，用于判断是否是第一次播放 */
	protected boolean started = false;

	/** 当前播放器是否处于被停止状态 */
	protected boolean stopped = false;

	/** 当前是否在播放 */
	protected boolean active = false;

	/** 当前是否暂停播放 */
	protected boolean paused = false;
	/** 播放器是否处于等待状态，播放器线程在此状态时不会重复发送onWaiting()回调 */
	protected boolean waitingForData = false;
	/** 数据是否已全部入队 */
	protected boolean allDataEnqueued = false;
	
	/**
	 * All three references are stored as given, with no null checks.
	 */
	protected BasePlayback(AudioBuffer dataQueue, SpeechSynthesizerConfig params,
			PlaybackListener listener) {
		this.dataQueue = dataQueue;
		this.params = params;
		this.listener = listener;
	}

	public abstract void start();

	public abstract void pause();

	public abstract void reset();

	public abstract void setAudioStreamType(int streamType);

}
