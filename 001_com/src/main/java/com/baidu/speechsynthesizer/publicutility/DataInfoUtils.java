/*
 * Static wrappers over native EmbeddedSynthesizerEngine calls that query the engine and voice data
 * files. File paths are passed to the native side as NUL-terminated byte arrays. Verification and
 * parameter lookup catch UnsatisfiedLinkError and return false or null instead, while
 * getEngineParams and getDatParams let it reach the caller. The TTS_DATA_PARAM constants are the
 * paramType values for getDataFileParam.
 */
package com.baidu.speechsynthesizer.publicutility;

import com.baidu.speechsynthesizer.data.EmbeddedSynthesizerEngine;

public class DataInfoUtils {
    
    /**
     * 数据文件日期
     */
    public static final int TTS_DATA_PARAM_DATE = 0;
    
    /**
     * 发音人
     */
    public static final int TTS_DATA_PARAM_SPEAKER = 1;
    
    /**
     * 音库性别
     */
    public static final int TTS_DATA_PARAM_GENDER = 2;
    
    /**
     * 音库类别
     */
    public static final int TTS_DATA_PARAM_CATEGORY = 3;
    
    /**
     * 支持文本的语言
     */
    public static final int TTS_DATA_PARAM_LANGUAGE = 4;

    /**
     * 获取合成引擎参数
     */
    public static String getEngineParams() {
        return EmbeddedSynthesizerEngine.bdTTSGetEngineParam();
    }
    
    /**
     * 获取数据库参数
     * @param speaker 发音人code
     */
    public static String getDatParams(String speaker) {
        return EmbeddedSynthesizerEngine.bdTTSGetDatParam(speaker);
    }
    
    /**
     * 校验数据库数据
     * @param datPath dat文件路径
     * @return true 通过校验; false 校验失败
     */
    public static boolean verifyDataFile(String datPath) {
        boolean ret = false;
        byte[] path = toNullTerminatedBytes(datPath);
        try {
            int verifyRet = EmbeddedSynthesizerEngine.bdTTSVerifyDataFile(path);
            SpeechLogger.logD("verifyRet = " + verifyRet);
            // Any non-negative native result counts as passing, and a missing native library
            // leaves the result false.
            if (verifyRet >= 0) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * 获取指定数据库各项参数
     * @param datPath dat文件的路径
     * @param paramType 要获取的参数类型
     * @return 该参数的值
     */
    public static String getDataFileParam(String datPath, int paramType) {
        byte[] path = toNullTerminatedBytes(datPath);
        // The native call writes into a fixed 64-byte buffer, and the text is taken up to the
        // first zero byte, or all 64 bytes if there is none.
        byte[] value = new byte[64];
        String ret = null;
        try {
            int tmp = EmbeddedSynthesizerEngine.bdTTSGetDataFileParam(path, paramType, value);
            // A negative native result leaves ret null, so callers must handle null.
            if (tmp < 0) {
                SpeechLogger.logD("getParam failed, ret = " + tmp);
            } else {
                int len = 0;
                for (int i = 0; i < value.length; i++) {
                    if (value[i] != 0) {
                        len++;
                    } else {
                        break;
                    }
                }
                // Decoded with the platform default charset, the same one used to encode the path.
                ret = new String(value, 0, len);
                SpeechLogger.logD("param(" + paramType + ") = " + ret);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    private static byte[] toNullTerminatedBytes(String s) {
        // Appends one zero byte to the default-charset bytes, so "ab" becomes {'a','b',0}.
        byte[] bytes = s.getBytes();
        byte[] nullTerminator = new byte[1];
        nullTerminator[0] = 0;
        byte[] nullTerminatedBytes = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, nullTerminatedBytes, 0, bytes.length);
        System.arraycopy(nullTerminator, 0, nullTerminatedBytes, bytes.length, nullTerminator.length);
        return nullTerminatedBytes;
    }

}
