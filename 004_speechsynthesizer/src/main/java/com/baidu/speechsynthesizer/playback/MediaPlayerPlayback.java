/*
 * Plays synthesized audio chunk by chunk through one MediaPlayer. A HandlerThread's looper polls
 * the shared AudioBuffer and writes each chunk to a temp file in the cache directory. The
 * completion callback then asks for the next chunk. The inherited flags are read and written from
 * the looper, the MediaPlayer callbacks and the caller's thread, and syncLock orders stopping
 * against preparing a clip. start() must run first; pause() and a later start() suspend and
 * resume, and reset() tears everything down.
 */
package com.baidu.speechsynthesizer.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.audio.AudioBuffer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @brief 播放器，用于播放缓冲区data
 */
public class MediaPlayerPlayback extends BasePlayback {

	/** 媒体播放器实例 */
	private MediaPlayer mediaPlayer;
	/** 上下文，用于获取临时目录 */
	private Context context;
	/** 缓冲区数据临时文件 */
	private File tempFile;
	/** 播放器播放类型 */
	private int audioStreamType = AudioManager.STREAM_MUSIC;
	/** 当前是否在播放 */
	private boolean playing = false;

	/** 播放器线程 */
	private PlaybackThread playbackThread;
	/** 播放器Handler */
	private Handler playbackHandler;

	/** synthesize stop 锁 */
	private byte[] syncLock;

	/**
	 * 播放器线程类
	 */
	private class PlaybackThread extends HandlerThread {

		public PlaybackThread(String name) {
			super(name);
		}

