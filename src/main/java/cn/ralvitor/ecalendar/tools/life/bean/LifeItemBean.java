/*
 * Holds one feed item in many fields. parseJson fills them from a JSON object through optX calls,
 * then cross-fills them so views that read different field names see the same values. After the
 * raw reads it links id, itemId and c, and turns a millis date into a DateTimeInfo. It builds one
 * dislike list shared by five more fields, lets the title, source, from and image fields fall back
 * on each other, and copies images into the other picture lists. parse makes the same call, the
 * three-argument constructor makes a built-in tool entry, and toJson writes back only five keys.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.LifeReplyBean;

import java.util.ArrayList;
import org.json.JSONObject;

/**
 * An item of the life feeds (headlines, videos, ads, cards), parsed from the feed JSON (keys are
 * the field names, except where parseJson reads a short key, e.g. browseCount from "j").
 */
public class LifeItemBean {
    /**
     * Filled from images only while it is empty; see the end of parseJson.
     */
    public ArrayList<String> pictureUrls = new ArrayList<>();
    public String fromLabel = "";
    public String subjectMark = "";
    public String subjectTagText = "";
    public String subjectTagColor = "";
    /**
     * Read from "O"; a missing key keeps the value already held.
     */
    public long lastReadMillis;
    public String action = "";
    public boolean lastReadVisible;
    public String adChannel = "";
    public AdData adData;
    public int adExtra;
    public int adFlag;
    public String adId = "";
    public String adKey = "";
    public String adPage = "";
    public String adParams = "";
    public int adPlaceId;
    public String adSource = "";
    public int adTag;
    public String adType = "";
    public String adViewId = "";
    public long addedTime;
    public String advertKey = "";
    public String advertType = "";
    public boolean preferencesVisible;
    /**
     * After parseJson, this field and dislikeData, dislikeInfo, dislikeTags and extra all point to
     * the dislikeItems list, so a change made through one name shows through all of them.
     */
    public ArrayList<DislikeItem> dislikeReasons = new ArrayList<>();
    public String appId = "";
    public int canClose;
    public int canDelete;
    public String cardEventName = "";
    public int cardId;
    public String cardInfo = "";
    public String cardPos = "";
    public int cardType;
    public int closable;
    public String collId = "";
    public int collected;
    public int commentCount;
    public String contactScheme = "";
    public int contentId;
    public int contentType;
    public String countDesc = "";
    /**
     * Set to id during parsing.
     */
    public int c;
    /**
     * Null unless the JSON has a positive "date" value in millis.
     */
    public cn.ralvitor.ecalendar.bean.DateTimeInfo date;
    public int delFlag;
    public int deletable;
    public int deleteFlag;
    public String description = "";
    public ArrayList<DislikeItem> dislikeData = new ArrayList<>();
    public String dislikeExtra = "";
    public ArrayList<DislikeItem> dislikeInfo = new ArrayList<>();
    public ArrayList<DislikeItem> dislikeItems = new ArrayList<>();
    public ArrayList<DislikeItem> dislikeTags = new ArrayList<>();
    public int displayFlag;
    public int displayState;
    public String domain = "";
    public int downloadFlag;
    public int downloadType;
    public String eventKey = "";
    public String eventSource = "";
    public ArrayList<DislikeItem> extra = new ArrayList<>();
    public int followed;
    public String fromName = "";
    public String fromText = "";
    public String from = "";
    public String statsArgs = "";
    public int deleteVisible;
    public boolean hasImages;
    public String headlineCategoryId = "";
    public int iconResId;
    /**
     * id and itemId are filled from each other when one of them is 0.
     */
    public int id;
    public ArrayList<String> imageUrls = new ArrayList<>();
    public String imageUrl = "";
    public ArrayList<String> images = new ArrayList<>();
    public boolean isClicked;
    public String isPlayVideo = "";
    public boolean isRead;
    public int itemId;
    public int itemType;
    public int browseCount;
    public int appDownload;
    public String labelColor = "";
    public String labelText = "";
    public long lastReadTime;
    public int localCount;
    public int markFlag;
    public int markTime;
    public int materialType;
    public String moreUrl = "";
    public String openTarget = "";
    public String openType = "";
    public String posId = "";
    public String posInfo = "";
    public String postId = "";
    public int praiseCount;
    public int praised;
    public String viewTracking = "";
    public String rcmdTagType = "";
    public int refreshMark;
    public int refreshTime;
    public long remindValue;
    public LifeReplyBean reply;
    public String requireLoc = "";
    public String requireUserId = "";
    public int sdkAppId;
    public String sdkExtra = "";
    public int sdkPosId;
    public String sdkType = "";
    public int seeCount;
    public boolean showCusTagEntry;
    public boolean showLastRead;
    public boolean showMark;
    public boolean showPreferences;
    public boolean showRefreshDivider;
    public String sourceType = "";
    public String source = "";
    public String specialSubject = "";
    public String statTag = "";
    public int state;
    public int statsFlag;
    public String statsJson = "";
    public int subType;
    public String subjectColor = "";
    public String subjectId = "";
    public String subjectLabel = "";
    public String subjectText = "";
    public String subject = "";
    public String subtitle = "";
    public int tabId;
    public String tagColor = "";
    public String tagText = "";
    public String thirdClickStats = "";
    public String thirdClickUrls = "";
    public String thirdStatsClick = "";
    public String thirdStatsView = "";
    public String thirdViewStats = "";
    public String thirdViewUrls = "";
    public String title = "";
    public String tk = "";
    public String tongjiInfo = "";
    public String tongjiMode = "";
    public String trackId = "";
    public int type;
    public String countText = "";
    public String url = "";
    public String displayTitle = "";
    public int viewCount;
    public int viewType;
    public String clickTracking = "";

