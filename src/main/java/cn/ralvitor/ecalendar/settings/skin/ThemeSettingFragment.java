/*
 * Settings screen that shows preset and online themes in four-column grids and lets the user
 * switch between half-screen and full-screen calendar modes, apply a theme, download an online
 * theme, or delete a downloaded one. onCreate builds the view once and starts three loads: preset
 * themes from resource arrays, online themes from a cached server response, and a fresh request on
 * a background thread that also rewrites that cache. Grid binding goes through handler messages:
 * BIND_DOWNLOADED_THEME sorts and replaces the online list and then posts BIND_DOWNLOAD_THEME,
 * while REFRESH_THEME rebinds both grids. Applying a theme saves the skin name and colors to
 * AppSettings, copies them into AppConfig statics, sets MainActivity.skinChanged and notifies the
 * listener.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.ThemeInfo;
import cn.ralvitor.ecalendar.bean.ThemeInfo.DownloadState;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.BaseFragment2;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.FileUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.eloader.image.ETImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import suishen.mobi.market.download.DownloadMarketService;
import suishen.mobi.market.download.DownloadTask;

/**
 * Receives its own handler messages through handlerMessage and handles the two mode rows through
 * onClick; theme tiles get their own listener objects.
 */
public class ThemeSettingFragment extends BaseFragment2 implements View.OnClickListener, HandlerHelper.MessageCallback {
    // Handler message codes
    private static final int REFRESH_THEME = 18;
    /**
     * Posted once the preset list is built, to bind only the preset grid.
     */
    private static final int BIND_PRESET_THEME = 19;
    private static final int BIND_DOWNLOAD_THEME = 20;
    /**
     * Carries an ArrayList of ThemeInfo in msg.obj from either the cached or the network parse.
     */
    private static final int BIND_DOWNLOADED_THEME = 21;

    private LayoutInflater inflater;
    private AppSettings settings;
    /**
     * Answers isSkinSelected for the selection tick and keeps the per-id flag that hides the new
     * badge.
     */
    private AppPreferences2 downloadStore;
    private Activity activity;
    private LinearLayout themeContainer;
    private LinearLayout downloadContainer;

    /**
     * Set to true when a preset theme is applied and to false when an online one is applied or
     * finishes downloading.
     */
    public boolean usingPresetTheme = false;
    /**
     * Read from settings.getCalendarMode; any value other than 0 or 1 leaves both tick images at
     * their layout defaults in initView.
     */
    public int themeStyle; // 0=半屏,1=全屏
    /**
     * Width of one grid cell in pixels: the screen width minus 56dp, converted by dip2px, split
     * into four. For example, with a 1080px screen and dip2px giving 168, (1080 - 168) / 4 = 228.
     */
    private int itemWidth;

    private LinearLayout downloadSection;
    private ImageView halfTickImage;
    private ImageView fullTickImage;

    private OnThemeChangedListener listener;
    private HandlerHelper.MessageHandler handler;

    private View rootView;
    private ImageView firstNavImage;
    private ImageView secondNavImage;
    private ImageView thirdNavImage;

    /**
     * Sent to the server as local_svc_version; the empty-string prefix in onCreate turns the
     * channel version into text.
     */
    private String localSvcVersion = "";

    private ArrayList<ThemeInfo> presetThemes = new ArrayList<>();
    /**
     * Holds every online theme from the server, not only the downloaded ones, sorted so downloaded
     * themes come first.
     */
    public ArrayList<ThemeInfo> downloadedThemes = new ArrayList<>();

    public interface OnThemeChangedListener {
        void onThemeChanged();
    }

