/*
 * Performs one HTTP POST for one package index on an AsyncTask and reports the outcome to the
 * dispatcher's handler. doInBackground sends the form body to TtsConfig.url and parses either a
 * plain JSON reply or a multipart reply in which JSON metadata is followed by the audio bytes.
 * onPostExecute then sends REQUEST_SUCCESS with the parsed package, or REQUEST_FAILED with the
 * code in arg1 and the index as obj.
 */
package com.baidu.speechsynthesizer.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.SpeechSynthesizer;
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
 * 用于请求一个语音包
 * 
 */
public class SpeechPackageRequest extends AsyncTask<HttpEntity, Integer, Integer> {

    private Context context;
    private Handler requestHandler;
    /**
     * The requested index, used only when reporting a failure, since no package is parsed in that
     * case.
     */
    private Integer index;
    private SpeechPackage speechPackage;

    // response中的关键字
    private static final String KEY_SN = "sn";
    private static final String KEY_INDEX = "idx";
    private static final String KEY_ERROR_NO = "err_no";
    private static final String KEY_ERROR_MSG = "err_msg";

    /**
     * The JSON text most recently parsed, used in error logs; it stays "no response" if parsing
     * was never reached.
     */
    private String responseString = "no response";

    public SpeechPackageRequest(Context context, Integer index, Handler requestHandler) {
        this.context = context;
        this.index = index;
        this.requestHandler = requestHandler;
    }

    @Override
    protected Integer doInBackground(HttpEntity... params) {
        // 0: success; otherwise the HTTP status code or a 2xxx request error
        ProxyHttpClient httpClient = new ProxyHttpClient(context, new ConnectManager(context));
        HttpPost httpPost = new HttpPost(TtsConfig.url);
        httpPost.setEntity(params[0]);
        try {
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status is returned as the code itself, e.g. 503 reaches networkHandler as
            // SpeechError(503).
            if (statusCode != HttpStatus.SC_OK) {
                return statusCode;
            }
            HttpEntity resEntity = response.getEntity();
            String contentType = resEntity.getContentType().getValue();
            // Only an exact "application/json" content type takes the JSON path; every other type
            // is looked at for a multipart boundary.
            if (contentType.equals("application/json")) {
                speechPackage = resolveJSON(EntityUtils.toString(resEntity, "utf-8"));
            } else {
                final String boundaryKey = "boundary=";
                int boundaryMarker = contentType.indexOf(boundaryKey);
                // With no boundary, speechPackage stays null and is reported below as a parse
                // error.
                if (boundaryMarker >= 0) {
                    byte[] responseData = EntityUtils.toByteArray(resEntity);
                    String boundary = contentType.substring(boundaryMarker + boundaryKey.length());
                    speechPackage = resolveResponse(responseData, boundary);
                }
            }
            if (speechPackage == null) {
                SpeechLogger.logE("get bad response: " + responseString);
                return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;

            } else if (speechPackage.errorNumber == 0 && speechPackage.audioData == null) {
                SpeechLogger.logE("get bad response, please check server response");
                return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
            }
        } catch (ClientProtocolException e) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR;
        } catch (IOException e) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_CONNECT_ERROR;
        } catch (JSONException e) {
            SpeechLogger.logE("get bad response, expect json, get: " + responseString);
            return SpeechSynthesizer.SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR;
        } finally {
            // Runs on every path, including the early returns.
            httpClient.close();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // onPostExecute runs on the main thread and only posts to the dispatcher thread. A
        // cancelled task does not reach it, so it reports nothing.
        if (result == 0) {
            SpeechLogger.logD("request success!");
            sendMessage(RequestDispatcher.REQUEST_SUCCESS, speechPackage);
        } else {
            SpeechLogger.logE("request failed!");
            sendMessage(RequestDispatcher.REQUEST_FAILED, result, index);
        }
    }

    private void sendMessage(int what, Object obj) {
        requestHandler.sendMessage(requestHandler.obtainMessage(what, obj));
    }

    private SpeechPackage resolveResponse(byte[] responseData, String boundary) throws JSONException,
            UnsupportedEncodingException {
        // For boundary "abc" the separator is "--abc". The bytes between the first and second
        // separators are parsed as JSON, and those between the second and third become the audio.
        String separator = "--" + boundary;
        byte[] separatorData = separator.getBytes("utf-8");
        SpeechPackage speechPackage;
        int firstSeparatorMarker = CommonUtility.indexOf(responseData, separatorData, 0);
        if (firstSeparatorMarker < 0) {
            return null;
        }
        int secondSeparatorMarker = CommonUtility.indexOf(responseData, separatorData, firstSeparatorMarker
                + separatorData.length);
        if (secondSeparatorMarker < 0) {
            return null;
        }
        byte[] jsonData = CommonUtility.copyBytesOfRange(responseData, firstSeparatorMarker + separatorData.length,
                secondSeparatorMarker);
        speechPackage = resolveJSON(new String(jsonData, "utf-8"));
        int lastSeparatorMarker = CommonUtility.indexOf(responseData, separatorData, secondSeparatorMarker
                + separatorData.length);
        // Without a third separator, audioData stays null, and doInBackground rejects the reply
        // when err_no is 0.
        if (lastSeparatorMarker >= 0) {
            byte[] audioData = CommonUtility.copyBytesOfRange(responseData, secondSeparatorMarker
                    + separatorData.length, lastSeparatorMarker);
            speechPackage.audioData = audioData;
        }
        return speechPackage;
    }

    private SpeechPackage resolveJSON(String jsonString) throws JSONException {
        responseString = jsonString;
        SpeechPackage speechPackage = new SpeechPackage();
        JSONObject responseJSON = new JSONObject(jsonString);
        // On an error only err_no and err_msg are read; on success, sn and idx are read. A missing
        // key throws JSONException, which doInBackground turns into a parse error.
        if (Integer.valueOf(responseJSON.getString(KEY_ERROR_NO)) != 0) {
            speechPackage.errorNumber = responseJSON.getInt(KEY_ERROR_NO);
            speechPackage.errorMessage = responseJSON.getString(KEY_ERROR_MSG);
        } else {
            speechPackage.errorNumber = responseJSON.getInt(KEY_ERROR_NO);
            speechPackage.serialNumber = responseJSON.getString(KEY_SN);
            speechPackage.index = responseJSON.getInt(KEY_INDEX);
        }
        return speechPackage;

    }

    private void sendMessage(int what, int arg1, Object obj) {
        requestHandler.sendMessage(requestHandler.obtainMessage(what, arg1, 0, obj));
    }
}
