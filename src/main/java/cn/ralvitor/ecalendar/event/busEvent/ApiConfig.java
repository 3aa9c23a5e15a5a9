package cn.ralvitor.ecalendar.event.busEvent;

/**
 * Feed constants (source tags and prefixes) and the event posted when a feed item is removed
 * ("not interested"): tag names the list the item came from, position its index there.
 */
public class ApiConfig {
    public static final String ACTION_DELETE = "delete";
    public static final String DEFAULT_SOURCE = "life";
    public static final String TAG_PREFIX = "life_tab_";
    public static final String keyPrefix = "life_category_";
    public static final String videoTagPrefix = "video_";
    public static final String READ_TAG = "read";
    public static final String COLLECT_TAG = "read_collect";
    public static final String HISTORY_TAG = "read_history";
    public static final String WEBVIEW_CARD = "webview_card";
    public static final String TIMELINE_FEED = "timeline_feed";
    public static final String pathPrefix = "local://";
    public static final String lifeUrl = "life_url_";

    public String action = ACTION_DELETE;
    public String tag = "";
    public int position = -1;
    public int itemId = -1;
    public boolean showToast = true;
}
