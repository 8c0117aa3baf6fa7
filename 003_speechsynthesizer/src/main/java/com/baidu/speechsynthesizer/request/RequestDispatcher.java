/*
 * Builds synthesis requests, one per chunk index, and routes their results. A HandlerThread owns a
 * Handler that handles three kinds of message. Message 1 finds the smallest index that is neither
 * received nor pending and starts a RequestTask for it. Message 2 passes a parsed response to the
 * AudioBuffer. Message 3 passes a failed request's index and error code to the listener. The same
 * Handler is given to the AudioBuffer, which sends message 1 whenever it wants more audio. Only
 * the request for index 1 carries the text, device id and user settings; later requests send just
 * the session id and index.
 */
package com.baidu.speechsynthesizer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.playback.AudioBuffer;
import com.baidu.speechsynthesizer.playback.AudioListener;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求发送管理。负责构造请求、分发响应
 *
 */
public class RequestDispatcher {

	private Context context;
	private SpeechSynthesizerConfig config;
	private AudioBuffer buffer;
	private AudioListener listener;
	
	/**
	 * Created on the dispatch thread. It stays null until onLooperPrepared runs, which start waits
	 * for.
	 */
	private Handler handler;
	//分发线程设置好handler后打开
	private final ConditionVariable handlerReady = new ConditionVariable();
	private String text;	//全字符串
	/**
	 * Indexes that have been requested but not yet answered. It is a concurrent set because the
	 * handler thread and callers of reset both use it.
	 */
	private Set<Integer> pendingIndexes;
	/**
	 * Every task started since the last reset. Iterating it works on a snapshot, so cancelAll is
	 * not disturbed by tasks added meanwhile.
	 */
	private CopyOnWriteArrayList<RequestTask> requests;
	private DispatchThread dispatchThread;
	
