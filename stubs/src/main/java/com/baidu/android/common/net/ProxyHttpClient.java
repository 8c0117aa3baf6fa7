package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for the HTTP client of the same name, which can't be had here: a plain Apache
 * HttpClient for the given context, whose close() releases its connections.
 */
@SuppressWarnings("deprecation")
public class ProxyHttpClient extends DefaultHttpClient {

    public ProxyHttpClient(Context context, ConnectManager connectManager) {
        super();
    }

    @Override
    public void close() {
        getConnectionManager().shutdown();
    }
}
