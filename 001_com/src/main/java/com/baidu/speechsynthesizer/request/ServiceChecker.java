/*
 * Probes the synthesis server with a one-character request. The request carries the same fixed
 * fields as a synthesis request, plus every parameter in SynthesizerParams, and goes out as a
 * UTF-8 form POST with the timeouts from TtsConfig. The answer counts as usable only when it is a
 * multipart body whose second part, between its second and third boundary, is not empty. Any
 * failure, from a missing network to an exception, gives false. The call blocks on the network, so
 * it must not run on the main thread.
 */
package com.baidu.speechsynthesizer.request;

import android.content.Context;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Tells whether the speech server can synthesize now, by asking it for one character.
 */
@SuppressWarnings("deprecation")
public class ServiceChecker {
    private Context context;

    public ServiceChecker(Context context) {
        this.context = context;
    }

    /**
     * @return true when the network is up and the server answers a one-character request built
     *         from these parameters with audio
     */
    public boolean isServiceAvailable(SynthesizerParams params) {
        // With no network, no request is made at all.
        if (!ConnectManager.isNetworkConnected(context)) {
            return false;
        }
        Map<String, String> synthParams = params.getSynthParams();
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // A fresh serial number for each probe.
        form.add(new BasicNameValuePair("sn", CommonUtility.generateSerialNumber()));
        // idx 1 asks for the first chunk, which is all the probe needs.
        form.add(new BasicNameValuePair("idx", "1"));
        // an ASCII character reads the same in every text encoding the server takes
        form.add(new BasicNameValuePair("tex", "a"));
        form.add(new BasicNameValuePair("ctp", "10"));
        form.add(new BasicNameValuePair("cuid", Device.getDeviceID(context)));
        form.add(new BasicNameValuePair("ver", TtsConfig.version));
        // The token is only sent when the parameters carry no pdt.
        if (!synthParams.containsKey("pdt")) {
            form.add(new BasicNameValuePair("tok", TokenManager.getInstance(context).getToken()));
        }
        // Added after the fixed fields, so every synthesis parameter the caller set goes into the
        // probe too.
        for (String key : synthParams.keySet()) {
            form.add(new BasicNameValuePair(key, synthParams.get(key)));
        }

        // The client is closed in the finally block, whichever way the check ends.
        ProxyHttpClient client = new ProxyHttpClient(context, new ConnectManager(context));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TtsConfig.connectTimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), TtsConfig.readTimeout);
        try {
            HttpPost request = new HttpPost(TtsConfig.url);
            request.setEntity(new UrlEncodedFormEntity(form, "utf-8"));
            HttpResponse response = client.execute(request);
            // A non-200 status, or a body without a content type, means no audio can follow.
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null
                    || response.getEntity().getContentType() == null) {
                return false;
            }
            // Audio stands between the second and the third separator of a multipart answer.
            String type = response.getEntity().getContentType().getValue();
            // Without a boundary the answer is not multipart and cannot hold audio.
            int boundary = type.indexOf("boundary=");
            if (boundary < 0) {
                return false;
            }
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            // The separator is "--" followed by everything after "boundary=" in the content type;
            // for boundary=abc it is "--abc".
            byte[] separator = ("--" + type.substring(boundary + "boundary=".length())).getBytes("utf-8");
            int first = CommonUtility.indexOf(body, separator, 0);
            int second = first < 0 ? -1 : CommonUtility.indexOf(body, separator, first + separator.length);
            int third = second < 0 ? -1 : CommonUtility.indexOf(body, separator, second + separator.length);
            // For example, with the second separator at 100 and a separator length of 5, the third
            // must start after byte 105, so at least one byte lies between them. A missing
            // separator gives -1 and so false.
            return third > second + separator.length;
        } catch (Exception e) {
            SpeechLogger.logE("service check failed: " + e);
            return false;
        } finally {
            client.close();
        }
    }
}
