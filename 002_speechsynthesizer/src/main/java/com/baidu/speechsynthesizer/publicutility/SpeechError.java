/*
 * Pairs a numeric error code with a Chinese description, which is looked up from a fixed table
 * when none is given.
 */
package com.baidu.speechsynthesizer.publicutility;

public class SpeechError {
	public int errorCode;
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
	 * Codes not in the table get the default text. Any code from 4504 to 4999 then has its text
	 * replaced by the one range message. For example, 4600 gets that range text instead of the
	 * default, while 4503 and 5000 keep their switch result.
	 */
	public static String errorDescription(int errorCode) {
		String errorDescription = "";
		
		switch (errorCode) {
		case 1001:{errorDescription = "初始化参数无效";break;}
		case 1002:{errorDescription = "合成器尚未初始化";break;}
		case 1003:{errorDescription = "传入文本为空";break;}
		case 1004:{errorDescription = "传入文本过长[>1024B]";break;}
		case 2001:{errorDescription = "网络连接错误";break;}
		case 2002:{errorDescription = "服务器数据解析错误";break;}
		case 3001:{errorDescription = "没有音频数据被播放(请检查文本)";break;}
		case 4501:{errorDescription = "参数错误，详细信息参见SDK回传的SpeechError对象";break;}
		case 4502:{errorDescription = "文本编码错误";break;}
		case 4503:{errorDescription = "认证信息有误";break;}
		default:{errorDescription = "未定义错误";break;}
		}
		if (errorCode >= 4504
				&& errorCode < 5000)
			errorDescription = "服务器后端错误，详细信息参见SDK回传的SpeechError对象";
		
		return errorDescription;
	}
}
