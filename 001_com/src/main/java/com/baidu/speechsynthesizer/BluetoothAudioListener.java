package com.baidu.speechsynthesizer;

/**
 * 蓝牙SCO音频连接状态监听
 */
public interface BluetoothAudioListener {
    /**
     * @param connected true SCO音频已连接，false 已断开
     */
    void onBluetoothAudioStateChanged(boolean connected);
}
