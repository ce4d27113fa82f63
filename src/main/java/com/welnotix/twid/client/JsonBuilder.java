/*
 * Collects string-keyed values in a map and turns them into JSON text on toString. Typed
 * subclasses add chained setters that each put one fixed key, and the self-referential type
 * parameter lets a setter declared in CertBuilder still return the concrete subclass so calls can
 * continue. toJsonValue converts maps, collections, arrays, boxed primitives and strings
 * recursively and is the conversion path before API 19. The static factory methods give outside
 * code access to builders whose constructors are private.
 */
package com.welnotix.twid.client;

import android.os.Build;

import com.welnotix.twid.util.TwidUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A generic json builder.
 *
 * @param <B> The concrete builder type.
 * @param <V> Type of values put into internal values map.
 */
public class JsonBuilder<B extends JsonBuilder, V> {
    /**
     * Holds every value set so far; a setter called twice with the same key keeps the last value,
     * and with the default constructor it is a HashMap, whose order does not follow call order.
     */
    public Map<String, V> values;

    public JsonBuilder() {
        values = new HashMap<String, V>();
    }

    /**
     * Keeps the caller's map itself, not a copy, so later setter calls write into that map and
     * outside changes show up in the output.
     */
    public JsonBuilder(Map<String, V> values) {
        this.values = values;
    }

    /**
     * Wraps an existing map as a plain builder whose toString renders it.
     */
    public static <V> JsonBuilder<JsonBuilder, V> of(Map<String, V> values) {
        return new JsonBuilder<JsonBuilder, V>(values);
    }

    /**
     * Each factory returns a new, empty builder.
     */
    public static SignatureBuilder signatureBuilder() {
        return new SignatureBuilder();
    }

    public static CsrBuilder csrBuilder() {
        return new CsrBuilder();
    }

    public static DeviceInfoBuilder deviceBuilder() {
        return new DeviceInfoBuilder();
    }

    public static DataBuilder dataBuilder() {
        return new DataBuilder();
    }

    public static CertBuilder<CertBuilder> certBuilder() {
        return new CertBuilder();
    }

