package cn.ralvitor.ecalendar.common.net;

/**
 * Common envelope of the JSON answers read through HttpRequests: {"status":1000,"desc":"..."}
 * plus the fields each subclass adds (usually "data"). 1000 is success; 1004 means the login
 * session has expired.
 */
public class ApiResponse {

    public int status;

    public String desc = "";

    /** Reads the envelope's own fields; subclasses read their data after calling this. */
    public void json2Bean(org.json.JSONObject json) {
        if (json == null) {
            return;
        }
        status = json.optInt("status", status);
        desc = json.optString("desc", desc);
    }
}
