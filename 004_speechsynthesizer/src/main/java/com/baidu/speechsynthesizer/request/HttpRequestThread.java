/*
 * Sends one synthesis request on its own thread and reports the outcome to the handler it was
 * given. run() calls executeRequest(), which posts the request, checks the HTTP status and parses
 * a JSON or multipart body into a SpeechPackage. It reduces the outcome to one code: 0 for
 * success, -1 for cancelled, or an error code. The result goes back as message 2 with the package,
 * or message 3 with the code in arg1 and the index as obj. A cancelled request sends nothing.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;
import android.os.Handler;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类实现与服务器的HTTP连接（交互），其职责是：
 * 1、发起HTTP请求
 * 2、接收响应，解析成合成语音的信息（比如sn、idx等）和音频数据
 * 3、将上述信息，回调给请求分派器RequestDispatcher
 */
public class HttpRequestThread extends Thread {

	// 上下文
	private Context context;

	// 请求结果
	private SpeechPackage response;

	// 音频片段序号
	private Integer index;

	// 请求
	private HttpPost post;

	// 服务器响应的文本
	private String rawResponse = "no response";

	// 回调handler
	private Handler handler;

	// 是否已取消
	private boolean cancelled;

	/**
	 * 构造函数
	 * 
	 * @param context 上下文
	 * @param index 音频片段序号
	 * @param entity HttpPost实体
	 * @param handler 回调handler
	 */
	public HttpRequestThread(Context context, Integer index, HttpEntity entity,
			Handler handler) {
		this.context = context;
		this.index = index;// 请求的音频序号
		// Every request goes to the single TtsConfig.url; the form body from the caller is what
		// tells chunks apart.
		this.post = new HttpPost(TtsConfig.url);
		this.post.setEntity(entity);
		this.handler = handler;

	}

	/**
	 * 发送HTTP请求并处理请求结果
	 */
	@Override
	public void run() {
		//发出HTTP请求，返回一个错误码
		int ret = executeRequest();
		// -1 only comes from an IOException caught after cancel(), so a cancelled request ends
		// silently and its index is never reported.
		if (ret == -1) {
			// 取消
			return;
		}
		if (ret == 0) {
			SpeechLogger.logD("request success!");
			//回调到请求分派器的handleMessage()，请求成功
			sendResult(2, response);
		} else {
			SpeechLogger.logE("request failed!");
			//回调到请求分派器的handleMessage()，请求失败
			sendIndexedResult(3, ret, index);
		}
	}

	/**
	 * 发送HTTP请求
	 * 
	 * @return 0为成功，-1为已取消，其他为错误码
	 */
	private int executeRequest() {
		// 创建HTTP客户端
		ProxyHttpClient client = new ProxyHttpClient(context,
				new ConnectManager(context));

		try {
			// 发送请求
			HttpResponse httpResponse = client.execute(post);
			// 获取HTTP状态码
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			// Any non-200 status is returned as the error code itself; a 404 reaches the
			// dispatcher as arg1 404.
			if (httpCode != HttpStatus.SC_OK) {
				// 404等状态，报出相应错误码
				return httpCode;
			}

			// 获取HTTP响应实体和类型
			HttpEntity entity = httpResponse.getEntity();
			// Only an exact "application/json" type goes to the JSON branch. Anything else is
			// treated as multipart if it names a boundary.
			String contentType = entity.getContentType().getValue();
			// 处理json格式
			if (contentType.equals("application/json")) {
				// JSON的parse
				response = parseJson(EntityUtils.toString(entity,
						"utf-8"));
				// 处理multipart格式
			} else {
				// 获取到boundary
				String boundaryPrefix = "boundary=";
				int start = contentType.indexOf(boundaryPrefix);
				// With no "boundary=" in the type, response stays null and the request ends with
				// 2002. The log then shows "no response", because parseJson never ran.
				if (start >= 0) {
					// Multipart的parse
					response = parseMultipart(EntityUtils.toByteArray(entity),
							contentType.substring(start
									+ boundaryPrefix.length()));
				}
			}
			// 当response为空时，为错误服务器响应
			if (response == null) {
				SpeechLogger.logE("get bad response: " + rawResponse);
				return 2002;
			} else if (response.errorNumber == 0 && response.audioData == null) {
				SpeechLogger
						.logE("get bad response, please check server response");
				return 2002;
			}
			return 0;
		} catch (ClientProtocolException e) {
			// Protocol errors and I/O errors on a request that was not cancelled share code 2001.
			return 2001;
		} catch (IOException e) {
			// 是否为终止连接
			return cancelled ? -1 : 2001;
		} catch (JSONException e) {
			SpeechLogger.logE("get bad response, expect json, get: "
					+ rawResponse);
			return 2002;
		} finally {
			// 关闭HTTP客户端，回收连接
			client.close();
		}
	}

