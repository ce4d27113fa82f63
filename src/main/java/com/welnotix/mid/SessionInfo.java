/*
 * parseProfile reads the profile JSON into debugMode and into aaaInfo, which is keyed by each
 * entry's mno name, and returns a status. Parsing stops at the first entry ConnectSetup rejects
 * and returns that entry's status; entries parsed before it stay in aaaInfo. Any exception, such
 * as one from a missing aaaInfo object, is logged and yields the prefixed parse-profile error.
 */
package com.welnotix.mid;

import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The MID profile of one request: {"debugMode":0|1, "aaaInfo":{mno: telco entry, ...}}, each entry
 * parsed by ConnectSetup.
 */
public final class SessionInfo {
    public final String profile;
    public final String reqSeq;
    public final String sessionKey;
    public int debugMode;
    public Map<String, ConnectSetup> aaaInfo = new HashMap<>();

    public SessionInfo(String profile, String reqSeq, String sessionKey) {
        this.profile = profile;
        this.reqSeq = reqSeq;
        this.sessionKey = sessionKey;
    }

    public final ErrorCode parseProfile() {
        try {
            JSONObject obj = new JSONObject(profile);
            debugMode = obj.optInt("debugMode", 0);
            JSONObject entries = obj.getJSONObject("aaaInfo");
            Iterator<String> iter = entries.keys();
            while (iter.hasNext()) {
                String mno = iter.next();
                ConnectSetup setup = new ConnectSetup();
                // Each entry is handed to ConnectSetup as JSON text, serialised again from the
                // already parsed object.
                ErrorCode status = setup.parseProfile(entries.getJSONObject(mno).toString());
                if (status != ErrorCode.SUCCESS) {
                    return status;
                }
                // A second call writes into the same map and replaces entries that have the same
                // mno.
                aaaInfo.put(mno, setup);
            }
        } catch (Exception e) {
            Logger2.logErrorMessage("parse midProfile failed: " + e);
            return ErrorCode.withPrefix(ErrorCode.AAA_PARSE_PROFILE_ERR);
        }
        return ErrorCode.SUCCESS;
    }
}
