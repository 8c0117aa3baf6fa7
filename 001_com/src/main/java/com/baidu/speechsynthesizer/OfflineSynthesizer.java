/*
 * Embedded-engine synthesizer kept as a process-wide singleton, backed by an EmbeddedSynthesizer
 * data task and an EmbeddedAudioPlayer. initEngine creates the task if needed and initializes it.
 * The custom-resource methods need that task and an idle state. releaseSynthesizer cancels,
 * uninitializes the task, and clears the context when the event recorder is no longer in use.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;

import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.data.EmbeddedSynthesizer;
import com.baidu.speechsynthesizer.player.EmbeddedAudioPlayer;
import com.baidu.speechsynthesizer.player.PlayerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.statistics.EventRecorder;

public class OfflineSynthesizer extends SpeechSynthesizer {
	protected OfflineSynthesizer() {
	}
	
	/**
	 * Only a context change resets state here: it drops dataTask, so the next prepare builds one
	 * for the new context. A new speaker or listener is just stored.
	 */
	public static OfflineSynthesizer getInstance(Context context, String speakerId,
			SpeechSynthesizerListener listener) {
		OfflineSynthesizer instance = OfflineHolder.instance;
		if ( instance.context != context ) {
			instance.context = context;
			instance.eventRecorder = EventRecorder.getInstance(
					instance.context);
			instance.eventRecorder.start();
			instance.dataTask = null;
		}
		
		if ( !instance.speakerId.equals(speakerId) ) {
			instance.speakerId = speakerId;
		}
		
		if ( instance.listener != listener ) {
			instance.listener = listener;
		}
		
		return instance;
	}
	
	private static final class OfflineHolder {
		static final OfflineSynthesizer instance = new OfflineSynthesizer();
	}
	
	@Override
	public int getSynthesizerType() {
		return SYNTHESIZER_RESERVE;
	}
	
	@Override
	public void setApiKey(String apiKey, String secretKey) {
	}
	
	@Override
	public void setAppId(String appId) {
		SynthesizerParams.setSessionId(appId);
	}
	
	@Override
	public int initEngine() {
		return initEngine(false);
	}
	
	@Override
	public int initEngine(boolean forceReInit) {
		// Refuses while busy; prepareTaskFromData then creates the task if needed and clears its
		// listener before init runs.
		if ( playerState != PLAYER_STATE_IDLE ) {
			return SYNTHESIZER_ERROR_BUSY;
		}
		else {
			
			SpeechLogger.logD("initEngine forceReInit: " + forceReInit);
			prepareTaskFromData(false, null);
			int rc = ((EmbeddedSynthesizer) dataTask).init(
					forceReInit);
			if ( rc != 0 )
				SpeechLogger.logE("init error: " + rc);
			return rc;
		}
	}
	
	@Override
	public int loadCustomResource(String path) {
		// dataTask exists only after prepareTaskFromData has run, as it does in initEngine; before
		// that this returns the uninitialized error.
		if ( dataTask == null )
			return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
		
		if ( playerState != PLAYER_STATE_IDLE ) {
			return SYNTHESIZER_ERROR_BUSY;
		}
		else {
			int rc = ((EmbeddedSynthesizer) dataTask).initDomainData(path);
			if ( rc != 0 )
				SpeechLogger.logE("loadCustomResource error: " + rc);
			return rc;
		}
	}
	
	@Override
	public int freeCustomResource() {
		if ( dataTask == null )
			return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
		
		if ( playerState != PLAYER_STATE_IDLE ) {
			return SYNTHESIZER_ERROR_BUSY;
		}
		else {
			int rc = ((EmbeddedSynthesizer) dataTask).uninitDomainData();
			if ( rc != 0 )
				SpeechLogger.logE("freeCustomResource error: " + rc);
			return rc;
		}
	}
	
	@Override
	protected void prepareTaskFromData(boolean retainData, DataListener listener) {
		// The task is built once per context and reused, while its listener and retain flag are
		// reset on every call.
		if ( dataTask == null )
			dataTask = new EmbeddedSynthesizer(context,
					params);
		dataTask.setListener(listener);
		dataTask.setRetainData(retainData);
	}
	
	@Override
	protected void startPlayback(PlayerListener listener) {
		// The previous player is released so that only one player exists for this engine.
		if ( player != null )
			player.release();
		player = new EmbeddedAudioPlayer(
				dataTask, params, listener);
		player.setAudioStreamType(audioStreamType);
		player.start();
		playerStarted = true;
	}
	
	@Override
	public void releaseSynthesizer() {
		cancel();
		if ( dataTask != null )
			((EmbeddedSynthesizer) dataTask).uninit();
		// Holding the recorder's lock keeps the in-use check and the stop together for threads
		// that lock the same recorder.
		synchronized ( eventRecorder ) {
			if ( !eventRecorder.isInUse() ) {
				eventRecorder.stop();
				EventRecorder.releaseInstance();
				// so that the next getInstance takes a new recorder
				context = null;
			}
		}
	}
}
