/*
 * Turns the buffer's needs into HTTP requests and routes their results, all on one HandlerThread.
 * Message 1 asks the AudioBuffer for its first missing index, skipping indices already in flight.
 * It then starts an HttpRequestThread for that index and records it in requests and
 * pendingIndices. The thread answers on the same handler with message 2 (a package) or 3 (a
 * failure). Audio goes to the AudioBuffer, which posts message 1 again through the handler given
 * by setRequestHandler, so the loop continues until the last chunk arrives. Errors go to
 * errorHandler as what 1001 (server err_no plus 4000, or a text-encoding failure) or 1002
 * (transport code).
 */
package com.baidu.speechsynthesizer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.audio.AudioBuffer;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 此类封装SpeechSynthesizer的HTTP请求分派功能，其职责如下：
 * 1、确保发出HTTP请求，根据AudioBuffer的缓存状况，请求缺失的数据，避免不必要的请求以及过度的HTTP连接数
 * 2、在分派线程中处理请求数据、请求成功和请求失败的消息
 * 3、请求成功的音频交给AudioBuffer，错误通过errorHandler回调给应用层
 */

public class RequestDispatcher {

	// 音频请求列表
	private ArrayList<HttpRequestThread> requests;

	// 已发出请求但尚未返回的音频片段序号
	private Set<Integer> pendingIndices;

	// 缓冲区
	private AudioBuffer audioBuffer;

	// 请求URL中的参数
	private SpeechSynthesizerConfig params;

	// 请求线程工作Handler
	private Handler workHandler;

	// 错误回调给应用层的handler
	private Handler errorHandler;

	// 请求线程
	private DispatchThread dispatchThread;

	// 请求的文本
	private String text;
	//context
	private Context context;

