/*
 * Comment model filled by hand from an org.json object. jsonToBean flattens the nested user and
 * reply_to objects into flat fields, formats the creation time, collects image strings, and
 * recurses into subList to build nested replies of the same type. getType reports 3 through the
 * CommentType interface.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentBean implements CommentType {
    public int id = 0;
    public String user_icon = "";
    public String user_nick = "";
    public String reply_to_nick = "";
    public int reply2comments_id;
    public String content = "";
    public String time = "";
    public String address = "";
    public String display_address = "";
    public String userKey = "";
    public int is_my_commont = 0;
    public int has_praised = 0;
    public int praise_num = 0;
    public String last_action_user_nick = "";
    public String last_action_user_icon = "";
    public ArrayList<String> picList = new ArrayList<>();
    public ArrayList<CommentBean> subList = new ArrayList<>();
    public int post_id;
    public int subListCount;

    /**
     * picList and subList are appended to and never cleared, so one bean should be filled from one
     * JSON object only; a second call would add duplicate images and replies.
     */
    public void jsonToBean(JSONObject json) {
        id = json.optInt("id", 0);
        JSONObject itemJson = json.optJSONObject("user");
        // Without a user object, the avatar, nick and userKey fields keep their empty-string
        // defaults.
        if (itemJson != null) {
            user_icon = itemJson.optString("avatar", "");
            user_nick = itemJson.optString("nick", "");
            last_action_user_nick = itemJson.optString("last_user_nick", "");
            last_action_user_icon = itemJson.optString("last_user_avatar", "");
            // optString without a default gives an empty string for a missing key in org.json.
            userKey = itemJson.optString("userKey");
        }
        itemJson = json.optJSONObject("reply_to");
        if (itemJson != null) {
            reply_to_nick = itemJson.optString("reply2comments_nick", "");
            reply2comments_id = itemJson.optInt("reply2comments_id");
        }
        content = json.optString("content", "");
        // A missing create_time becomes 0, and that 0 is still passed to CommonUtils.formatTime.
        long l = json.optLong("create_time", 0);
        time = CommonUtils.formatTime(l);
        is_my_commont = json.optInt("own", 0);
        has_praised = json.optInt("has_praised", 0);
        praise_num = json.optInt("praise_num", 0);
        JSONArray jsonArray = json.optJSONArray("imgs");
        // Entries are added in array order, each read as a string.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                picList.add(jsonArray.optString(i));
            }
        }
        address = json.optString("address");
        display_address = json.optString("display_address");
        post_id = json.optInt("post_id");
        // subListCount is read from the server separately from subList.size(), which counts only
        // the reply objects present in this payload.
        subListCount = json.optInt("subListCount");
        jsonArray = json.optJSONArray("subList");
        // Non-object entries are skipped; each object becomes a new CommentBean parsed by this
        // same method, so nesting depth follows the JSON.
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.optJSONObject(i);
                if (jo != null) {
                    CommentBean cb = new CommentBean();
                    cb.jsonToBean(jo);
                    subList.add(cb);
                }
            }
        }
    }

    /**
     * 3 is the type code this bean reports through CommentType.
     */
    @Override
    public int getType() {
        return 3;
    }
}
