package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Base activity of the app's pages.
 * <ul>
 * <li>close() ends the page through its closing hooks (onBeforeClose, exitPage, onFinish, onClose,
 * onActivityClose), hides the keyboard and finishes.</li>
 * <li>Swipe back: a drag to the right that starts in the left part of the screen
 * (1/getAsGestureViewScale() of its width) and covers a third of it closes the page, unless the
 * page turns it off (isUseGestureView, isSwipeEnabled, isSwipeBackEnabled, shouldAllowGesture,
 * setIsGestureViewEnable). isGotoSlideGuide pages tell the user about it once.</li>
 * <li>Note lock: isNeedUserInputPsw pages ask for the gesture pattern while the note lock is
 * locked, and close when it is not given.</li>
 * <li>Theme: the status bar takes the theme colour (isUseStatusBarTint), or the page lays out under
 * a translucent status bar (useImmersiveStatusBar / isSpecialLayout); setTheme, setThemeOnly and
 * setThemeAttr paint views with the skin; refreshTheme runs when the skin changed meanwhile.</li>
 * <li>Statistics: page views and stay time (openActivityDurationTrack, openActivityPeacock) and
 * the exit event set with setExitStatistics/setExitEventParams, sent by onExitReport when the
 * page finishes.</li>
 * </ul>
 */
public class EFragmentActivity extends FragmentActivity {
    private static final int REQUEST_UNLOCK = 0x7e01;
    private static final String UNLOCK_ACTIVITY = "cn.ralvitor.ecalendar.tools.locked.UnlockGesturePasswordActivity";
    private static final String SHARE_SCREEN_ACTIVITY = "cn.ralvitor.ecalendar.tools.share.ShareScreenImageActivity";

    protected ApplicationManager appManager;
    /** The same ApplicationManager, under the names the pages use for its activity counts. */
    protected ApplicationManager activityManager;
    protected ApplicationManager appState;
    protected ApplicationManager activityTracker;
    protected ApplicationManager activityStack;
    protected ApplicationManager userInfo;
    /** The app's preferences and settings, ready for the page. */
    protected ApplicationManager backgroundManager;
    protected AppPreferences2 settingsPrefs;
    protected AppPreferences2 remindPrefs;
    protected AppPreferences2 appPreferences;
    protected AppPreferences2 preferences;
    protected AppPreferences2 prefs;
    protected AppPreferences2 userSettings;
    /** The page shows over the lock screen (keyguard locked): pages offer no actions there. */
    protected boolean isReadOnlyMode = false;
    protected AppPreferences2 adHelper;
    protected AppSettings appSettings;
    protected AppSettings cityRecorder;
    /** The settings object that also holds the device ids (imei, imsi, mac). */
    protected AppSettings deviceInfo;
    /** The city and location the user chose (the same AppSettings, by the name some pages use). */
    protected AppSettings locationManager;
    /** The page was opened from a push message (extra "isIntentFromPush"). */
    protected boolean isIntentFromPush = false;

    /** Resumed and in front. */
    protected boolean isActive = false;
    protected boolean isForeground = false;
    /** The page lays out under a translucent status bar. */
    protected boolean immersiveStatusBar = false;
    protected boolean translucentStatusBar = false;
    protected boolean immersive = false;
    protected boolean isStatusBarTranslucent = false;
    /** The device shows an on-screen navigation bar. */
    protected boolean navigationBarShown = false;
    protected boolean isTablet = false;

