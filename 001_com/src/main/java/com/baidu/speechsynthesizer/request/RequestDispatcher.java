/*
 * Turns one text into a series of numbered form requests and routes their results, all on a single
 * HandlerThread whose handler serves three messages: 1 asks for the next chunk, 2 delivers a
 * parsed AudioChunk, and 3 reports a failed request. For message 1 the buffer picks a chunk index
 * that is not pending, buildEntity makes the POST body, and a RequestThread is started and
 * recorded. Each request thread posts message 2 or 3 back to the same handler. Successful chunks
 * go to the buffer, while errors end synthesis through the listener. setText must be called before
 * the first request, since only index 1 carries the text.
 */
package com.baidu.speechsynthesizer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.data.AudioDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.android.common.net.ConnectManager;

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
 * 负责请求的生成和分发的工作线程
 */
@SuppressWarnings("deprecation")
public class RequestDispatcher {
    private Context context;
    private SynthesizerParams params;
    /**
     * Created on the dispatcher thread in onLooperPrepared but read by start and cancelAll on the
     * caller's thread; volatile makes the new handler visible there. It stays null until the
     * looper is ready.
     */
    private volatile Handler handler;
    private DispatcherThread thread;
    private ArrayList<RequestThread> requestThreads;
    private String text;

    /**
     * Holds chunk indices that have been sent but not yet answered. It is passed to
     * buffer.findFreeIndex so the buffer does not pick an index already in flight.
     */
    private Set<Integer> pendingIndices;

    private AudioDataBuffer buffer;
    private DataListener listener;

    public RequestDispatcher(Context context, SynthesizerParams params, AudioDataBuffer buffer, DataListener listener) {
        this.context = context;
        this.params = params;
        this.buffer = buffer;
        this.listener = listener;

        reset();
    }

