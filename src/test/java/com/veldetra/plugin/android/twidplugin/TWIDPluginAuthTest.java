package com.veldetra.plugin.android.twidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galsaro.mbank.MainActivity;
import com.welnotix.mid.EnvironmentInfo;
import com.welnotix.mid.MidProxy;
import com.welnotix.mid.cert.CertTaskBase;
import com.welnotix.mid.cert.MidClient;
import com.welnotix.mid.cert.Pkcs7Signer;
import com.welnotix.mid.cert.PortalResponse;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.task.StepStatus;
import com.welnotix.task.TaskChain;
import com.welnotix.taskqueue.TaskQueue;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.component.TwidCore;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import aaa.AaaServer;
import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class TWIDPluginAuthTest {
    private MainActivity activity;
    private AaaServer aaa;

    @Before
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        aaa = new AaaServer("svc-1");
        System.setProperty("mid.probeSites", "127.0.0.1:" + aaa.port());
        System.setProperty("mid.ipQueryUrl", aaa.ipQueryUrl());
        activity = PageHost.start(Intent.ACTION_MAIN).get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46692");
        network(ConnectivityManager.TYPE_MOBILE, false);
        PageHost.refuse();
        PageHost.exec(activity, "TWIDPlugin", "init", new JSONArray(), 20000);
    }

    @After
    public void stop() {
        aaa.close();
        MidProxy.core = null;
        MidClient.twidCrypto = null;
        TwidCore.component = null;
    }

    private void network(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static String profile(String entry) {
        return "{\"debugMode\":0,\"aaaInfo\":{\"46692\":" + entry + "}}";
    }

    private String entry(int type, String sid) {
        return "{\"name\":\"telco\",\"url\":\"" + aaa.url(type) + "\",\"type\":" + type + ",\"param\":{\"sid\":\"" + sid + "\"}}";
    }

    private JSONObject doAuth(String profile) throws Exception {
        JSONObject args = new JSONObject().put("reqSeq", "R0001").put("midProfile", profile)
                .put("sessionKey", "K0001").put("msisdn", "0912345678");
        List<PluginResult> results = PageHost.exec(activity, "TWIDPlugin", "doAuth", new JSONArray().put(args), 20000);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return new JSONObject(results.get(0).getMessage());
    }

    private TWIDPlugin plugin() {
        return (TWIDPlugin) PageHost.plugins(activity).getPlugin("TWIDPlugin");
    }

    @Test
    public void doAuthAsksForPhoneStateAndRunsOnceGranted() throws Exception {
        // the page host answers the permission dialog: the user grants it
        JSONObject result = doAuth(profile(entry(1, "svc-1")));
        assertEquals("0", result.getString("code"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("46692", plugin().result_map.get("mno"));
        assertEquals(32, ((String) plugin().result_map.get("token")).length());
    }

    @Test
    public void doAuthDeniedAnswersPermissionDenied() throws Exception {
        PageHost.refuse(Manifest.permission.READ_PHONE_STATE);
        JSONObject result = doAuth(profile(entry(1, "svc-1")));
        assertEquals("1131000", result.getString("code"));
        assertEquals("permissionDenied", result.getString("msg"));
    }

    private String authCode(String profile) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return doAuth(profile).getString("code");
    }

    @Test
    public void doAuthNeedsMobileDataWithoutWifi() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals("1131002", authCode(profile(entry(1, "svc-1"))));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("1131003", authCode(profile(entry(1, "svc-1"))));
    }

    @Test
    public void doAuthReportsProfileAndAaaFailures() throws Exception {
        assertEquals("1132000", authCode("{\"aaaInfo\":{\"46692\":{\"name\":\"telco\"}}}"));
        assertEquals("1131004", authCode("{\"aaaInfo\":{}}"));
        String notFound = entry(1, "svc-1").replace("/aaa/1", "/aaa/9");
        assertEquals("1132002", authCode(profile(notFound)));
        assertEquals("1132003", authCode(profile(entry(1, "other-service"))));
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("1132005", authCode(profile(entry(1, "other-service"))));
    }

    @Test
    public void doAuthReadsEachEntryTypesAnswer() throws Exception {
        for (int type : new int[]{0, 2, 3, 4}) {
            assertEquals("type " + type, "0", authCode(profile(entry(type, "svc-1"))));
        }
        String tst = "{\"name\":\"tst\",\"url\":\"\",\"type\":5,\"param\":{\"sid\":\"svc-1\"},"
                + "\"options\":{\"tstUrl\":\"" + aaa.url(5) + "\",\"tstPub\":\"" + aaa.publicKey() + "\"}}";
        assertEquals("0", authCode(profile(tst)));
    }

    @Test
    public void doAuthTriesEachSimSlotWithoutACurrentOperator() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("");
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("466").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("466").setMnc("92").buildSubscriptionInfo());
        assertEquals("0", authCode(profile(entry(1, "svc-1"))));
        assertEquals("46692", plugin().result_map.get("mno"));
    }

    @Test
    public void doAuthWritesNoRequestToTheErrorLog() throws Exception {
        assertEquals("0", authCode(profile(entry(1, "svc-1"))));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Connection")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void doAuthTriesABlockedOperatorsSlotLast() throws Exception {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46697");
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("466").setMnc("97").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("466").setMnc("92").buildSubscriptionInfo());
        String entry = entry(1, "svc-1");
        assertEquals("0", authCode("{\"debugMode\":0,\"aaaInfo\":{\"46697\":" + entry + ",\"46692\":" + entry + "}}"));
        assertEquals("46692", plugin().result_map.get("mno"));
    }

    @Test
    public void environmentWritesTheSimListAsAnArray() throws Exception {
        EnvironmentInfo info = new EnvironmentInfo();
        info.dualSimList.add("46601");
        info.dualSimList.add("46692");
        assertEquals("46692", new JSONObject(info.toJson()).getJSONArray("DualSimList").getString(1));
    }

    @Test
    public void changePinWithOneMissingAndOneEmptyPinAsksForThem() {
        new MidProxy(activity).ChangePin(activity, "A123456789", "1234", "", null, new PortalResponse() {
            public void exec(String code, String msg, String reserved, Map data) {
            }
        });
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void certApplyEndsWhenTheDeviceIdQueryFails() throws Exception {
        MidClient.setRaFunc("Renew");
        List<String> codes = new ArrayList<>();
        // no pin: the device ID query answers an invalid parameter
        new MidProxy(activity).DoCert(activity, "A123456789", "", "pwd", aaa.url(1), new PortalResponse() {
            public void exec(String code, String msg, String reserved, Map data) {
                codes.add(code);
            }
        });
        PageHost.await(activity, 20000, () -> !codes.isEmpty());
        MidClient.setRaFunc("");
        assertEquals(List.of("1605005"), codes);
    }

    @Test
    public void pkcs7SignerRunsAgainAfterARunThatSignedAll() throws Exception {
        CertTaskBase.setCrypto(new TwidCrypto() {
            @Override
            public void signPkcs7(String hash, long reserved, ResultHandler handler) {
                Map<String, String> signed = new HashMap<>();
                signed.put("signature", "sig-" + hash);
                signed.put("cn", "A123456789-00");
                handler.onResult("0", "", signed);
            }
        });
        List<String> codes = new ArrayList<>();
        Pkcs7Signer signer = new Pkcs7Signer(new String[]{"data"}, aaa.url(1));
        signer.resultMapper = result -> {
            codes.add(result.code);
            return null;
        };
        for (int run = 1; run <= 2; run++) {
            signer.start();
            int started = run;
            PageHost.await(activity, 20000, () -> codes.size() >= started);
        }
        assertEquals(2, codes.size());
    }

    @Test
    public void queueDeliversATaskFromAThreadWithoutALooperToThatTask() throws Exception {
        TaskQueue<ErrorCode> queue = new TaskQueue<>(ErrorCode.SUCCESS, ErrorCode.SDK_ERROR, ErrorCode.SDK_CANCEL);
        CountDownLatch laterRan = new CountDownLatch(1);
        Thread[] deliveredOn = {null};
        Thread caller = new Thread(() -> queue.post(() -> {
            try {
                laterRan.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            queue.deliver((code, msg, value) -> deliveredOn[0] = Thread.currentThread(), ErrorCode.SUCCESS, null);
        }));
        caller.start();
        while (caller.getState() != Thread.State.WAITING && caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        // a task from this (looper) thread, queued after the caller's
        queue.post(laterRan::countDown);
        caller.join();
        assertEquals(queue.workerThread, deliveredOn[0]);
    }

    @Test
    public void taskChainGivesEachStepItsRetries() {
        TaskChain<Object> chain = new TaskChain<>();
        chain.retryEnabled = true;
        chain.maxRetries = 1;
        int[] runs = {0, 0};
        chain.steps.add(new TaskChain.Step<>(holder -> runs[0]++ == 0 ? StepStatus.RETRYABLE : StepStatus.SUCCESS));
        chain.steps.add(new TaskChain.Step<>(holder -> runs[1]++ == 0 ? StepStatus.RETRYABLE : StepStatus.SUCCESS));
        boolean[] succeeded = {false};
        chain.callback = (success, data, error) -> succeeded[0] = success;
        chain.execute(null);
        assertTrue(succeeded[0]);
    }
}
