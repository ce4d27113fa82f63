/*
 * Loads a connection profile from a JSON string into public fields: a name, a url, a protocol
 * type, a param map and an optional options map. parseProfile fills these fields in order and
 * stops at the first missing or malformed entry, so any field read before the failure keeps its
 * new value. putParam and getParam read and extend the same params map. The constructor creates
 * that map once, and parsing adds to it rather than replacing it.
 */
package com.welnotix.mid;

import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.Logger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ConnectSetup {
    public Map<String, String> params;
    /**
     * Stays null unless a parsed profile has an "options" object, so callers must check for null
     * before reading it.
     */
    public Map<String, String> options;
    public int protocolType = 0;
    public String url = "";
    public String name = "";

    public ConnectSetup() {
        params = new HashMap<String, String>();
        options = null;
    }

    // parse from a json string
    public final ErrorCode parseProfile(final String profile) {
        try {
            JSONObject obj = new JSONObject(profile);
            // get meta
            this.name = obj.getString("name");
            this.url = obj.getString("url");
            this.protocolType = obj.getInt("type");
            // get params
            JSONObject pm = (JSONObject) obj.get("param");
            Iterator<String> iter = pm.keys();
            while (iter.hasNext()) {
                String k = iter.next();
                params.put(k, pm.getString(k));
            }
            // get options
            if (obj.has("options")) {
                options = new HashMap<String, String>();
                JSONObject op = (JSONObject) obj.get("options");
                iter = op.keys();
                while (iter.hasNext()) {
                    String k = iter.next();
                    options.put(k, op.getString(k));
                }
            }

        } catch(Exception e) {
            Logger2.logErrorMessage("parse profile failed: " + e.toString());
            Logger2.logErrorMessage("raw profile: " + profile);
            // Any exception ends here after both the error and the raw profile text are logged,
            // including bad JSON or a missing "name", "url", "type" or "param".
            return ErrorCode.withPrefix(ErrorCode.AAA_PARSE_PROFILE_ERR);
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Overwrites any existing value for the key and returns this, so calls can be chained.
     */
    public final ConnectSetup putParam(final String key, final String value) {
        params.put(key, value);
        return this;
    }

    public final String getParam(final String key) {
        return params.get(key);
    }

    @Override
    public String toString() {
        // name and options are left out of this text.
        return "ConnectSetup{" +
                "params=" + params +
                ", protocolType=" + protocolType +
                ", url='" + url + '\'' +
                '}';
    }
}