	public RequestDispatcher(Context context, SpeechSynthesizerConfig params, AudioBuffer audioBuffer, Handler handler) {
		this.context = context;
		this.params = params;
		errorHandler = handler;
		this.audioBuffer = audioBuffer;
		// reset() also creates the pending set and request list, which must exist before
		// dispatch() runs.
		this.reset();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void reset() {
		text = "";
		if (pendingIndices == null) {
			pendingIndices = new TreeSet<Integer>();
		} else {
			pendingIndices.clear();
		}
		if (requests == null) {
			requests = new ArrayList<HttpRequestThread>();
		} else {
			// Each running request is aborted before the list is dropped, so none of them can
			// later post a result for the old text.
			cancelRequests();
			requests.clear();
		}
	}

	/**
	 * 设置文本
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 内部类：工作线程
	 */
	private class DispatchThread extends HandlerThread {

		public DispatchThread(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// 在消息循环开始前调用，用于初始化handler对象
			workHandler = new Handler(getLooper()) {
				// 重写handler的handleMessage
				@SuppressLint("NewApi")
				@Override
				public void handleMessage(Message msg) {
					// 获取消息的类型
					switch (msg.what) {
					// 发出请求消息
					case 1:

						// 找到第一个缺失的audio序号
						// pendingIndices记录没有返回的音频片段序号
						Integer index = audioBuffer
								.firstMissingIndex(pendingIndices);
						// 构造HTTP请求体，初始化HTTP请求线程
						HttpEntity entity = buildEntity(index.intValue(),
								audioBuffer.getSessionId());
						// No request is started, so nothing is added to pendingIndices; the same
						// index will be chosen again on the next message 1.
						if (entity == null) {
							// 请求体构造失败，不进行请求
							return;
						}
						HttpRequestThread request = new HttpRequestThread(
								context, index, entity, workHandler);
						// 启动HTTP请求线程
						request.start();
						// 加入请求队列
						// 在cancelRequests()中用到
						requests.add(request);
						// 加入没有返回的音频片段序号
						pendingIndices.add(index);
						// Marking the index as pending makes the next firstMissingIndex call skip
						// it. With chunk 1 received and 2 pending, the next request asks for 3.
						break;

					// 一段音频数据请求成功返回的消息
					case 2:
						SpeechPackage response = (SpeechPackage) msg.obj;
						// 错误码不为0，通知回调函数错误码加4000及错误信息
						if (response.errorNumber != 0) {
							// The package's err_no plus 4000 becomes the error code, so err_no 12
							// is reported as 4012. The requested index stays in pendingIndices,
							// because an error reply carries no idx.
							errorHandler
									.sendMessage(errorHandler
											.obtainMessage(
													1001,
													new SpeechError(
															response.errorNumber + 4000,
															response.errorMessage)));
							SpeechLogger.logI("get response, err_no: "
									+ response.errorNumber + ", error_msg: "
									+ response.errorMessage);
							break;
						}
						// The last chunk arrives with a negated index, so idx -5 clears pending
						// entry 5.
						pendingIndices.remove(Math.abs(response.index));
						// 音频缓冲区添加这一段音频，发送到播放队列，并请求下一段音频（如果缓存中没有更多片段）
						audioBuffer.addChunk(response);
						SpeechLogger.logI("get response, sn: " + response.serialNumber
								+ ", idx: " + response.index + ", err_no: "
								+ response.errorNumber);
						break;
					// 一段音频数据请求失败的消息
					case 3:
						// obj is the Integer index that HttpRequestThread put there, and arg1
						// carries its error code.
						pendingIndices.remove(msg.obj);
						errorHandler.sendMessage(errorHandler.obtainMessage(
								1002,
								new SpeechError(msg.arg1)));
						break;
					}
				}
			};
			// Giving the buffer this handler lets storeChunk and nextChunk queue message 1 when
			// more audio is needed.
			audioBuffer.setRequestHandler(workHandler);
			// 发送请求消息
			workHandler.sendEmptyMessage(1);
			// dispatch() waits on this thread for workHandler
			synchronized (this) {
				// workHandler is assigned before this lock is taken, so the thread waiting in
				// dispatch() sees it once it wakes.
				notifyAll();
			}
		}
	}

	/**
	 * 启动线程请求并发送HTTP请求。
	 * 
	 */
	public void dispatch() {
		// The first call starts the thread, which sends the initial request itself once its looper
		// is ready, and waits until it has set workHandler. Later calls only queue another request.
		if (dispatchThread == null) {
			dispatchThread = new DispatchThread("RequestDispatcherThread");
			dispatchThread.start();
			boolean interrupted = false;
			synchronized (dispatchThread) {
				// The loop re-checks workHandler, which covers a notifyAll that came before wait()
				// and wakeups with nothing set.
				while (workHandler == null) {
					try {
						dispatchThread.wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			}
			if (interrupted) {
				// The interrupt is restored only after workHandler exists, so the caller still
				// returns with a usable dispatcher.
				Thread.currentThread().interrupt();
			}
		} else {
			// 向发送请求的Handler，发送发送请求的消息
			// Handler.sendMessage()方法，不会立即发送消息，而是会先放到Queue当中
			workHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 取消发送请求，即遍历请求列表，终止每个请求的HTTP连接。
	 * 
	 */
	public void cancelRequests() {
		// The list is not cleared here; reset() does that after this call.
		for (HttpRequestThread request : requests) {
			request.cancel();
			request = null;
		}
	}

	/**
	 * 构造HTTP请求体
	 * 
	 * @param index
	 * @param sessionId
	 * @return
	 */
	private HttpEntity buildEntity(int index, String sessionId) {

		// 构造参数实体
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// 会话标识，即sn
		nvps.add(new BasicNameValuePair("sn", sessionId));
		// 获取到的是音频序号，即idx
		nvps.add(new BasicNameValuePair("idx", String.valueOf(index)));
		// 构造字符编码
		String codeType = params.getConfig().get(
				"cod");
		String encoding = null;
		// The "cod" setting chooses one charset: "0" gives gb18030, "1" gives big5, any other
		// value gives utf-8. It is used both to URL-encode the text and to encode the form.
		if (codeType.equals("0")) {
			encoding = "gb18030";
		} else if (codeType
				.equals("1")) {
			encoding = "big5";
		} else {
			encoding = "utf-8";
		}

		// 是否为音频首包
		if (index == 1) {
			try {
				// 文本的编码
				nvps.add(new BasicNameValuePair("tex", URLEncoder.encode(text,
						encoding)));
			} catch (UnsupportedEncodingException e) {
				errorHandler.sendMessage(errorHandler.obtainMessage(1001,
						new SpeechError(4502)));
				e.printStackTrace();
				return null;
			}
			// 客户端类型
			nvps.add(new BasicNameValuePair("ctp", "10"));
			// 用户唯一标识
			nvps.add(new BasicNameValuePair("cuid", Device.getDeviceID(context)));
			// 版本号
			nvps.add(new BasicNameValuePair("ver", "A1.2.0-9948"));
			// 附加参数
			nvps.addAll(buildExtraParams(params.getConfig()));
		}
		//打印参数
		StringBuffer logparams = new StringBuffer();
		//日志等级不低于1时才拼接参数
		if (SpeechLogger.getLogLevel() >= SpeechLogger.SPEECH_LOG_LEVEL_DEBUG) {
			// The parameter string is only built at debug level or above, and the token value is
			// masked as "***".
			for (NameValuePair nv : nvps) {
				logparams.append(nv.getName());
				logparams.append("=");
				// token不写入日志
				logparams.append("tok".equals(nv.getName()) ? "***" : nv.getValue());
				logparams.append(",");
			}
		}

		// This line is always logged; below debug level it shows an empty parameter list.
		SpeechLogger.logI("request params: " + logparams);

		// 编码请求实体
		UrlEncodedFormEntity entity = null;
		try {
			// If the charset is unsupported, entity stays null and message 1 returns without
			// starting a request.
			entity = new UrlEncodedFormEntity(nvps, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * 构造附加请求参数
	 * 
	 * @param extraParams 用户设置的额外参数
	 * @return 附加请求参数
	 */
	private List<NameValuePair> buildExtraParams(Map<String, String> extraParams) {
		// A token is added only when the config has no "pdt" key. Every config entry, such as
		// "aue" and "cod", is then sent as a parameter under its own name.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// 参数中没有pdt时，添加token参数
		if (!extraParams.containsKey("pdt")) {
			// 认证授权
			nvps.add(new BasicNameValuePair("tok", TokenManager.getInstance(context).getToken()));
		}
		// 用户自定义参数
		Set<String> keys = extraParams.keySet();
		for (String key : keys) {
			nvps.add(new BasicNameValuePair(key, extraParams.get(key)));
		}
		return nvps;
	}

}
