package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * App-wide constants and the values worked out once at start: screen size, SDK level, the theme
 * colours read from AppSettings and the working folders under the app's files dir. init() is
 * called by ApplicationManager.onCreate; the colour setters in the skin screens write the same
 * fields later.
 */
public class AppConfig {
    // Keys of the outside SDKs. The real values are not part of the source.
    public static final String PEACOCK_KEY = "YOUR_APP_KEY";
    public static final String PEACOCK_APP_KEY = PEACOCK_KEY;
    public static final String peacockKey = PEACOCK_KEY;
    public static final String peacockAppKey = PEACOCK_KEY;
    public static final String peacockAppId = PEACOCK_KEY;
    public static final String APP_KEY = PEACOCK_KEY;
    public static final String APP_ID = PEACOCK_KEY;
    public static final String APP_CHANNEL = PEACOCK_KEY;

    /** True while MainActivity exists; MainActivity sets and clears it. */
    public static boolean MAIN_ALIVE = false;

    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final int SDK_VERSION = SDK_INT;
    public static final int sdkInt = SDK_INT;
    public static final int sdkVersion = SDK_INT;

    // Screen size in pixels, read from the display in init().
    public static int screenWidth = 720;
    public static int screenHeight = 1280;
    public static int SCREEN_HEIGHT = screenHeight;
    /** Bottom edge of the visible band used for exposure checks: the screen height less the 49dp tab bar. */
    public static int bottomOffset = screenHeight;
    /** Widest image the loaders decode: the screen width. */
    public static int imageMaxWidth = screenWidth;

    // Theme colours. The defaults are the fallbacks of AppSettings' colour slots (83/84/104/105).
    public static int savedThemeColor = Color.rgb(208, 63, 63);
    public static int savedThemeIconColor = Color.rgb(208, 61, 61);
    public static int savedThemeTitleColor = -1;
    public static int savedThemePointColor = Color.rgb(255, 51, 34);
    public static int themeColor = savedThemeIconColor;
    public static int THEME_COLOR = themeColor;
    public static int themeIconColor = savedThemeIconColor;
    public static int themeColorLight = savedThemeColor;
    public static int themeColorSecondary = Color.argb(0x33, 208, 61, 61);
    public static int themeTitleColor = Color.WHITE;
    public static int themeTextColor = savedThemeIconColor;
    public static int themeStrokeColor = savedThemeIconColor;
    public static int themeBackgroundColor = savedThemeIconColor;
    public static int themeBackground = savedThemePointColor;
    public static int titleBarColor = savedThemeIconColor;
    public static int titleColor = Color.WHITE;
    public static int textColor = Color.rgb(0x33, 0x33, 0x33);
    public static int backTextColor = Color.WHITE;
    public static int buttonColor = savedThemeIconColor;
    public static int BUTTON_COLOR = savedThemeIconColor;
    public static int buttonBackgroundColor = savedThemeIconColor;
    public static int skinColor = savedThemeIconColor;
    public static int redPointColor = Color.rgb(255, 51, 34);
    public static int defaultRoundColor = savedThemeIconColor;
    public static int imageBgColor = Color.rgb(0xf5, 0xf5, 0xf5);
    public static int weekendColor = Color.rgb(208, 61, 61);

    // Working folders, all ending with '/'. Set by init() under the app's files dir.
    public static String dataDir = "";
    public static String DATA_DIR = "";
    public static String backupDir = "";
    public static String cacheDir = "";
    public static String CACHE_PATH = "";
    public static String dataCacheDir = "";
    public static String accountCacheDir = "";
    public static String tempDir = "";
    public static String tempImageDir = "";
    public static String imageDir = "";
    public static String IMAGE_DIR = "";
    public static String imagePath = "";
    public static String imageCacheDir = "";
    public static String shareImageDir = "";
    public static String photoDir = "";
    public static String downloadDir = "";
    public static String skinDir = "";
    public static String customBgPath = "";
    public static String defaultBgPath = "";
    public static String defaultShareImage = "";
    public static String shareIconPath = "";
    public static String shareThumbPath = "";
    public static String pyqSharePath = "";

    private static boolean initDone = false;

    /** Reads the screen size and theme colours and sets the folders. Safe to call more than once. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
        SCREEN_HEIGHT = screenHeight;
        bottomOffset = screenHeight - (int) (49 * dm.density + 0.5f);
        imageMaxWidth = screenWidth;
        if (initDone) {
            return;
        }
        String root = app.getFilesDir().getAbsolutePath() + "/";
        dataDir = root + "data/";
        DATA_DIR = dataDir;
        backupDir = root + "backup/";
        cacheDir = app.getCacheDir().getAbsolutePath() + "/";
        CACHE_PATH = cacheDir + "share/";
        dataCacheDir = cacheDir + "data/";
        accountCacheDir = cacheDir + "account/";
        tempDir = cacheDir + "temp/";
        tempImageDir = tempDir + "image/";
        imageDir = root + "image/";
        IMAGE_DIR = imageDir;
        imagePath = imageDir;
        imageCacheDir = cacheDir + "image/";
        shareImageDir = imageDir + "share/";
        photoDir = root + "photo/";
        downloadDir = root + "download/";
        skinDir = root + "skin/";
        customBgPath = skinDir + "custom_bg.jpg";
        defaultBgPath = skinDir + "default_bg.jpg";
        defaultShareImage = shareImageDir + "share_default.png";
        shareIconPath = shareImageDir + "icon_share.png";
        shareThumbPath = shareImageDir + "share_thumb.jpg";
        pyqSharePath = shareThumbPath;
        initDone = true;
    }

    /** Copies the theme colours stored in AppSettings into the fields above. */
    public static void loadThemeColors(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        savedThemeColor = settings.getThemeColor();
        savedThemeIconColor = settings.getThemeIconColor();
        savedThemeTitleColor = settings.getThemeTitleColor();
        savedThemePointColor = settings.getThemePointColor();
        themeColor = savedThemeIconColor;
        THEME_COLOR = themeColor;
        themeIconColor = savedThemeIconColor;
        themeColorLight = savedThemeColor;
        themeColorSecondary = Color.argb(0x33, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
        themeTextColor = themeColor;
        themeStrokeColor = themeColor;
        themeBackgroundColor = themeColor;
        titleBarColor = themeColor;
        buttonColor = themeColor;
        BUTTON_COLOR = themeColor;
        buttonBackgroundColor = themeColor;
        skinColor = themeColor;
        defaultRoundColor = themeColor;
        weekendColor = savedThemeColor;
        redPointColor = savedThemePointColor;
    }
}
