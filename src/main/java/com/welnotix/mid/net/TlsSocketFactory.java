/*
 * Builds an SSL socket factory whose TLS context trusts only what PinnedTrustManager accepts.
 * Every socket it creates passes through enableTlsProtocols before being returned. Cipher suite
 * queries and socket creation are delegated to that context's factory, so only the enabled
 * protocol list differs from it. HttpConnection.setCertificates installs this factory when
 * MidClient.noSslFactory is false.
 */
package com.welnotix.mid.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;

public final class TlsSocketFactory extends SSLSocketFactory {


    /**
     * The socket factory of the context built in the constructor; every override forwards to it.
     */
    public SSLSocketFactory delegate;


    public TlsSocketFactory(JSONArray b64) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the pinned trust manager is supplied; the null key manager and random source are
        // left to the provider defaults.
        context.init(null, new TrustManager[]{new PinnedTrustManager(b64)}, null);
        delegate = context.getSocketFactory();
    }

    /**
     * enable TLSv1.1 / TLSv1.2 on SSL sockets (API 16 and above)
     */
    public static Socket enableTlsProtocols(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] protocols = sslSocket.getEnabledProtocols();
            // Below API 16 the enabled list is written back unchanged; from API 16 onward, TLSv1.1
            // and TLSv1.2 are appended if absent. Null and non-SSL sockets are returned untouched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                sslSocket.setEnabledProtocols(protocols);
            } else {
                sslSocket.setEnabledProtocols(addTlsProtocols(protocols));
            }
        }
        return socket;
    }

    /**
     * add TLSv1.1 and TLSv1.2 when missing
     */
    public static String[] addTlsProtocols(String[] enabledProtocols) {
        // Example: ["TLSv1"] becomes ["TLSv1", "TLSv1.1", "TLSv1.2"], while a list that already
        // holds both comes back with the same contents and order, so nothing is duplicated.
        List<String> newEnabledProtocols = new ArrayList<>(Arrays.asList(
                enabledProtocols
        ));
        boolean has1_1 = false;
        boolean has1_2 = false;
        for (String enabledProtocol : enabledProtocols) {
            if (enabledProtocol.equals("TLSv1.1")) {
                has1_1 = true;
            }
            if (enabledProtocol.equals("TLSv1.2")) {
                has1_2 = true;
            }
        }
        if (!has1_1) {
            newEnabledProtocols.add("TLSv1.1");
        }
        if (!has1_2) {
            newEnabledProtocols.add("TLSv1.2");
        }
        return newEnabledProtocols.toArray(new String[newEnabledProtocols.size()]);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }
}
