/*
 * Sends one POST of a prepared form entity to TtsConfig.url on its own thread and turns the reply
 * into an AudioChunk. run calls performRequest, which maps each outcome to an int: 0 for a usable
 * chunk, -1 for a request cut short by cancel, and any other value for an error code. On 0 the
 * chunk goes to the handler as message 2; on an error the code and chunk index go as message 3; on
 * -1 nothing is posted. The optional callback then receives the same code, except after a cancel.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个请求对应的结果是一个AudioChunk，也对应一个RequestThread来处理此请求的网络IO
 */
public class RequestThread extends Thread {
    /**
     * Holds the last text passed to parseJson; it is used only in log lines about the response.
     */
    private String responseText = "no response";

    private HttpPost request;
    private Handler handler;
    private AudioChunk result;
    /**
     * Set by cancel from another thread; the catch blocks read it to tell an abort apart from a
     * real network failure.
     */
    private boolean cancelled;
    private Context context;
    private Integer index;
    private ResultCallback callback;
    private Bundle extras;

    /**
     * Called on the request thread after the handler message is posted, with 0 or an error code;
     * it is never called for a cancelled request.
     */
    public interface ResultCallback {
        void onResult(int errorCode);
    }

    public RequestThread(Context context, Integer requestIndex, HttpEntity httpEntity, Handler mHandler, Bundle extras) {
        this.context = context;
        index = requestIndex;
        request = new HttpPost(TtsConfig.url);
        SpeechLogger.logD("server url is " + TtsConfig.url);
        request.setEntity(httpEntity);
        this.handler = mHandler;
        this.extras = extras;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        int err_code = performRequest();

        // 已被取消的请求的结果状态是不可知的,直接忽略
        if (err_code == -1) {
            return;
        }

        if (err_code == 0) {
            SpeechLogger.logD("request success!");
            sendMessage(2, result);
        } else {
            SpeechLogger.logE("request failed!");
            sendMessage(3, err_code, index);
        }
        if (callback != null) {
            callback.onResult(err_code);
        }
    }

    /**
     * @return 0 success
     * -1 request cancelled
     * others error code
     */
    private int performRequest() {
        HttpResponse response;
        ProxyHttpClient client = new ProxyHttpClient(context, new ConnectManager(context));

        // Both timeouts can be overridden through the extras Bundle; absent keys fall back to the
        // TtsConfig values.
        int connection_timeout = TtsConfig.connectTimeout;
        if (extras != null) {
            connection_timeout = extras.getInt("com.baidu.tts.connection.timeout", TtsConfig.connectTimeout);
        }
        HttpConnectionParams.setConnectionTimeout(client.getParams(), connection_timeout);
        int read_timeout = TtsConfig.writeTimeout;
        if (extras != null) {
            read_timeout = extras.getInt("com.baidu.tts.so.timeout", TtsConfig.writeTimeout);
        }
        HttpConnectionParams.setSoTimeout(client.getParams(), read_timeout);
        try {
            response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status == null) {
                SpeechLogger.logE("getStatusLine null");
                // 3997, 3998 and 3999 are local codes for a reply that lacks its status line,
                // entity or content type.
                return 3997;
            }
            int stateCode = status.getStatusCode();
            if (stateCode != HttpStatus.SC_OK) {
                // Any HTTP status other than 200 is returned as the error code itself, e.g. 404.
                return stateCode;
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                SpeechLogger.logE("getEntity null");

                return 3998;
            }
            Header ct = entity.getContentType();
            if (ct == null) {
                SpeechLogger.logE("getContentType null");
                return 3999;
            }

            // The content type must equal this string exactly; a value with a parameter such as a
            // charset suffix is parsed as multipart.
            if (ct.getValue().equals("application/json")) {
                result = parseJson(EntityUtils.toString(entity, "utf-8"));
                SpeechLogger.logD("get response with errorcode: " + responseText);

            } else {
                // A body that is not JSON is split on the boundary into a JSON header followed by
                // the audio bytes.
                result = parseMultipart(EntityUtils.toByteArray(entity), "--BD**TTS++LIB");
                SpeechLogger.logD("get response with audio: " + responseText);
            }

            if (result == null) {
                SpeechLogger.logE("get bad response: " + responseText);
                return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
            }

            // A chunk counts as a success when it carries a server error, which the dispatcher
            // reports as 3000 plus err_no, or when it carries audio. A chunk with neither falls
            // through to the parse error at the end.
            if (result.errNo != 0 || result.data != null) {
                return 0;
            } else {
                SpeechLogger.logE("get bad response, please check server response");
            }
        } catch (ConnectTimeoutException e) {
            // cancel aborts the HttpPost, which shows up here as one of these exceptions; if
            // cancelled is set, the result is -1 so run posts nothing.
            if (cancelled) {
                return -1;
            } else {
                SpeechLogger.logE("ConnectTimeoutException");
                return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECTION_TIMEOUT;
            }
        } catch (SocketTimeoutException e) {
            if (cancelled) {
                return -1;
            }
            SpeechLogger.logE("SocketTimeoutException");
            return SpeechSynthesizer.SYNTHESIZER_ERROR_CANNOT_CONNECT_TO_SERVER;
        } catch (IOException e) {
            if (cancelled) {
                return -1;
            }
            SpeechLogger.logE("IOException type: " + e.getClass());
            // For any other I/O failure, the network state decides between a connect error and a
            // disconnect error.
            if (ConnectManager.isNetworkConnected(context)) {
                return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR;
            } else {
                return SpeechSynthesizer.SYNTHESIZER_ERROR_NETWORK_DISCONNECTED;
            }
        } catch (JSONException e) {
            SpeechLogger.logE("get bad response, expect json, get: " + responseText);

            return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
        } finally {
            // The client is closed on every path, including the early returns inside the try.
            client.close();
        }

