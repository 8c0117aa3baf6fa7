package com.baidu.speechsynthesizer.player;

/**
 * SpeechPlayerListener
 * 
 * SpeechPlayerListener is used to implemented by clients to receive player's messages.
 */
public interface SpeechPlayerListener {

	/**
	 * Called when the speech engine starts to play the speech. 
	 * 
	 * @param player player that starts playing
	 */
	public void onStartPlaying(SpeechPlayer player);
	
	/**
	 * Called to indicate the progress of the speech playing.
	 * 
	 * @param player player that changes progress
	 * @param progress current playing progress 
	 */
	public void onPlayProgressChange(SpeechPlayer player, int progress);
	
	/**
	 * Called when the speech engine pauses the playing.
	 * 
	 * @param player player that pauses playing
	 */
	public void onPause(SpeechPlayer player);

	/**
	 * Called when the speech engine continues to play the speech.
	 * 
	 * @param player player that is playing
	 */
	public void onResume(SpeechPlayer player);
	
	/**
	 * Called when the playing of the speech has been finished.
	 * 
	 * @param player player that finish playing
	 */
	public void onFinish(SpeechPlayer player);
	
	/**
	 * Called when error occurred.
	 * 
	 * @param player player that occurs error
	 * @param errorCode error code
	 */
	public void onError(SpeechPlayer player, int errorCode);
}
