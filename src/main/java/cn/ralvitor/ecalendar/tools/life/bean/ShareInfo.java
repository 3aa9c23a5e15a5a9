/*
 * Holds the share-card data for a post. parseJson reads it from a share_json object, toJson3
 * writes the same keys back, and toJsonString returns that output as text. parseJson swallows any
 * exception, so a failure midway leaves the earlier fields set and the later ones unchanged. An
 * empty share_type becomes "zhwnl", and toJson3 does not write origin_post_id back.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.gson.ImgWrapper;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareInfo {
    public String imageUrl;
    public String shareTitle;
    public String shareDesc;
    public String shareLink;
    public boolean hasVideo;
    public String shareType;
    public ArrayList<ImgWrapper> shareImages = new ArrayList<>();
    public long originPostId;

    public void parseJson(JSONObject shareJson) {
        if (shareJson != null) {
            try {
                // optString returns an empty string for a missing key, so after parsing these
                // fields are empty rather than null.
                imageUrl = shareJson.optString("image");
                shareTitle = shareJson.optString("title");
                shareDesc = shareJson.optString("desc");
                shareLink = shareJson.optString("link");
                hasVideo = shareJson.optBoolean("has_video");
                shareType = shareJson.optString("share_type");
                if (TextUtils.isEmpty(shareType)) {
                    shareType = "zhwnl";
                }
                // Images are appended, not replaced, so parsing twice doubles them. If share_imgs
                // is not an array it is ignored, and entries that are not objects are skipped.
                if (shareJson.has("share_imgs")) {
                    JSONArray jShareArray = shareJson.optJSONArray("share_imgs");
                    for (int i = 0; jShareArray != null && i < jShareArray.length(); i++) {
                        JSONObject jImg = jShareArray.optJSONObject(i);
                        if (jImg == null) {
                            continue;
                        }
                        String path = jImg.optString("img");
                        int width = jImg.optInt("width");
                        int height = jImg.optInt("height");
                        shareImages.add(new ImgWrapper(path, width, height));
                    }
                }
                // 0 when origin_post_id is absent.
                originPostId = shareJson.optLong("origin_post_id");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes the fields under the keys parseJson reads. The image list goes through Gson, so each
     * element's keys are the names ImgWrapper serializes to.
     */
    public JSONObject toJson3() {
        JSONObject dataOut = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so fields that were never parsed
            // are left out of the output.
            dataOut.put("image", imageUrl);
            dataOut.put("title", shareTitle);
            dataOut.put("desc", shareDesc);
            dataOut.put("link", shareLink);
            dataOut.put("has_video", hasVideo);
            dataOut.put("share_type", shareType);
            if (shareImages != null) {
                dataOut.put("share_imgs", new JSONArray(new Gson().toJson(shareImages)));
            } else {
                dataOut.put("share_imgs", new JSONArray());
            }
        } catch (Exception ignored) {

        }
        // If an exception stops the filling, the partly filled object is still returned.
        return dataOut;
    }

    /** toJson3 as text, as the publisher sends it in share_json. */
    public String toJsonString() {
        JSONObject json = toJson3();
        // toJson3 never returns null, so this always returns the object's text.
        return json == null ? "" : json.toString();
    }
}
