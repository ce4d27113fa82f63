package com.welnotix.twid.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of situational configurations in Twid.
 */
public final class TwidConfig {
    /**
     * Whether the cert is device-bounded.
     */
    public boolean deviceBinding;

    public String certName;
    /**
     * Max continuous password failure attempts, or null if absent or negative.
     */
    public Integer errLimit;
    /**
     * Whether the key is to be erased.
     */
    public boolean eraseKey;
    /**
     * Certificate common name contained in csr.
     */
    public String csrCommonName;

    /**
     * Throws JSONException only when the text is not a JSON object. Every field falls back to a
     * default.
     */
    public static TwidConfig fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        TwidConfig cfp = new TwidConfig();
        cfp.deviceBinding = root.optBoolean("isDeviceBinding", false);
        // A missing key, a non-numeric value and any negative number all end as null below. 0
        // stays 0, and 5 stays 5.
        cfp.errLimit = root.optInt("errLimit", -1);
        if (cfp.errLimit < 0)
            cfp.errLimit = null;
        cfp.eraseKey = root.optBoolean("isEraseKey", false);
        // Absent keys leave these fields null, not empty.
        cfp.csrCommonName = root.optString("csrCn", null);
        cfp.certName = root.optString("certName", null);
        return cfp;
    }
}