    public LifeItemBean() {
    }

    /** A built-in tool entry: opened inside the app (openType "inner") by its module name. */
    public LifeItemBean(String innerModule, int iconResId, String title) {
        // openType "inner" marks the entry as one opened inside the app, and openTarget carries
        // the module name. All other fields stay at their defaults.
        this.openType = "inner";
        this.openTarget = innerModule;
        this.iconResId = iconResId;
        this.title = title;
    }

    /**
     * Most keys reset their field to "" or 0 when missing. A few reads pass the current value as
     * the default (appId, itemId, posId, trackId, adParams, adId, adViewId, praised, collected,
     * followed and others), so a missing key keeps what the object already holds.
     */
    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // Anything thrown inside stops parsing at that point. Fields already read keep their new
        // values, later ones keep their old values, and the catch below only prints the trace.
        try {
            JSONObject o = json;
            fromLabel = o.optString("J", "");
            subjectMark = o.optString("L", "");
            subjectTagText = o.optString("M", "");
            subjectTagColor = o.optString("N", "");
            action = o.optString("action", "");
            adChannel = o.optString("adChannel", "");
            adFlag = o.optInt("adFlag");
            adKey = o.optString("adKey", "");
            adPage = o.optString("adPage", "");
            adPlaceId = o.optInt("adPlaceId");
            adSource = o.optString("adSource", "");
            adType = o.optString("adType", "");
            addedTime = o.optLong("addedTime");
            advertKey = o.optString("advertKey", "");
            advertType = o.optString("advertType", "");
            appId = o.optString("appId", appId);
            canClose = o.optInt("canClose");
            canDelete = o.optInt("canDelete");
            cardEventName = o.optString("cardEventName", "");
            cardId = o.optInt("cardId");
            cardInfo = o.optString("cardInfo", "");
            cardType = o.optInt("cardType");
            closable = o.optInt("closable");
            collId = o.optString("collId", "");
            commentCount = o.optInt("commentCount");
            contactScheme = o.optString("contactScheme", "");
            contentId = o.optInt("contentId");
            countDesc = o.optString("countDesc", "");
            delFlag = o.optInt("delFlag");
            deletable = o.optInt("deletable");
            deleteFlag = o.optInt("deleteFlag");
            description = o.optString("description", "");
            dislikeExtra = o.optString("dislikeExtra", "");
            displayFlag = o.optInt("displayFlag");
            displayState = o.optInt("displayState");
            domain = o.optString("domain", "");
            downloadFlag = o.optInt("downloadFlag");
            downloadType = o.optInt("downloadType");
            eventKey = o.optString("eventKey", "");
            eventSource = o.optString("eventSource", "");
            fromName = o.optString("fromName", "");
            fromText = o.optString("fromText", "");
            from = o.optString("from", "");
            statsArgs = o.optString("f", "");
            deleteVisible = o.optInt("g");
            hasImages = o.optBoolean("hasImages");
            headlineCategoryId = o.optString("headlineCategoryId", "");
            iconResId = o.optInt("iconResId");
            imageUrl = o.optString("imageUrl", "");
            isClicked = o.optBoolean("isClicked");
            isPlayVideo = o.optString("isPlayVideo", "");
            isRead = o.optBoolean("isRead");
            itemId = o.optInt("itemId", itemId);
            itemType = o.optInt("itemType");
            browseCount = o.optInt("j");
            appDownload = o.optInt("k");
            labelColor = o.optString("labelColor", "");
            labelText = o.optString("labelText", "");
            lastReadTime = o.optLong("lastReadTime");
            localCount = o.optInt("localCount");
            markFlag = o.optInt("markFlag");
            markTime = o.optInt("markTime");
            materialType = o.optInt("materialType");
            moreUrl = o.optString("moreUrl", "");
            openTarget = o.optString("openTarget", "");
            openType = o.optString("openType", "");
            posId = o.optString("posId", posId);
            posInfo = o.optString("posInfo", "");
            postId = o.optString("postId", "");
            praiseCount = o.optInt("praiseCount");
            viewTracking = o.optString("q", "");
            rcmdTagType = o.optString("rcmdTagType", "");
            refreshMark = o.optInt("refreshMark");
            refreshTime = o.optInt("refreshTime");
            remindValue = o.optLong("remindValue", 0);
            requireLoc = o.optString("requireLoc", "");
            requireUserId = o.optString("requireUserId", "");
            sdkAppId = o.optInt("sdkAppId");
            sdkExtra = o.optString("sdkExtra", "");
            sdkPosId = o.optInt("sdkPosId");
            sdkType = o.optString("sdkType", "");
            seeCount = o.optInt("seeCount");
            showCusTagEntry = o.optBoolean("showCusTagEntry");
            showLastRead = o.optBoolean("showLastRead");
            showMark = o.optBoolean("showMark");
            showPreferences = o.optBoolean("showPreferences");
            showRefreshDivider = o.optBoolean("showRefreshDivider");
            sourceType = o.optString("sourceType", "");
            source = o.optString("source", "");
            specialSubject = o.optString("specialSubject", "");
            statTag = o.optString("statTag", "");
            state = o.optInt("state");
            statsFlag = o.optInt("statsFlag");
            statsJson = o.optString("statsJson", "");
            subjectColor = o.optString("subjectColor", "");
            subjectId = o.optString("subjectId", "");
            subjectLabel = o.optString("subjectLabel", "");
            subjectText = o.optString("subjectText", "");
            subject = o.optString("subject", "");
            subtitle = o.optString("subtitle", "");
            tabId = o.optInt("tabId");
            tagColor = o.optString("tagColor", "");
            tagText = o.optString("tagText", "");
            thirdStatsClick = o.optString("thirdStatsClick", "");
            thirdStatsView = o.optString("thirdStatsView", "");
            title = o.optString("title", "");
            tk = o.optString("tk", "");
            tongjiInfo = o.optString("tongjiInfo", "");
            tongjiMode = o.optString("tongjiMode", "");
            trackId = o.optString("trackId", trackId);
            type = o.optInt("type");
            countText = o.optString("t", "");
            url = o.optString("url", "");
            displayTitle = o.optString("u", "");
            viewCount = o.optInt("viewCount");
            viewType = o.optInt("viewType");
            clickTracking = o.optString("w", "");
            adParams = o.optString("adParams", adParams);
            adId = o.optString("adId", adId);
            adViewId = o.optString("adViewId", adViewId);
            // The praise, collect and follow states keep their current value when their key is
            // missing, so JSON without them does not clear them.
            praised = o.optInt("praised", praised);
            collected = o.optInt("collected", collected);
            followed = o.optInt("followed", followed);
            lastReadMillis = o.optLong("O", lastReadMillis);
            subType = o.optInt("subType", subType);
            contentType = o.optInt("contentType", contentType);
            adExtra = o.optInt("adExtra", adExtra);
            adTag = o.optInt("adTag", adTag);
            // one server value, read under the names the feed views use
            id = o.optInt("id", id);
            // Example: {"id":0,"itemId":42} gives id 42, and {"id":7} on a new object gives itemId
            // 7. The two differ only when both keys are given and both are non-zero.
            if (id == 0) id = itemId;
            if (itemId == 0) itemId = id;
            // From here on, c mirrors id.
            c = id;
            long dateMillis = o.optLong("date", 0);
            if (dateMillis > 0) {
                // The time is converted in the device's default time zone. Calendar months count
                // from 0, hence the +1, so a January date is stored as month 1. Seconds are set to
                // 0.
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTimeInMillis(dateMillis);
                date = new cn.ralvitor.ecalendar.bean.DateTimeInfo(cal.get(java.util.Calendar.YEAR),
                        cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH),
                        cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), 0, 1, false);
                // Keeps the exact millis that the fields above round down to the minute.
                date.timeMillis = dateMillis;
            }
            // The visibility flags copy the show flags read above.
            lastReadVisible = showLastRead;
            preferencesVisible = showPreferences;
            // the dislike reasons: {id, title|text} entries of "dislikeTags", one list under
            // every name the feed views read it by
            org.json.JSONArray tags = o.optJSONArray("dislikeTags");
            // Without a "dislikeTags" array, the previous dislikeItems list is kept (empty on a
            // new object) and is still shared below.
            if (tags != null) {
                dislikeItems.clear();
                for (int k = 0; k < tags.length(); k++) {
                    JSONObject t = tags.optJSONObject(k);
                    DislikeItem d = new DislikeItem();
                    // Entries may be objects or plain strings. {"id":3,"text":"Seen it"} gives id
                    // 3 with title and text "Seen it"; the string "Too old" gives id 0 and "Too
                    // old" for both texts.
                    if (t != null) {
                        d.id = t.optInt("id");
                        // title falls back on text, and text then falls back on that title, so
                        // either key alone fills both.
                        d.title = t.optString("title", t.optString("text"));
                        d.text = t.optString("text", d.title);
                    } else {
                        d.title = tags.optString(k);
                        d.text = d.title;
                    }
                    dislikeItems.add(d);
                }
            }
            // Assigns the same list object, not a copy, and drops the lists made in the field
            // initialisers. A selected flag set through any name is seen through all of them.
            dislikeTags = dislikeItems;
            dislikeInfo = dislikeItems;
            dislikeData = dislikeItems;
            dislikeReasons = dislikeItems;
            extra = dislikeItems;
            // contentId falls back on id when the JSON gives none or gives 0.
            contentId = contentId == 0 ? id : contentId;
            // title and displayTitle (read from "u") fill each other, e.g. {"u":"Rain tomorrow"}
            // with no title sets both to that text.
            if (TextUtils.isEmpty(displayTitle)) displayTitle = title;
            if (TextUtils.isEmpty(title)) title = displayTitle;
            // An empty sourceType, adSource or adType takes the value of "source".
            if (TextUtils.isEmpty(sourceType)) sourceType = source;
            if (TextUtils.isEmpty(adSource)) adSource = source;
            if (TextUtils.isEmpty(adType)) adType = source;
            // from takes fromName first, then fromName and fromText take from, e.g. a JSON with
            // only {"fromName":"Daily"} sets all three to "Daily".
            if (TextUtils.isEmpty(from)) from = fromName;
            if (TextUtils.isEmpty(fromName)) fromName = from;
            if (TextUtils.isEmpty(fromText)) fromText = from;
            org.json.JSONArray imgs = o.optJSONArray("images");
            // The images list is replaced only when the key is present; otherwise the earlier
            // images stay.
            if (imgs != null) {
                images.clear();
                for (int k = 0; k < imgs.length(); k++) {
                    images.add(imgs.optString(k));
                }
            }
            // imageUrl falls back on the first image.
            if (TextUtils.isEmpty(imageUrl) && !images.isEmpty()) imageUrl = images.get(0);
            // imageUrls and pictureUrls get images appended only while they are empty, so a second
            // parse does not duplicate them.
            if (imageUrls.isEmpty()) imageUrls.addAll(images);
            // the three-picture cards read the pictures as pictureUrls and the view count as browseCount
            if (pictureUrls.isEmpty()) pictureUrls.addAll(images);
            // browseCount from "j" falls back on viewCount, e.g. {"viewCount":120} with no "j"
            // gives 120. A "j" of 0 falls back too.
            if (browseCount == 0) browseCount = viewCount;
        } catch (Exception e) {
            // The exception is swallowed, and the caller gets the object as it was filled up to
            // the failure.
            e.printStackTrace();
        }
    }

    /**
     * Same as parseJson.
     */
    public void parse(JSONObject json) {
        parseJson(json);
    }

    /**
     * @return the item as JSON (the keys parse reads)
     */
    public JSONObject toJson() {
        // Writes only id, title, url, source and imageUrl. Parsing the result back restores these
        // five. The derived fields follow from them: itemId and contentId from id, displayTitle
        // from title, and sourceType, adSource and adType from source. All other fields stay at
        // their defaults.
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("title", title);
            o.put("url", url);
            o.put("source", source);
            o.put("imageUrl", imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /** A reason offered when the user dismisses an item ("not interested"). */
    public static class DislikeItem {
        public int id;
        public String title = "";
        public String text = "";
        /**
         * Starts false, and parseJson leaves it false.
         */
        public boolean selected = false;
    }
}
