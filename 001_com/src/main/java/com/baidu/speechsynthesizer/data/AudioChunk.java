package com.baidu.speechsynthesizer.data;

/**
 * 一段合成结果：音频数据及其序号和进度
 */
public class AudioChunk {
    /** 音频数据 */
    public byte[] data;
    /** 序号，从1开始；服务器以负数标记最后一段 */
    public int index;
    /** 这一段结束时已合成的文本字数 */
    public int progress;
    /** 这一段结束时累计的音频字节数 */
    public int endOffset;
    /** 服务器错误码，0 为成功 */
    public int errNo;
    /** 服务器错误信息 */
    public String errMsg;
    /** 请求序列号 */
    public String sn;
}
