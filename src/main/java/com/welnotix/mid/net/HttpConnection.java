/*
 * Wraps one HttpURLConnection for a single request, which runs through its methods in order. A
 * constructor opens the connection with timeouts set and caching off, and setMethod and setParams
 * prepare the request. setCertificates optionally installs a socket factory that trusts only the
 * given base64 certificates. execute sends the request and turns the HTTP status or an exception
 * into an ErrorCode, and readResponse then reads the body. The method, parameters and socket
 * factory only take effect if set before execute connects. disconnect releases the connection and
 * nulls the field, and failures are logged through Logger2 and reported as return values rather
 * than thrown.
 */
package com.welnotix.mid.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.welnotix.mid.ConnectSetup;
import com.welnotix.mid.cert.MidClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

public final class HttpConnection {
    /**
     * In milliseconds; used as both the connect and the read timeout by the first constructor and
     * for the MID type.
     */
    public final int timeout = 10000;
    public HttpURLConnection connection;
    public String requestParams = "";

    /**
     * normal connection
     *
     * @param setup ConnectSetup
     * @param method connect method POST/GET
     */
    public HttpConnection(ConnectSetup setup, String method) {
        // For GET the encoded parameters go into the query string. For any other method the URL
        // stays bare, and execute writes the parameters as the body only when the method is POST.
        String params = encodeParams(setup.params);

        if ("GET".equals(method) && !TextUtils.isEmpty(params)) {
            this.connection = openConnection(setup.url + "?" + params, this.timeout);
        } else {
            this.connection = openConnection(setup.url, this.timeout);
        }

        this.setMethod(method);
        this.requestParams = params;
    }

    /**
     * twid / AAA / MID server connection
     * MID uses the default timeout, other types use the configured one
     *
     * @param url  url
     * @param type connect type, MID / AAA
     */
    public HttpConnection(String url, String type) {

        // Type "MID" uses the fixed 10-second timeout and any other type uses
        // MidClient.connTimeoutMs. No method is set here, so HttpURLConnection's default GET
        // applies until setMethod is called.
        this.connection = type.equals("MID") ?
                openConnection(url, this.timeout) :
                openConnection(url, MidClient.connTimeoutMs);
    }

    /**
     * create the HttpConnection object
     *
     * @param url     http url
     * @param timeout connect timeout
     * @return HttpURLConnection
     */
    public static HttpURLConnection openConnection(String url, int timeout) {
        HttpURLConnection conn = null;

        try {
            // Any failure, such as a malformed URL, is only logged, and the method then returns
            // null.
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");

        } catch (Exception e) {
            Logger2.logErrorMessage("create connect object failed: " + e.toString());
        }

        return conn;
    }

