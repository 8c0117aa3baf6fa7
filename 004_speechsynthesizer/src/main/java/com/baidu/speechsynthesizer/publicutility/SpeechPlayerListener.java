package com.baidu.speechsynthesizer.publicutility;

/**
 * 播放器监听器
 */
public interface SpeechPlayerListener {

	/**
	 * 播放结束回调
	 * 
	 * @param player
	 */
	public void onFinished(SpeechPlayer player);

	/**
	 * 播放错误回调
	 * 
	 * @param player
	 * @param error
	 *            错误信息
	 */
	public void onError(SpeechPlayer player, SpeechError error);

}
