/*
 * Runs each speak or synthesize request on the online or the embedded engine and passes their data
 * and player callbacks through its own listeners to uiHandler. startSynthesis picks the engine
 * from fixedSynthesizer, serviceAvailable and the network state. In hybrid mode, an online failure
 * or early playback end posts a message on workHandler. That message switches engines and resumes
 * the text from textPos plus chunkLength. A failed online attempt marks the service unavailable,
 * and a Timer probes it again after one second. getInstance must run before any other method,
 * because it builds the delegates, the handler and the service checker.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.data.EmbeddedSynthesizer;
import com.baidu.speechsynthesizer.player.Player;
import com.baidu.speechsynthesizer.player.PlayerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.request.ServiceChecker;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.android.common.net.ConnectManager;
import com.baidu.speechsynthesizer.utility.statistics.EventRecorder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hybrid front end that runs one request on the online or the embedded engine and can move the
 * unsynthesized rest of the text to the other engine mid-request. currentSynthesizer holds the
 * active engine: 0 online, 1 embedded.
 */
public class HybridSynthesizer extends SpeechSynthesizer {
	/**
	 * Returns the single process-wide instance and rebuilds both delegates whenever the context,
	 * speakerId or listener differs from the previous call. A new context also restarts the event
	 * recorder and recreates workHandler and the service checker. Both delegates get a null
	 * listener, so their events reach the caller only through synthListener and playerListener.
	 * Example: same context and listener but a new speakerId, and only the delegates are replaced.
	 */
	public static HybridSynthesizer getInstance(
			Context context, String speakerId, SpeechSynthesizerListener listener) {
		HybridSynthesizer instance = HybridHolder.instance;
		if ( instance.context != context ) {
			instance.context = context;
			instance.eventRecorder = EventRecorder.getInstance(
					instance.context);
			instance.eventRecorder.start();
			instance.offlineSynthesizer = null;
			instance.onlineSynthesizer = null;
			instance.createHandler();
			instance.serviceChecker = new ServiceChecker(
					instance.context);
		}
		
		if ( !instance.speakerId.equals(speakerId) ) {
			instance.speakerId = speakerId;
			instance.offlineSynthesizer = null;
			instance.onlineSynthesizer = null;
		}
		
		if ( instance.listener != listener ) {
			instance.listener = listener;
			instance.offlineSynthesizer = null;
			instance.onlineSynthesizer = null;
		}
		
		if ( instance.offlineSynthesizer == null ) {
			instance.offlineSynthesizer = OfflineSynthesizer.getInstance(
					instance.context, instance.speakerId, null);
		}
		
		if ( instance.onlineSynthesizer == null ) {
			instance.onlineSynthesizer = new OnlineSynthesizer(
					instance.context, instance.speakerId, null);
		}
		
		return instance;
	}
	
	/**
	 * The JVM initializes this holder on first access, so the singleton is created lazily without
	 * explicit locking.
	 */
	private static final class HybridHolder {
		static final HybridSynthesizer instance = new HybridSynthesizer();
	}
	
	@Override
	public int getSynthesizerType() {
		return SYNTHESIZER_AUTO;
	}
	
	@Override
	public void setApiKey(String apiKey, String secretKey) {
		// The keys live in the shared TokenManager, so setting them here also covers the online
		// delegate.
		TokenManager.getInstance(context).mApiKey = apiKey;
		TokenManager.getInstance(context).mSecretKey = secretKey;
		TokenManager.getInstance(context).resetToken();
	}
	
	@Override
	public int setParam(String key, String value) {
		// Both engines receive every parameter, and failure is returned only when both reject it.
		// A key that only one engine accepts still returns success.
		int onlineRc = onlineSynthesizer.setParam(key, value);
		int offlineRc = offlineSynthesizer.setParam(key, value);
		return offlineRc != 0 && onlineRc != 0 ? SET_PARAM_FAILED : SYNTHESIZER_SUCCESS;
	}
	
	@Override
	public void setAppId(String appId) {
		SynthesizerParams.setSessionId(appId);
	}
	
