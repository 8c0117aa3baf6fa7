/*
 * Online-engine synthesizer backed by an AudioDataBuffer and an OnlineAudioPlayer. Engine
 * initialization and custom resources are no-ops that return success, release does nothing, and
 * credentials go to the shared TokenManager.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;

import com.baidu.speechsynthesizer.data.AudioDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.player.OnlineAudioPlayer;
import com.baidu.speechsynthesizer.player.PlayerListener;
import com.baidu.speechsynthesizer.utility.TokenManager;

public class OnlineSynthesizer extends SpeechSynthesizer {
	/**
	 * Built with new rather than as a singleton; HybridSynthesizer creates a fresh one whenever
	 * its context, speaker or listener changes.
	 */
	protected OnlineSynthesizer(Context context, String speakerId,
			SpeechSynthesizerListener listener) {
		this.context = context;
		this.speakerId = speakerId;
		this.listener = listener;
	}
	
	@Override
	public int getSynthesizerType() {
		return SYNTHESIZER_SERVER;
	}
	
	@Override
	public void setApiKey(String apiKey, String secretKey) {
		TokenManager.getInstance(context).mApiKey = apiKey;
		TokenManager.getInstance(context).mSecretKey = secretKey;
		TokenManager.getInstance(context).resetToken();
	}
	
	@Override
	public void setAppId(String appId) {
	}
	
	@Override
	public int initEngine() {
		return SYNTHESIZER_SUCCESS;
	}
	
	@Override
	public int initEngine(boolean forceReInit) {
		return SYNTHESIZER_SUCCESS;
	}
	
	@Override
	public int loadCustomResource(String path) {
		return SYNTHESIZER_SUCCESS;
	}
	
	@Override
	public int freeCustomResource() {
		return SYNTHESIZER_SUCCESS;
	}
	
	@Override
	protected void prepareTaskFromData(boolean retainData, DataListener listener) {
		// The buffer is built once and reused, while its retain flag and listener are set on every
		// call.
		if ( dataTask == null )
			dataTask = new AudioDataBuffer(context,
					params);
		dataTask.setRetainData(retainData);
		dataTask.setListener(listener);
	}
	
	@Override
	protected void startPlayback(PlayerListener listener) {
		// The previous player is released before a new one is built over the same data task.
		if ( player != null )
			player.release();
		player = new OnlineAudioPlayer(context,
				dataTask, params, listener);
		player.setAudioStreamType(audioStreamType);
		player.start();
		playerStarted = true;
	}
	
	@Override
	public void releaseSynthesizer() {
	}
}
