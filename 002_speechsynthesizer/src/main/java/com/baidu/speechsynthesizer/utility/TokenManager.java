/*
 * Keeps one process-wide access token and fetches it lazily by a client-credentials POST. getToken
 * sends a request only when no token is held and TtsConfig.tokenUrl is set, and the answer's
 * access_token is cached until resetToken. mApiKey and mSecretKey must be assigned before the
 * first getToken, because the form is built from them at request time. Any failure returns null
 * and caches nothing, so the next getToken tries again.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;

import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Holds the access token sent with requests that carry no product id. With none held, it asks the
 * token address (TtsConfig.tokenUrl) for one with the API key and secret key.
 */
public class TokenManager {

    /**
     * There is one shared instance. getInstance creates it on the first call, and the Context
     * passed in is never stored.
     */
    private static TokenManager instance;

    public String mApiKey;
    public String mSecretKey;
    private String token;

    private TokenManager(Context context) {
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        }
        return instance;
    }

    /**
     * Drops the token held, so the next getToken asks for a new one.
     */
    public synchronized void resetToken() {
        token = null;
    }

    /**
     * @return the token held, or a new one from the token address; null when none can be had
     */
    public synchronized String getToken() {
        // An empty tokenUrl means no request is ever made, and null is returned. A request that
        // failed leaves token null, so each call tries again.
        if (token == null && TtsConfig.tokenUrl.length() > 0) {
            token = requestToken();
        }
        return token;
    }

    private String requestToken() {
        HttpURLConnection connection = null;
        try {
            // Null keys are sent as empty strings, and both keys are URL-encoded so that
            // characters like & or = cannot break the form.
            String form = "grant_type=client_credentials&client_id="
                    + URLEncoder.encode(mApiKey == null ? "" : mApiKey, "utf-8") + "&client_secret="
                    + URLEncoder.encode(mSecretKey == null ? "" : mSecretKey, "utf-8");
            connection = (HttpURLConnection) new URL(TtsConfig.tokenUrl).openConnection();
            connection.setConnectTimeout(TtsConfig.connectTimeout);
            connection.setReadTimeout(TtsConfig.readTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("utf-8"));
            out.close();
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SpeechLogger.logE("token request refused: " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop reads until read returns -1 at the end of the stream. A read of 0 bytes
            // would also end it.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            in.close();
            // If the JSON lacks access_token, getString throws; the catch below then logs the
            // error and returns null.
            return new JSONObject(body.toString("utf-8")).getString("access_token");
        } catch (Exception e) {
            SpeechLogger.logE("token request failed: " + e);
            return null;
        } finally {
            // The connection is closed on every path, including the early null return and any
            // exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
