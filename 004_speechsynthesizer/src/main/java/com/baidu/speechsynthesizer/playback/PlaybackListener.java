package com.baidu.speechsynthesizer.playback;

/**
 * @brief BasePlayback所用到的监听器
 */
public interface PlaybackListener {

	/**
	 * 播放开始，并正常播放
	 * 
	 * @param playback
	 */
	public void onPlayStarted(BasePlayback playback);

	/**
	 * 播放暂停，等待缓冲区数据加载完成
	 * 
	 * @param playback
	 */
	public void onWaiting(BasePlayback playback);

	/**
	 * 暂停结束，恢复播放
	 * 
	 * @param playback
	 */
	public void onResumed(BasePlayback playback);

	/**
	 * 播放器结束
	 * 
	 * @param playback
	 */
	public void onPlayFinished(BasePlayback playback);

	/**
	 * 播放器出错
	 * 
	 * @param playback
	 * @param errorCode
	 *            错误代码
	 */
	public void onPlaybackError(BasePlayback playback, int errorCode);
}
