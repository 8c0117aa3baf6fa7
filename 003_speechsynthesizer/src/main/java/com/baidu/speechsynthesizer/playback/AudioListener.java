/*
 * Callbacks for audio chunks, progress and errors. AudioBuffer reports that synthesis has ended as
 * onError with code 0.
 */
package com.baidu.speechsynthesizer.playback;

/**
 * 音频数据回调
 */
public interface AudioListener {
	void onChunk(AudioBuffer buffer, byte[] audioData, boolean lastOne);
	void onProgress(AudioBuffer buffer, int progress);
	void onError(AudioBuffer buffer, int error);
}
