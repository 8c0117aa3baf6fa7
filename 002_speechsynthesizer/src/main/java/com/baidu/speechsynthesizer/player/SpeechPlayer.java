/*
 * Abstract base that holds the data organizer, config and listener, plus the playback flags a
 * subclass shares between caller threads and its handler thread; subclasses implement the control
 * calls.
 */
package com.baidu.speechsynthesizer.player;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechDataOrganizer;

public abstract class SpeechPlayer {
	protected SpeechSynthesizerConfig config;
	protected SpeechPlayerListener listener;
	protected SpeechDataOrganizer dataOrganizer;
	
	/**
	 * isStopped is raised by a finish and cleared by the next play(); isStartedPlay records that
	 * audio really began, so stopping must also halt the media player.
	 */
	protected boolean isStarted = false;
	protected boolean isStopped = false;
	protected boolean isStartedPlay = false;
	
	protected boolean isUserPaused = false;
	protected boolean isLackDataPaused = false;
	protected boolean isAllDataBuffered = false;	
	
	protected static final int PLAYER_CONTROL_STOP = 0;
	/**
	 * Values posted as Message.what to the subclass handler, which switches on them.
	 */
	public static final int PLAYER_EVENT_WAIT_PACKAGE = 0;
	public static final int PLAYER_EVENT_PLAY = 1;
	public static final int PLAYER_EVENT_FETCH_DATA = 2;
	public static final int PLAYER_EVENT_DATA_FETCHED = 3;
	public static final int PLAYER_EVENT_STREAMING = 4;
	
	protected SpeechPlayer(SpeechDataOrganizer dataOrganizer,
			SpeechSynthesizerConfig config, SpeechPlayerListener listener) {
		this.dataOrganizer = dataOrganizer;
		this.config = config;
		this.listener = listener;
	}
	
	public abstract void setAudioStreamType(int streamtype);
    public abstract void play();
    public abstract void pause();
    public abstract void stop();
    public abstract void reset();
}
