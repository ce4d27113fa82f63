/*
 * Looks up configuration values kept per system key: store holds one JSON object per key, and
 * activeKey picks the one that getValue and hasValue read, so setActiveKey must run before lookups
 * give results.
 */
package com.welnotix.mid.config;

import org.json.JSONObject;

/**
 * 依系統key保存的設定值
 */
public final class ConfigStore {
    /** 目前對應的系統key */
    public static String activeKey;
    /** 所有系統key對應的設定值 */
    public static JSONObject store = new JSONObject();
    /** 配置變數代號前綴 */
    public static String keyPrefix = "S";

    public static void setActiveKey(String activeKey) {
        ConfigStore.activeKey = activeKey;
    }

    public static void setStore(JSONObject store) {
        ConfigStore.store = store;
    }

    /** 取得代號對應的配置值 */
    public static String getValue(String code) {
        // Returned as empty when the code lacks the prefix or activeKey has no record.
        String setting = "";
        if (code.contains(keyPrefix)) { //only checks that the prefix appears, not that it is the first character
            // Drops the first character, so "S01" reads field "01" of the active record.
            code = code.substring(1);
            JSONObject record = store.optJSONObject(activeKey);
            if (record != null) {
                setting = record.optString(code);
            }
        }
        return setting;
    }

    /** 判斷是否存在代號以及對應的配置值 */
    public static boolean hasValue(String code) {
        boolean exist = false;
        if (code.contains(keyPrefix)) {
            code = code.substring(1);
            JSONObject record = store.optJSONObject(activeKey);
            if (record != null) {
                exist = record.has(code);
            }
        }
        return exist;
    }
}
