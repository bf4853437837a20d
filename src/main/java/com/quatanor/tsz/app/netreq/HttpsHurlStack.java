package com.quatanor.tsz.app.netreq;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.HttpsURLConnection;

/**
 * The HTTP stack of the app's Volley queues. Plain http goes through HttpURLConnection as usual;
 * https uses the platform's default socket factory, so certificates are checked against the
 * system trust store.
 */
public class HttpsHurlStack extends HurlStack {

    public HttpsHurlStack() {
        super(null, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
