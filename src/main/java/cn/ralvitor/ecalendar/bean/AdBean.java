package cn.ralvitor.ecalendar.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad or operating entry (splash, banners, icons, tools...) as AdList parses it from the ad
 * JSON, or a local tool entry of the "more tools" table.
 * <p>
 * Screens read the same server value under several names; parse fills each group (see the
 * comments) from one key, so every screen sees the value.
 */
public class AdBean {
    // id: "id"
    public int id;
    public int adId;
    public int itemId;
    public String title = "";
    // "desc"
    public String desc = "";
    public String content = "";
    // icon: "icon"
    public String icon = "";
    public String iconUrl = "";
    // picture: "image"
    public String imageUrl = "";
    public String bannerImageUrl = "";
    public String coverUrl = "";
    public String imageUrls = "";
    // what a tap opens: "action_url", "action_type"
    public String actionUrl = "";
    public String actionType = "";
    public String innerModule = "";
    public String nativeType = "";
    public String downloadUrl = "";
    public String domain = "";
    public String postId = "";
    public String requireUserId = "";
    // delivery: "source" ("dsp" for third-party ads), "sdk_tag", "dsp_ids", "display_mode"
    // ("frame"), "position_id", "position_key"
    public String source = "";
    public String sdkSource = "";
    public String sdkTag = "";
    public String dspIds = "";
    public String displayMode = "";
    public long positionId;
    public String positionKey = "";
    public String adPosition = "";
    public int position;
    public int priority;
    /** frequency limit: at most frequencyCount shows per frequencyInterval ms (0 = no limit) */
    public int frequencyInterval;
    public int frequencyCount;
    public long startTime;
    public long endTime = Long.MAX_VALUE;
    public int showDuration;
    public long updateTime;
    public int time;
    // statistics: "stat_url", "event_args", "is_anchor" (the flag ETADLayout reports with)
    public String statUrl = "";
    public String tongjiUrl = "";
    public String eventArgs = "";
    public String trackingInfo = "";
    public int isAnchor;
    /** The anchor flag under the names the ad views pass to ETADLayout.setAdInfo/setAdEventData. */
    public int statExtra;
    public int statKey;
    public int extraData;
    public int adKey;
    public int adType;
    public int adSource;
    public int sourceId;
    public int statFlag;
    public int statsFlag;
    public int reportType;
    public int trackData;
    public String description = "";
    public String text = "";
    public String subtitle = "";
    public String groupTitle = "";
    public String contentUrl = "";
    public String appContentUrl = "";
    public String layoutJson = "";
    public String innerKey = "";
    public String trackParams = "";
    public String posId = "";
    public int orderIndex;
    public int type;
    // texts on the entry
    public String badgeText = "";
    /** A picture shown instead of the plain red point while the badge is unread. */
    public String redPointIconUrl = "";
    public String buttonText = "";
    public String countText = "";
    public String tagText = "";
    public String sourceName = "";
    public String contentType = "";
    public String extra = "";
    /** "hidden": 1 keeps the entry out of the lists */
    public int hidden;
    // local tool entries (moreTools / ToolsViewHistory tables)
    public int dexId;
    public String key = "";
    public int returnType;
    public String innerType = "";
    public String npath = "";
    public int isLocal;
    public int sequence;
    public int flag;
    public int change;
    public int show;
    // items merged into banners by the app itself
    public boolean isExtraItem = false;
    public ExtraEvent extraEvent;
    public boolean isCountdown = false;
    public ExtraEvent countdownEvent;

    public AdBean() {
    }

    /**
     * A local tool entry of the more-tools table.
     */
    public AdBean(int adId, int isLocal, int sequence, int flag, int change, int show) {
        this.id = adId;
        this.adId = adId;
        this.itemId = adId;
        this.isLocal = isLocal;
        this.sequence = sequence;
        this.flag = flag;
        this.change = change;
        this.show = show;
    }

    public boolean isHidden() {
        return hidden == 1;
    }

