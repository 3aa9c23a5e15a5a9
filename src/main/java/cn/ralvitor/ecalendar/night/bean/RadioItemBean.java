/*
 * Holds one radio program entry as plain public fields, filled either from a server JSON object by
 * fromJson or from a Parcel by the Parcel constructor. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, which is not the declaration order. Because of
 * this, instances can pass between Android components through Intents or Bundles. The CREATOR
 * field connects the Parcel constructor to the Parcelable machinery.
 */
package cn.ralvitor.ecalendar.night.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RadioItemBean implements Parcelable {

    /**
     * Parcelable creator declared with the raw Creator type, so the two overridden methods return
     * Object; they delegate to the typed createBean and createBeanArray helpers, and
     * createFromParcel ends up in the protected Parcel constructor.
     */
    public static final Creator<RadioItemBean> CREATOR = new Creator() {
        public RadioItemBean createBean(Parcel source) {
            return new RadioItemBean(source);
        }

        public RadioItemBean[] createBeanArray(int size) {
            return new RadioItemBean[size];
        }

        @Override
        public Object[] newArray(int size) {
            return createBeanArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createBean(source);
        }
    };
    /**
     * String fields start as the empty string so a bean built with the no-arg constructor never
     * holds null text, apart from motto and contentModel, which stay null until assigned.
     */
    public String author = "";
    public String audioUrl = "";// 音频资源地址
    public String issue = "";
    public String coverUrl = "";
    public String readyProgram = "";
    public String readyTopic = "";
    public String title = "";
    public String authorIntroduce = "";
    public String shareLink = "";
    public String proclamation = "";
    public String playTips = "";
    public String motto;
    public String contentModel;
    public int id;
    public int duration;
    public int surplusStartTime;// 距离开播时间
    public long startTime;// 开始播放时间
    public long endTime;
    public long prises;
    public long commentCount;
    public long playerCount;
    public boolean havePrise;
    public long postId;

    public RadioItemBean() {

    }

    /**
     * Reads fields in exactly the sequence writeToParcel writes them; reordering, adding or
     * removing a field on only one side shifts every later read onto the wrong bytes.
     */
    protected RadioItemBean(Parcel in) {
        id = in.readInt();
        audioUrl = in.readString();
        author = in.readString();
        authorIntroduce = in.readString();
        issue = in.readString();
        coverUrl = in.readString();
        duration = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        readyProgram = in.readString();
        readyTopic = in.readString();
        surplusStartTime = in.readInt();
        title = in.readString();
        shareLink = in.readString();
        proclamation = in.readString();
        playTips = in.readString();
        prises = in.readLong();
        commentCount = in.readLong();
        playerCount = in.readLong();
        havePrise = in.readByte() != 0;
        postId = in.readLong();
        motto = in.readString();
        contentModel = in.readString();
    }

    /**
     * Builds a bean from a server JSON object by taking one key per field and falling back to 0,
     * false or the empty string when a key is missing. Any exception is printed and swallowed, so
     * the caller always gets a bean, possibly only partly filled.
     */
    public static RadioItemBean fromJson(JSONObject obj) {
        RadioItemBean bean = new RadioItemBean();
        try {
            bean.id = obj.optInt("id", 0);
            bean.audioUrl = obj.optString("audio", "");
            bean.author = obj.optString("author", "");
            bean.coverUrl = obj.optString("cover", "");
            bean.duration = obj.optInt("duration", 0);
            bean.startTime = obj.optLong("start_time", 0L);
            bean.endTime = obj.optLong("end_time", 0L);
            bean.readyProgram = obj.optString("ready_program", "");
            bean.authorIntroduce = obj.optString("author_introduce", "");
            bean.issue = obj.optString("issue", "");
            bean.readyTopic = obj.optString("ready_topic", "");
            bean.surplusStartTime = obj.optInt("surplus_start_time", 0);
            bean.title = obj.optString("title", "");
            bean.shareLink = obj.optString("share_link", "");
            // The single-argument opt calls use the JSON library defaults: false for booleans, 0
            // for longs and the empty string for strings when the key is missing.
            bean.havePrise = obj.optBoolean("have_prise");
            bean.proclamation = obj.optString("proclamation");
            bean.playTips = obj.optString("play_tips");
            bean.prises = obj.optLong("prises");
            bean.commentCount = obj.optLong("comment_count");
            bean.playerCount = obj.optLong("player_count");
            bean.postId = obj.optLong("post_id");
            bean.motto = obj.optString("motto");
            // Read last, so when content_model is absent or not an object, the resulting exception
            // lands in the catch after every other field has been set and leaves contentModel
            // null.
            bean.contentModel = obj.optJSONObject("content_model").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same fields, in the same order, that the Parcel constructor reads; flags are not
     * used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(audioUrl);
        dest.writeString(author);
        dest.writeString(authorIntroduce);
        dest.writeString(issue);
        dest.writeString(coverUrl);
        dest.writeInt(duration);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(readyProgram);
        dest.writeString(readyTopic);
        dest.writeInt(surplusStartTime);
        dest.writeString(title);
        dest.writeString(shareLink);
        dest.writeString(proclamation);
        dest.writeString(playTips);
        dest.writeLong(prises);
        dest.writeLong(commentCount);
        dest.writeLong(playerCount);
        // The boolean goes out as one byte, 1 or 0, and the constructor reads any non-zero byte
        // back as true.
        dest.writeByte(havePrise ? (byte) 1 : 0);
        dest.writeLong(postId);
        dest.writeString(motto);
        dest.writeString(contentModel);
    }
}
