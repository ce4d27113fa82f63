/*
 * Collects device and network facts into public fields, then turns them into one pass/fail code
 * and a JSON report. checkEnvironment is the entry point: it records the package name, runs the
 * root checks and reads the active network. Only on a mobile data connection does it call
 * fetchDualSim and then fetchSimInfo, and that order matters because fetchSimInfo reads the
 * dualSim flag that fetchDualSim sets. It then reads lock-screen security and picks the result
 * code. toJson, getDualSim and getMno read the fields afterwards, so they reflect whatever the
 * last checkEnvironment call left.
 */
package com.welnotix.mid;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welnotix.device.RootDetector;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.Logger2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnvironmentInfo {
    public static final String TAG = "b";
    public String packageName;
    /**
     * Built once in the constructor as the brand and device joined by a comma.
     */
    public String buildModel;
    public String osVersion;
    public String deviceId;
    public String ipAddress;
    /**
     * Starts false; when true, checkEnvironment returns SDK_DEBUG_MODE ahead of every other
     * outcome.
     */
    public boolean debugMode;
    public boolean ownerAuthenticated;
    public boolean dualSim;
    /**
     * Holds one MCC+MNC string per active subscription, in the order fetchDualSim leaves them.
     */
    public List<String> dualSimList;
    public boolean roaming;
    public boolean wifi;
    public boolean mobileNetwork;
    public boolean rooted;
    public String mcc;
    public String mnc;
    /**
     * Operator codes that fetchDualSim moves out of the first seat, and that fetchSimInfo refuses
     * to split into mcc and mnc on dual-SIM devices.
     */
    public List<String> blockedOperators;

    public EnvironmentInfo() {
        // A fixed-size list is enough here because it is only read with contains.
        this.blockedOperators = Arrays.asList("46693", "46697", "46699");
        this.buildModel = Build.BRAND + "," + Build.DEVICE;
        this.osVersion = Build.VERSION.RELEASE;
        this.debugMode = false;
        this.ownerAuthenticated = false;
        this.dualSim = false;
        this.dualSimList = new ArrayList<>();
        this.roaming = false;
        this.wifi = false;
        this.mobileNetwork = false;
        this.rooted = false;
        this.mcc = "";
        this.mnc = "";
    }

    // first non-loopback IPv4 address of the device
    public static String fetchIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    // Interfaces and addresses are scanned in the order the system lists them, so
                    // with several IPv4 addresses the first one found wins.
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address counts as IPv4 when its text has no colon, since IPv6 text
                        // always contains one.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger2.logError(TAG, "fetchDeviceIp error" + e.toString());
        }
        // Returns an empty string when no interface has a non-loopback IPv4 address, or when the
        // lookup throws SocketException.
        return "";
    }

    /**
     * SubscriptionManager needs API 22; on older devices dualSim stays false and the list stays
     * empty.
     */
    private void fetchDualSim(final Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            final SubscriptionManager sM;
            sM = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sM != null) {
                List<SubscriptionInfo> infos = sM.getActiveSubscriptionInfoList();
                if (infos != null) {
                    // dualSim is true only with two or more active subscriptions; a null list
                    // leaves both fields untouched.
                    this.dualSim = infos.size() > 1;
                    for (SubscriptionInfo info : infos) {
                        // The MCC is zero-padded to three digits and the MNC to two. For example,
                        // MCC 123 with MNC 4 gives "12304", and MCC 123 with MNC 45 gives "12345".
                        String tmp = String.format("%03d%02d", info.getMcc(), info.getMnc());
                        dualSimList.add(tmp);
                    }
                    // move a blocked operator away from the first seat
                    if (dualSim && this.blockedOperators.contains(dualSimList.get(0))) {
                        // The first seat goes to the end; the others keep their order.
                        Collections.rotate(dualSimList, -1);
                    }
                }
            }
        }
    }

    /**
     * Fills deviceId, ipAddress, mcc and mnc. Any exception returns ENV_UNSUPPORTED_SIM_ERR,
     * including an operator string too short to split.
     */
    private ErrorCode fetchSimInfo(final Context context) {
        try {

            // MCC + MNC （用戶當前隸屬之行動網路）
            final TelephonyManager tMgr;
            tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tMgr == null) {
                Logger2.logError(TAG, "TelephonyManager is null");
                return ErrorCode.withPrefix(ErrorCode.ENV_UNSUPPORTED_SIM_ERR);
            }

            // The device id source depends on the API level: ANDROID_ID from Q on, Build.getSerial
            // from O to P, and Build.SERIAL before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.deviceId = Build.getSerial();
                } else {
                    this.deviceId = Build.SERIAL;
                }
            }

            if (TextUtils.isEmpty(this.deviceId)) this.deviceId = "unKnown";
            this.ipAddress = fetchIpAddress();

            //Get necessary identification of SIM/PLMN
            String sim = tMgr.getSimOperator();

            // On a dual-SIM device, an empty or blocked operator leaves mcc and mnc empty. This
            // branch depends on dualSim having been set by fetchDualSim first.
            if ((TextUtils.isEmpty(sim) || blockedOperators.contains(sim)) && dualSim) {
                this.mcc = "";
                this.mnc = "";
            } else {
                // The first three characters are the MCC and the rest are the MNC, so "12345"
                // gives "123" and "45". With a single SIM and an empty operator string, substring
                // throws and the catch returns the SIM error.
                this.mcc = sim.substring(0, 3);
                this.mnc = sim.substring(3);
            }

            return ErrorCode.SUCCESS;
        } catch (Exception e) {
            Logger2.logError(TAG, "fetchCurrentSim: " + e);
            return ErrorCode.withPrefix(ErrorCode.ENV_UNSUPPORTED_SIM_ERR);
        }
    }

    /**
     * 收集自身軟硬體環境
     */
    public final ErrorCode checkEnvironment(final Context context) {
        try {
            this.packageName = context.getPackageName();

            // check is rooted
            String tags = Build.TAGS;
            // A build signed with test keys counts as rooted outright and skips both the package
            // check and the RootDetector checks.
            boolean isDebug = (tags != null) && tags.contains("test-keys");
            boolean isRooted = isDebug;
            if (!isDebug) {
                // check another way to judge if rooted
                final String[] rootPkgs = {
                        "com.noshufou.android.su", //superuser
                        "com.thirdparty.superuser", //superuser
                        "eu.chainfire.supersu", //supersu
                        "com.koushikdutta.superuser",  //superuser
                        "com.zachspong.temprootremovejb", //superuser
                        "com.ramdroid.appquarantine", //superuser
                        "de.robv.android.xposed.installer", //xposed
                };
                Set<String> rootPkgSet = new HashSet<>(Arrays.asList(rootPkgs));
                final PackageManager pMgr = context.getPackageManager();

                // Flag 0 requests basic package info only; the loop stops at the first installed
                // package found in the set.
                List<PackageInfo> packages = pMgr.getInstalledPackages(0);

                for (PackageInfo packageInfo : packages) {
                    String packageName = packageInfo.packageName;
                    if (rootPkgSet.contains(packageName)) {
                        isRooted = true;
                        break;
                    }
                }
                // Continue checking rooted if found no rooted package
                if (!isRooted) {
                    // check other possible rooted conditions
                    isRooted = RootDetector.hasSuperuserApk(context)
                            || RootDetector.hasSuBinary()
                            || RootDetector.canListData();
                }

            }
            // rooted is only raised here and never cleared, so once set it stays true across later
            // calls.
            if (isRooted) {
                this.rooted = true;
            }

            final ConnectivityManager cMgr;
            cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mInfo = null;

            if (cMgr != null) {
                //Check if internet connection is all right
                final NetworkInfo nInfo = cMgr.getActiveNetworkInfo();
                // Only the mobile and Wi-Fi types set a flag. Any other active network type leaves
                // both flags false, which ends in the mobile-network error.
                if (nInfo != null) {
                    this.roaming = nInfo.isRoaming();
                    if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        this.mobileNetwork = true;
                    } else if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        this.wifi = true;
                    } else {
                        this.mobileNetwork = false;
                    }
                } else {
                    // With no active network, the mobile network info supplies only the roaming
                    // flag; mobileNetwork is never set true on this path.
                    mInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mInfo != null) {
                        this.roaming = mInfo.isRoaming();
                        if (!mInfo.isConnected()) {
                            this.mobileNetwork = false;
                        }
                    }
                }
            } else {
                // A missing ConnectivityManager is turned into an exception, so the catch returns
                // ENV_GET_DEVICE_INFO_ERR.
                throw new Exception("cannot get NetworkInfo.");
            }

            // SIM details are read only on a mobile data connection. Otherwise mcc, mnc, deviceId
            // and ipAddress keep their earlier values, which start as empty or null.
            if (mobileNetwork) {
                fetchDualSim(context);
                // A failed SIM lookup returns before the lock-screen check, so ownerAuthenticated
                // is not updated in that case.
                if (fetchSimInfo(context) != ErrorCode.SUCCESS) {
                    return fetchSimInfo(context);
                }
            }

            {
                //Check Authentication of owner of mobile device
                final KeyguardManager kMgr;
                kMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (kMgr != null) {
                    // isDeviceSecure needs API 23; older releases use isKeyguardSecure instead.
                    if (Build.VERSION.SDK_INT >= 23) {
                        this.ownerAuthenticated = kMgr.isDeviceSecure();
                    } else {
                        this.ownerAuthenticated = kMgr.isKeyguardSecure();
                    }
                } else {
                    this.ownerAuthenticated = false;
                }
            }

            // The outcomes are checked in this order, so a rooted device on Wi-Fi reports the
            // rooted error. Success requires a device that is not rooted and whose active network
            // is mobile data.
            if (debugMode) {
                return ErrorCode.SDK_DEBUG_MODE;
            } else if (this.rooted) {
                return ErrorCode.withPrefix(ErrorCode.ENV_ROOTED_DEVICE_ERR);
            } else if (this.wifi) {
                return ErrorCode.withPrefix(ErrorCode.ENV_CONNECT_WIFI_ERR);
            } else if (!this.mobileNetwork) {
                return ErrorCode.withPrefix(ErrorCode.ENV_CONNECT_MOBILE_NETWORK_ERR);
            }

            return ErrorCode.SUCCESS;
        } catch (Exception e) {
            Logger2.logError(TAG, "fetch Exception: " + e.toString());
        }

        return ErrorCode.withPrefix(ErrorCode.ENV_GET_DEVICE_INFO_ERR);
    }

    /**
     * Mno is mcc followed by mnc, so it is empty when SIM details were not read or were cleared.
     * On JSONException the stack trace is printed and the result is "".
     */
    public final String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("AppId", this.packageName);
            obj.put("BuildModel", this.buildModel);
            obj.put("OsVersion", this.osVersion);
            obj.put("DeviceId", this.deviceId);

            obj.put("DualSimList", new JSONArray(this.dualSimList));
            obj.put("Mno", getMno());
            obj.put("IP", this.ipAddress);

            obj.put("isDualSim", this.dualSim);
            obj.put("isOwnerAuth", this.ownerAuthenticated);
            obj.put("isWifi", this.wifi);
            obj.put("isTelecom", this.mobileNetwork);
            obj.put("isRooted", this.rooted);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Seats count from zero; an index outside the list returns null instead of throwing.
     */
    public final String getDualSim(final int dualSimSeat) {
        if (dualSimSeat < 0 || dualSimSeat >= this.dualSimList.size()) return null;
        return this.dualSimList.get(dualSimSeat);
    }

    public final String getMno() {
        return this.mcc + this.mnc;
    }
}