    /**
     * Reads one entry of the ad JSON.
     */
    public static AdBean parse(JSONObject o) {
        AdBean b = new AdBean();
        b.id = o.optInt("id");
        b.adId = b.id;
        b.itemId = b.id;
        b.title = o.optString("title", "");
        b.desc = o.optString("desc", "");
        b.content = o.optString("content", b.desc);
        b.description = b.desc;
        b.text = b.content;
        b.subtitle = o.optString("subtitle", "");
        b.groupTitle = o.optString("group_title", "");
        b.contentUrl = o.optString("content_url", "");
        b.appContentUrl = o.optString("app_content_url", b.contentUrl);
        b.layoutJson = o.optString("layout", "");
        b.trackParams = o.optString("track_params", "");
        b.orderIndex = o.optInt("order");
        b.type = o.optInt("type");
        b.icon = o.optString("icon", "");
        b.iconUrl = b.icon;
        b.imageUrl = o.optString("image", "");
        b.bannerImageUrl = b.imageUrl;
        b.coverUrl = o.optString("cover", b.imageUrl);
        JSONArray images = o.optJSONArray("images");
        if (images != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < images.length(); i++) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(images.optString(i));
            }
            b.imageUrls = sb.toString();
        }
        b.actionUrl = o.optString("action_url", "");
        b.actionType = o.optString("action_type", "");
        b.innerModule = o.optString("inner_module", "");
        b.nativeType = o.optString("native_type", "");
        b.downloadUrl = o.optString("download_url", "");
        b.domain = o.optString("domain", "");
        b.postId = o.optString("post_id", "");
        b.requireUserId = o.optString("require_user_id", "");
        b.source = o.optString("source", "");
        b.sdkSource = o.optString("sdk_source", "");
        b.sdkTag = o.optString("sdk_tag", "");
        b.dspIds = o.optString("dsp_ids", "");
        b.displayMode = o.optString("display_mode", "");
        b.positionId = o.optLong("position_id", 0);
        b.posId = String.valueOf(b.positionId);
        b.positionKey = o.optString("position_key", "");
        b.adPosition = b.positionKey;
        b.position = o.optInt("position");
        b.priority = o.optInt("priority");
        b.frequencyInterval = o.optInt("frequency_interval");
        b.frequencyCount = o.optInt("frequency_count");
        b.startTime = o.optLong("start_time", 0);
        long end = o.optLong("end_time", 0);
        b.endTime = end > 0 ? end : Long.MAX_VALUE;
        b.showDuration = o.optInt("show_duration", 3);
        b.updateTime = o.optLong("update_time");
        b.time = o.optInt("time");
        b.statUrl = o.optString("stat_url", "");
        b.tongjiUrl = b.statUrl;
        b.eventArgs = o.optString("event_args", "");
        b.trackingInfo = b.eventArgs;
        b.isAnchor = o.optInt("is_anchor");
        b.statExtra = b.isAnchor;
        b.statKey = b.isAnchor;
        b.extraData = b.isAnchor;
        b.adKey = b.isAnchor;
        b.adType = b.isAnchor;
        b.adSource = b.isAnchor;
        b.sourceId = b.isAnchor;
        b.statFlag = b.isAnchor;
        b.statsFlag = b.isAnchor;
        b.reportType = b.isAnchor;
        b.trackData = b.isAnchor;
        b.badgeText = o.optString("badge", "");
        b.redPointIconUrl = o.optString("badge_icon", "");
        b.buttonText = o.optString("button_text", "");
        b.countText = o.optString("count_text", "");
        b.tagText = o.optString("tag_text", "");
        b.sourceName = o.optString("source_name", "");
        b.contentType = o.optString("content_type", "");
        b.extra = o.optString("extra", "");
        b.hidden = o.optInt("hidden");
        b.key = o.optString("key", "");
        b.innerKey = b.key;
        b.innerType = o.optString("inner_type", "");
        return b;
    }
}