		@SuppressLint("HandlerLeak")
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// Three messages form the loop: WAIT_AVAILABLE polls until a chunk exists,
			// START_PLAYBACK takes one chunk and plays it, and PLAY_NEXT resumes a loaded clip or
			// else falls back to START_PLAYBACK.
			playbackHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case PLAY_NEXT:
						// playing is true only from a successful start until completion, so
						// resuming after pause continues the current clip instead of fetching
						// another.
						if (playing) {
							mediaPlayer.start();
						} else {
							sendEmptyMessage(START_PLAYBACK);
						}
						break;
					case START_PLAYBACK:
						if (paused) {
							break;
						}
						if (dataQueue.hasNextChunk()) {
							byte[] data = dataQueue.nextChunk();
							// The chunk taken when isFinished first turns true sets
							// allDataEnqueued; any chunk taken after that is dropped unplayed.
							if (dataQueue.isFinished()) {
								if (allDataEnqueued) {
									break;
								}
								allDataEnqueued = true;
								SpeechLogger.logD("all data enqueued");
								// An empty final chunk leaves nothing to play, so playback ends
								// here rather than waiting for a completion callback.
								if (data.length == 0) {
									stopPlayback(false, true);
								}
							}
							if (data.length > 0) {
								// aue "3" 表示mp3编码
								if (params.getConfig().get("aue")
										.equals("3")) {
									playMp3(data);
								} else {
									playWav(data);
								}
								SpeechLogger.logD("player playing");
							}
						} else {
							sendEmptyMessage(WAIT_AVAILABLE);
						}
						break;
					case WAIT_AVAILABLE:
						if (dataQueue.hasNextChunk()) {
							// While stopped or paused the chunk stays queued and polling ends;
							// otherwise a pending stall is closed with onResumed before playback
							// continues.
							if (!stopped && !paused) {
								if (waitingForData) {
									listener.onResumed(MediaPlayerPlayback.this);
									waitingForData = false;
								}
								sendEmptyMessage(START_PLAYBACK);
							}
						} else if (dataQueue.isFinished()) {
							SpeechLogger.logD("no more data");
						} else {
							try {
								// The sleep runs on the playback looper, so each poll blocks that
								// thread for 200 ms before it re-posts itself.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								SpeechLogger.logD("cancel wait package");
							}
							// onWaiting is sent once per stall and only after the first clip has
							// started, so the wait before any audio is silent.
							if (active && !waitingForData) {
								waitingForData = true;
								listener.onWaiting(MediaPlayerPlayback.this);
							}
							SpeechLogger.logD("wait for new data...");
							sendEmptyMessage(WAIT_AVAILABLE);
						}
						break;
					default:
						break;
					}
					super.handleMessage(msg);

				}
			};
			playbackHandler.sendEmptyMessage(WAIT_AVAILABLE);
		}

	}

	public MediaPlayerPlayback(Context context, AudioBuffer dataQueue,
			SpeechSynthesizerConfig params, PlaybackListener listener) {
		super(dataQueue, params, listener);
		this.context = context;
		setupMediaPlayer();
		syncLock = new byte[0];
	}

	/**
	 * setup MediaPlayer
	 */
	private void setupMediaPlayer() {
		releaseMediaPlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion drives the loop: the finished clip's file is deleted, then either the
				// last chunk has played and playback stops, or the next chunk is requested.
				playing = false;
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
					SpeechLogger.logV(tempFile.getName() + " deleted");
				}
				if (allDataEnqueued) {
					stopPlayback(false, true);
					SpeechLogger.logD("synthesize finished");
				} else {
					if (playbackHandler != null) {
						playbackHandler.sendEmptyMessage(START_PLAYBACK);
					} else {
						SpeechLogger
								.logD("mediaPlayerHandler is null, probably stopped by user");
					}
				}
			}

		});
		mediaPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Server-died maps to 3002 and everything else to 3004. Returning false makes
				// MediaPlayer also call the completion listener, which continues or finishes
				// playback.
				int errorCode = 0;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					errorCode = 3002;
					break;
				default:
					errorCode = 3004;
					break;
				}
				listener.onPlaybackError(MediaPlayerPlayback.this, errorCode);
				return false;
			}
		});
	}

	/**
	 * 播放mp3数据
	 * 
	 * @param mp3Data
	 *            mp3数据
	 */
	private void playMp3(byte[] mp3Data) {
		playTempFile(mp3Data, "mp3");
	}

	/**
	 * 播放wav数据
	 * 
	 * @param wavData
	 *            wav数据
	 */
	private void playWav(byte[] wavData) {
		// Non-mp3 chunks go through CommonUtility.addWavHeader before being written as a wav file.
		playTempFile(CommonUtility.addWavHeader(wavData), "wav");
	}

	/**
	 * 播放指定临时文件
	 * 
	 * @param data
	 *            文件数据
	 * @param suffix
	 *            文件后缀
	 */
	private void playTempFile(byte[] data, String suffix) {
		try {
			tempFile = File.createTempFile("baidu_speech", suffix,
					context.getCacheDir());
			tempFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			// active turns true only after a clip starts, so if the first clip fails, the next one
			// reports onPlayStarted again.
			if (!active) {
				listener.onPlayStarted(this);
			}
			// Holding syncLock across prepare and start means stopPlayback either runs first and
			// this clip is dropped, or runs after and stops the clip just started.
			synchronized (syncLock) {
				if (stopped) {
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
				mediaPlayer.setAudioStreamType(audioStreamType);
				mediaPlayer.prepare();
				playing = true;
				mediaPlayer.start();
				if (!active) {
					active = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A clip that cannot be written or prepared is reported as 3003 and then skipped as if
			// it had completed.
			playing = false;
			listener.onPlaybackError(this, 3003);
			if (tempFile != null) {
				tempFile.delete();
			}
			if (allDataEnqueued) {
				stopPlayback(false, true);
			} else if (playbackHandler != null) {
				playbackHandler.sendEmptyMessage(START_PLAYBACK);
			}
		}
	}

	/********************** override ********************************/

	@Override
	public void setAudioStreamType(int streamType) {
		this.audioStreamType = streamType;
	}

	@Override
	public void start() {
		if (!started) {
			if (playbackThread != null && playbackHandler != null) {
				playbackThread.quit();
				playbackHandler = null;
				playbackThread = null;
			}
			playbackThread = new PlaybackThread("MediaPlayerThread");
			playbackThread.start();
			stopped = false;
			started = true;
		} else {
			// Resume path: PLAY_NEXT restarts the paused clip or, if none is loaded, fetches the
			// next chunk.
			paused = false;
			listener.onResumed(this);
			playbackHandler.sendEmptyMessage(PLAY_NEXT);
		}
	}

	@Override
	public void pause() {
		paused = true;
		// Only a loaded clip can be paused; otherwise the flag alone keeps START_PLAYBACK and
		// WAIT_AVAILABLE from advancing.
		if (playing) {
			mediaPlayer.pause();
		}
		listener.onWaiting(this);
	}

	@Override
	public void reset() {
		stopPlayback(true, false);
		setupMediaPlayer();
	}

	/********************** Other methods ********************************/

	/**
	 * 释放播放器
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 停止播放器
	 * 
	 * @param resetting
	 *            是否是要初始化，是的话不用抛异常
	 * @param notify
	 *            是否通知onFinish到listener
	 */
	private void stopPlayback(boolean resetting, boolean notify) {
		// Example with empty text: the first chunk is empty and final, so START_PLAYBACK calls
		// stopPlayback(false, true) while active is false. The listener gets 3001, then
		// onPlayFinished.
		if (!active && notify && !resetting && started) {
			listener.onPlaybackError(this, 3001);
		}
		synchronized (syncLock) {
			stopped = true;
			allDataEnqueued = false;
			playing = false;
			paused = false;
			waitingForData = false;
			if (active) {
				active = false;
				mediaPlayer.stop();
			}
		}
		releaseMediaPlayer();
		// A clip stopped before it completed leaves its temp file, which goes here.
		if (tempFile != null) {
			tempFile.delete();
		}
		if (started) {
			started = false;
			if (notify) {
				listener.onPlayFinished(this);
			}
		}

		// Nulling playbackHandler makes the completion and error paths stop posting to the quit
		// looper.
		if (playbackThread != null && playbackHandler != null) {
			playbackThread.quit();
			playbackHandler = null;
			playbackThread = null;
		}
	}

}
