package com.veldetra.plugin.android.efamily.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiConfigTest.DroppingWifiManager.class)
public class WifiConfigTest {
    /** As on a phone, a disconnect leaves no Wi-Fi network active. */
    @Implements(WifiManager.class)
    public static class DroppingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    private WifiConfiguration save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.networkId = wifi.addNetwork(config);
        return config;
    }

    @Before
    public void onWifi() {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void cleanupRemovesTheConnectedNetworkAndItsNamesakes() {
        wifi.connect(save("Cam"), null);
        save("CAM_2");
        save("Home");
        new WifiConfig(context, null).clearSpecifyConnectedWifi();
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void unknownSsidWithoutExtraInfoGivesThePlaceholder() {
        assertEquals("<unknown ssid>", new WifiConfig(context, null).getWiFiSSID(context));
    }
}
