/*
 * Fetches audio packages over HTTP one index at a time and feeds them to SpeechDataOrganizer, on a
 * HandlerThread of its own. Once startDispatch starts the thread, its handler processes three
 * messages in order. REQUEST_NEXT_PACKAGE asks the organizer for the next missing index, builds
 * the form body and launches a SpeechPackageRequest. REQUEST_SUCCESS and REQUEST_FAILED come back
 * from those tasks; they update requestingIndices and report to networkHandler with what 0 for new
 * audio, 1 for a server or text-encoding error, or 2 for a failed request. The organizer posts
 * REQUEST_NEXT_PACKAGE again as playback catches up, so packages are pulled on demand.
 */
package com.baidu.speechsynthesizer.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechDataOrganizer;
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
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 负责向服务器请求语音合成数据，维护正在请求的语音包索引。
 */
public class RequestDispatcher {

    /**
     * Every request launched since the last reset, so cancelAllRequests can reach all of them.
     */
    private ArrayList<SpeechPackageRequest> requestList;
    private Context context;
    private SpeechSynthesizerConfig config;
    private String textToSynthesize;

    private Handler requestHandler;
    private Handler networkHandler;
    private SpeechDataOrganizer dataOrganizer;

    /**
     * Indices currently in flight. They are passed to getNextIndex so the same index is not
     * requested twice, and removed on a successful reply or on failure.
     */
    private Set<Integer> requestingIndices;// idx正在请求的数据

    private RequestDispatcherThread requestDispatcherThread;
    /** Counted down by onLooperPrepared once requestHandler is set. */
    private final CountDownLatch requestHandlerReady = new CountDownLatch(1);

    /**
     * Message codes for requestHandler; SpeechDataOrganizer also sends REQUEST_NEXT_PACKAGE.
     */
    public static final int REQUEST_NEXT_PACKAGE = 1;
    public static final int REQUEST_SUCCESS = 2;
    public static final int REQUEST_FAILED = 3;

    public RequestDispatcher(Context context, SpeechSynthesizerConfig config, SpeechDataOrganizer dataOrganizer,
            Handler networkHandler) {
        this.context = context;
        this.config = config;
        this.networkHandler = networkHandler;
        this.dataOrganizer = dataOrganizer;
        reset();
    }

    @SuppressLint("NewApi")
    public void reset() {
        textToSynthesize = "";
        if (requestingIndices == null) {
            requestingIndices = new TreeSet<Integer>();
        } else {
            requestingIndices.clear();
        }
        if (requestList == null) {
            requestList = new ArrayList<SpeechPackageRequest>();
        } else {
            // Requests are cancelled before the list is cleared, since a cleared list no longer
            // reaches running tasks.
            cancelAllRequests();
            requestList.clear();
        }
    }

    public void setText(String text) {
        textToSynthesize = text;
    }

    private class RequestDispatcherThread extends HandlerThread {

        public RequestDispatcherThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            requestHandler = new Handler(getLooper()) {

                @SuppressLint("NewApi")
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case REQUEST_NEXT_PACKAGE:
                            // For example, with packages 1 and 2 stored and 3 in flight, this
                            // yields 4.
                            Integer nextIndex = dataOrganizer.getNextIndex(requestingIndices);
                            SpeechPackageRequest request = new SpeechPackageRequest(context, nextIndex,
                                    requestHandler);
                            HttpEntity requestParams = generateRequestEntity(nextIndex,
                                    dataOrganizer.getSerialNumber());
                            // This is null when the text or the form cannot be encoded. The index
                            // is then not marked in flight, and the text error was already
                            // reported in generateRequestEntity.
                            if (requestParams == null) {
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // The thread pool lets several package requests run at once,
                                // unlike the serial executor used for decoding.
                                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);
                            } else {
                                request.execute(requestParams);
                            }

                            requestList.add(request);
                            requestingIndices.add(nextIndex);
                            break;

                        case REQUEST_SUCCESS:
                            SpeechPackage speechPackage = (SpeechPackage) msg.obj;
                            // Server error codes are shifted by 4000 before they are reported,
                            // e.g. err_no 501 becomes 4501, and the package never reaches the
                            // organizer.
                            if (speechPackage.errorNumber != 0) {
                                networkHandler.sendMessage(networkHandler.obtainMessage(1,
                                        new SpeechError(speechPackage.errorNumber + 4000, speechPackage.errorMessage)));
                                SpeechLogger.logI("get response, err_no: " + speechPackage.errorNumber + ", error_msg: "
                                        + speechPackage.errorMessage);
                            } else {
                                // The final package carries a negative index, while
                                // requestingIndices holds the positive one.
                                requestingIndices.remove(Math.abs(speechPackage.index));
                                dataOrganizer.addSpeechPackage(speechPackage);
                                networkHandler.sendMessage(networkHandler.obtainMessage(0));
                                SpeechLogger.logI("get response, sn: " + speechPackage.serialNumber + ", idx: "
                                        + speechPackage.index + ", err_no: " + speechPackage.errorNumber);
                            }
                            break;