	public RequestDispatcher(Context context, SpeechSynthesizerConfig config,
			AudioBuffer buffer, AudioListener listener) {
		this.context = context;
		this.config = config;
		this.buffer = buffer;
		this.listener = listener;
		reset();
	}
	
	
	/*
	 * 恢复初始状态
	 */
	@SuppressLint("NewApi")
	public void reset() {
		text = "";
		if (pendingIndexes == null) {
			pendingIndexes = new ConcurrentSkipListSet<Integer>();
		} else {
			pendingIndexes.clear();
		}
		
		if (requests == null) {
			requests = new CopyOnWriteArrayList<RequestTask>();
		} else {
			// Tasks are aborted before the list is cleared, so none is left running without a
			// reference.
			cancelAll();
			requests.clear();
		}
	}
	
	
	/**
	 * 设置完整字符串
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	
	/**
	 * 用handler接收消息后，构建请求实体并发送请求，或处理请求结果
	 *
	 */
	private class DispatchThread extends HandlerThread {
		public DispatchThread(String name) {
			super(name);
		}
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			
			handler = new Handler(getLooper()) {
				@Override
				@SuppressLint("NewApi")
				public void handleMessage(Message msg) {
					RequestTask req;int errCode;
					switch (msg.what) {
					case 1: //需要发送请求
						Integer index = 
								buffer.findMissingIndex(pendingIndexes);	//查找缺失的最小index
						HttpEntity entity = buildRequestEntity(index,
								buffer.getSessionId());
						//实体构建成功则发送请求
						if (entity != null) {
							// The task gets this handler, so its result comes back to this thread
							// as message 2 or 3.
							req = new RequestTask(context, index, entity, handler);
							//启动请求线程
							req.start();
							//加入请求列表
							requests.add(req);
							
							//把index加入待处理集合
							pendingIndexes.add(index);
						}
						break;
					/*
					 * 错误码非0时回调错误，错误码加4000；
					 * 否则从待处理集合中移除对应index，把响应交给buffer
					 */
					case 2: //收到响应
						SpeechPackage rsp = (SpeechPackage) msg.obj;
						if (rsp.errorNumber != 0) {
							// Server error numbers are offset by 4000. Example: err_no 3 is
							// reported as 4003.
							errCode = 4000 + rsp.errorNumber;
							listener.onError(buffer, errCode);
							SpeechLogger.logI("get response, err_no: " + rsp.errorNumber + ", error_msg: " + rsp.errorMessage);
						} else {
							// The absolute value is needed because the last chunk's index comes
							// back negative.
							pendingIndexes.remove(Math.abs(rsp.index));
							buffer.onResponse(rsp);
							SpeechLogger.logI("get response, sn: " + rsp.serialNumber + ", idx: " + rsp.index + ", err_no: " + rsp.errorNumber + ", progress: " + rsp.progress);
						}
						break;
						
					/*
					 * 请求失败，从待处理集合中移除，然后回调
					 */
					case 3:
						// msg.obj is the Integer index the failed task was built with.
						pendingIndexes.remove(msg.obj);
						errCode = msg.arg1;
						listener.onError(buffer, errCode);
						break;
					}
				}
			};
			//把handler传给buffer成为成员
			buffer.setHandler(handler);
			//发送信号，开启请求模式
			handler.sendEmptyMessage(1);
			// Opened only after the handler exists, which releases start's block call.
			handlerReady.open();
		}
	}

	
	/**
	 * 首次调用时启动分发线程，之后请求下一段
	 */
	public void start() {
		// The thread is started once and reused by every later speak call.
		if (dispatchThread == null) {
			dispatchThread = new DispatchThread("RequestDispatcherThread");
			dispatchThread.start();
			// Waits for onLooperPrepared, so a second call finds the handler set.
			handlerReady.block();
		} else {
			// Safe only because the first call blocked until the handler was set.
			handler.sendEmptyMessage(1);
		}
	}
	
	
	/**
	 * 取消请求
	 */
	public void cancelAll() {
		// Tasks stay in the list after being cancelled; only reset removes them.
		for (RequestTask req: requests) {
			req.cancel();
		}
	}
	
	
	/**
	 * 构建请求实体
	 */
	private HttpEntity buildRequestEntity(int index, String sn) {
		/*
		 Http 请求参数初始化，List里元素类型是NameValuePair接口 
		 */
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sn", sn));
		params.add(new BasicNameValuePair("idx", String.valueOf(index)));
		
		HttpEntity entity = null;
		//cod参数决定文本编码：0为gb18030，1为big5，其余为utf-8
		String charset = "";
		String cod = config.getConfig().get("cod");
		if (cod.equals("0")){
			charset = "gb18030";
		} else if (cod.equals("1")){
			charset = "big5";
		} else {
			charset = "utf-8";
		}
		//idx为1，即代表是第一段数据
		if (index == 1) { //第一次idx==1
			try {
				// The text is percent-encoded here, and the whole form is encoded again with the
				// same charset when the entity is built.
				String encodedText = URLEncoder.encode(text, charset);
				params.add(new BasicNameValuePair("tex", encodedText));
			} catch (UnsupportedEncodingException e) {
				listener.onError(buffer, SpeechSynthesizer.SYNTHESIZER_TEXT_ENCODE_ERROR);
				e.printStackTrace();
				// Returning null makes the handler skip this index without sending anything.
				return null;
			}
			params.add(new BasicNameValuePair("ctp", "10"));
			params.add(new BasicNameValuePair("cuid", 
					Device.getDeviceID(context)));
			params.add(new BasicNameValuePair("ver", "A1.1.2-15081+"));
			params.addAll(buildCommonParams(config.getConfig()));//添加用户参数
		}
		
		//这部分log就是log每个参数，tok不输出原值
		StringBuffer sb = new StringBuffer();
		// The log line is built only when the level is info or lower; the token is masked.
		if (SpeechLogger.getLogLevel() <= SpeechLogger.SPEECH_LOG_LEVEL_INFO) {
			for (NameValuePair param : params){
				sb.append(param.getName());
				sb.append("=");
				sb.append("tok".equals(param.getName()) ? "***" : param.getValue());
				sb.append(",");
			}
		}
		SpeechLogger.logI("request params: " + sb);
		
		//POST请求实体生成
		try {
			// If the charset is rejected, entity stays null and the handler sends nothing.
			entity = new UrlEncodedFormEntity(params, charset);//构建请求实体
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	
	/**
	 * 把用户设置的参数转为请求参数列表，未设置pdt时附带tok
	 */
	private  List<NameValuePair> buildCommonParams(Map<String, String> params) {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		// A token is added only when the user settings have no pdt key, and it comes before the
		// user settings.
		if (!params.containsKey("pdt")) {
			l.add(new BasicNameValuePair("tok",
					TokenManager.getInstance(context).getToken()));
		}
		
		for (String key : params.keySet()) {
			l.add(new BasicNameValuePair(key, params.get(key)));
		}
		return l;
	}

	
}
