package com.baidu.speechsynthesizer.player;

/**
 * 音频播放器监听接口
 */
public interface PlayerListener {
    /** 开始播放 */
    void onPlayStart(Player player);

    /**
     * 播放进度
     *
     * @param progress 已播放的文本字数
     */
    void onPlayProgress(Player player, int progress);

    /** 已暂停 */
    void onPlayPause(Player player);

    /** 已恢复 */
    void onPlayResume(Player player);

    /** 全部数据播放完毕 */
    void onPlayFinish(Player player);

    /**
     * 播放出错
     *
     * @param errorCode 4001～4005
     */
    void onPlayError(Player player, int errorCode);
}
