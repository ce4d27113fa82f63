/*
 * Wraps the Android Wi-Fi and connectivity services for a plugin. It opens the system Wi-Fi
 * settings screen, sends a text command over TCP and collects the reply, reads the current Wi-Fi
 * SSID, and removes saved networks that match that SSID. The constructor sets mContext and
 * mWifiManager once from the application context, and every method shares them.
 * clearSpecifyConnectedWifi reads the SSID through getWiFiSSID before it drops the connection.
 */
package com.veldetra.plugin.android.efamily.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.veldetra.plugin.android.efamily.Crypto2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

public class WifiConfig {
    public static final String TAG = "WifiHotspot";

    public Context mContext;
    public WifiManager mWifiManager;

    public WifiConfig(Context cordovaCtx, WifiConfigCallback callback) {
        mContext = cordovaCtx.getApplicationContext();
        mWifiManager = (WifiManager) cordovaCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void gotoWifi() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The flag is required because the activity is started from the application context, which
        // has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        mContext.startActivity(intent);
    }


    /**
     * Connects, writes cmd exactly as given with no terminator added, then reads the reply one
     * character at a time. Reading stops when the peer closes the stream or when the text so far
     * contains "{OK}". Any exception, including a failed connect, returns null.
     */
    public String sendTcpCmd(String cmd, String ip, int port) {
        StringBuilder sb = new StringBuilder();
        Socket socket = null;
        try {
            socket = new Socket(ip, port);
            if (!socket.isConnected()) return null;
            InputStream in = socket.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            OutputStream os = socket.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os);
            BufferedWriter bw = new BufferedWriter(writer);
            bw.write(cmd);
            bw.flush();
            // The "{OK}" check runs before the separator step, so the final brace gets no "_#_".
            // For example, reply "{A}{OK}" yields "{A}_#_{OK}".
            while (true) {
                int ch = br.read();
                if (ch == -1) break;
                String bch = String.valueOf((char) ch);
                sb.append(bch);
                if (sb.toString().contains("{OK}")) break;
                if (bch.equals("}")) {
                    sb.append("_#_");
                }
            }
            in.close();
            os.close();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on the success path and on the null-returning path, so the socket is closed
            // either way.
            safeClose(socket);
        }
        return sb.toString();
    }

    /**
     * Closes an open socket and then pauses 300 ms. If close throws, the pause is skipped and the
     * error is dropped. An interrupted pause only prints its stack trace.
     */
    private void safeClose(Socket sk) {
        if (sk != null && !sk.isClosed()) {
            try {
                sk.close();
                Thread.sleep(300);
            } catch (IOException e) {
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects, then removes every saved network whose quoted SSID starts, ignoring case, with
     * the value getWiFiSSID reported before the disconnect, then reconnects. With "Cam" reported,
     * saved "\"Cam\"" and "\"CAM_2\"" are both removed.
     */
    public void clearSpecifyConnectedWifi() {
        // Read before disconnecting: once Wi-Fi is down there is no SSID to report.
        String ssid = getWiFiSSID(mContext);
        // 先中斷裝置
        mWifiManager.disconnect();
        // 清除保存過的WIFI熱點資料
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : list) {
            if (TextUtils.isEmpty(wifiConfiguration.SSID)) continue;
            // The closing quote is left off, so longer saved names that share the prefix also
            // match.
            if (wifiConfiguration.SSID.toUpperCase(Locale.ENGLISH).startsWith(String.format("\"%s", ssid).toUpperCase(Locale.ENGLISH))) {
                mWifiManager.removeNetwork(wifiConfiguration.networkId);
            }
        }
        mWifiManager.reconnect();
    }

    public String encryptAesCbcNopaddind(String str, byte[] key, byte[] iv)
    {
        return Crypto2.encrypt_aes_cbc_nopadding(str, key, iv);
    }

    /**
     * Returns the id of the first saved network whose SSID equals ssid wrapped in quotes, compared
     * case-sensitively: "Cam" finds "\"Cam\"" but not "\"CAM\"". Returns -1 for an empty or null
     * ssid, or when nothing matches.
     */
    private int getNetworkIdBySSID(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return -1;
        }

        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        int netId = -1;
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            if (TextUtils.isEmpty(configuredNetwork.SSID)) {
                continue;
            }
            if (configuredNetwork.SSID.equals(String.format("\"%s\"", ssid))) {
                netId = configuredNetwork.networkId;
                break;
            }
        }

        return netId;
    }

    /**
     * Returns null unless the active network reports Wi-Fi transport. Otherwise it strips one
     * leading and one trailing quote, so "\"Home\"" becomes "Home".
     */
    public String getWiFiSSID(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            Network activeNetwork = connManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                String ssid = mWifiManager.getConnectionInfo().getSSID().replaceAll("^\"|\"$", "");
                // When only the "<unknown ssid>" placeholder is reported, the name is taken from
                // the Wi-Fi network info's extra info and stripped the same way.
                if (ssid.contains("<unknown ssid>")) { // fall back to the network info's extra info
                    String extraInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getExtraInfo();
                    ssid = extraInfo == null ? "" : extraInfo.replaceAll("^\"|\"$", "");
                    // If the extra info is also missing or empty, the placeholder itself is returned.
                    return !TextUtils.isEmpty(ssid) ? ssid : "<unknown ssid>";
                }
                return ssid;
            }
        }
        return null;
    }

    public interface WifiConfigCallback {
        void onConnected(String ip);

        void onTimeout();
    }

}
