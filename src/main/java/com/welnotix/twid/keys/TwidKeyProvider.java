/*
 * Derives an app-wide key from two naming values, plus two per-device features, and passes input
 * strings through CryptoUtil.xorSha256 with them before base64-encoding the result. The key is
 * built once in the constructor. Each device feature is computed lazily by initDeviceKey on first
 * use and cached in fields. initDeviceKey keeps each feature's source string encrypted in
 * SharedPreferences through DeviceBoundKeys, so later runs rebuild the same bytes; version 1 draws
 * on device identifiers and version 2 on a random UUID.
 */
package com.welnotix.twid.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.twid.core.R;
import com.welnotix.twid.util.DeviceBoundKeys;
import com.welnotix.twid.util.ErrorUtil;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TwidKeyProvider implements KeyProvider {

  public static final Logger LOG=LoggerFactory.getLogger(TwidKeyProvider.class);

  public NamingProvider namingProvider;
  public Context context;

  /**
   * Fixed for the instance: xorSha256 of getNamingM2() and getNamingM3(), with keyString holding
   * its base64 form.
   */
  public byte[] keyBytes;
  public String keyString;

  /**
   * Null until initDeviceKey(1) runs; the getters test these bytes to decide whether to initialise
   * first.
   */
  public byte[] deviceFeatureV1Bytes;
  public String deviceFeatureV1;

  public byte[] deviceFeatureV2Bytes;
  public String deviceFeatureV2;

  public String apiUrl;

  @Inject
  public TwidKeyProvider(Context context, NamingProvider namingProvider) {
    this.context = context;
    this.namingProvider = namingProvider;
    try {
      keyBytes = CryptoUtil.xorSha256(namingProvider.getNamingM2(), namingProvider.getNamingM3());
      keyString = ByteCodec.base64Encode(keyBytes);
      apiUrl = context.getString(R.string.setting_twid_api_url_v2);
    } catch (CertParseException e) {
      // A CertParseException from key derivation goes through ErrorUtil.rethrow, so the
      // constructor does not declare it.
      ErrorUtil.rethrow(e);
    }
  }

  @Override public final String getDeviceFeature(int version, String data) {

    String deviceFeature;

    switch (version){
      case 1:
        if (deviceFeatureV1Bytes == null) initDeviceKey(version);
        // A null data returns the cached base64 feature itself; any other value is mixed with the
        // feature bytes and base64-encoded.
        if (data == null) return deviceFeatureV1;
        try {
          deviceFeature = ByteCodec.base64Encode(
              CryptoUtil.xorSha256(deviceFeatureV1Bytes, data));
          return deviceFeature;
        } catch (CertParseException e) {
          ErrorUtil.rethrow(e);
        }
        break;
      case 2:
        if (deviceFeatureV2Bytes == null) initDeviceKey(version);
        if (data == null) return deviceFeatureV2;
        try {
          deviceFeature = ByteCodec.base64Encode(
              CryptoUtil.xorSha256(deviceFeatureV2Bytes, data));
          return deviceFeature;
        } catch (CertParseException e) {
          ErrorUtil.rethrow(e);
        }
        break;
      default:
        throw new SecurityException("invalid deviceFeature version: " + version);
    }

    return null;
  }

  @Override public final String encryptValue(String value) {
    // Null maps to keyString, which is how getKeyString obtains it.
    if (value == null) return keyString;
    try {
      return ByteCodec.base64Encode(
          CryptoUtil.xorSha256(keyBytes, value));
    } catch (CertParseException e) {
      ErrorUtil.rethrow(e);
    }
    return null;
  }

  @Override public final boolean initDeviceKey(int version) {
    // The preferences file name and the deviceFeatureV1/V2 keys locate the stored sources;
    // renaming them makes every device regenerate, which for version 2 yields a new random
    // feature.
    LOG.info("initDeviceKey. version: {}", version);

    // init the deviceFeature of the given version if needed
    SharedPreferences prefs = context.getSharedPreferences(
        "com.welnotix.twid.crypto.TwidKeyProviderImpl",
        Context.MODE_PRIVATE);

    String telephonyId;
    String deviceserial;
    StringBuilder builder = new StringBuilder();
    // Set when nothing is stored, or the stored value fails to decrypt or lacks the getNamingM2()
    // suffix; it is also the return value.
    boolean needToInit = false;

    String encString;
    String decString;

    try {

      switch (version){
        case 1:
          if (prefs.contains("deviceFeatureV1")) {
            encString = prefs.getString("deviceFeatureV1", null);
            try {
              decString = DeviceBoundKeys.getInstance().decrypt(context, encString);
              // A stored source is accepted only if it ends with getNamingM2(), the suffix every
              // generated source gets, so a value stored under different naming values is rebuilt.
              if (decString != null && decString.endsWith(namingProvider.getNamingM2())) {
                builder.append(decString);
              }
              else
                throw new Exception("decString not valid.");
            } catch (Exception e) {
              LOG.error("", e);
              needToInit = true;
            }
          }
          else{
            needToInit = true;
          }
          if (needToInit) {
            telephonyId = null;
            // The telephony device ID is read only below API level 29 on devices reporting
            // telephony; null IDs and serials are skipped, so the source may hold just
            // getNamingM2().
            if (
                context.getPackageManager().hasSystemFeature("android.hardware.telephony")
                && (Build.VERSION.SDK_INT < 29)) {
              TelephonyManager telephonyManager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              telephonyId = telephonyManager.getDeviceId();
            }
            if (telephonyId != null) builder.append(telephonyId);

            deviceserial = Build.SERIAL;
            if (deviceserial != null) builder.append(deviceserial);

            builder.append(namingProvider.getNamingM2());

            try {
              encString = DeviceBoundKeys.getInstance().encrypt(context, builder.toString());
              prefs.edit().putString("deviceFeatureV1", encString).apply();
            } catch (Exception e) {
              // A failed save for version 1 is only logged; the feature is still computed for this
              // run from the rebuilt source.
              LOG.error("", e);
            }
          }

          deviceFeatureV1Bytes = CryptoUtil.xorSha256(namingProvider.getNamingM2(), builder.toString());
          deviceFeatureV1 = ByteCodec.base64Encode(deviceFeatureV1Bytes);
          break;
        case 2:
          if (prefs.contains("deviceFeatureV2")) {
            encString = prefs.getString("deviceFeatureV2", null);
            try {
              decString = DeviceBoundKeys.getInstance().decrypt(context, encString);
              if (decString != null && decString.endsWith(namingProvider.getNamingM2())) {
                builder.append(decString);
              }
              else
                throw new Exception("decString not valid.");
            } catch (Exception e) {
              LOG.error("", e);
              needToInit = true;
            }
          }
          else{
            needToInit = true;
          }
          if (needToInit) {
            // The version 2 source is a random UUID followed by getNamingM2(), so it cannot be
            // rebuilt; failing to save it throws SecurityException instead of handing out a
            // feature that the next run could not reproduce.
            builder.append(UUID.randomUUID());
            builder.append(namingProvider.getNamingM2());

            try {
              encString = DeviceBoundKeys.getInstance().encrypt(context, builder.toString());
              prefs.edit().putString("deviceFeatureV2", encString).apply();
            } catch (Exception e) {
              LOG.error("", e);
              throw new SecurityException();
            }
          }

          // Same derivation as version 1: xorSha256 of getNamingM2() and the whole source string,
          // cached with its base64 form.
          deviceFeatureV2Bytes = CryptoUtil.xorSha256(namingProvider.getNamingM2(), builder.toString());
          deviceFeatureV2 = ByteCodec.base64Encode(deviceFeatureV2Bytes);
          break;
        default:
          throw new SecurityException("invalid deviceFeature version: " + version);
      }
    } catch (CertParseException e) {
      ErrorUtil.rethrow(e);
    }

    return needToInit;
  }

  @Override public final byte[] getKeyBytes() {
    return keyBytes;
  }

  @Override public final String getKeyString() {
    return encryptValue(null);
  }

  @Override public final byte[] getDeviceFeatureBytes(int version) {

    switch (version){
      case 1:
        // Lazily initialises the requested version before returning its cached bytes; an unknown
        // version throws SecurityException.
        if (deviceFeatureV1Bytes == null) initDeviceKey(version);
        return deviceFeatureV1Bytes;
      case 2:
        if (deviceFeatureV2Bytes == null) initDeviceKey(version);
        return deviceFeatureV2Bytes;
      default:
        throw new SecurityException("invalid deviceFeature version: " + version);
    }

  }

  @Override public final String getDeviceFeatureString(int version) {

    // Called only for its side effect of initialising the feature; an unknown version throws
    // SecurityException there before reaching the switch below.
    getDeviceFeature(version, null);

    switch (version){
      case 1:
        return deviceFeatureV1;
      case 2:
        return deviceFeatureV2;
      default:
        throw new SecurityException("invalid deviceFeature version: " + version);
    }

  }

}
