/*
 * Stand-in for the bank's MobileFirst server with its resource adapter
 * GalsaroMobileResourceAdapter, on this machine (127.0.0.1 in the app's mfpclient.properties).
 * It answers procedures MFHQU009 (spot exchange rates) and MFHQU023 (the top three) from the
 * quotes it was started with: it checks that the request's "params" names that task and that its
 * RqData decrypts (AES with the request's ClientTime as key) to a JSON object, then answers
 * {"UpdateTime": now, "SpotRateInfos": [{CurrencyCode1, CurrencyName1, BuyValue, SellValue}]},
 * for MFHQU023 with "LongTermRateInfos" holding the first three quotes at most.
 * Other procedures get 404, a malformed request 400.
 */
package com.worklight.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ResourceAdapterServer {
    private static final String ADAPTER = "/adapters/GalsaroMobileResourceAdapter/";

    private final HttpServer server;
    private final String prefix;
    private final String[] quotes;

    private ResourceAdapterServer(HttpServer server, String prefix, String[] quotes) {
        this.server = server;
        this.prefix = prefix;
        this.quotes = quotes;
    }

    /**
     * Listens where the app's settings point and answers with the given quotes, each
     * "CODE,name,buy,sell" (buy or sell may be empty).
     */
    public static ResourceAdapterServer start(InputStream mfpclientProperties, String... quotes) throws IOException {
        Properties p = new Properties();
        p.load(mfpclientProperties);
        HttpServer http = HttpServer.create(new InetSocketAddress(p.getProperty("wlServerHost"),
                Integer.parseInt(p.getProperty("wlServerPort"))), 0);
        String context = p.getProperty("wlServerContext", "/").replaceAll("/+$", "");
        ResourceAdapterServer s = new ResourceAdapterServer(http, context + "/api" + ADAPTER, quotes);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            String procedure = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            if (!procedure.matches("MFHQU009|MFHQU023")) {
                status = 404;
                body = "no procedure " + path;
            } else {
                JSONObject head = new JSONArray(param(ex.getRequestURI().getRawQuery(), "params")).getJSONObject(1);
                if (!procedure.equals(head.getString("Task"))) {
                    throw new IllegalArgumentException("Task " + head.getString("Task") + " on " + procedure);
                }
                new JSONObject(URLDecoder.decode(decrypt(head.getString("RqData"), head.getString("ClientTime")), "UTF-8"));
                body = procedure.equals("MFHQU009") ? rates("SpotRateInfos", quotes.length).toString()
                        : rates("LongTermRateInfos", 3).toString();
            }
        } catch (Exception e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private JSONObject rates(String listKey, int most) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(most, quotes.length); i++) {
            String[] f = quotes[i].split(",", -1);
            list.put(new JSONObject().put("CurrencyCode1", f[0]).put("CurrencyName1", f[1])
                    .put("BuyValue", f[2]).put("SellValue", f[3]));
        }
        return new JSONObject().put("UpdateTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
                .put(listKey, list);
    }

    private static String param(String rawQuery, String name) throws IOException {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static String decrypt(String base64, String key16) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key16.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