    private boolean gestureEnabled = true;
    private float downX, downY;
    private boolean tracking = false;
    private boolean unlockRequested = false;
    private boolean exitReported = false;
    private boolean firstResume = true;
    private String createdSkin;
    private View themedRoot;
    private long resumeTime;
    private String exitAction;
    private Object[] exitArgs;
    private ContentObserver screenshotObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appManager = ApplicationManager.getInstance();
        activityManager = appManager;
        appState = appManager;
        activityTracker = appManager;
        activityStack = appManager;
        userInfo = appManager;
        backgroundManager = appManager;
        settingsPrefs = AppPreferences2.getInstance(this);
        remindPrefs = settingsPrefs;
        adHelper = settingsPrefs;
        appPreferences = settingsPrefs;
        preferences = settingsPrefs;
        prefs = settingsPrefs;
        userSettings = settingsPrefs;
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        isReadOnlyMode = keyguard != null && keyguard.isKeyguardLocked();
        appSettings = AppSettings.getInstance(this);
        deviceInfo = appSettings;
        locationManager = appSettings;
        cityRecorder = appSettings;
        isIntentFromPush = getIntent() != null && getIntent().getBooleanExtra("isIntentFromPush", false);
        super.onCreate(savedInstanceState);
        createdSkin = skinSignature();
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        navigationBarShown = !ViewConfiguration.get(this).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (useImmersiveStatusBar() || isSpecialLayout()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                immersiveStatusBar = true;
            }
        } else if (isUseStatusBarTint() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(AppConfig.themeColor);
        }
        translucentStatusBar = immersiveStatusBar;
        immersive = immersiveStatusBar;
        isStatusBarTranslucent = immersiveStatusBar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                decor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                onLayoutReady();
                onSceneReady();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isForeground = true;
        resumeTime = System.currentTimeMillis();
        String skin = skinSignature();
        if (!skin.equals(createdSkin)) {
            createdSkin = skin;
            refreshTheme();
        }
        if (firstResume) {
            firstResume = false;
            performPageAction();
            showSlideGuide();
        } else {
            onPageRefresh();
        }
        checkNoteLock();
        if (openActivityPeacock()) {
            StatisticsUtils.logEvent("act-access", -1, 0, 0, getClass().getSimpleName(), "");
        }
        startScreenshotWatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        isForeground = false;
        stopScreenshotWatch();
        hideKeyboardOnPause();
        onPageHide();
        if (openActivityDurationTrack()) {
            StatisticsUtils.logEvent("page_stay", -1, 0, 0, getClass().getSimpleName(),
                    String.valueOf(System.currentTimeMillis() - resumeTime));
        }
        if (isFinishing()) {
            reportExit();
        }
    }

    @Override
    protected void onDestroy() {
        reportExit();
        onActivityFinish();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UNLOCK) {
            unlockRequested = false;
            if (resultCode == Activity.RESULT_OK) {
                appManager.needGestureLock = false;
            } else {
                close();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ------------------------------------------------------------ closing

    /** Ends the page: the closing hooks, then the keyboard goes away and finish(). */
    public void close() {
        onBeforeClose();
        hideSoftKeyboard();
        finish();
    }

    /**
     * The closing hooks, in order: onBeforeClose, exitPage, onFinish, onExit, onClose, onActivityClose. Each hands
     * on to the next, so a page overrides the one it uses and calls super to go on.
     */
    protected void onBeforeClose() {
        exitPage();
    }

    protected void exitPage() {
        onFinish();
    }

    protected void onFinish() {
        onExit();
    }

    protected void onExit() {
        onClose();
    }

    protected void onClose() {
        onActivityClose();
    }

    protected void onActivityClose() {
    }

    /** Runs once when the page is destroyed. */
    protected void onActivityFinish() {
    }

    /** Hides the soft keyboard of the focused view. */
    protected void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /** Runs in onPause; hands on to hideSoftInput, which hides the keyboard. */
    protected void hideKeyboardOnPause() {
        hideSoftInput();
    }

    protected void hideSoftInput() {
        hideSoftKeyboard();
    }

    /** Runs in onPause after hideKeyboardOnPause. */
    protected void onPageHide() {
    }

    /** Runs on every resume after the first. */
    protected void onPageRefresh() {
    }

    /** Runs on the first resume. */
    protected void performPageAction() {
    }

    /** Runs once the window has been laid out for the first time. */
    protected void onLayoutReady() {
    }

    /** Runs right after onLayoutReady. */
    protected void onSceneReady() {
    }

    /** A page calls this at the end of its own set-up in onCreate; a hook for subclasses. */
    protected void onInitFinished() {
    }

    // ------------------------------------------------------------ swipe back

    protected boolean isUseGestureView() {
        return true;
    }

    protected boolean isSwipeEnabled() {
        return true;
    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected boolean shouldAllowGesture() {
        return true;
    }

    /** The left 1/scale of the screen starts a swipe back. */
    public int getAsGestureViewScale() {
        return 1;
    }

    private MyGestureView.GestureListener gestureListener;
    private boolean gestureStarted = false;

    /** Told when a swipe back starts following the finger, is given up, or closes the page. */
    public void setMyGestureViewChanged(MyGestureView.GestureListener listener) {
        gestureListener = listener;
    }

    private void gestureState(MyGestureView.GestureState state) {
        if (gestureListener != null) {
            gestureListener.onGestureStateChanged(state);
        }
    }

    public void setIsGestureViewEnable(boolean enable) {
        gestureEnabled = enable;
    }

    public boolean isGotoSlideGuide() {
        return true;
    }

    private boolean swipeBackOn() {
        return gestureEnabled && isUseGestureView() && isSwipeEnabled() && isSwipeBackEnabled() && shouldAllowGesture();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackOn()) {
            int width = getWindow().getDecorView().getWidth();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    tracking = width > 0 && downX <= width / (float) Math.max(1, getAsGestureViewScale());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        float dx = ev.getX() - downX;
                        float dy = Math.abs(ev.getY() - downY);
                        if (dy > Math.abs(dx) && dy > ViewConfiguration.get(this).getScaledTouchSlop()) {
                            tracking = false;
                        } else if (dx > width / 3f && dx > 2 * dy) {
                            tracking = false;
                            gestureStarted = false;
                            gestureState(MyGestureView.GestureState.VIEWSCROLLFINISH);
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                            close();
                            return true;
                        } else if (!gestureStarted && dx > ViewConfiguration.get(this).getScaledTouchSlop()) {
                            gestureStarted = true;
                            gestureState(MyGestureView.GestureState.VIEWSTARTSCROLL);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    if (gestureStarted) {
                        gestureStarted = false;
                        gestureState(MyGestureView.GestureState.VIEWSCROLLCANCEL);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showSlideGuide() {
        if (!isGotoSlideGuide() || !swipeBackOn()) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("GuidePreferences", Context.MODE_PRIVATE);
        if (sp.getBoolean("IsSlideBackGuide", true)) {
            sp.edit().putBoolean("IsSlideBackGuide", false).apply();
            Toast.makeText(this, "向右滑动可返回上一页", Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------ note lock

    /** The page shows private notes and needs the note lock opened. */
    public boolean isNeedUserInputPsw() {
        return false;
    }

    private void checkNoteLock() {
        if (!isNeedUserInputPsw() || unlockRequested || appManager == null) {
            return;
        }
        if (appManager.getLockManager().isLocked()) {
            unlockRequested = true;
            try {
                Intent intent = new Intent();
                intent.setClassName(this, UNLOCK_ACTIVITY);
                startActivityForResult(intent, REQUEST_UNLOCK);
            } catch (Exception e) {
                // Without the unlock screen the private page cannot be opened.
                unlockRequested = false;
                close();
            }
        }
    }

    // ------------------------------------------------------------ theme

    protected boolean isUseStatusBarTint() {
        return true;
    }

    protected boolean useImmersiveStatusBar() {
        return false;
    }

    protected boolean isSpecialLayout() {
        return false;
    }

    /** Colours the status bar with the theme (or leaves it see-through for immersive pages). */
    protected void initSystemBar() {
        if (isUseStatusBarTint() && !immersiveStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppConfig.themeColor);
        }
    }

    /** 0 skin picture, 1 colour theme, 2 default picture. */
    public int getBackgoundImage() {
        return ApplicationManager.getBackgroundType(this);
    }

    /** Paints the page root with the skin and keeps it for refreshTheme. */
    public void setTheme(View root) {
        themedRoot = root;
        setThemeOnly(root);
    }

    /** Paints the view with the skin picture, or with the theme colour when there is none. */
    public void setThemeOnly(View view) {
        if (view == null || appManager == null) {
            return;
        }
        Bitmap bitmap = getBackgoundImage() == 1 ? null : appManager.getBackgroundBitmap();
        if (bitmap != null) {
            view.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            view.setBackgroundColor(AppConfig.themeColor);
        }
    }

    /** Gives every clickable view under root that has no background a grey pressed state. */
    public void setViewSelector(View root) {
        if (root.isClickable() && root.getBackground() == null) {
            android.graphics.drawable.StateListDrawable selector = new android.graphics.drawable.StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(0x22000000));
            selector.addState(new int[0], new android.graphics.drawable.ColorDrawable(0x00000000));
            root.setBackground(selector);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewSelector(group.getChildAt(i));
            }
        }
    }

    /** Paints a title area: the skin as with setThemeOnly, and the status bar in the theme colour. */
    public void setThemeAttr(View view) {
        setThemeOnly(view);
        initSystemBar();
    }

    /** Runs once a page has set up its views: the system bar takes the theme. */
    protected void initAfterCreate() {
        initSystemBar();
    }

    protected void initPageState() { initAfterCreate(); }

    protected void initState() { initAfterCreate(); }

    /** The skin changed while this page was open: paint it again. */
    protected void refreshTheme() {
        if (themedRoot != null) {
            setThemeOnly(themedRoot);
        }
        initSystemBar();
    }

    /** The skin in use: its name and theme colour. */
    private String skinSignature() {
        return AppSettings.getInstance(this).getSkinName() + "/" + AppConfig.themeColor;
    }

    // ------------------------------------------------------------ statistics

    public boolean openActivityDurationTrack() {
        return true;
    }

    public boolean openActivityPeacock() {
        return true;
    }

    /** The event sent when the page is left. */
    public void setExitStatistics(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        exitAction = action;
        exitArgs = new Object[]{id, md, flag, pos, args, cm};
    }

    public void setExitEventParams(String action, Object id, Object md, Object flag, Object pos, Object args, Object cm) {
        setExitStatistics(action, id, md, flag, pos, args, cm);
    }

    /** Runs once when the page finishes; sends the exit event. */
    protected void onExitReport() {
        if (exitAction != null) {
            StatisticsUtils.logEvent(exitAction, exitArgs[0], exitArgs[1], exitArgs[2], exitArgs[3], exitArgs[4], exitArgs[5]);
        }
    }

    private void reportExit() {
        if (!exitReported) {
            exitReported = true;
            onExitReport();
        }
    }

    // ------------------------------------------------------------ screenshot share

    /** A screenshot taken on this page opens the screenshot share page. */
    public boolean isScreenshotShare() {
        return true;
    }

    private void startScreenshotWatch() {
        if (!isScreenshotShare() || screenshotObserver != null) {
            return;
        }
        final long since = System.currentTimeMillis() / 1000;
        screenshotObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            private String lastPath;

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String path = latestScreenshot(since);
                if (path != null && isActive && !path.equals(lastPath)) {
                    lastPath = path;
                    try {
                        Intent intent = new Intent();
                        intent.setClassName(EFragmentActivity.this, SHARE_SCREEN_ACTIVITY);
                        intent.putExtra("image_url", path);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        try {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver);
        } catch (Exception e) {
            screenshotObserver = null;
        }
    }

    private void stopScreenshotWatch() {
        if (screenshotObserver != null) {
            try {
                getContentResolver().unregisterContentObserver(screenshotObserver);
            } catch (Exception ignored) {
            }
            screenshotObserver = null;
        }
    }

    private String latestScreenshot(long sinceSeconds) {
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATE_ADDED + ">=?",
                    new String[]{String.valueOf(sinceSeconds)}, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (path != null && path.toLowerCase().contains("screenshot")) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
