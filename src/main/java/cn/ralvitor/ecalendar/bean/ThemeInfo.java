/*
 * Describes one skin and converts its server fields to and from JSON. parseJson updates only the
 * keys present and keeps current values otherwise; toJsonString writes the same ten keys, so its
 * output can be fed back to parseJson. isPreset, isOnline, previewRes and downloadState are
 * neither read nor written by the JSON, so callers must set them and a round trip through JSON
 * drops them.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A skin (theme): preset colour themes and online skins downloaded into AppConfig.skinDir.
 */
public class ThemeInfo {

    /** Whether an online skin is on the device, and current. */
    public enum DownloadState {
        NOT_DOWNLOAD, DOWNLOADING, DOWNLOADED, UPDATE
    }

    public long id;
    public String name = "";
    public int version = 0;
    public boolean isPreset = false;
    public boolean isOnline = true;
    public String textColor = "";
    public String iconColor = "";
    public String dotColor = "";
    public String accentColor = "";
    public int previewRes;
    public String previewUrl = "";
    public String downloadUrl = "";
    public long fileSize;
    public DownloadState downloadState = DownloadState.NOT_DOWNLOAD;

    /**
     * A null object leaves every field unchanged.
     */
    public void parseJson(JSONObject o) {
        if (o == null) {
            return;
        }
        id = o.optLong("id", id);
        name = o.optString("name", name);
        version = o.optInt("version", version);
        textColor = o.optString("text_color", textColor);
        iconColor = o.optString("icon_color", iconColor);
        dotColor = o.optString("dot_color", dotColor);
        accentColor = o.optString("accent_color", accentColor);
        // Here the keys differ from the field names: "preview", "url" and "size" fill previewUrl,
        // downloadUrl and fileSize.
        previewUrl = o.optString("preview", previewUrl);
        downloadUrl = o.optString("url", downloadUrl);
        fileSize = o.optLong("size", fileSize);
    }

    public String toJsonString() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("version", version);
            o.put("text_color", textColor);
            o.put("icon_color", iconColor);
            o.put("dot_color", dotColor);
            o.put("accent_color", accentColor);
            o.put("preview", previewUrl);
            o.put("url", downloadUrl);
            o.put("size", fileSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }
}
