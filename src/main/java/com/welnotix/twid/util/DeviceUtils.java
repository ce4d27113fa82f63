package com.welnotix.twid.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Phone facts that need the phone-state permission.
 */
public final class DeviceUtils {

  public static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }

  /**
   * The IMEI where the system still gives it (before Android 10, with the phone-state
   * permission); "" otherwise.
   */
  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getImei(Context context) {
    if (Build.VERSION.SDK_INT >= 29
        || checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return "";
    }
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String imei = manager != null ? manager.getDeviceId() : null;
    return imei != null ? imei : "";
  }
}
