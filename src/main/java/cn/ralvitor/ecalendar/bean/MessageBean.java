/*
 * Stores one message-centre message by turning its fields into a single JSON string and reading
 * them back. toDataString writes every field, and getContent returns that same string; parseData,
 * setContent and parseContent all read such a string and change only the keys present. The read
 * side skips id, msgId, msgTag, createTime, readStatus and status, so values a caller sets before
 * parsing survive it, while toDataString still writes them. Parsing a string from toDataString
 * therefore restores every other field.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONObject;


/**
 * A message of the message centre (reply, like, follow, notice, private message), stored as JSON
 * in the Messages table.
 */
public class MessageBean {
    public String actionType = "";
    public String actionValue = "";
    public String avatarUrl = "";
    public String avatar = "";
    public int baseCommentId;
    public int chatType;
    /**
     * Saved in the JSON and restored by parseData, like selected.
     */
    public boolean checked;
    public long commentId;
    public String comment = "";
    public int contentType;
    public String content = "";
    public int coverHeight;
    public String coverUrl = "";
    public int coverWidth;
    public long createTime;
    public int daRen;
    public String desc = "";
    public int expertStatus;
    public long extraId;
    public String extra = "";
    public String from = "";
    public int groupType;
    /**
     * Starts at -1 and is never changed by parseData, so it keeps whatever a caller assigns.
     */
    public int id = -1;
    public long itemId;
    public int jumpType;
    public long messageTime;
    public String moduleUrl = "";
    public int module;
    public long msgId;
    public int msgTag;
    public int msgType;
    public String name = "";
    /**
     * name, nickName, nick and userName are stored under separate keys; none is filled from
     * another.
     */
    public String nickName = "";
    public String nick = "";
    public long noticeId;
    public int ownerId;
    public long parentId;
    public long postId;
    public String postSummary = "";
    public String pushData = "";
    public String pushType = "";
    public long radioId;
    public int readStatus;
    public long reminderId;
    public boolean selected;
    public long serverId;
    public long sessionId;
    public boolean showDate;
    public int sourceId;
    public int sourceType;
    public int status;
    public int subType;
    public int tagId;
    public String tag = "";
    public String target = "";
    public String threadId = "";
    public String tid = "";
    public long timeStamp;
    public String timeText = "";
    public long time;
    public String title = "";
    public long toCommentId;
    public String toCommentNick = "";
    public long toCommentUid;
    public String toComment = "";
    public String toast = "";
    public String typeName = "";
    public int type;
    public long uid;
    public String userKey = "";
    public String userName = "";
    public int vipStatus;
    public int vip;
    public String webTitle = "";