	@Override
	public void setAudioStreamType(int audioStreamType) {
		offlineSynthesizer.audioStreamType = audioStreamType;
		onlineSynthesizer.audioStreamType = audioStreamType;
	}
	
	@Override
	public void tryBluetoothSpeaker(boolean enable) {
		offlineSynthesizer.bluetoothSpeakerEnabled = enable;
		onlineSynthesizer.bluetoothSpeakerEnabled = enable;
	}
	
	/**
	 * Only the embedded engine has real initialization; the online delegate's initEngine always
	 * returns success.
	 */
	@Override
	public int initEngine() {
		return offlineSynthesizer.initEngine();
	}
	
	@Override
	public int initEngine(boolean ignoreNetStat) {
		return offlineSynthesizer.initEngine(ignoreNetStat);
	}
	
	@Override
	public int loadCustomResource(String path) {
		return offlineSynthesizer.loadCustomResource(path);
	}
	
	@Override
	public int freeCustomResource() {
		return offlineSynthesizer.freeCustomResource();
	}
	
	@Override
	public int getPlayerStatus() {
		// Reports the active engine's player state; any other currentSynthesizer value yields
		// PLAYER_STATE_NOT_INIT.
		switch ( currentSynthesizer ) {
		case SYNTHESIZER_SERVER:
			return onlineSynthesizer.getPlayerStatus();
		case SYNTHESIZER_RESERVE:
			return offlineSynthesizer.getPlayerStatus();
		}
		
		return PLAYER_STATE_NOT_INIT;
	}
	
	@Override
	protected synchronized void setPlayerState(int state) {
		super.setPlayerState(state);
	}
	
	@Override
	public int speak(String text, Bundle params) {
		SpeechLogger.logD("speak text: " + text);
		Bundle param = params;
		if ( params == null )
			param = new Bundle();
		// Both engines share this one Bundle with the trial-check flag forced off, and a caller's
		// Bundle is modified in place.
		param.putBoolean("com.baidu.tts.check.trial", false);
		onlineSynthesizer.params.extras = param;
		offlineSynthesizer.params.extras = param;
		return synthesizeInternal(text, true, null, null);
	}
	
	@Override
	public int synthesize(String text, Bundle params) {
		SpeechLogger.logD("synthesize text: " + text);
		Bundle param = params;
		if ( params == null )
			param = new Bundle();
		param.putBoolean("com.baidu.tts.check.trial", false);
		onlineSynthesizer.params.extras = param;
		offlineSynthesizer.params.extras = param;
		return synthesizeInternal(text, false, null, null);
	}
	