    @Override
    public String toString() {
        // Rebuilds the JSON on every call, so setter calls made after an earlier toString are
        // reflected in the next one.
        JSONObject json;
        // API 19 and later pass the map to the JSONObject(Map) constructor; older versions convert
        // it through toJsonValue instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            json = new JSONObject(values);
        } else {
            json = (JSONObject) JsonBuilder.toJsonValue(values);
        }
        return json.toString();
    }

    /**
     * Converts a java object to its json equivalent.
     *
     * @param value A java object.
     * @return A json equivalent object of <code>value</code>.
     */
    public static Object toJsonValue(Object value) {
        // A Java null becomes JSONObject.NULL, so a null element or map value is kept as JSON null
        // rather than dropped.
        if (value == null) {
            return JSONObject.NULL;
        }
        // Values that are already JSON arrays, objects or the NULL sentinel pass through
        // unconverted.
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }
        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        // An exception thrown in this call, such as the one for a null key or the
        // ClassCastException for a non-String key, makes the whole value JSONObject.NULL; a
        // failing nested element only nulls itself, since its own call catches it.
        try {
            if (value instanceof Collection) {
                // Elements convert recursively in iteration order, e.g. a List of 1, null and an
                // int array holding 2 becomes [1,null,[2]].
                JSONArray array = new JSONArray();
                for (Object element : (Collection) value) {
                    array.put(toJsonValue(element));
                }
                return array;
            } else if (value.getClass().isArray()) {
                // Reflection handles primitive arrays too, each slot boxed by Array.get before
                // conversion.
                JSONArray array = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    array.put(toJsonValue(Array.get(value, i)));
                }
                return array;
            } else if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                    String key = (String) entry.getKey();
                    if (key == null) {
                        throw new NullPointerException("key == null");
                    }
                    object.put(key, toJsonValue(entry.getValue()));
                }
                return object;
            } else if (value instanceof Boolean || value instanceof Byte || value instanceof Character ||
                    value instanceof Double || value instanceof Float || value instanceof Integer ||
                    value instanceof Long || value instanceof Short || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
            /*NOP*/
        }
        // Reached by types outside java.* packages, such as this project's own classes, which are
        // not serialized field by field.
        return JSONObject.NULL;
    }

    /**
     * Adds no setters; values can only be put through the inherited values map.
     */
    public static final class PlainBuilder extends JsonBuilder<PlainBuilder, String> {

    }

    /**
     * Builder builds certificate details.
     *
     * @param <C> Type of concrete CertBuilder.
     */
    public static class CertBuilder<C extends CertBuilder> extends JsonBuilder<C, String> {

        public CertBuilder() {
        }

        /**
         * Every CertBuilder setter stores a String: numbers go through String.valueOf, so
         * setState(3) stores "3", and dates go through TwidUtils.formatTaipei. The cast to C is
         * unchecked and yields the concrete subclass only when C names it, as in SignatureBuilder
         * extends CertBuilder<SignatureBuilder>, which lets setSerialNumber(...).setSignature(...)
         * chain.
         */
        public final C setState(int state) {
            values.put("state", String.valueOf(state));
            return (C) this;
        }

        public final C setSerialNumber(String serialNumber) {
            values.put("sn", serialNumber);
            return (C) this;
        }

        public final C setNotBefore(Date notBefore) {
            values.put("ntb", TwidUtils.formatTaipei(notBefore));
            return (C) this;
        }

        public final C setErrTry(int errTry) {
            values.put("errTry", String.valueOf(errTry));
            return (C) this;
        }

        // subject common name
        public final C setCommonName(String commonName) {
            values.put("cn", commonName);
            return (C) this;
        }

        public final C setNotAfter(Date notAfter) {
            values.put("nta", TwidUtils.formatTaipei(notAfter));
            return (C) this;
        }

        public final C setIssuerDn(String issuerDn) {
            values.put("issdn", issuerDn);
            return (C) this;
        }

        public final C setSubjectDn(String subjectDn) {
            values.put("subdn", subjectDn);
            return (C) this;
        }

        public final C setCertFingerprint(String certFingerprint) {
            values.put("certfinger", certFingerprint);
            return (C) this;
        }

        // in base64
        public final C setCertBase64(String certBase64) {
            values.put("certb64", certBase64);
            return (C) this;
        }

        public final C setCertName(String certName) {
            values.put("certname", certName);
            return (C) this;
        }

        public final C setCom(String com) {
            values.put("com", com);
            return (C) this;
        }

        public final C setKeyUsage(long keyUsage) {
            values.put("keyusage", String.valueOf(keyUsage));
            return (C) this;
        }
    }

    /**
     * {@link CertBuilder} alias.
     */
    public static final class CertDetailBuilder extends CertBuilder<CertDetailBuilder> {

    }

    /**
     * Its single value is a list of maps put under "certs" at construction, so a fresh builder
     * renders that key as an empty JSON array.
     */
    public static final class CertListBuilder<V> extends JsonBuilder<CertListBuilder<V>, List<Map<String, V>>> {
        private List<Map<String, V>> certs;

        public CertListBuilder() {
            certs = new ArrayList<Map<String, V>>();
            // Registers the list by reference, so maps added to it later still appear in the JSON.
            values.put("certs", certs);
        }
    }

    /**
     * A signature builder.
     */
    public static final class SignatureBuilder extends CertBuilder<SignatureBuilder> {
        /**
         * Private; outside code gets one through JsonBuilder.signatureBuilder().
         */
        private SignatureBuilder() {
            super();
        }

        public final SignatureBuilder setSignature(String signature) {
            // Adds the signature alongside any certificate fields set through the inherited
            // CertBuilder setters, all in the same map.
            values.put("signature", signature);
            return this;
        }
    }

    /**
     * A csr (certificate signing request) builder.
     */
    public static final class CsrBuilder extends JsonBuilder<CsrBuilder, String> {
        /**
         * Private; outside code gets one through JsonBuilder.csrBuilder().
         */
        private CsrBuilder() {
        }

        public final CsrBuilder setCsr(String csr) {
            values.put("csr", csr);
            return this;
        }
    }

    /**
     * A device info builder.
     */
    public static final class DeviceInfoBuilder extends JsonBuilder<DeviceInfoBuilder, String> {

        /**
         * Private; outside code gets one through JsonBuilder.deviceBuilder(). Each setter stores
         * one key, and an unset field is simply absent from the JSON.
         */
        private DeviceInfoBuilder() {
        }

        public final DeviceInfoBuilder setDeviceType(String deviceType) {
            values.put("deviceType", deviceType);
            return this;
        }

        public final DeviceInfoBuilder setVendor(String vendor) {
            values.put("vendor", vendor);
            return this;
        }

        public final DeviceInfoBuilder setDeviceId(String deviceId) {
            values.put("deviceId", deviceId);
            return this;
        }

        public final DeviceInfoBuilder setAppVersion(String appVersion) {
            values.put("appVersion", appVersion);
            return this;
        }

        public final DeviceInfoBuilder setOsVersion(String osVersion) {
            values.put("osVersion", osVersion);
            return this;
        }

        public final DeviceInfoBuilder setBrdId(String brdId) {
            values.put("brdId", brdId);
            return this;
        }

        public final DeviceInfoBuilder setBundleId(String bundleId) {
            values.put("bundleId", bundleId);
            return this;
        }

        public final DeviceInfoBuilder setComponentVersion(String componentVersion) {
            values.put("componentVersion", componentVersion);
            return this;
        }

        public final DeviceInfoBuilder setDeviceModel(String deviceModel) {
            values.put("deviceModel", deviceModel);
            return this;
        }

        public final DeviceInfoBuilder setImei(String imei) {
            values.put("imei", imei);
            return this;
        }

        public final DeviceInfoBuilder setDeviceName(String deviceName) {
            values.put("deviceName", deviceName);
            return this;
        }
    }

    /**
     * A data builder.
     */
    public static final class DataBuilder extends JsonBuilder<DataBuilder, String> {
        private DataBuilder() {
        }

        public final DataBuilder setData(String data) {
            values.put("data", data);
            return this;
        }
    }

    /**
     * A cipher builder.
     */
    public static final class CipherBuilder extends JsonBuilder<CipherBuilder, String> {
        /**
         * Declares no setters; content goes into the inherited values map directly, as with
         * HashBuilder, VersionBuilder, SymEncryptBuilder and SymDecryptBuilder below.
         */
        public CipherBuilder() {
        }
    }

    public static final class HashBuilder extends JsonBuilder<HashBuilder, String> {
        public HashBuilder() {
        }
    }

    public static final class VersionBuilder extends JsonBuilder<VersionBuilder, String> {
        public VersionBuilder() {
        }
    }

    public static final class ComBuilder extends CertBuilder<ComBuilder> {
        private ComBuilder() {
        }
    }

    public static final class SymEncryptBuilder extends JsonBuilder<SymEncryptBuilder, String> {
        public SymEncryptBuilder() {
        }
    }

    public static final class SymDecryptBuilder extends JsonBuilder<SymDecryptBuilder, String> {
        public SymDecryptBuilder() {
        }
    }

    /**
     * Values are Long rather than String, so numbers reach the JSON as numbers, not text.
     */
    public static final class LongBuilder<B extends LongBuilder> extends JsonBuilder<B, Long> {
        private LongBuilder() {
        }
    }

    /**
     * Values are typed Object, so they may be strings, numbers, nested maps or lists; before API
     * 19 toJsonValue converts the nested ones.
     */
    public static final class QueryStateBuilder<C extends QueryStateBuilder> extends JsonBuilder<C, Object> {
        public QueryStateBuilder() {
        }
    }
}