    /**
     * Created in the constructor so it already exists when onCreate starts posting messages.
     */
    public ThemeSettingFragment() {
        handler = new HandlerHelper.MessageHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        inflater = activity.getLayoutInflater();
        settings = AppSettings.getInstance(activity);
        downloadStore = AppPreferences2.getInstance(activity);
        themeStyle = settings.getCalendarMode();
        // Must run before initView, because bindThemeItem sizes every cell from itemWidth.
        itemWidth = (AppConfig.screenWidth - CommonUtils.dip2px(getActivity(), 56.0f)) / 4;
        localSvcVersion = "" + new ChannelUtils(activity).getVersion();
        // The view is built here rather than in onCreateView, so one root view is created per
        // fragment instance and handed back each time onCreateView runs.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the grids on every resume, so tick marks and download states reflect changes
        // made elsewhere.
        refreshTheme();
    }

    public void refreshTheme() {
        if (settings == null) {
            settings = AppSettings.getInstance(activity);
        }
        // Redraws only when the skin name is non-empty and does not begin with "bg_". While an online
        // "bg_skin_" theme is current, resuming does not redraw.
        if (!TextUtils.isEmpty(settings.getSkinName()) && !settings.getSkinName().startsWith("bg_")) {
            handler.sendEmptyMessage(REFRESH_THEME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same rootView is returned each time; it is detached from any old parent first
        // because Android refuses to add a view that already has a parent.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void initView() {
        // Inflated with no parent, so onCreateView can later give it to whatever container the
        // fragment is placed in.
        rootView = inflater.inflate(R.layout.view_themesetting, null);
        rootView.findViewById(R.id.rl_half).setOnClickListener(this);
        rootView.findViewById(R.id.rl_full).setOnClickListener(this);
        halfTickImage = (ImageView) rootView.findViewById(R.id.iv_half_tick);
        fullTickImage = (ImageView) rootView.findViewById(R.id.iv_full_tick);
        if (themeStyle == 0) { // 半屏
            halfTickImage.setImageResource(R.drawable.img_setting_theme_style_selected);
            fullTickImage.setImageResource(R.drawable.img_setting_theme_style_unchecked);
        } else if (themeStyle == 1) {
            halfTickImage.setImageResource(R.drawable.img_setting_theme_style_unchecked);
            fullTickImage.setImageResource(R.drawable.img_setting_theme_style_selected);
        }
        firstNavImage = (ImageView) rootView.findViewById(R.id.iv_nav1);
        secondNavImage = (ImageView) rootView.findViewById(R.id.iv_nav2);
        thirdNavImage = (ImageView) rootView.findViewById(R.id.iv_nav3);
        themeContainer = (LinearLayout) rootView.findViewById(R.id.ll_theme);
        downloadSection = (LinearLayout) rootView.findViewById(R.id.ll_download);
        downloadContainer = (LinearLayout) rootView.findViewById(R.id.ll_download_theme);

        // Presets and cached online themes are queued first so the screen fills from local data;
        // the network result arrives later and replaces the online list.
        loadPresetThemes();

        loadCachedThemes();

        fetchOnlineThemes();
    }

    /**
     * Builds one preset ThemeInfo for each index shared by the four resource arrays and
     * SkinAssets.avatarColors, appending to presetThemes, then asks the handler to bind the preset
     * grid.
     */
    public void loadPresetThemes() {
        // 预置皮肤
        String[] themeDisp = activity.getResources().getStringArray(R.array.themes_name);
        String[] icons = activity.getResources().getStringArray(R.array.themes_icon);
        String[] green = activity.getResources().getStringArray(R.array.themes_text);
        String[] nav = activity.getResources().getStringArray(R.array.themes_dot);

        // The count is the shortest of the five arrays, so extra trailing entries are dropped; if
        // themes_name had 13 entries and avatarColors 12, only 12 presets would be built.
        int size = Math.min(Math.min(Math.min(Math.min(green.length, icons.length), themeDisp.length),
                SkinAssets.avatarColors.length), nav.length);
        for (int index = 0; index < size; index++) {
            ThemeInfo themeInfo = new ThemeInfo();
            themeInfo.name = themeDisp[index];
            themeInfo.isPreset = true;
            themeInfo.isOnline = false;
            themeInfo.textColor = green[index];
            themeInfo.iconColor = icons[index];
            themeInfo.previewRes = SkinAssets.avatarColors[index];
            themeInfo.dotColor = nav[index];
            presetThemes.add(themeInfo);
        }

        handler.sendEmptyMessage(BIND_PRESET_THEME);
    }

    /**
     * Reads the last saved server response under the same cache key that fetchOnlineThemes writes,
     * parses it exactly as the network path does, and posts the list. Any exception is caught, so
     * a missing or malformed cache leaves the online grid as it was.
     */
    private void loadCachedThemes() {
        try {
            String data = "";
            Cursor c = CacheManager.getInstance(getActivity()).getCache("BgSettingFragment_themeBg");
            if (c != null) {
                if (c.moveToFirst()) {
                    // Takes column index 2 of the first cached row as the JSON text; the cursor is
                    // closed whether or not a row was found.
                    data = c.getString(2);
                }
                c.close();
            }

            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                // getInt throws when status is missing, which the outer catch absorbs; 1000 is the
                // success status in both the cached and the network path.
                if (json.getInt("status") == 1000) {
                    JSONObject dataJson = json.optJSONObject("data");
                    if (dataJson != null) {
                        JSONArray skinsJson = dataJson.optJSONArray("skins");
                        // An absent or empty skins array posts nothing, so the online grid keeps
                        // its previous contents.
                        if (skinsJson != null && skinsJson.length() > 0) {
                            ArrayList<ThemeInfo> downloadThemes = new ArrayList<ThemeInfo>();
                            for (int j = 0; j < skinsJson.length(); j++) {
                                ThemeInfo themeInfo = new ThemeInfo();
                                themeInfo.isOnline = true;
                                themeInfo.isPreset = false;
                                themeInfo.parseJson(skinsJson.optJSONObject(j));
                                // This name is the skin folder name and the value compared with
                                // the stored skin name, so both must use the same "bg_skin_" + id form.
                                themeInfo.name = "bg_skin_" + themeInfo.id;
                                // Checks the skin folder on disk, so a cached list still reports
                                // current download states.
                                themeInfo.downloadState = getDownloadState(themeInfo.id, themeInfo.version);
                                downloadThemes.add(themeInfo);
                            }
                            Message msg = handler.obtainMessage();
                            msg.obj = downloadThemes;
                            msg.what = BIND_DOWNLOADED_THEME;
                            handler.sendMessage(msg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the online theme list on a new cached thread pool and posts the parsed list to the
     * handler. A successful response is first saved as the cache that loadCachedThemes reads on
     * the next creation.
     */
    public void fetchOnlineThemes() {
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> hst = new Hashtable<String, String>();
                hst.put("local_svc_version", localSvcVersion);
                CommonParams.addCommonParams(ApplicationManager.sContext, (Map) hst);
                // The signature is computed after local_svc_version and the common parameters are
                // in the table, so it covers all of them; any parameter added after this line
                // would not be signed.
                hst.put("app_sign", CommonUtils.getAppSign(hst));
                String strResult = CommonParams.getInstance().request(ApiUrls.skinsUrl, hst);
                CommonUtils.log("jdoe--->result:" + strResult);
                if (!TextUtils.isEmpty(strResult)) {
                    try {
                        JSONObject json = new JSONObject(strResult);
                        // optInt yields 0 when status is missing, so such a response is neither
                        // cached nor shown.
                        if (json.optInt("status") == 1000) {
                            // Saved before the skins array is checked, so a success response with
                            // no skins still replaces the cache.
                            CacheManager.getInstance(activity).saveCache("BgSettingFragment_themeBg", strResult,
                                    System.currentTimeMillis());
                            JSONObject dataJson = json.optJSONObject("data");
                            if (dataJson != null) {
                                JSONArray skinsJson = dataJson.optJSONArray("skins");
                                if (skinsJson != null && skinsJson.length() > 0) {
                                    ArrayList<ThemeInfo> downloadThemes = new ArrayList<ThemeInfo>();
                                    for (int j = 0; j < skinsJson.length(); j++) {
                                        ThemeInfo themeInfo = new ThemeInfo();
                                        themeInfo.isOnline = true;
                                        themeInfo.isPreset = false;
                                        themeInfo.parseJson(skinsJson.optJSONObject(j));
                                        themeInfo.name = "bg_skin_" + themeInfo.id;
                                        // Runs on the background thread, reading each skin folder
                                        // from disk there rather than on the handler.
                                        themeInfo.downloadState = getDownloadState(themeInfo.id, themeInfo.version);
                                        downloadThemes.add(themeInfo);
                                    }
                                    Message msg = handler.obtainMessage();
                                    msg.obj = downloadThemes;
                                    msg.what = BIND_DOWNLOADED_THEME;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 返回本地主题的下载状态
     * 
     * @param id 主题ID
     * @param version 服务器上的主题版本
     */
    private DownloadState getDownloadState(long id, int version) {
        DownloadState state = DownloadState.NOT_DOWNLOAD;
        // A theme counts as present when its folder exists. The stored skin info is compared with
        // the server version: local 3 and server 4 gives UPDATE, while local 4 and server 4 gives
        // DOWNLOADED. A theme with no folder stays NOT_DOWNLOAD.
        if (new File(AppConfig.skinDir + "bg_skin_" + id).exists()) {
            String json = SkinLoader.readSkinInfo(AppConfig.skinDir + "bg_skin_" + id + "/");
            ThemeInfo theme = new ThemeInfo();
            // Empty or unparsable info leaves theme at ThemeInfo's initial version, which is what
            // the comparison then uses.
            if (!TextUtils.isEmpty(json)) {
                try {
                    theme.parseJson(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (theme.version < version) {
                return DownloadState.UPDATE;
            } else {
                return DownloadState.DOWNLOADED;
            }
        }
        return state;
    }

    @Override
    public void onClick(View v) {
        // Switches the calendar mode only when the tapped row differs from the current one, saving
        // it through setCalendarMode and swapping the two tick images.
        switch (v.getId()) {
        case R.id.rl_half:
            if (themeStyle != 0) {
                themeStyle = 0;
                settings.setCalendarMode(themeStyle);
                halfTickImage.setImageResource(R.drawable.img_setting_theme_style_selected);
                fullTickImage.setImageResource(R.drawable.img_setting_theme_style_unchecked);
            }
            break;
        case R.id.rl_full:
            if (themeStyle != 1) {
                themeStyle = 1;
                settings.setCalendarMode(themeStyle);
                halfTickImage.setImageResource(R.drawable.img_setting_theme_style_unchecked);
                fullTickImage.setImageResource(R.drawable.img_setting_theme_style_selected);
            }
            break;
        default:
            break;
        }
    }

    private void bindPresetThemes() {
        themeContainer.removeAllViews();

        // Rows needed for four cells per row, rounded up: 12 themes give 3 rows, 13 give 4 with
        // one visible cell in the last row.
        int lineCount = presetThemes.size() % 4 == 0 ? presetThemes.size() / 4 : presetThemes.size() / 4 + 1;

        for (int line = 0; line < lineCount; line++) {
            View view = inflater.inflate(R.layout.theme_line_item, null);
            LinearLayout[] items = new LinearLayout[] {
                    (LinearLayout) view.findViewById(R.id.ll_item0),
                    (LinearLayout) view.findViewById(R.id.ll_item1),
                    (LinearLayout) view.findViewById(R.id.ll_item2),
                    (LinearLayout) view.findViewById(R.id.ll_item3)
            };
            for (int column = 0; column < 4; column++) {
                // All four cells of each row are bound; bindThemeItem hides cells whose index
                // falls past the end of the list.
                bindThemeItem(items[column], column, line, presetThemes);
            }
            themeContainer.addView(view);
        }
    }

    /**
     * Rebuilds the online grid from downloadedThemes, hiding the whole download section when the
     * list is empty.
     */
    private void bindDownloadedThemes() {
        downloadContainer.removeAllViews();
        if (downloadedThemes.size() > 0) {
            downloadSection.setVisibility(View.VISIBLE);
            int lineCount = downloadedThemes.size() % 4 == 0 ? downloadedThemes.size() / 4
                    : downloadedThemes.size() / 4 + 1;

            for (int line = 0; line < lineCount; line++) {
                View view = inflater.inflate(R.layout.theme_line_item, null);
                LinearLayout[] items = new LinearLayout[] {
                        (LinearLayout) view.findViewById(R.id.ll_item0),
                        (LinearLayout) view.findViewById(R.id.ll_item1),
                        (LinearLayout) view.findViewById(R.id.ll_item2),
                        (LinearLayout) view.findViewById(R.id.ll_item3)
                };
                for (int column = 0; column < 4; column++) {
                    bindThemeItem(items[column], column, line, downloadedThemes);
                }
                downloadContainer.addView(view);
            }
        } else {
            downloadSection.setVisibility(View.GONE);
        }
    }

    private void bindThemeItem(LinearLayout itemLayout, int column, int line, ArrayList<ThemeInfo> themes) {
        int index = line * 4 + column;
        RelativeLayout bgLayout = (RelativeLayout) itemLayout.findViewById(R.id.rl_bg);
        ETNetworkImageView colorImage = (ETNetworkImageView) itemLayout.findViewById(R.id.iv_bg_color);
        colorImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
        colorImage.setImageRoundedPixel(CommonUtils.dip2px(getActivity(), 2.0f));
        ImageView tickImage = (ImageView) itemLayout.findViewById(R.id.iv_tick);
        ImageView newImage = (ImageView) itemLayout.findViewById(R.id.iv_new);

        // The preview image is itemWidth minus 6dp wide and 6/5 as tall, and the cell is 6dp
        // taller than the image. With itemWidth 228 and 6dp as 18px, the image is 210×252 and the
        // cell 228×270.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bgLayout.getLayoutParams();
        params.width = itemWidth;
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) colorImage.getLayoutParams();
        params2.width = itemWidth - CommonUtils.dip2px(getActivity(), 6.0f);
        params2.height = params2.width * 6 / 5;
        params.height = params2.height + CommonUtils.dip2px(getActivity(), 6.0f);
        // The first column gets a 16dp left margin and the others 10dp; every row after the first
        // gets a 15dp top margin.
        if (column == 0) {
            params.leftMargin = CommonUtils.dip2px(getActivity(), 16.0f);
        } else {
            params.leftMargin = CommonUtils.dip2px(getActivity(), 10.0f);
        }
        if (line != 0) {
            params.topMargin = CommonUtils.dip2px(getActivity(), 15.0f);
        }

        if (index >= 0 && index < themes.size()) {
            ThemeInfo themeInfo = themes.get(index);
            // Only the stored name is lowercased before comparing, and the tick also needs
            // isSkinSelected to be true.
            if (settings.getSkinName().toLowerCase().equals(themeInfo.name) && downloadStore.isSkinSelected()) {
                tickImage.setVisibility(View.VISIBLE);
                tickImage.setImageResource(R.drawable.img_setting_theme_selected);
            } else {
                tickImage.setVisibility(View.GONE);
            }
            if (themeInfo.isPreset) {
                newImage.setVisibility(View.GONE);
                colorImage.setImageResource(themeInfo.previewRes);
            } else if (themeInfo.isOnline) {
                colorImage.loadImage(themeInfo.previewUrl, -1);
                if (themeInfo.downloadState != DownloadState.DOWNLOADED) {
                    tickImage.setVisibility(View.VISIBLE);
                    tickImage.setImageResource(R.drawable.img_setting_theme_down);
                    if (AppPreferences2.getInstance(activity).isDownloadTheme(themeInfo.id)) {
                        newImage.setVisibility(View.GONE);
                    } else {
                        newImage.setVisibility(View.VISIBLE);
                    }

                } else {
                    newImage.setVisibility(View.GONE);
                }
            }
            itemLayout.setOnClickListener(new ThemeClickListener(themeInfo));
            itemLayout.setOnLongClickListener(new ThemeLongClickListener(themeInfo));
        } else {
            // INVISIBLE rather than GONE, so a short last row keeps four equal slots and its tiles
            // line up with the rows above.
            itemLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        // Messages can arrive after the activity is gone, from the background fetch or a download
        // callback, so they are dropped then to avoid touching dead views.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        switch (msg.what) {
        case REFRESH_THEME:
            firstNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            secondNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            thirdNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            bindPresetThemes();
            bindDownloadedThemes();
            break;
        case BIND_PRESET_THEME:
            firstNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            secondNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            thirdNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            bindPresetThemes();
            break;
        case BIND_DOWNLOAD_THEME:
            firstNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            secondNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            thirdNavImage.setBackgroundColor(AppConfig.savedThemeIconColor);
            bindDownloadedThemes();
            break;
        // Sorts the new online list, replaces downloadedThemes in place, and then posts
        // BIND_DOWNLOAD_THEME so the grid is bound by a separate message.
        case BIND_DOWNLOADED_THEME:
            ArrayList<ThemeInfo> themes = (ArrayList<ThemeInfo>) msg.obj;
            // Collections.sort is stable, so themes keep the server's order within the downloaded
            // group and within the rest.
            Collections.sort(themes, new ThemeComparator());
            downloadedThemes.clear();
            downloadedThemes.addAll(themes);
            handler.sendEmptyMessage(BIND_DOWNLOAD_THEME);
            break;
        default:
            break;
        }
    }

    // Puts downloaded themes first
    class ThemeComparator implements Comparator {
        @Override
        public int compare(Object object, Object object1) {
            ThemeInfo theme1 = (ThemeInfo) object;
            ThemeInfo theme2 = (ThemeInfo) object1;
            return compareItems(theme1, theme2);
        }

        public int compareItems(ThemeInfo theme1, ThemeInfo theme2) {
            int ret = 0;
            if (theme1.downloadState == DownloadState.DOWNLOADED
                    && theme2.downloadState != DownloadState.DOWNLOADED) {
                ret = -1;
            } else if (theme2.downloadState == DownloadState.DOWNLOADED
                    && theme1.downloadState != DownloadState.DOWNLOADED) {
                ret = 1;
            }
            return ret;
        }
    }

    /**
     * Long press deletes only an online theme that is DOWNLOADED and not current, comparing names
     * case-insensitively; each other case shows its own tip.
     */
    class ThemeLongClickListener implements View.OnLongClickListener {
        private ThemeInfo theme;

        ThemeLongClickListener(ThemeInfo themeInfo) {
            theme = themeInfo;
        }

        @Override
        public boolean onLongClick(View view) {
            if (theme.isOnline) {
                if (theme.downloadState == DownloadState.DOWNLOADED) {
                    String bgName = AppSettings.getInstance(activity).getSkinName();
                    if (("bg_skin_" + theme.id).equalsIgnoreCase(bgName)) {
                        CommonUtils.showToast(activity, R.string.bg_skin_delete_tips3);
                    } else {
                        confirmDeleteTheme(theme);
                    }
                } else {
                    CommonUtils.showToast(activity, R.string.bg_skin_delete_tips2);
                }
            } else {
                CommonUtils.showToast(activity, R.string.bg_skin_delete_tips1);
            }
            // Returns true to consume the long press, so the tile's click action does not also
            // run.
            return true;
        }
    }

    class ThemeClickListener implements View.OnClickListener {
        private ThemeInfo theme;

        ThemeClickListener(ThemeInfo themeInfo) {
            theme = themeInfo;
        }

        @Override
        public void onClick(View view) {
            if (theme != null) {
                // Logs a stats event labelled with the theme's text color for every tap, including
                // taps that change nothing.
                UmengStats.onEvent(activity, "calendar", "style" + theme.textColor);
                if (theme.isOnline) {
                    if (theme.downloadState == DownloadState.DOWNLOADED) {
                        // Applies the theme only if it is not already current. The skin name and the
                        // colors are saved first; the AppConfig statics are then re-read from
                        // settings so they equal the stored values. The listener and redraw come
                        // last.
                        if (!settings.getSkinName().toLowerCase().equals(theme.name)) {
                            settings.setSkinName("bg_skin_" + theme.id);
                            settings.setThemeTextAndIcon(theme.textColor, theme.iconColor);
                            AppConfig.savedThemeColor = settings.getThemeColor();
                            AppConfig.savedThemeIconColor = settings.getThemeIconColor();
                            settings.setThemeTitleAndPoint(theme.accentColor, theme.dotColor);
                            AppConfig.savedThemeTitleColor = settings.getThemeTitleColor();
                            AppConfig.savedThemePointColor = settings.getThemePointColor();
                            MainActivity.skinChanged = true;
                            if (listener != null) {
                                listener.onThemeChanged();
                            }
                            handler.sendEmptyMessage(REFRESH_THEME);
                            usingPresetTheme = false;
                        }
                    } else if (theme.downloadState != DownloadState.DOWNLOADING) {
                        if (CommonParams.isNetworkAvailable(activity)) {
                            if (CommonParams.isWifi(activity)) {
                                if (theme.downloadState == DownloadState.UPDATE) {
                                    // An outdated theme's folder is removed before the new
                                    // download writes into the same path.
                                    FileUtils.deleteFile(AppConfig.skinDir + "bg_skin_" + theme.id);
                                }

                                downloadTheme(theme);
                            } else {
                                confirmDownloadTheme(theme);
                            }
                        } else {
                            CommonUtils.showToast(activity, R.string.netException);
                        }
                    }
                } else {
                    // Preset themes are matched by display name, and that display name becomes the
                    // stored skin name; there is no folder on disk for them.
                    if (!settings.getSkinName().toLowerCase().equals(theme.name)) {
                        settings.setSkinName(theme.name);
                        settings.setThemeTextAndIcon(theme.textColor, theme.iconColor);
                        AppConfig.savedThemeColor = settings.getThemeColor();
                        AppConfig.savedThemeIconColor = settings.getThemeIconColor();
                        settings.setThemeTitleAndPoint(theme.accentColor, theme.dotColor);
                        AppConfig.savedThemeTitleColor = settings.getThemeTitleColor();
                        AppConfig.savedThemePointColor = settings.getThemePointColor();
                        MainActivity.skinChanged = true;
                        if (listener != null) {
                            listener.onThemeChanged();
                        }
                        handler.sendEmptyMessage(REFRESH_THEME);
                        usingPresetTheme = true;
                    }
                }
            }
        }
    }

    /**
     * Asks before deleting the theme's folder; the state is reset to NOT_DOWNLOAD and the grids
     * redrawn only when deleteFile reports success.
     */
    private void confirmDeleteTheme(final ThemeInfo theme) {
        ConfirmDialog2 confirmDialog = new ConfirmDialog2(getActivity());
        confirmDialog.setTitle(ApplicationManager.sContext.getString(R.string.notice));
        confirmDialog.setMessage(ApplicationManager.sContext.getString(R.string.more_skin_4) + " ？");
        confirmDialog.setPositiveButton(ApplicationManager.sContext.getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileUtils.deleteFile(AppConfig.skinDir + "bg_skin_" + theme.id)) {
                    theme.downloadState = DownloadState.NOT_DOWNLOAD;
                    handler.sendEmptyMessage(REFRESH_THEME);
                }
            }
        });
        confirmDialog.setNegativeButton(ApplicationManager.sContext.getString(R.string.btn_cancel), null);
        confirmDialog.show();
    }

    /**
     * Confirmation for downloading over a non-Wi-Fi connection, doing the same outdated-folder
     * removal as the Wi-Fi path before downloading.
     */
    private void confirmDownloadTheme(final ThemeInfo theme) {
        ConfirmDialog2 confirmDialog = new ConfirmDialog2(getActivity());
        confirmDialog.setTitle(ApplicationManager.sContext.getString(R.string.notice));
        confirmDialog.setMessage(ApplicationManager.sContext.getString(R.string.more_skin_3));
        confirmDialog.setPositiveButton(ApplicationManager.sContext.getString(R.string.btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (theme.downloadState == DownloadState.UPDATE) {
                    FileUtils.deleteFile(AppConfig.skinDir + "bg_skin_" + theme.id);
                }
                downloadTheme(theme);
            }
        });
        confirmDialog.setNegativeButton(ApplicationManager.sContext.getString(R.string.btn_cancel), null);
        confirmDialog.show();
    }

    private void downloadTheme(final ThemeInfo theme) {
        CommonUtils.showToast(activity, R.string.bg_skin_download_tips);
        // Marking DOWNLOADING and redrawing first makes later taps on this tile do nothing until
        // the download ends.
        theme.downloadState = DownloadState.DOWNLOADING;
        handler.sendEmptyMessage(REFRESH_THEME);

        DownloadMarketService.setDownloadListener(new DownloadMarketService.DownloadListener() {
            @Override
            public void onStatusChanged(DownloadTask task) {

            }

            @Override
            public void onDownloadSuccess(String packageName, String filePath) {
                // Writes the theme's JSON into its folder so getDownloadState can later read the
                // version, marks the id as downloaded to hide the new badge, and then applies the
                // theme the same way a tap on a downloaded theme does.
                SkinLoader.saveSkinInfo(AppConfig.skinDir + "bg_skin_" + theme.id + "/", theme.toJsonString());
                AppPreferences2.getInstance(activity).setDownloadTheme(theme.id, true);
                theme.downloadState = DownloadState.DOWNLOADED;
                settings.setSkinName("bg_skin_" + theme.id);
                settings.setThemeTextAndIcon(theme.textColor, theme.iconColor);
                AppConfig.savedThemeColor = settings.getThemeColor();
                AppConfig.savedThemeIconColor = settings.getThemeIconColor();
                settings.setThemeTitleAndPoint(theme.accentColor, theme.dotColor);
                AppConfig.savedThemeTitleColor = settings.getThemeTitleColor();
                AppConfig.savedThemePointColor = settings.getThemePointColor();
                MainActivity.skinChanged = true;

                if (listener != null) {
                    listener.onThemeChanged();
                }
                handler.sendEmptyMessage(REFRESH_THEME);
                usingPresetTheme = false;
            }

            @Override
            public void onDownloadFailed(String packageName) {
                CommonUtils.log("bg skin 下载失败");
                // A failed download returns to NOT_DOWNLOAD, so the next tap starts it again.
                theme.downloadState = DownloadState.NOT_DOWNLOAD;
                handler.sendEmptyMessage(REFRESH_THEME);
            }

            @Override
            public void onDownloadCancel(String packageName) {

            }
        });
        // The target directory is the same bg_skin_ folder that getDownloadState, deletion and
        // saveSkinInfo use.
        DownloadMarketService.startDownload(activity, theme.downloadUrl, true,
                AppConfig.skinDir + "bg_skin_" + theme.id + "/", theme.fileSize, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The listener is called after a theme's settings and AppConfig colors have been saved, and
     * before the grids are redrawn.
     */
    public void setListener(OnThemeChangedListener listener) {
        this.listener = listener;
    }
}