    /**
     * load pin check keystore
     *
     * @return the keystore with the given certificates added
     */
    public static KeyStore loadCertificates(KeyStore keyStore, String[] b64Cert) {

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            // Aliases are "ca0", "ca1" and so on by array position. If one entry fails to decode
            // or parse, the loop stops there and the store keeps only the earlier certificates.
            for (int i = 0; i < b64Cert.length; i++) {
                byte[] certByte = Base64.decode(b64Cert[i], Base64.DEFAULT);
                ByteArrayInputStream in = new ByteArrayInputStream(certByte);
                Certificate certificate;
                try (InputStream bufferedIn = new BufferedInputStream(in)) {
                    certificate = certificateFactory.generateCertificate(bufferedIn);
                }
                keyStore.setCertificateEntry("ca" + i, certificate);
            }
        } catch (Exception e) {
            Logger2.logErrorMessage("generate keystore failed: " + e.toString());
        }
        return keyStore;
    }

    /**
     * encode parameter
     *
     * @param params request parameters
     * @return encoded parameter
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();

        try {
            if (params.isEmpty()) {
                return "";
            }

            for (String key : params.keySet()) {
                // Example: {a="1 2", b="x"} encodes to "a=1+2&b=x", in the order the map iterates
                // its keys.
                sb.append(URLEncoder.encode(key, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(params.get(key), "UTF-8"))
                        .append("&");
            }

            // Drops the trailing "&"; the empty-map return above keeps this from running on an
            // empty builder.
            sb.setLength(sb.length() - 1);

        } catch (Exception e) {
            // A null map returns "", and a null value makes URLEncoder throw, so the partly built
            // string, still ending in "&", is returned.
            Logger2.wtf("convert map failed: " + e.toString());
        }

        return sb.toString();
    }

    /**
     * set connect method
     *
     * @param connMethod connect method POST/GET
     */
    public final HttpConnection setMethod(String connMethod) {
        try {

            // The method must be set before execute connects. An unknown method name throws
            // ProtocolException, which is logged and leaves the previous method in place.
            this.connection.setRequestMethod(connMethod);

            switch (this.connection.getRequestMethod()) {
                case "POST":
                    // POST needs doOutput so that execute can call getOutputStream to write the
                    // body.
                    this.connection.setDoOutput(true);
                    break;
                case "GET":
                    this.connection.setDoInput(true);
                    break;
                default:
                    break;
            }
        } catch (ProtocolException e) {
            Logger2.logErrorMessage("set method failed: " + e.toString());
        }

        return this;
    }

    /**
     * enter parameter
     *
     * @param params parameter
     * @return HttpConnection
     */
    public final HttpConnection setParams(Map<String, String> params) {
        // Replaces any parameters from the constructor. execute sends them only as a POST body, so
        // for GET they never reach the URL.
        this.requestParams = HttpConnection.encodeParams(params);
        return this;
    }

    /**
     * execute connection
     */
    public final ErrorCode execute() {
        try {
            this.connection.connect();
            Logger2.logDebug("Connection", this.connection.getRequestMethod() + " " + this.connection.getURL());
            Logger2.logDebug("Connection", "param:" + this.requestParams);
            // A GET, or a POST with empty parameters, sends no body.
            if ("POST".equals(this.connection.getRequestMethod()) && !TextUtils.isEmpty(this.requestParams)) {
                OutputStream out = new BufferedOutputStream(this.connection.getOutputStream());
                out.write(this.requestParams.getBytes());
                out.flush();
                out.close();
            }

            int state = this.connection.getResponseCode();

            Logger2.logDebug("Connection", "http state code:" + state);

            // Any status other than 200, including other 2xx codes, becomes an exception so that
            // the generic handler below reports it.
            if (state != 200) {

                InputStream sr = this.connection.getErrorStream();
                String errMsg = "";

                try (Scanner s = new Scanner(sr)) {
                    // The \Z delimiter makes next() return the whole error body as one token. A
                    // null error stream or an empty body also throws and ends in the same handler.
                    s.useDelimiter("\\Z");
                    errMsg = s.next();
                }

                throw new Exception("server response: " + state + errMsg);

            }
            return ErrorCode.SUCCESS;
        } catch (SocketTimeoutException e) {
            Logger2.logDebug("Connection", "timeout");
            return ErrorCode.MID_PORTAL_TIMEOUT;
        } catch (Exception e) {
            Log.e("TAG", "connect Exception: " + e.toString());
            Logger2.logErrorMessage("connect Exception: " + e.toString());
            return ErrorCode.withPrefix(ErrorCode.ENV_GEN_CONNECTION_ERR);
        }

    }

    /**
     * set certificate
     *
     * @param b64Cert String[]
     */
    public final ErrorCode setCertificates(String[] b64Cert) {
        try {
            if (b64Cert == null) {
                Logger2.logErrorMessage("cert is empty");
                throw new Exception("b64Cert is null");
            }
            // With MidClient.noSslFactory, the certificates become anchors for a default-algorithm
            // TrustManagerFactory; otherwise TlsSocketFactory wraps PinnedTrustManager and adds
            // TLSv1.1 and TLSv1.2 to each socket. Either path casts to HttpsURLConnection, which
            // needs an https URL. Any failure, including a null array, returns ENV_SET_TLS_ERR
            // through withPrefix.
            if (MidClient.noSslFactory) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);

                SSLContext ctx = SSLContext.getInstance("TLS");

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(loadCertificates(keyStore, b64Cert));
                ctx.init(null, tmf.getTrustManagers(), null);
                ((HttpsURLConnection) this.connection).setSSLSocketFactory(ctx.getSocketFactory());
            } else {
                JSONArray jsonArray = new JSONArray(Arrays.asList(b64Cert));
                TlsSocketFactory tlsSocketFactory =
                        new TlsSocketFactory(jsonArray);
                ((HttpsURLConnection) this.connection).setSSLSocketFactory(tlsSocketFactory);

            }
            return ErrorCode.SUCCESS;
        } catch (Exception e) {
            Log.e("Connection", "setCert Exception: " + e.toString());
            return ErrorCode.withPrefix(ErrorCode.ENV_SET_TLS_ERR);
        }
    }

    /**
     * disconnect
     */
    public final void disconnect() {
        // A second call finds the field already null and skips the disconnect.
        if (this.connection != null) {
            this.connection.disconnect();
        }
        this.connection = null;
    }

    /**
     * read server response
     *
     * @return response string
     */
    public final String readResponse() {
        try {
            StringBuilder sb = new StringBuilder();

            // Lines are joined without their line breaks, decoded with the platform default
            // charset. Any read failure returns "", which looks the same as an empty body.
            BufferedReader in = new BufferedReader(new InputStreamReader(this.connection.getInputStream()));

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            in.close();

            return sb.toString();

        } catch (Exception e) {
            Logger2.logErrorMessage("get content failed: " + e.toString());
        }

        return "";
    }
}