    /**
     * @return the message as the JSON kept in the Messages table (parseData reads it back)
     */
    public String toDataString() {
        // Each key equals its field name, and parseData reads the same keys, so renaming a key
        // here needs the same change there.
        JSONObject o = new JSONObject();
        // If a put throws, the error is printed and the keys already put are still returned.
        try {
            o.put("actionType", actionType);
            o.put("actionValue", actionValue);
            o.put("avatarUrl", avatarUrl);
            o.put("avatar", avatar);
            o.put("baseCommentId", baseCommentId);
            o.put("chatType", chatType);
            o.put("checked", checked);
            o.put("commentId", commentId);
            o.put("comment", comment);
            o.put("contentType", contentType);
            o.put("content", content);
            o.put("coverHeight", coverHeight);
            o.put("coverUrl", coverUrl);
            o.put("coverWidth", coverWidth);
            o.put("createTime", createTime);
            o.put("daRen", daRen);
            o.put("desc", desc);
            o.put("expertStatus", expertStatus);
            o.put("extraId", extraId);
            o.put("extra", extra);
            o.put("from", from);
            o.put("groupType", groupType);
            o.put("id", id);
            o.put("itemId", itemId);
            o.put("jumpType", jumpType);
            o.put("messageTime", messageTime);
            o.put("moduleUrl", moduleUrl);
            o.put("module", module);
            o.put("msgId", msgId);
            o.put("msgTag", msgTag);
            o.put("msgType", msgType);
            o.put("name", name);
            o.put("nickName", nickName);
            o.put("nick", nick);
            o.put("noticeId", noticeId);
            o.put("ownerId", ownerId);
            o.put("parentId", parentId);
            o.put("postId", postId);
            o.put("postSummary", postSummary);
            o.put("pushData", pushData);
            o.put("pushType", pushType);
            o.put("radioId", radioId);
            o.put("readStatus", readStatus);
            o.put("reminderId", reminderId);
            o.put("selected", selected);
            o.put("serverId", serverId);
            o.put("sessionId", sessionId);
            o.put("showDate", showDate);
            o.put("sourceId", sourceId);
            o.put("sourceType", sourceType);
            o.put("status", status);
            o.put("subType", subType);
            o.put("tagId", tagId);
            o.put("tag", tag);
            o.put("target", target);
            o.put("threadId", threadId);
            o.put("tid", tid);
            o.put("timeStamp", timeStamp);
            o.put("timeText", timeText);
            o.put("time", time);
            o.put("title", title);
            o.put("toCommentId", toCommentId);
            o.put("toCommentNick", toCommentNick);
            o.put("toCommentUid", toCommentUid);
            o.put("toComment", toComment);
            o.put("toast", toast);
            o.put("typeName", typeName);
            o.put("type", type);
            o.put("uid", uid);
            o.put("userKey", userKey);
            o.put("userName", userName);
            o.put("vipStatus", vipStatus);
            o.put("vip", vip);
            o.put("webTitle", webTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Returns the whole stored JSON, not the content field; setContent is its reading counterpart.
     */
    public String getContent() {
        return toDataString();
    }

    /**
     * Reads a message from its JSON; keys that are absent keep their values. The row's own
     * columns (id, msg_id, tag, create_time, status), which the readers set before this, are left
     * as they are: the JSON keeps their values of the time it was written.
     */
    public void parseData(String json) {
        // A null or empty string leaves every field unchanged.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // Only this constructor can throw inside the try, since the opt calls return their
            // fallback instead, so malformed input changes no field.
            JSONObject o = new JSONObject(json);
            // Each opt call takes the current value as fallback, so an absent key, or a value that
            // cannot be converted (e.g. "commentId":"abc" for a long), keeps the old value.
            actionType = o.optString("actionType", actionType);
            actionValue = o.optString("actionValue", actionValue);
            avatarUrl = o.optString("avatarUrl", avatarUrl);
            avatar = o.optString("avatar", avatar);
            baseCommentId = o.optInt("baseCommentId", baseCommentId);
            chatType = o.optInt("chatType", chatType);
            checked = o.optBoolean("checked", checked);
            commentId = o.optLong("commentId", commentId);
            comment = o.optString("comment", comment);
            contentType = o.optInt("contentType", contentType);
            content = o.optString("content", content);
            coverHeight = o.optInt("coverHeight", coverHeight);
            coverUrl = o.optString("coverUrl", coverUrl);
            coverWidth = o.optInt("coverWidth", coverWidth);
            // createTime is written by toDataString between coverWidth and daRen but not read
            // back, so it keeps its current value.
            daRen = o.optInt("daRen", daRen);
            desc = o.optString("desc", desc);
            expertStatus = o.optInt("expertStatus", expertStatus);
            extraId = o.optLong("extraId", extraId);
            extra = o.optString("extra", extra);
            from = o.optString("from", from);
            groupType = o.optInt("groupType", groupType);
            itemId = o.optLong("itemId", itemId);
            jumpType = o.optInt("jumpType", jumpType);
            messageTime = o.optLong("messageTime", messageTime);
            moduleUrl = o.optString("moduleUrl", moduleUrl);
            module = o.optInt("module", module);
            // msgId and msgTag are written by toDataString but not read here.
            msgType = o.optInt("msgType", msgType);
            name = o.optString("name", name);
            nickName = o.optString("nickName", nickName);
            nick = o.optString("nick", nick);
            noticeId = o.optLong("noticeId", noticeId);
            ownerId = o.optInt("ownerId", ownerId);
            parentId = o.optLong("parentId", parentId);
            postId = o.optLong("postId", postId);
            postSummary = o.optString("postSummary", postSummary);
            pushData = o.optString("pushData", pushData);
            pushType = o.optString("pushType", pushType);
            radioId = o.optLong("radioId", radioId);
            // readStatus is written by toDataString but not read here.
            reminderId = o.optLong("reminderId", reminderId);
            selected = o.optBoolean("selected", selected);
            serverId = o.optLong("serverId", serverId);
            sessionId = o.optLong("sessionId", sessionId);
            showDate = o.optBoolean("showDate", showDate);
            sourceId = o.optInt("sourceId", sourceId);
            sourceType = o.optInt("sourceType", sourceType);
            // status is written by toDataString but not read here.
            subType = o.optInt("subType", subType);
            tagId = o.optInt("tagId", tagId);
            // tag is read back here, unlike msgTag.
            tag = o.optString("tag", tag);
            target = o.optString("target", target);
            threadId = o.optString("threadId", threadId);
            tid = o.optString("tid", tid);
            timeStamp = o.optLong("timeStamp", timeStamp);
            timeText = o.optString("timeText", timeText);
            time = o.optLong("time", time);
            title = o.optString("title", title);
            toCommentId = o.optLong("toCommentId", toCommentId);
            toCommentNick = o.optString("toCommentNick", toCommentNick);
            toCommentUid = o.optLong("toCommentUid", toCommentUid);
            toComment = o.optString("toComment", toComment);
            toast = o.optString("toast", toast);
            typeName = o.optString("typeName", typeName);
            type = o.optInt("type", type);
            uid = o.optLong("uid", uid);
            userKey = o.optString("userKey", userKey);
            userName = o.optString("userName", userName);
            vipStatus = o.optInt("vipStatus", vipStatus);
            vip = o.optInt("vip", vip);
            webTitle = o.optString("webTitle", webTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as parseData, as getContent is the same as toDataString.
     */
    public void setContent(String json) {
        parseData(json);
    }

    /**
     * A third name for parseData.
     */
    public void parseContent(String json) {
        parseData(json);
    }
}