    /**
     * Clears the text, pending indices and threads. On any call after the first, it also cancels
     * every running request and drops queued messages through cancelAll before the list is
     * cleared.
     */
    public void reset() {
        text = "";
        if (pendingIndices == null) {
            pendingIndices = new TreeSet<Integer>();
        } else {
            pendingIndices.clear();
        }


        if (requestThreads == null) {
            requestThreads = new ArrayList<RequestThread>();
        } else {
            cancelAll();
            requestThreads.clear();
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    @SuppressWarnings("HandlerLeak")
    private class DispatcherThread extends HandlerThread {
        public DispatcherThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            handler = new Handler(getLooper()) {
                @Override
                @SuppressLint("NewApi")
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: // request the next chunk
                            Integer requestIndex = buffer.findFreeIndex(pendingIndices);

                            // A null entity means building failed, so nothing is started or
                            // recorded for this index.
                            HttpEntity entity = buildEntity(requestIndex.intValue(), buffer.getSessionId());
                            if (entity == null) {
                                break;
                            }

                            // The thread is built before the network check but started and
                            // recorded only when a network is connected. When offline, synthesis
                            // ends with a disconnect error and the index stays free.
                            RequestThread requestThread = new RequestThread(context, requestIndex, entity, handler, params.extras);
                            if (!ConnectManager.isNetworkConnected(context)) {
                                listener.onSynthesizeFinish(buffer, SpeechSynthesizer.SYNTHESIZER_ERROR_NETWORK_DISCONNECTED);
                                break;
                            }
                            requestThread.start();

                            requestThreads.add(requestThread);
                            pendingIndices.add(requestIndex);
                            break;
                        case 2: // a chunk arrived
                            AudioChunk audioChunk = (AudioChunk) msg.obj;
                            if (audioChunk.errNo != 0) {
                                // Server-side error numbers are reported offset by 3000, e.g.
                                // 502 as 3502.
                                listener.onSynthesizeFinish(buffer, 3000 + audioChunk.errNo);
                                SpeechLogger.logI("get response, err_no: " + audioChunk.errNo + ", error_msg: " + audioChunk.errMsg);
                                break;
                            }

                            // A negative index marks the final chunk, so the absolute value finds
                            // the pending entry; for example, -3 removes 3.
                            pendingIndices.remove(Math.abs(audioChunk.index));

                            if (audioChunk.index < 0) {
                                // For the final chunk, progress is set to the full text length,
                                // which marks all of the text as done.
                                audioChunk.progress = text.length();
                            }

                            buffer.onAudioData(audioChunk);

                            SpeechLogger.logI("get response, sn: " + audioChunk.sn + ", idx: " + audioChunk.index + ", err_no: " + audioChunk.errNo);
                            break;
                        case 3: // request failed
                            // RequestThread puts the chunk index in obj and the error code in arg1
                            // for this message.
                            pendingIndices.remove(msg.obj);
                            listener.onSynthesizeFinish(buffer, msg.arg1);
                            break;
                    }
                }
            };

            // The buffer receives the handler before the first request is posted.
            buffer.setHandler(handler);
            handler.sendEmptyMessage(1);
        }
    }

    public void start() {
        // The first call creates the looper thread, whose onLooperPrepared sends the first
        // request. Later calls reuse that looper and only post message 1, unless it is still
        // being prepared and sends that first request itself.
        if (thread == null) {
            thread = new DispatcherThread("RequestDispatcherThread");
            thread.start();
        } else if (handler != null) {
            //use to reuse the current thread
            handler.sendEmptyMessage(1);
        }
    }

    public void cancelAll() {
        // a queued answer or ask for the next chunk belongs to the cancelled request
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        for (RequestThread requestThread : requestThreads) {
            // Threads stay in the list after cancel; only reset clears it.
            requestThread.cancel();
        }
    }

    @SuppressWarnings("deprecation")
    private HttpEntity buildEntity(int index, String sessionId) {
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("sn", sessionId));
        formParams.add(new BasicNameValuePair("idx", String.valueOf(index)));

        UrlEncodedFormEntity request = null;
        String encoding = "";
        // The SynthesizerParams constructor seeds cod as "2", which selects utf-8; "0" selects
        // gb18030, "1" selects big5, and any other value selects utf-8.
        String cod = this.params.getSynthParams().get("cod");

        if (cod.equals("0")) {
            encoding = "gb18030";
        } else if (cod.equals("1")) {
            encoding = "big5";
        } else {
            encoding = "utf-8";
        }

        // Only index 1 carries the text, client fields and synthesis parameters; later requests
        // send just sn and idx, e.g. sn=<session>,idx=2.
        if (index == 1) { // first chunk

            try {
                // The text is URL-encoded in the chosen charset here, and the form entity then
                // encodes every value again with the same charset.
                formParams.add(new BasicNameValuePair("tex", URLEncoder.encode(text, encoding)));
            } catch (UnsupportedEncodingException e) {
                // The listener is told here, so the caller only sees null and skips the request.
                listener.onSynthesizeFinish(buffer, SpeechSynthesizer.SYNTHESIZER_UNSUPPORTED_ENCODING);
                e.printStackTrace();
                return request;
            }
            formParams.add(new BasicNameValuePair("ctp", "10"));
            formParams.add(new BasicNameValuePair("cuid", Device.getDeviceID(context)));
            formParams.add(new BasicNameValuePair("ver", TtsConfig.version));
            formParams.addAll(buildCommonParams(this.params.getSynthParams()));
        }
        // The parameter list is built into a string only when the log level is DEBUG or finer.
        if (SpeechLogger.getLogLevel() <= Log.DEBUG) {
            StringBuffer requestParams = new StringBuffer();
            for (NameValuePair param : formParams) {
                requestParams.append(param.getName());
                requestParams.append("=");
                // the token is not written to the log
                requestParams.append("tok".equals(param.getName()) ? "***" : param.getValue());
                requestParams.append(",");
            }
            SpeechLogger.logI("request params: " + requestParams);
        }
        try {
            // If this fails, the method returns null without telling the listener.
            request = new UrlEncodedFormEntity(formParams, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    private List<NameValuePair> buildCommonParams(Map<String, String> params) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        if (!params.containsKey("pdt")) {
            // 未指定pdt时携带token
            result.add(new BasicNameValuePair("tok", TokenManager.getInstance(context).getToken()));
        }
        // getSynthParams returns a copy, so nothing here changes the stored parameters. Keys
        // follow the HashMap's iteration order, not a fixed order.
        for (String key : params.keySet()) {
            result.add(new BasicNameValuePair(key, params.get(key)));
        }
        return result;
    }
}
