/*
 * Stand-in for the MobileFirst client's WLResourceRequest: the real client needs a MobileFirst
 * server. This one sends the request by plain HTTP to the adapter path under the server that
 * the app's assets/mfpclient.properties names (wlServerProtocol, wlServerHost, wlServerPort,
 * wlServerContext, as <context>api/<path>) and tells the listener the outcome on its own thread.
 */
package com.worklight.wlclient.api;

import com.worklight.androidgap.api.WL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sends each request as plain HTTP with no authorization step, whereas the MobileFirst client
 * first obtains an access token for protected resources.
 */
public class WLResourceRequest {
    static final String SETTINGS = "mfpclient.properties";
    private static final int TIMEOUT_MILLIS = 30000;

    private final URI uri;
    private final String method;
    private final StringBuilder query = new StringBuilder();

    public WLResourceRequest(URI uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    public void setQueryParameter(String name, String value) {
        try {
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void send(final WLResponseListener listener) {
        new Thread(() -> {
            try {
                // The URI is always appended to the configured server's api path, whereas the
                // MobileFirst client also takes an absolute URL and calls it as given.
                HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + uri + query).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                int status = c.getResponseCode();
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                String text = in == null ? "" : read(in);
                c.disconnect();
                if (status >= 200 && status < 300) {
                    listener.onSuccess(new WLResponse(status, text));
                } else {
                    listener.onFailure(new WLFailResponse(status, text));
                }
            } catch (IOException e) {
                listener.onFailure(new WLFailResponse(0, e.toString()));
            }
        }, "WLResourceRequest").start();
    }

    private static String serverUrl() throws IOException {
        Properties p = new Properties();
        try (InputStream in = WL.getInstance().getContext().getAssets().open(SETTINGS)) {
            p.load(in);
        }
        String context = p.getProperty("wlServerContext", "/");
        return p.getProperty("wlServerProtocol") + "://" + p.getProperty("wlServerHost") + ":"
                + p.getProperty("wlServerPort") + context.replaceAll("/+$", "") + "/api";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