        return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;

    }

    public void cancel() {
        cancelled = true;
        // abort makes a blocked execute throw, so the request thread leaves performRequest
        // promptly.
        request.abort();
    }

    /**
     * Messages are dropped silently when no handler was given.
     */
    private void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    private void sendMessage(int what, int arg1, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0, obj));
        }
    }

    /**
     * The real marker is "--" followed by the given boundary. The JSON lies between the first and
     * second markers; if either of those markers is missing, the method returns null, which
     * performRequest reports as a parse error.
     */
    private AudioChunk parseMultipart(byte[] responseData, String boundary)
            throws JSONException, UnsupportedEncodingException {
        String boundaryString = "--" + boundary;
        byte[] boundaryData = boundaryString.getBytes("utf-8");

        int firstSeparatorMarker = CommonUtility.indexOf(responseData, boundaryData, 0);
        if (firstSeparatorMarker < 0) {
            SpeechLogger.logE("firstSeparatorMarker ＝ " + firstSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(responseData));
            SpeechLogger.logE("boundary ＝ " + boundary);
            return null;
        }

        int secondSeparatorMarker = CommonUtility.indexOf(responseData, boundaryData, firstSeparatorMarker + boundaryData.length);
        if (secondSeparatorMarker < 0) {
            SpeechLogger.logE("secondSeparatorMarker ＝ " + secondSeparatorMarker);
            SpeechLogger.logE("responseData ＝ " + new String(responseData));
            SpeechLogger.logE("boundary ＝ " + boundary);
            return null;
        }

        byte[] json = CommonUtility.copyBytesOfRange(responseData, firstSeparatorMarker + boundaryData.length, secondSeparatorMarker);
        String jsonString = new String(json, "utf-8");
        AudioChunk chunk = parseJson(jsonString);

        int thirdSeparatorMarker = CommonUtility.indexOf(responseData, boundaryData, secondSeparatorMarker + boundaryData.length);
        // Without a third marker the chunk has no audio, so performRequest rejects it unless it
        // holds a server error.
        if (thirdSeparatorMarker >= 0) {
            // the audio between the 2nd & 3rd boundary
            byte[] audio = CommonUtility.copyBytesOfRange(responseData, secondSeparatorMarker + boundaryData.length, thirdSeparatorMarker);
            chunk.data = audio;
        }

        return chunk;
    }

    private AudioChunk parseJson(String jsonString) throws JSONException {
        // Saved before parsing so that the log line for a JSONException can show the bad text.
        responseText = jsonString;

        AudioChunk result = new AudioChunk();
        JSONObject json_object = new JSONObject(jsonString);
        // A non-zero err_no fills only errNo and errMsg. A zero err_no fills sn, idx and percent,
        // where a missing percent defaults to 0 and only triggers a warning. A missing required
        // field throws JSONException, which performRequest turns into a parse error.
        if (Integer.valueOf(json_object.getString("err_no")) != 0) {
            result.errNo = json_object.getInt("err_no");
            result.errMsg = json_object.getString("err_msg");
        } else {
            result.errNo = json_object.getInt("err_no");
            result.sn = json_object.getString("sn");
            result.index = json_object.getInt("idx");
            result.progress = json_object.optInt("percent", 0);
            if (result.progress <= 0) {
                SpeechLogger.logW("server progress may be wrong: 0");
            }
        }

        return result;
    }
}
