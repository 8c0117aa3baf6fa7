/*
 * Plays one clip at a time, either raw data wrapped as a wav temp file or a byte range of a file
 * descriptor. One MediaPlayer is reused and reset before each clip. The listener may be null and
 * hears completion and errors as SpeechError objects. Only the constructor creates the
 * MediaPlayer, so after an error or releaseMediaPlayer() the instance cannot play again.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;

import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpeechPlayer {

	private MediaPlayer mediaPlayer;
	private Context context;
	/**
	 * Latest temp file written by playAudioData; it is deleted on completion or at the next call.
	 */
	private File tempFile;

	private int audioStreamType = AudioManager.STREAM_MUSIC;

	private SpeechPlayerListener listener;

	public SpeechPlayer(Context context, SpeechPlayerListener listener) {
		this.context = context;
		this.listener = listener;
		initMediaPlayer();
	}

	private void initMediaPlayer() {
		releaseMediaPlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion follows either play method; the exists check skips a file that an
				// earlier completion already removed.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
					SpeechLogger.logV(tempFile.getName() + " temp file deleted");
				}
				if (listener != null) {
					listener.onFinished(SpeechPlayer.this);
				}
			}

		});
		mediaPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Uses the same code mapping as MediaPlayerPlayback. The player is released after
				// reporting, so pause, resume and stop do nothing from then on, and play calls
				// report 3005.
				int errorCode = 0;
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					errorCode = 3002;
					break;
				default:
					errorCode = 3004;
					break;
				}
				if (listener != null) {
					listener.onError(SpeechPlayer.this, new SpeechError(errorCode));
				}
				releaseMediaPlayer();
				return false;
			}
		});
	}

	public void setAudioStreamType(int audioStreamType) {
		this.audioStreamType = audioStreamType;
	}

	/**
	 * Public so the owner can free the player when done; nothing on this instance recreates it.
	 */
	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Each call writes a new temp file and deletes the one before it. A failure to write or prepare
	 * is reported as 3003.
	 */
	public void playAudioData(byte[] data) {
		try {
			// A clip that failed or was cut off never completed, so its temp file goes here.
			if (tempFile != null) {
				tempFile.delete();
			}
			tempFile = File.createTempFile("baidu_speech", "wav", context.getCacheDir());
			tempFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(CommonUtility.addWavHeader(data));
			} finally {
				fos.close();
			}
			// The file is written before this check, so even with no player a temp file is left,
			// and the next call deletes it.
			if (mediaPlayer == null) {
				if (listener != null) {
					listener.onError(this, new SpeechError(3005));
				}
				return;
			}
			// reset() returns the reused player to idle so a new source can be set, even if a
			// previous clip is still playing.
			mediaPlayer.reset();
			FileInputStream fis = new FileInputStream(tempFile);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mediaPlayer.setAudioStreamType(audioStreamType);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			if (listener != null) {
				listener.onError(this, new SpeechError(3003));
			}
			e.printStackTrace();
		}
	}

	/**
	 * Plays length bytes from offset within fd; no temp file is involved and the descriptor stays
	 * with the caller.
	 */
	public void play(FileDescriptor fd, long offset, long length) {
		try {
			if (mediaPlayer == null) {
				if (listener != null) {
					listener.onError(SpeechPlayer.this, new SpeechError(3005));
				}
				return;
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fd, offset, length);
			mediaPlayer.setAudioStreamType(audioStreamType);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			if (listener != null) {
				listener.onError(SpeechPlayer.this, new SpeechError(3003));
			}
			e.printStackTrace();
		}
	}

	/**
	 * These calls go straight to MediaPlayer. After stop the player needs preparing again, which
	 * the next play call does through reset.
	 */
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

}