	/**
	 * 终止HTTP连接
	 */
	public void cancel() {
		// The flag is set before abort() so that the IOException the abort raises in
		// executeRequest is mapped to -1 rather than 2001.
		cancelled = true;
		post.abort();
	}

	private void sendResult(int what, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	/**
	 * The status goes in arg1 and the requested index in obj; the dispatcher removes that index
	 * from its pending set.
	 */
	private void sendIndexedResult(int what, int status, Object obj) {
		handler.sendMessage(handler.obtainMessage(what, status, 0, obj));
	}

	/**
	 * 解析Multipart结果
	 * 
	 * @param content Multipart字节内容
	 * @param boundary 边界标志
	 * @return 解析json得到的实体后，加上其audio信息，得到的实体
	 * @throws JSONException json异常
	 * @throws UnsupportedEncodingException 字符编码异常
	 */
	private SpeechPackage parseMultipart(byte[] content, String boundary)
			throws JSONException, UnsupportedEncodingException {
		// 初始化边界
		byte[] boundaryBegin = ("--" + boundary)
				.getBytes("utf-8");

		// 查找json的开始位置(这是查找boundary的位置)
		int start = CommonUtility.indexOf(content, boundaryBegin, 0);
		// The body is cut at the first three occurrences of "--boundary". The bytes between the
		// first and second are parsed as JSON, and the bytes between the second and third become
		// the audio.
		if (start < 0) {
			return null;
		}

		// 查找json的结束位置(这是下一个boundary的位置)
		int end = CommonUtility.indexOf(content, boundaryBegin, start
				+ boundaryBegin.length);
		if (end < 0) {
			return null;
		}

		// 解析返回的JSON
		byte[] json = CommonUtility.copyBytesOfRange(content, start + boundaryBegin.length, end);
		SpeechPackage response = parseJson(new String(json,
				"utf-8"));

		// 如果json后仍有内容，则获取其音频数据
		int audioEnd = CommonUtility.indexOf(content, boundaryBegin, end
				+ boundaryBegin.length);

		// Without a third boundary the package keeps no audio, which executeRequest turns into
		// 2002 when err_no is 0.
		if (audioEnd >= 0) {
			response.audioData = CommonUtility.copyBytesOfRange(content, end + boundaryBegin.length, audioEnd);
		}

		return response;
	}


	/**
	 * 解析json数据
	 * 
	 * @param jsonStr 存放json的字符串
	 * @return 解析json数据后得到的实体
	 * @throws JSONException JSON异常
	 */
	private SpeechPackage parseJson(String jsonStr) throws JSONException {
		// 保存原始响应文本
		rawResponse = jsonStr;
		// 实例化response
		SpeechPackage response = new SpeechPackage();
		// 构造json对象
		JSONObject jsonObj = new JSONObject(jsonStr);
		// 错误码获取
		if (Integer.valueOf(jsonObj.getString("err_no")) != 0) {
			// On an error reply only the code and message are set, so index keeps the package's
			// default and the requested index cannot be taken from it.
			response.errorNumber = jsonObj.getInt("err_no");
			response.errorMessage = jsonObj.getString("err_msg");
		} else {
			response.errorNumber = jsonObj.getInt("err_no");
			response.serialNumber = jsonObj.getString("sn");
			response.index = jsonObj.getInt("idx");
		}
		return response;
	}

}
