package com.baidu.speechsynthesizer.data;

/**
 * 合成数据监听接口
 */
public interface DataListener {
    /**
     * 新的音频数据
     *
     * @param buffer 数据所在的缓冲
     * @param data   音频数据
     * @param isLast 是否为最后一段
     */
    void onDataArrive(BaseDataBuffer buffer, byte[] data, boolean isLast);

    /**
     * 合成进度（已合成的文本字数）
     */
    void onBufferProgress(BaseDataBuffer buffer, int progress);

    /**
     * 合成结束
     *
     * @param errorCode 0 成功，其他为错误码
     */
    void onSynthesizeFinish(BaseDataBuffer buffer, int errorCode);
}
