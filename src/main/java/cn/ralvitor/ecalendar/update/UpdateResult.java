package cn.ralvitor.ecalendar.update;

import org.json.JSONObject;

/**
 * The server's answer to a version check: the newest build (versionCode, versionName), the
 * lowest build still allowed to run without updating, what changed, and where to get the package.
 */
public class UpdateResult {
    public int status = 0;
    public int versionCode = 0;
    public String versionName = "";
    public int minVersionCode = 0;
    public String description = "";
    public String downloadUrl = "";
    public long fileSize = 0;

    /** {"status":1000,"data":{"versionCode","versionName","minVersionCode","description","url","size"}} */
    public static UpdateResult parse(String json) {
        UpdateResult result = new UpdateResult();
        try {
            JSONObject root = new JSONObject(json);
            result.status = root.optInt("status");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                result.versionCode = data.optInt("versionCode");
                result.versionName = data.optString("versionName");
                result.minVersionCode = data.optInt("minVersionCode");
                result.description = data.optString("description");
                result.downloadUrl = data.optString("url");
                result.fileSize = data.optLong("size");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
