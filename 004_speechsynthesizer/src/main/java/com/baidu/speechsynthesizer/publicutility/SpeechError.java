/*
 * Pairs a numeric error code with a readable description, either given by the caller or looked up
 * from a fixed table.
 */
package com.baidu.speechsynthesizer.publicutility;

/**
 * 错误类，合成失败时的meta data信息。
 */

public class SpeechError {

	/** 错误码 */
	public int errorCode;

	/** 错误描述 */
	public String errorDescription;

	public SpeechError(int errorCode) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription(errorCode);
	}

	public SpeechError(int errorCode, String errorDescription) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	/**
	 * 获取错误码描述
	 * 
	 * @param errorCode
	 * @return
	 */
	public static String errorDescription(int errorCode) {
		String tmp = "";
		// Codes group by range: 1xxx for setup and input, 2xxx for network and response parsing,
		// 3xxx for the player, and 45xx for server responses.
		switch (errorCode) {
		case 1001:
			tmp = "初始化参数无效";
			break;
		case 1002:
			tmp = "合成器尚未初始化";
			break;
		case 1003:
			tmp = "传入文本为空";
			break;
		case 1004:
			tmp = "传入文本过长[>1024B]";
			break;
		case 2001:
			tmp = "网络连接错误";
			break;
		case 2002:
			tmp = "服务器数据解析错误，请检查LogCat输出的error日志";
			break;
		case 3001:
			tmp = "没有音频数据被播放(请检查文本)";
			break;
		case 3002:
			tmp = "播放服务已阵亡";
			break;
		case 3004:
			tmp = "播放器发生未知错误";
			break;
		case 3003:
			tmp = "播放器初始化失败，请检查音频文件内容";
			break;
		case 4501:
			tmp = "参数错误，详细信息参见SDK回传的SpeechError对象";
			break;
		case 4502:
			tmp = "文本编码错误";
			break;
		case 4503:
			tmp = "认证信息有误";
			break;
		default:
			tmp = "未定义错误";
			break;
		}
		// 4504～4999 为服务器后端错误
		if (errorCode >= 4504 && errorCode < 5000) {
			tmp = "服务器后端错误，详细信息参见SDK回传的SpeechError对象";
		}
		return tmp;
	}
}
