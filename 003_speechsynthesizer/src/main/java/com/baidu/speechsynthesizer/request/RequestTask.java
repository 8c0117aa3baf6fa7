/*
 * Runs on its own thread and sends one prepared form entity to TtsConfig.url. The outcome goes
 * back to the dispatcher's handler as message 2 with the parsed SpeechPackage, or as message 3
 * with an error code and the index. A JSON reply carries an error or a header only. Any other
 * content type is read as a body split by a boundary, with a JSON header between the first two
 * separators and audio between the second and third. cancel sets a flag and aborts the post, so
 * the IOException that follows becomes -1 and nothing is posted.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个请求发送任务。发送请求、处理响应。一个请求发送任务处理一个idx的请求。
 *
 */
public class RequestTask extends Thread {
	
	private HttpPost post;
	
	private Context context;
	private Handler handler;
	private Integer index;
	private SpeechPackage response;
	/**
	 * Keeps the last text read, for logging bad replies; parseJson overwrites it.
	 */
	private String rawResponse = "no response";
	/**
	 * Written by cancel on another thread and read on the task's own thread.
	 */
	private volatile boolean cancelled;
	
	
	public RequestTask(Context context, Integer idx, HttpEntity entity, Handler handler) {
		this.context = context;
		this.index = idx;
		// The post exists from construction, so cancel can abort it even before run starts.
		post = new HttpPost(TtsConfig.url);
		post.setEntity(entity);
		this.handler = handler;
	}
	
	
	@Override
	public void run() {
		int code = sendRequest();
		if (code == -1) {
			// A cancelled task reports nothing, so the dispatcher gets no message for it.
			return;
		}
		//0表示成功
		if (code == 0) {
			SpeechLogger.logD("request success!");
			sendMessage(2, response);
		} else {
			SpeechLogger.logE("request failed!");
			// The index travels as obj so the dispatcher can remove it from its pending set.
			sendMessageWithArg(3, code, index); //return error code
		}
	}
	
	
	/** 
	 * 提交语音合成请求，返回0表示成功，-1表示已取消，其余为错误码
	 */
	private int sendRequest(){
		// Each task has its own client, which is closed in finally on every path.
		ProxyHttpClient httpClient =
				new ProxyHttpClient(context, new ConnectManager(context));
		try {
			//建立请求
			HttpResponse httpResponse = httpClient.execute(post);
			StatusLine status = httpResponse.getStatusLine();
			if (status == null) {
				SpeechLogger.logE("getStatusLine null");
				return 2998;
			}
			//取得返回的状态码
			int statusCode = status.getStatusCode();
			//如果返回码正常
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				//同时取得 返回的内容是分段格式还是JSON
				Header contentType = entity.getContentType();
				if (contentType == null) {
					SpeechLogger.logE("getContentType null");
					return 2999;
				}
				
				// The match is exact, so a content type with extra parameters takes the multipart
				// path.
				if (contentType.getValue().equals("application/json")) {
					//内容以json方式传送过来的，然后取得字符串
					rawResponse = EntityUtils.toString(entity, "utf-8");
					response = parseJson(rawResponse);
				} else {
					byte[] data = EntityUtils.toByteArray(entity);
					response = parseMultipart(data, "--BD**TTS++LIB");
				}
				
				if (response == null) {
					SpeechLogger.logE("get bad response: " + rawResponse);
					return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
				} else if (response.errorNumber == 0 && response.audioData == null) {
					SpeechLogger.logE("get bad response, please check server response");
					return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
				}
				return 0; //successful
			} else {
				return statusCode;
			}
		} catch (ClientProtocolException e) {
			//客户端协议异常，按请求失败处理
		} catch (IOException e) {
			//网络异常或请求被取消
			if (cancelled) {
				return -1;
			} else {
				return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR;
			}
			
		} catch (JSONException e) { 
			SpeechLogger.logE("get bad response, expect json, get: " + rawResponse);
			return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
		} finally {
			httpClient.close();
		}
		return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR;
	}
	
	
	/**
	 * 丢弃句柄，掐断请求
	 */
	public void cancel() {
		cancelled = true;
		// Aborting makes a blocking execute throw IOException, which sendRequest turns into -1
		// because cancelled is already set.
		post.abort();
	}
	
	
	/**
	 * 传递请求结果，把Message传递给handler
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = handler.obtainMessage(what, obj);
		handler.sendMessage(msg);
	}
	/**
	 * 发送帶有錯誤碼的信息
	 * @param what				消息分類
	 * @param errorCode			錯誤碼
	 * @param index				相關數據
	 */
	private void sendMessageWithArg(int what, int errorCode, Object index) {
		Message msg = handler.obtainMessage(what, errorCode, 0, index);
		handler.sendMessage(msg);
	}
	
	
	/**
	 * 解析整个二进制数据块
	 */
	private SpeechPackage parseMultipart(byte[] data, String boundary) throws JSONException, UnsupportedEncodingException {
		// The separator is the boundary with "--" in front. Each search starts just past the
		// previous separator.
		String separatorString = "--" + boundary;
		byte[] separator = separatorString.getBytes("utf-8");
		//找到第一个分隔符的位置
		int firstSeparatorMarker = CommonUtility.indexOf(data, separator, 0);
		if (firstSeparatorMarker < 0) {
			SpeechLogger.logE("firstSeparatorMarker ＝ " + firstSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(data));
            SpeechLogger.logE("boundary ＝ " +  boundary);
			return null;
		}

		//找到第二个分隔符的位置
		int secondSeparatorMarker = CommonUtility.indexOf(data, separator, firstSeparatorMarker + separator.length);
		if (secondSeparatorMarker < 0) {
			SpeechLogger.logE("secondSeparatorMarker ＝ " + secondSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(data));
            SpeechLogger.logE("boundary ＝ " +  boundary);
			return null;
		}
		
		//前两个分隔符之间是JSON头
		byte[] headerBytes = CommonUtility.copyBytesOfRange(data, firstSeparatorMarker + separator.length, secondSeparatorMarker);
		//解析JSON头
		SpeechPackage response = parseJson(new String(headerBytes, "utf-8"));
		
		//第二与第三个分隔符之间是音频数据
		int thirdSeparatorMarker = CommonUtility.indexOf(data, separator, secondSeparatorMarker + separator.length);
		// With no third separator, audioData stays unset, and sendRequest then rejects an
		// error-free reply.
		if (thirdSeparatorMarker >= 0) {
			response.audioData = CommonUtility.copyBytesOfRange(data, secondSeparatorMarker + separator.length, thirdSeparatorMarker);
		}
		return response;
	}
	
	
	/**
	 * 解析服务器返回的JSON，err_no为0表示成功
	 */
	private SpeechPackage parseJson(String json) throws JSONException {
		this.rawResponse = json;
		SpeechPackage response = new SpeechPackage();
		JSONObject jsonObject = new JSONObject(json);
		// err_no is read as a string and parsed, so a numeric string is accepted. Error replies
		// fill only the number and the message.
		if (Integer.valueOf(jsonObject.getString("err_no")) != 0) {
			response.errorNumber = jsonObject.getInt("err_no");	//error_no，0表示正常
			response.errorMessage= jsonObject.getString("err_msg");	//错误信息
		} else {
			response.errorNumber = jsonObject.getInt("err_no");
			response.serialNumber = jsonObject.getString("sn");
			response.index = jsonObject.getInt("idx");	//音频块编号，负数表示最后一段
			// percent is optional and defaults to 0, which is only logged as a warning.
			response.progress = jsonObject.optInt("percent", 0);	//进度
			if (response.progress <= 0) {
				SpeechLogger.logW("server progress may be wrong: 0");
			}
		}
		return response;
	}
}
