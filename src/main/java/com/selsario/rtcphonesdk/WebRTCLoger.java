/*
 * Collects timestamped JSON log entries for one user session and turns them into a report string.
 * The constructor sets a header in finalLog holding the UID and creation time. addLogWithFrom
 * appends entries to logList, and updateUID can rewrite the header UID at any time.
 * getCurrentLogsToServer then joins the SDK version constants, the header and every entry into
 * JSON-shaped text.
 */
package com.selsario.rtcphonesdk;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCLoger {
    /**
     * Entries kept in insertion order; each has data, zTheSource and time keys, which the report
     * reads back by name.
     */
    public JSONArray logList = null;

    /**
     * Header read by getCurrentLogsToServer with getString, which throws if UID or Time is absent.
     */
    public JSONObject finalLog = null;

    public String currentUID = "";

    public WebRTCLoger(String uid){
        super();
        this.logList = new JSONArray();
        this.finalLog = new JSONObject();
        this.currentUID = uid;

        // Seventeen-digit stamp on a 24-hour clock, year first down to milliseconds.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String strDate = mdformat.format(new Date()   );

        try {
            // A null or empty uid becomes a placeholder, so the report's getString("UID") still
            // finds a value.
            if(this.currentUID != null && this.currentUID.length() > 0){
                this.finalLog.put("UID", this.currentUID);
            }
            else{
                this.finalLog.put("UID", "missing User ID");
            }

            this.finalLog.put("Time", strDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addLogWithFrom(String source, JSONObject data){
        JSONObject curLog = new JSONObject();
        // Uses a 12-hour clock with no AM/PM marker and no date, so 1:05 AM and 1:05 PM both start
        // with 01:05.
        SimpleDateFormat mdformat = new SimpleDateFormat("hh:mm:ss.SSS");
        String strDate = mdformat.format(new Date()   );
        try {
            curLog.put("data",data);
            curLog.put("zTheSource", source);
            curLog.put("time", strDate);
            this.logList.put(curLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getCurrentLogs(){
        return this.logList;
    }

    /**
     * Builds the report by string concatenation instead of a JSONObject, so each entry appears as
     * { "source": "time","data":{...}}, keyed by its source. With two entries from sources A and
     * B, the Data array holds two such objects joined by a comma and newline, with none after the
     * last. If a JSONException is thrown, the text built so far is returned.
     */
    public String getCurrentLogsToServer(){
        String report = "";
        try {
            report += "{\n";
            report += "\t\"SDKVersion\":";
            String typeStr = webRTCDefine.WEBRTCMANAGER_RELEASE_DATE +" Ver:" + webRTCDefine.WEBRTCMANAGER_VERSION;
            report += "\"" + typeStr +"\"";
            report += ",\n";
            report += "\t\"UID\":";
            typeStr = finalLog.getString("UID");
            report += "\"" + typeStr +"\"";
            report += ",\n";
            report += "\t\"Time\":";
            typeStr = finalLog.getString("Time");
            report += "\"" + typeStr +"\"";
            report += ",\n";
            report += "\t\"Data\":[\n";
            if(this.logList != null){
                for(int i=0;i<this.logList.length();i++){
                    JSONObject logObject = this.logList.getJSONObject(i);
                    report += "\t\t{";
                    report += " \"" + logObject.getString("zTheSource") + "\"";
                    report += ":";
                    report += " \""+ logObject.getString("time")+"\"";
                    report += ",";
                    report += "\"data\":";
                    JSONObject logData = logObject.getJSONObject("data");
                    report += logData.toString();

                    report += "}";
                    if(i<this.logList.length()-1) {
                        report += ",\n";
                    }
                }
                report += " \n]}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }
    private void sendLogToWSServer(String logString, WebRTCLogerObserver observer){
    }

    public void updateUID(String uid){
        this.currentUID = uid;
        // The UID is replaced only if already present, which the constructor ensures. Like the
        // constructor, a null UID gets the placeholder, so the key stays; empty input is kept.
        if(this.finalLog != null && this.finalLog.has("UID")){
            this.finalLog.remove("UID");
            try {
                this.finalLog.put("UID", this.currentUID != null ? this.currentUID : "missing User ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
