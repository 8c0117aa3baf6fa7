package com.baidu.speechsynthesizer.player;

/**
 * 音频播放器监听接口
 */
public interface PlayerListener {
    /**
     * 开始播放
     *
     * @param player 当前播放器实例
     */
    void onStart(BasePlayer player);

    /**
     * 正在播放中，不断更新进度百分比
     *
     * @param player   当前播放器实例
     * @param progress 当前播放的进度百分比
     */
    void onProgress(BasePlayer player, int progress);

    /**
     * 播放过程中因数据不足引起等待
     *
     * @param player 当前播放器实例
     */
    void onBuffering(BasePlayer player);

    /**
     * 恢复因为数据不足暂停播放
     *
     * @param player 当前播放器实例
     */
    void onResume(BasePlayer player);

    /**
     * 播放停止
     *
     * @param player 当前播放器实例
     */
    void onStop(BasePlayer player);

    /**
     * 播放过程中出现异常
     *
     * @param player 当前播放器实例
     * @param code   错误代码
     */
    void onError(BasePlayer player, int code);
}
