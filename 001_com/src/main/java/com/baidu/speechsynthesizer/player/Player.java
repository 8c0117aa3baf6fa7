package com.baidu.speechsynthesizer.player;

/**
 * 音频播放器
 */
public interface Player {
    /** 开始播放 */
    void start();

    /** 暂停播放 */
    void pause();

    /** 恢复播放 */
    void resume();

    /** 停止播放，不回调播放结束 */
    void stop();

    /** 停止并释放播放器资源 */
    void release();

    /**
     * @param streamType AudioManager.STREAM_*，在 start 之前设置
     */
    void setAudioStreamType(int streamType);

    /**
     * @return 0 在线播放器，1 离线播放器
     */
    int getType();
}
