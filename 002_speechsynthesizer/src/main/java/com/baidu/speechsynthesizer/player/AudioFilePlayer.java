package com.baidu.speechsynthesizer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechDataOrganizer;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Plays synthesized audio one chunk at a time: each chunk is written to a temp file in the cache
 * dir and played through a single MediaPlayer. A HandlerThread polls the data organizer and feeds
 * the chunks in order.
 */
public class AudioFilePlayer extends SpeechPlayer {
	private Context context;
	
	private MediaPlayer mediaPlayer;
	private int streamtype = AudioManager.STREAM_MUSIC;
	private File audioTempFile;
	
	private MediaPlayerThread mediaPlayerThread;
	private Handler mediaPlayerHandler;
	
	private boolean isMediaPlayerAlive = false;
	//we use stopLock to sync isStopped between finish() and playback start
	private byte[] stopLock;
	
	public AudioFilePlayer(Context context, SpeechDataOrganizer dataOrganizer,
			SpeechSynthesizerConfig config, SpeechPlayerListener listener) {
		super(dataOrganizer, config, listener);
		
		this.context = context;
		
		initMediaPlayer();
		// finish() and playAudioData() both synchronize on this object, so it has to exist before
		// play() starts the handler thread.
		stopLock = new byte[0];
	}

	private void initMediaPlayer() {
		// Releases any earlier player first, so that reset() swaps in a new native player and
		// frees the old one.
		releaseMediaPlayer();
		
		mediaPlayer = new MediaPlayer();
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				 // A chunk has finished. Its temp file is removed. If the last data was already
				 // queued, the session ends here; otherwise the next chunk is requested.
				 isMediaPlayerAlive = false;
				 if (null != audioTempFile && audioTempFile.exists()) {
					 audioTempFile.delete();
					 SpeechLogger.logV(audioTempFile.getName() + " deleted");
				 }
				 
				 if (isAllDataBuffered) {
					 finish(false, true);
					 SpeechLogger.logD("synthesize finished");
				 }
				 else {
					 // The handler is null once finish() has quit the thread, so nothing is posted
					 // after a stop.
					 if (null != mediaPlayerHandler)
						 mediaPlayerHandler.sendEmptyMessage(PLAYER_EVENT_STREAMING);
					 else {
						 SpeechLogger.logD("mediaPlayerHandler is null, probably stopped by user");
					 }
				 }
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				int errorCode = 0;
				
				// MEDIA_ERROR_SERVER_DIED maps to 3002 and every other error maps to 3003.
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
						errorCode = SpeechSynthesizer.SPEECH_PLAYER_ERROR_PLAYER_DIED;
						break;
					}
					default: {
						errorCode = SpeechSynthesizer.SPEECH_PLAYER_ERROR_UNKNOWN;
						break;
					}
				}
				
				listener.onError(AudioFilePlayer.this, errorCode);
				// Returning false makes MediaPlayer also call the completion listener, so the
				// normal end-of-chunk path still runs.
				return false;
			}
		});
	}
	
	private void playMp3Data(byte[] mp3BufferedData) {
		playAudioData(mp3BufferedData, "mp3");
	}
	
	private void playWavData(byte[] wavBufferedData) {
		playAudioData(wavBufferedData, "wav");
	}
	
	private void playAudioData(byte[] audioBufferedData, String audioType) {
		FileInputStream fis;
		FileOutputStream fos;
		
		try {
			// Each chunk gets a new file. The suffix has no dot, so names end like "...mp3" or
			// "...wav".
			audioTempFile = File.createTempFile("baidu_speech", audioType, context.getCacheDir());
			audioTempFile.deleteOnExit();
			fos = new FileOutputStream(audioTempFile);
			try {
				fos.write(audioBufferedData);
			} finally {
				fos.close();
			}
			
			/*
			 * stopLock keeps finish() from stopping and releasing the player
			 * while the data source is being set and playback started.
			 */
			synchronized (stopLock) {
				// This check sits inside the lock, so a finish() that already ran wins and no new
				// chunk starts after a stop.
				if (isStopped) {
					SpeechLogger.logD("player has stopped by user");
					audioTempFile.delete();
					return;
				}
				
				// Puts the player back to idle, which is required before setDataSource can be
				// called again for the next chunk.
				mediaPlayer.reset();

				fis = new FileInputStream(audioTempFile);
				try {
					mediaPlayer.setDataSource(fis.getFD());
				} finally {
					// MediaPlayer keeps its own copy of the descriptor, so the stream can be closed
					// right after setDataSource.
					fis.close();
				}

				mediaPlayer.setAudioStreamType(streamtype);

				mediaPlayer.prepare();
				
				// Set before start() so that pause() and PLAYER_EVENT_PLAY treat the player as
				// active.
				isMediaPlayerAlive = true;
				mediaPlayer.start();
				
				// onStartPlaying fires once per session, on the first chunk; finish() clears the
				// flag.
				if (!isStartedPlay) {
					isStartedPlay = true;
					listener.onStartPlaying(this);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Set stream type
	 * 
	 * The stream type should be one of the following:
	 *     STREAM_VOICE_CALL
	 *     STREAM_SYSTEM
	 *     STREAM_RING
	 *     STREAM_MUSIC
	 *     STREAM_ALARM
	 *     STREAM_NOTIFICATION
	 *     STREAM_DTMF
	 * 
	 * @param streamtype stream type to set
	 */
	@Override
	public void setAudioStreamType(int streamtype) {
		this.streamtype = streamtype;
	}

	/**
	 * Create a MediaPlayerThread and start it, the MediaPlayerThread
	 * will then wait for data packages and start playback.
	 * 
	 * If the player has already been started, playback is resumed.
	 */
	@Override
	public void play() {
		if (!isStarted) {
			// Quits the thread left over from an earlier session before a new one is started.
			if (null != mediaPlayerThread && mediaPlayerHandler != null) {
				mediaPlayerThread.quit();
				mediaPlayerHandler = null;
				mediaPlayerThread = null;
			}
			// finish() released the player when the last session stopped or ended by itself.
			if (null == mediaPlayer) {
				initMediaPlayer();
			}
			// Set before the thread starts, whose first message plays bytes already held only
			// while isStopped is false.
			isStopped = false;
			isStarted = true;
			
			mediaPlayerThread = new MediaPlayerThread("MediaPlayerThread");
			mediaPlayerThread.start();
			
			// A resume right after this posts to mediaPlayerHandler, so wait until the thread has set it.
			try {
				mediaPlayerThread.handlerReady.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		else {
			isUserPaused = false;
			
			listener.onResume(this);
			
			// Resuming goes through the handler thread. It either restarts the current chunk or
			// streams the next one.
			mediaPlayerHandler.sendEmptyMessage(PLAYER_EVENT_PLAY);
		}
	}

	@Override
	public void pause() {
		isUserPaused = true;

		// Without a prepared chunk there is nothing to pause. The flag alone then stops STREAMING
		// from starting the next chunk.
		if (isMediaPlayerAlive)
			mediaPlayer.pause();
		
		listener.onPause(this);
	}

	@Override
	public void stop() {
		finish(true, true);
	}
	
	/**
	 * Stop and release MediaPlayer and release other resources in finish()
	 * and create a new mediaPlayer
	 */
	@Override
	public void reset() {
		finish(true, false);
		
		initMediaPlayer();
	}

	private void releaseMediaPlayer() {
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * isCanceled suppresses the 3001 error. shouldNotify controls both onError and onFinish. The
	 * 3001 error is sent only when a session started but no chunk ever played.
	 */
	private void finish(boolean isCanceled, boolean shouldNotify) {
		synchronized (stopLock) {
			isStopped = true;
			
			isAllDataBuffered = false;
			
			isMediaPlayerAlive = false;
			
			isUserPaused = false;
			isLackDataPaused = false;
			
			if (isStartedPlay) {
				isStartedPlay = false;
				
				// Only called once a chunk was prepared, since stop() is not allowed on a player
				// that is still idle.
				mediaPlayer.stop();
			}
			else if (shouldNotify) {
				if (!isCanceled && isStarted) {
					listener.onError(this, SpeechSynthesizer.SPEECH_PLAYER_ERROR_NO_DATA_PLAYED);
				}
			}
			
			// A chunk stopped while playing gets no onCompletion to remove its temp file.
			if (null != audioTempFile && audioTempFile.exists()) {
				audioTempFile.delete();
			}
		}
		
		// After this, mediaPlayer is null until initMediaPlayer() runs again. reset() calls it, and
		// so does the next play().
		releaseMediaPlayer();
		
		if (isStarted) {
			isStarted = false;
			
			if (shouldNotify)
				listener.onFinish(this);
		}
		
		if (null != mediaPlayerThread && mediaPlayerHandler != null) {
			mediaPlayerThread.quit();
			mediaPlayerHandler = null;
			mediaPlayerThread = null;
		}
	}
	
	private class MediaPlayerThread extends  HandlerThread {
		// Counted down by onLooperPrepared once mediaPlayerHandler is set.
		private final CountDownLatch handlerReady = new CountDownLatch(1);

		public MediaPlayerThread(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			
			// The handler is bound to this thread's looper, so every player event runs on this
			// thread.
			mediaPlayerHandler = new Handler(getLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					byte[] availableDataBytes;
					
					switch (msg.what) {
					case PLAYER_EVENT_WAIT_PACKAGE: {
						if (dataOrganizer.hasNewBytes()) {
							if (isStopped || isUserPaused)
								//when playback stopped or paused, no message is sent here;
								//play() resumes it with PLAYER_EVENT_PLAY
								;
							else {
								/*
								 * To reduce the time playback paused due to lack of data,
								 * we proactively start player prepare as soon as there
								 * exists fetched data;
								 */
								if (isLackDataPaused) {
									listener.onResume(AudioFilePlayer.this);
									isLackDataPaused = false;
								}
								sendEmptyMessage(PLAYER_EVENT_STREAMING);
							}
							break;
						}
						else if (dataOrganizer.isAllDataFetchedByPlayer()) {
							SpeechLogger.logD("no more data");
							break;
						}
						else {
							try {
								// Waits 200 ms between polls while the organizer has neither new
								// bytes nor the end of the data.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								SpeechLogger.logD("cancel wait package");
							}
							
							// Reports a lack-of-data pause only after playback has begun, and only
							// once per stall.
							if (isStartedPlay && !isLackDataPaused) {
								isLackDataPaused = true;
								
								listener.onPause(AudioFilePlayer.this);
							}
							
							SpeechLogger.logD("wait for new data...");
							
							sendEmptyMessage(PLAYER_EVENT_WAIT_PACKAGE);
						}
						break;
					}
					case PLAYER_EVENT_PLAY: {
						if (isMediaPlayerAlive) {
							mediaPlayer.start();
						}
						else
							sendEmptyMessage(PLAYER_EVENT_STREAMING);
						break;
					}
					case PLAYER_EVENT_STREAMING: {
						if (isUserPaused)
							break;
						
						if (dataOrganizer.hasNewBytes()) {
							availableDataBytes = dataOrganizer.getAvailableBytes();
						}
						else {
							sendEmptyMessage(PLAYER_EVENT_WAIT_PACKAGE);
							break;
						}
						
						if (dataOrganizer.isAllDataFetchedByPlayer()) {
							// Returns early if the end of the data was already handled.
							if (isAllDataBuffered) {
								break;
							}
							isAllDataBuffered = true;
							SpeechLogger.logD("all data enqueued");
							
							// An empty final fetch leaves nothing to play, so the session ends
							// here rather than in onCompletion.
							if (availableDataBytes.length == 0) {
								finish(false, true);
							}
						}
						
						if (availableDataBytes.length > 0) {
							// The "aue" value must be a String. "3" selects mp3 and any other
							// value selects wav.
							if (config.getConfig().get("aue").equals("3")) {
								//mp3 format
								playMp3Data(availableDataBytes);
							}
							else {
								//wav format
								playWavData(availableDataBytes);
							}
							SpeechLogger.logD("player playing");
						}
						
						break;
					}
					default: break;
					}
					
					super.handleMessage(msg);
				}
			};
			
			// This first message starts the polling once the looper is running.
			mediaPlayerHandler.sendEmptyMessage(PLAYER_EVENT_WAIT_PACKAGE);
			handlerReady.countDown();
		}
		
	}
    
}