	@Override
	protected int synthesizeInternal(String text, boolean speak, DataListener dataListener,
			PlayerListener playerListener) {
		// Checks run in this order: not initialized, then busy, then empty text; only an idle
		// instance accepts a new request.
		if ( playerState == PLAYER_STATE_NOT_INIT )
			return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
		
		if ( playerState != PLAYER_STATE_IDLE ) {
			return SYNTHESIZER_ERROR_BUSY;
		}
		else {
			if ( text == null || text.length() == 0 )
				return SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR;
			
			// Resets per-request progress. textPos is where the active engine's substring starts,
			// chunkLength is how far that engine has got, and playedOffset plus lastPlayPos give
			// the played position across switches.
			speechStartSent = false;
			cancelled = false;
			speakMode = speak;
			this.textPos = 0;
			chunkLength = 0;
			playedOffset = 0;
			lastPlayPos = 0;
			// Created once and reused, so every request and both engines report through the same
			// listener objects.
			if ( synthListener == null )
				synthListener = new SynthesisListener();
			if ( this.playerListener == null )
				this.playerListener = new HybridPlayerListener();
			
			this.text = text;
			// in hybrid mode every 20th request re-checks the embedded license first
			if ( fixedSynthesizer == 2 && instanceCount % 20 == 0 ) {
				// Busy already, so a request made before the thread starts this one gets 2003.
				setPlayerState(2);
				(new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							EmbeddedSynthesizer.checkLicense(HybridSynthesizer.this.context);
						}
						catch ( UnsatisfiedLinkError e ) {
							// If the native license check cannot be linked, the state is set back
							// and a SpeechError is posted instead of starting synthesis.
							setPlayerState(1);
							uiHandler.obtainMessage(
									10, new SpeechError(2014)).sendToTarget();
							return;
						}
						// A cancel during the license check stops the request here, since cancel
						// has already reset the state.
						if ( cancelled )
							return;
						// lastText becomes a prefix of the text. onBufferProgress and
						// onPlayProgress subtract its length, so reported positions refer to the
						// caller's own text.
						lastText = EmbeddedSynthesizer.getExpiryPrefix();
						if ( EmbeddedSynthesizer.isLicenseValid() && lastText.length() >= 0 )
							HybridSynthesizer.this.text = (new StringBuilder(String.valueOf(lastText))).append(HybridSynthesizer.this.text).toString();
						int rc = startSynthesis(speak);
						if ( rc != 0 )
							uiHandler.obtainMessage(10, new SpeechError(rc)).sendToTarget();
					}
				})).start();
				// Returns success at once; any start error from the thread arrives as a
				// SpeechError message on uiHandler.
				return 0;
			}
			
			// An empty prefix leaves the position reporting unadjusted.
			lastText = "";
			return startSynthesis(speak);
		}
	}
	
	/**
	 * Empty because the delegates own the data tasks and players; this class only routes between
	 * them.
	 */
	@Override
	protected void prepareTaskFromData(boolean retainData, DataListener listener) {
	}
	
	@Override
	protected void startPlayback(PlayerListener listener) {
	}
	
	@Override
	public void releaseSynthesizer() {
		// The online delegate's release does nothing, so only the embedded one is released. The
		// timer is stopped so no further availability probe runs.
		offlineSynthesizer.releaseSynthesizer();
		if ( availabilityTimer != null ) {
			availabilityTimer.cancel();
			availabilityTimer.purge();
			availabilityTimer = null;
		}
	}
	
	@Override
	public int pause() {
		// The default error is returned when no engine is active, and the shared state changes
		// only when the delegate succeeds.
		int rc = SYNTHESIZER_ERROR_PLAYER_NOT_PLAYING;
		switch ( currentSynthesizer ) {
		case SYNTHESIZER_SERVER:
			rc = onlineSynthesizer.pause();
			break;
		case SYNTHESIZER_RESERVE:
			rc = offlineSynthesizer.pause();
			break;
		}
		if ( rc == 0 )
			setPlayerState(PLAYER_STATE_PAUSE);
		return rc;
	}
	
	@Override
	public int resume() {
		int rc = SYNTHESIZER_ERROR_PLAYER_NOT_PAUSED;
		switch ( currentSynthesizer ) {
		case SYNTHESIZER_SERVER:
			rc = onlineSynthesizer.resume();
			break;
		case SYNTHESIZER_RESERVE:
			rc = offlineSynthesizer.resume();
			break;
		}
		if ( rc == 0 )
			setPlayerState(PLAYER_STATE_PLAYING);
		return rc;
	}
	
	@Override
	public void cancel() {
		// Set first so the license thread and onPlayFinish stop starting further work for this
		// request.
		cancelled = true;
		// a queued switch belongs to the cancelled request
		workHandler.removeCallbacksAndMessages(null);
		onlineSynthesizer.cancel();
		offlineSynthesizer.cancel();
		// Clears a deferred error so it is not reported after the cancel.
		pendingErrorCode = 0;
		setPlayerState(PLAYER_STATE_IDLE);
		uiHandler.sendEmptyMessage(7);
	}
	
	/**
	 * workHandler runs on the main looper, so an engine switch runs after the callback that
	 * requested it has returned.
	 */
	private void createHandler() {
		workHandler = new Handler(context.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if ( currentSynthesizer == msg.what ) {
					SpeechLogger.logE("bad switch request, same synthesizer: " + currentSynthesizer);
				}
				else {
					switchSynthesizer(msg.what);
					// textPos advances by the stopped engine's progress, so the new engine starts
					// where that one stopped. Example: online reached 40 of 100 characters, so the
					// embedded engine gets substring(40), and its progress is reported as 40 plus
					// its own count.
					textPos += chunkLength;
					// continue with the part of the text that has not been synthesized yet
					String text = HybridSynthesizer.this.text.substring(textPos);
					int rc = SYNTHESIZER_SUCCESS;
					switch ( msg.what ) {
					case SYNTHESIZER_SERVER:
						// The other engine is cancelled before the new one starts, so only one
						// feeds the shared listeners.
						offlineSynthesizer.cancel();
						rc = onlineSynthesizer.synthesizeInternal(
								text, speakMode, synthListener, playerListener);
						break;
					case SYNTHESIZER_RESERVE:
						onlineSynthesizer.cancel();
						rc = offlineSynthesizer.synthesizeInternal(
								text, speakMode, synthListener, playerListener);
						break;
					}
					SpeechLogger.logD("msg.what = " + msg.what + ", ret = " + rc);
				}
			}
		};
	}
	
	/**
	 * Example: in hybrid mode with serviceAvailable true and a connected network, the online
	 * engine is used; if either is false, the embedded engine is used.
	 */
	private int startSynthesis(boolean speak) {
		int rc = 0;
		// Busy before an engine starts, as its end, on its own thread, may come before it returns.
		setPlayerState(PLAYER_STATE_PLAYING);
		// use the embedded engine unless online mode is set, or hybrid mode with a reachable service
		if ( fixedSynthesizer != SYNTHESIZER_SERVER && (fixedSynthesizer != SYNTHESIZER_AUTO || !serviceAvailable || !ConnectManager.isNetworkConnected(context)) ) {
			switchSynthesizer(SYNTHESIZER_RESERVE);
			rc = offlineSynthesizer.synthesizeInternal(text, speak, synthListener, playerListener);
			// Each embedded start marks the service unavailable and schedules a probe, so a later
			// hybrid request goes online only after a probe finds the service available.
			serviceAvailable = false;
			scheduleServiceCheck();
		}
		else {
			switchSynthesizer(SYNTHESIZER_SERVER);
			rc = onlineSynthesizer.synthesizeInternal(text, speak, synthListener, playerListener);
		}
		// The two Bluetooth error codes are still treated as a started request; any other non-zero
		// code returns the state to idle.
		if ( rc == SYNTHESIZER_SUCCESS || rc == SYNTHESIZER_ERROR_NO_BLUETOOTH_PERMISSION
				|| rc == SYNTHESIZER_ERROR_BLUETOOTH_SCO_UNAVAILABLE ) {
			SpeechLogger.logD("synthesizer start working");
			uiHandler.sendEmptyMessage(0);
		}
		else
			setPlayerState(PLAYER_STATE_IDLE);
		return rc;
	}
	
	private void switchSynthesizer(int current) {
		// The listener is notified before currentSynthesizer changes, so the log shows old to
		// new.
		if ( synthesizerChangeListener != null ) {
			synthesizerChangeListener.onSynthesizerChanged(
					current);
		}
		SpeechLogger.logD("switch from " + currentSynthesizer + " to " + current);
		currentSynthesizer = current;
	}
	
	/**
	 * Each call adds a one-shot probe one second later on the shared Timer thread.
	 * serviceAvailable is volatile because that thread writes it while request code reads it.
	 */
	private void scheduleServiceCheck() {
		if ( availabilityTimer == null )
			availabilityTimer = new Timer();
		availabilityTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				serviceAvailable = serviceChecker.isServiceAvailable(
						onlineSynthesizer.params);
				if ( serviceAvailable )
					SpeechLogger.logD("tts service now available");
			}
		}, 1000L);
	}
	
	private boolean cancelled;
	private Timer availabilityTimer;
	private OfflineSynthesizer offlineSynthesizer;
	private OnlineSynthesizer onlineSynthesizer;
	private int lastPlayPos;
	private int playedOffset;
	private HybridPlayerListener playerListener;
	private boolean speechStartSent;
	/**
	 * Progress of the active engine within its own substring, as set by onBufferProgress.
	 */
	private int chunkLength;
	private boolean speakMode;
	/**
	 * The full request text, including any license prefix added by the check thread.
	 */
	private String text;
	private int textPos;
	private SynthesisListener synthListener;
	private volatile boolean serviceAvailable;
	private ServiceChecker serviceChecker;
	
	/**
	 * The service starts out assumed available, so the first hybrid request with a network tries
	 * the online engine.
	 */
	protected HybridSynthesizer() {
		speechStartSent = false;
		cancelled = false;
		serviceAvailable = true;
	}
	
	/**
	 * Receives the player events of both engines and mirrors each state change into the engine
	 * that owns the player, chosen by player type. It also updates this instance's state and
	 * forwards the events to uiHandler.
	 */
	protected class HybridPlayerListener implements
			PlayerListener {	
		@Override
		public void onPlayStart(Player player) {
			SpeechLogger.logD("start playing");
			// speechStartSent limits the start event to one per request, even when a switch starts
			// a second player.
			if ( !speechStartSent ) {
				speechStartSent = true;
				uiHandler.sendEmptyMessage(1);
			}
			if ( player.getType() == 1 )
				offlineSynthesizer.setPlayerState(PLAYER_STATE_PLAYING);
			else if ( player.getType() == 0 )
				onlineSynthesizer.setPlayerState(PLAYER_STATE_PLAYING);
			setPlayerState(PLAYER_STATE_PLAYING);
		}
		
		@Override
		public void onPlayPause(Player player) {
			SpeechLogger.logD("player paused");
			uiHandler.sendEmptyMessage(5);
			if ( player.getType() == 1 )
				offlineSynthesizer.setPlayerState(PLAYER_STATE_PAUSE);
			else if ( player.getType() == 0 )
				onlineSynthesizer.setPlayerState(PLAYER_STATE_PAUSE);
			setPlayerState(PLAYER_STATE_PAUSE);
		}
		
		@Override
		public void onPlayResume(Player player) {
			SpeechLogger.logD("player resumed");
			uiHandler.sendEmptyMessage(6);
			if ( player.getType() == 1 )
				offlineSynthesizer.setPlayerState(PLAYER_STATE_PLAYING);
			else if ( player.getType() == 0 )
				onlineSynthesizer.setPlayerState(PLAYER_STATE_PLAYING);
			setPlayerState(PLAYER_STATE_PLAYING);
		}
		
		@Override
		public void onPlayFinish(Player player) {
			// An embedded finish is reported through ReportThread only when no synthesis error is
			// pending.
			if ( player.getType() == 1 && pendingErrorCode == 0 ) {
				new ReportThread(0).start();
			}
			// Unless the request was cancelled, a finish while chunkLength is below the full text
			// length counts as an early end. The played position is added to playedOffset so
			// progress keeps counting after a switch.
			if ( !cancelled && chunkLength < text.length() ) {
				playedOffset += lastPlayPos;
				// online playback ended early: hand the rest of the text to the embedded engine
				if ( fixedSynthesizer == SYNTHESIZER_AUTO && player.getType() == 0 ) {
					onlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
					SpeechLogger.logD("request switch: 1");
					workHandler.obtainMessage(SYNTHESIZER_RESERVE).sendToTarget();
					return;
				}
			}
			// This is the real end: all three states go idle, and a pending synthesis error is
			// posted in place of the normal finish message.
			SpeechLogger.logD("player finished");
			offlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
			onlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
			setPlayerState(PLAYER_STATE_IDLE);
			if ( pendingErrorCode == 0 ) {
				uiHandler.sendEmptyMessage(9);
			}
			else {
				uiHandler.obtainMessage(
						10, new SpeechError(pendingErrorCode)).sendToTarget();
				pendingErrorCode = 0;
			}
			if ( bluetoothSpeakerEnabled && bluetoothSco != null )
				bluetoothSco.stopSco();
		}
		
		@Override
		public void onPlayProgress(Player player, int currentPos) {
			lastPlayPos = currentPos;
			// Example: playedOffset 40, currentPos 10 and an empty lastText report 50; with a
			// 5-character lastText the report is 45, and any value up to 5 becomes 0.
			int pos = playedOffset + currentPos;
			if ( lastText.length() > 0 ) {
				if ( pos <= lastText.length() )
					pos = 0;
				else
					pos -= lastText.length();
			}
			uiHandler.obtainMessage(4, pos, 0).sendToTarget();
		}
		
		@Override
		public void onPlayError(Player player, int errorCode) {
			SpeechLogger.logE("player error, code: " + errorCode);
			uiHandler.obtainMessage(
					10, new SpeechError(errorCode)).sendToTarget();
			cancelPendingTasks();
		}
	}
	
	/**
	 * Forwards audio chunks and synthesis results from either engine, using dataBuffer.getType()
	 * to tell which engine produced them.
	 */
	protected class SynthesisListener implements DataListener {
		@Override
		public void onDataArrive(BaseDataBuffer dataBuffer, byte[] data,
				boolean isLast) {
			uiHandler.obtainMessage(2, isLast ? 1 : 0,
					0, data).sendToTarget();
		}
		
		@Override
		public void onSynthesizeFinish(BaseDataBuffer dataBuffer, int errorCode) {
			// A successful embedded synthesis also posts an empty chunk marked as last.
			if ( dataBuffer.getType() == 1 && errorCode == 0 )
				uiHandler.obtainMessage(2, 1, 0, new byte[0]).sendToTarget();
			if ( errorCode != 0 ) {
				SpeechLogger.logE("synthesize error, code: " + errorCode);
				if ( dataBuffer.getType() == 1 )
					new ReportThread(errorCode).start();
				// When the state is not initialized, both the owning engine and this instance are
				// reset; otherwise the buffer is only marked complete.
				if ( playerState == PLAYER_STATE_NOT_INIT ) {
					if ( dataBuffer.getType() == 1 )
						offlineSynthesizer.resetToIdle();
					else if ( dataBuffer.getType() == 0 )
						onlineSynthesizer.resetToIdle();
					resetToIdle();
				}
				else {
					dataBuffer.setComplete(true);
				}
				// online synthesis failed in hybrid mode: mark the service unavailable and fall back
				if ( fixedSynthesizer == SYNTHESIZER_AUTO && dataBuffer.getType() == 0 ) {
					serviceAvailable = false;
					scheduleServiceCheck();
					// In speak mode the switch waits for onPlayFinish to see the early end.
					// Synthesize-only requests have no playback, so the switch is requested here.
					if ( !speakMode ) {
						onlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
						SpeechLogger.logD("request switch: 1");
						workHandler.obtainMessage(SYNTHESIZER_RESERVE).sendToTarget();
					}
					
					return;
				}
				
				// Speak mode holds the error in pendingErrorCode until onPlayFinish posts it after
				// playback.
				if ( !speakMode )
					uiHandler.obtainMessage(
							10, new SpeechError(errorCode)).sendToTarget();
				else
					pendingErrorCode = errorCode;
			}
			else {
				uiHandler.sendEmptyMessage(8);
				if ( dataBuffer.getType() == 1 && !speakMode )
					new ReportThread(0).start();
			}
			// Synthesize-only requests end here, while speak requests end in onPlayFinish.
			if ( !speakMode ) {
				setPlayerState(PLAYER_STATE_IDLE);
				onlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
				offlineSynthesizer.setPlayerState(PLAYER_STATE_IDLE);
			}
			// Counts every finish, success or error, from either engine; the every-20th license
			// check in synthesizeInternal relies on this count.
			instanceCount++;
		}
		
		@Override
		public void onBufferProgress(BaseDataBuffer dataBuffer,
				int percent) {
			// The value is used as a character count within the active substring and added to
			// textPos for a whole-text position.
			chunkLength = percent;
			int pos = textPos + percent;
			if ( lastText.length() > 0 ) {
				if ( pos <= lastText.length() )
					pos = 0;
				else
					pos -= lastText.length();
			}
			uiHandler.obtainMessage(3, pos, 0).sendToTarget();
		}
	}
}
