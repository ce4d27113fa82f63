/*
 * Holds the four request fields for a mobile-ID call and renders them as JSON for display. The
 * four-argument constructor and the setters store an empty string in place of null, so values set
 * that way are never null. The no-argument constructor and direct writes to the public fields skip
 * that rule.
 */
package com.welnotix.mid;

import org.json.JSONException;
import org.json.JSONObject;

public class MidReqParam {
    public String birthday;
    public String clauseVer;
    public String msisdn;
    public String rocid;

    public MidReqParam(final String birthday, final String clauseVer, final String msisdn, final String rocid) {
        setBirthday(birthday);
        setClauseVer(clauseVer);
        setMsisdn(msisdn);
        setRocid(rocid);
    }

    public MidReqParam() {
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = (birthday == null) ? "" : birthday;
    }

    public String getClauseVer() {
        return clauseVer;
    }

    public void setClauseVer(String clause) {
        this.clauseVer = (clause == null) ? "" : clause;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = (msisdn == null) ? "" : msisdn;
    }

    public String getRocid() {
        return rocid;
    }

    public void setRocid(String rocid) {
        this.rocid = (rocid == null) ? "" : rocid;
    }

    /**
     * Returns the four fields as a JSON object string, or "" if building it throws JSONException.
     */
    public String showInfo() {
        JSONObject t = new JSONObject();

        try {
            t.put("birthday", birthday);
            t.put("clauseVer", clauseVer);
            t.put("msisdn", msisdn);
            t.put("rocid", rocid);
            return t.toString();
        } catch (JSONException je) {
            return "";
        }
    }
}