                        case REQUEST_FAILED:
                            // msg.obj is the boxed index that SpeechPackageRequest attaches, and
                            // arg1 holds the HTTP status or request error code.
                            requestingIndices.remove(msg.obj);
                            networkHandler.sendMessage(networkHandler.obtainMessage(2,
                                    new SpeechError(msg.arg1)));
                            break;
                    }
                }

            };
            // The organizer gets the handler before the first request, so getAvailableBytes can
            // ask for more packages.
            dataOrganizer.setRequestHandler(requestHandler);
            requestHandler.sendEmptyMessage(REQUEST_NEXT_PACKAGE);
            // Counted down last, so a waiting startDispatch returns only after the handler is
            // assigned and the first request is queued.
            requestHandlerReady.countDown();

        }

    }

    public void startDispatch() {
        // The first call starts the thread, whose onLooperPrepared sends the first request, and
        // waits until it has set requestHandler. Later calls post to its handler directly.
        if (requestDispatcherThread == null) {
            requestDispatcherThread = new RequestDispatcherThread("RequestDispatcherThread");
            requestDispatcherThread.start();
            try {
                // Blocks the caller until onLooperPrepared has run, so requestHandler is set for
                // later calls. If interrupted, it restores the interrupt flag and returns.
                requestHandlerReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            requestHandler.sendEmptyMessage(REQUEST_NEXT_PACKAGE);
        }

    }

    public void cancelAllRequests() {
        // a queued answer or ask for the next piece belongs to the cancelled request
        if (requestHandler != null) {
            // A null token removes every queued message, including results that have not been
            // handled yet.
            requestHandler.removeCallbacksAndMessages(null);
        }
        for (SpeechPackageRequest request : requestList) {
            request.cancel(true);
        }
    }

    /**
     * Only index 1 carries the text, the fixed fields and all config parameters; later indices
     * send just sn and idx.
     */
    private HttpEntity generateRequestEntity(int index, String serialNumber) {
        UrlEncodedFormEntity entity = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sn", serialNumber));
        params.add(new BasicNameValuePair("idx", String.valueOf(index)));

        String textEncode = "";
        String textEncodeParamValue = config.getConfig().get("cod");
        // cod "0" maps to gb18030 and "1" to big5; anything else, including the default "2", maps
        // to utf-8. The same charset is used again for the form entity.
        if (textEncodeParamValue.equals("0")) {
            textEncode = "gb18030";
        } else if (textEncodeParamValue.equals("1")) {
            textEncode = "big5";
        } else {
            textEncode = "utf-8";
        }

        if (index == 1) {
            try {
                params.add(new BasicNameValuePair("tex", URLEncoder.encode(textToSynthesize, textEncode)));
            } catch (UnsupportedEncodingException e) {
                networkHandler.sendMessage(networkHandler.obtainMessage(1, new SpeechError(SpeechSynthesizer.SYNTHESIZER_TEXT_ENCODE_ERROR)));
                e.printStackTrace();
                return null;
            }
            params.add(new BasicNameValuePair("ctp", "10"));
            params.add(new BasicNameValuePair("cuid", Device.getDeviceID(context)));
            params.add(new BasicNameValuePair("ver", "1.0.0"));
            // Config entries come after the fixed fields, in the map's iteration order.
            params.addAll(convertMapToNVPList(config.getConfig()));
        }

        StringBuffer paramsString = new StringBuffer();
        // The parameter string is built only at debug level or above; otherwise an empty string is
        // logged.
        if (SpeechLogger.getLogLevel() >= SpeechLogger.SPEECH_LOG_LEVEL_DEBUG) {
            for (NameValuePair nvp : params) {
                paramsString.append(nvp.getName());
                paramsString.append("=");
                // the access token is not written to the log
                paramsString.append("tok".equals(nvp.getName()) ? "***" : nvp.getValue());
                paramsString.append(",");
            }
        }
        SpeechLogger.logI("request params: " + paramsString);

        try {
            entity = new UrlEncodedFormEntity(params, textEncode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;

    }

    private List<NameValuePair> convertMapToNVPList(Map<String, String> config) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // A token is sent only when no pdt key is set, so after setParam("pdt", ...) no tok field
        // goes out.
        if (!config.containsKey("pdt")) {
            params.add(new BasicNameValuePair("tok", TokenManager.getInstance(context).getToken()));
        }
        for (String key : config.keySet()) {
            params.add(new BasicNameValuePair(key, config.get(key)));
        }
        return params;
    }
}
