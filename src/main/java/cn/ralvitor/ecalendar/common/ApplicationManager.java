package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.ActivityHelper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.FileUtils;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The Application of the app and its data hub.
 * <p>
 * It holds the app-wide context and main-thread handler, the thread pool for background work, the
 * activity stack (through ActivityHelper) and the calendar data the month, week and day views show.
 * Calendar data is built by CalendarDataManager (lunar dates, solar terms, holidays and the user's
 * events) plus the device calendar's events (MonthDataLoader), on one data thread so builds never
 * overlap, and is kept in small caches: a listener gets the cached copy at once and the fresh one
 * when the rebuild is done.
 */
public class ApplicationManager extends Application {
    public static Context sContext;
    public static Context appContext;
    public static Context ctx;
    public static Context context;
    public static Handler sMainHandler;

    /** Which login flow (2 login, 3 relogin, 4 profile, 5 WeChat rebind) waits for the WeChat answer. */
    public static int sCounter = 0;
    /** True while the daily briefing is up on the lock screen. */
    public static boolean sLoggingEnabled = false;
    /** Pages opened from the lock-screen briefing show over the lock screen. */
    public static boolean isLockScreenMode = false;
    /** True while the search bar holds a result list. */
    public static boolean sReady = false;

    private static ApplicationManager sInstance;
    private static final String MAIN_ACTIVITY = "cn.ralvitor.ecalendar.MainActivity";
    private static final int MONTH_CACHE_SIZE = 12;
    private static final int DAY_CACHE_SIZE = 16;
    private static final Map<String, String> dateNotes = new HashMap<>();

    /** Background pool for short jobs of any screen. */
    public ExecutorService mCachedExecutor;
    /** The note lock hides private notes from the calendar, search and unsynced lists. */
    public boolean mAutoSyncEnabled = true;
    public boolean autoSyncEnabled = true;
    /** The notebook asks for the gesture password again; set at start and when the app comes back. */
    public boolean needGestureLock = true;
    /** 0: the process was started for this launch; 1: the app was already running. */
    public int launchState = 0;

    private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "calendar-data");
            t.setDaemon(true);
            return t;
        }
    });
    private final CalendarDataManager dataManager = new CalendarDataManager();
    private final LinkedHashMap<String, ArrayList<CalendarDay>> monthCache = lruMap(MONTH_CACHE_SIZE);
    private final LinkedHashMap<String, CalendarDay> dayCache = lruMap(DAY_CACHE_SIZE);
    private final ArrayList<OnMonthChangeListener> monthListeners = new ArrayList<>();
    private final HashMap<String, String> userDataCache = new HashMap<>();
    private LockManager lockManager;
    private WeatherData weatherData;
    private Bitmap backgroundBitmap;
    private boolean backgroundLoaded = false;
    private int backgroundIndex = 0;
    private Bitmap customBackground;
    private Bitmap defaultBackground;
    private Activity topActivity;
    private int startedActivities = 0;
    private boolean configChanging = false;

    public interface MonthDataListener {
        void onMonthDataLoaded(ArrayList<CalendarDay> days, boolean fresh);
    }

    public interface DayLoadListener {
        void onDayLoaded(CalendarDay day, boolean fromCache);
    }

    /** A month's data was rebuilt (the views showing that month refresh). */
    public interface OnMonthChangeListener {
        void onMonthChanged(boolean dateChanged, int month, int year);
    }

    /** The same listener under the name the week screen uses. */
    public interface MonthChangeListener extends OnMonthChangeListener {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sContext = getApplicationContext();
        appContext = sContext;
        ctx = sContext;
        context = sContext;
        sMainHandler = new Handler(Looper.getMainLooper());
        ensureCachedExecutor();

        AppConfig.init(this);
        AppConfig.loadThemeColors(this);
        backgroundIndex = AppConfig.themeColor;
        needGestureLock = getLockManager().isLockEnabled();
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // First start after install: the system festivals (assets/festivals.txt) go into the
        // calendar data, as the background service also does when it starts. This runs first on
        // the calendar data thread, so every month built after it shows them. (The holidays are
        // imported by the launch screen, CommonUtils.onAppLaunch.)
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (getSharedPreferences("mySP", Context.MODE_PRIVATE).getInt("sysFestivalsVersion", 0) == 0) {
                    new FestivalLoader(ApplicationManager.this).loadSysFestivals();
                }
            }
        });

        // Start-up work that must not hold up the first screen. The holiday import and the other
        // start calls of the app's data are added to runStartTasks.
        executeInBackground(new Runnable() {
            @Override
            public void run() {
                runStartTasks();
            }
        });
    }

    /** Runs once per process, off the main thread. */
    private void runStartTasks() {
        FileUtils.createDirs();
        cn.ralvitor.ecalendar.manager.AlmanacDbInstaller.install(this);
    }

    public static ApplicationManager getInstance() {
        return sInstance;
    }

    /** 0 simplified Chinese, 1 traditional Chinese, 2 Japanese (the app's text is Chinese otherwise). */
    public static int getLanguageType() {
        Locale locale = sContext != null ? sContext.getResources().getConfiguration().locale : Locale.getDefault();
        String language = locale.getLanguage();
        if ("ja".equals(language)) {
            return 2;
        }
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || locale.toString().contains("Hant")) {
                return 1;
            }
        }
        return 0;
    }

    /** Keeps the note text of a date, as the month build meets it. */
    public static void addDateNote(int year, int month, int day, String note) {
        if (TextUtils.isEmpty(note)) {
            return;
        }
        synchronized (dateNotes) {
            dateNotes.put(year + "-" + month + "-" + day, note);
        }
    }

    // ---------------------------------------------------------------- threads

    /** The pages' name of mCachedExecutor. */
    public ExecutorService threadPool;

    public synchronized void ensureThreadPool() {
        ensureCachedExecutor();
        threadPool = mCachedExecutor;
    }

    public synchronized void ensureCachedExecutor() {
        if (mCachedExecutor == null || mCachedExecutor.isShutdown()) {
            mCachedExecutor = Executors.newCachedThreadPool();
        }
    }

    public void execute(Runnable runnable) {
        ensureCachedExecutor();
        mCachedExecutor.execute(runnable);
    }

    /** Like execute, at background thread priority. */
    public void executeInBackground(final Runnable runnable) {
        ensureCachedExecutor();
        mCachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        });
    }

    public Handler getMainHandler() {
        return sMainHandler;
    }

    // ---------------------------------------------------------------- calendar data

    /**
     * The month's grid: blank days (day 0) before the 1st up to the week start, the days of the
     * month, and blanks to the end of the last week. A cached grid is delivered first (fresh =
     * false); with refresh, or without a cached one, the month is rebuilt and delivered (fresh =
     * true). Delivery is on handler's thread.
     */
    public void loadMonthData(final int year, final int month, final MonthDataListener listener,
                              final Handler handler, final boolean refresh) {
        final ArrayList<CalendarDay> cached = cachedMonth(year, month);
        if (cached != null) {
            deliver(handler, listener, monthGrid(cached), false);
            if (!refresh) {
                return;
            }
        }
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<CalendarDay> days = buildMonth(year, month);
                deliver(handler, listener, monthGrid(days), true);
            }
        });
    }

    /** Builds the month into the cache ahead of its first display. */
    public void preLoadMonthData(final int year, final int month) {
        if (cachedMonth(year, month) != null) {
            return;
        }
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                buildMonth(year, month);
            }
        });
    }

    /**
     * Rebuilds the month and the months before and after it (their data changed), then, with
     * notify, tells the month listeners about each of them on the main thread.
     */
    public void preloadMonthAndNeighbors(final int year, final int month, int day, final boolean dateChanged,
                                         final boolean notify) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(year, month - 1, 1);
                c.add(Calendar.MONTH, -1);
                for (int i = 0; i < 3; i++) {
                    final int y = c.get(Calendar.YEAR);
                    final int m = c.get(Calendar.MONTH) + 1;
                    buildMonth(y, m);
                    if (notify) {
                        sMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyMonthChanged(dateChanged, m, y);
                            }
                        });
                    }
                    c.add(Calendar.MONTH, 1);
                }
            }
        });
    }

    /**
     * The seven days of the week holding the date, from the user's week start (setting 34: 0
     * Sunday, otherwise Monday), taken from the months' data. With cacheFirst and all months
     * cached, the cached week is delivered first (fresh = false); with refresh, or when something
     * is not cached, it is rebuilt and delivered (fresh = true).
     */
    public void loadWeekData(final int year, final int month, final int day, final MonthDataListener listener,
                             final Handler handler, final boolean refresh, boolean cacheFirst) {
        if (cacheFirst) {
            ArrayList<CalendarDay> cached = weekFromCache(year, month, day);
            if (cached != null) {
                deliver(handler, listener, cached, false);
                if (!refresh) {
                    return;
                }
            }
        }
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(handler, listener, buildWeek(year, month, day, true), true);
            }
        });
    }

    /**
     * The week of the date, built on the data thread from the months' data (cached months are
     * reused) and delivered through handler, for services that have no screen to refresh first.
     */
    public void loadWeekDataInThread(Context context, final int year, final int month, final int day,
                                     final MonthDataListener listener, final Handler handler) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(handler, listener, buildWeek(year, month, day, false), true);
            }
        });
    }

    /**
     * One day with its events (sorted as the day list shows them) and, when the user shows them,
     * the device calendar's events. With cacheFirst a cached day is delivered alone (fromCache =
     * true); otherwise the day is rebuilt.
     */
    public void loadDayData(final int year, final int month, final int day, boolean cacheFirst,
                            final DayLoadListener listener, final Handler handler) {
        final String key = year + "-" + month + "-" + day;
        if (cacheFirst) {
            CalendarDay cached;
            synchronized (dayCache) {
                cached = dayCache.get(key);
            }
            if (cached != null) {
                deliverDay(handler, listener, cached, true);
                return;
            }
        }
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CalendarDay calendarDay = buildDay(year, month, day);
                if (calendarDay != null) {
                    synchronized (dayCache) {
                        dayCache.put(key, calendarDay);
                    }
                }
                deliverDay(handler, listener, calendarDay, false);
            }
        });
    }

    /** loadDayData that first drops the cached day when the data changed (after a sync). */
    public void loadDayDataAsync(int year, int month, int day, boolean cacheFirst, boolean changed,
                                 DayLoadListener listener, Handler handler) {
        if (changed) {
            synchronized (dayCache) {
                dayCache.remove(year + "-" + month + "-" + day);
            }
        }
        loadDayData(year, month, day, cacheFirst && !changed, listener, handler);
    }

    /** A new day began: data that depends on "today" is built again on next use. */
    public void resetDailyData() {
        synchronized (monthCache) {
            monthCache.clear();
        }
        synchronized (dayCache) {
            dayCache.clear();
        }
        synchronized (dateNotes) {
            dateNotes.clear();
        }
    }

    public void addMonthListener(OnMonthChangeListener listener) {
        synchronized (monthListeners) {
            if (listener != null && !monthListeners.contains(listener)) {
                monthListeners.add(listener);
            }
        }
    }

    public void removeMonthListener(OnMonthChangeListener listener) {
        synchronized (monthListeners) {
            monthListeners.remove(listener);
        }
    }

    private void notifyMonthChanged(boolean dateChanged, int month, int year) {
        OnMonthChangeListener[] list;
        synchronized (monthListeners) {
            list = monthListeners.toArray(new OnMonthChangeListener[0]);
        }
        for (OnMonthChangeListener l : list) {
            l.onMonthChanged(dateChanged, month, year);
        }
    }

    private ArrayList<CalendarDay> cachedMonth(int year, int month) {
        synchronized (monthCache) {
            return monthCache.get(year + "-" + month);
        }
    }

    /** The days of the month (1..n) with their events; stored in the month cache. Data thread. */
    private ArrayList<CalendarDay> buildMonth(int year, int month) {
        ArrayList<CalendarDay> days;
        try {
            days = dataManager.getMonthDaysDetailed(sContext, year, month, false, false);
            dataManager.fillDayDetails(sContext, days, true);
            if (AppPreferences2.getInstance(sContext).isShowSystemCalendar()) {
                attachSystemEvents(MonthDataLoader.getInstance(sContext).getMonthEvents(year, month), days);
            }
        } catch (Exception e) {
            e.printStackTrace();
            days = new ArrayList<>();
        }
        if (!days.isEmpty()) {
            synchronized (monthCache) {
                monthCache.put(year + "-" + month, days);
            }
        }
        return days;
    }

    /** Puts each device-calendar event on every day of the month it covers. */
    private void attachSystemEvents(ArrayList<SystemCalendarEvent> events, ArrayList<CalendarDay> days) {
        if (events == null || events.isEmpty() || days.isEmpty()) {
            return;
        }
        int year = days.get(0).year;
        int month = days.get(0).month;
        Calendar c = Calendar.getInstance();
        for (SystemCalendarEvent event : events) {
            long end = event.endMillis > event.beginMillis ? event.endMillis - 1 : event.beginMillis;
            for (CalendarDay day : days) {
                c.clear();
                c.set(year, month - 1, day.day, 0, 0, 0);
                long dayStart = c.getTimeInMillis();
                c.add(Calendar.DATE, 1);
                long dayEnd = c.getTimeInMillis();
                if (event.beginMillis < dayEnd && end >= dayStart) {
                    day.eventCount++;
                    day.addEvent(CommonUtils.buildSystemEvent(event, year, month, day.day, sContext));
                }
            }
        }
    }

    private static int weekStart() {
        return AppSettings.getInstance(sContext).getWeekStartDay() == 0 ? 0 : 1;
    }

    /** The month's days padded with blank days to whole weeks. */
    private static ArrayList<CalendarDay> monthGrid(ArrayList<CalendarDay> days) {
        ArrayList<CalendarDay> grid = new ArrayList<>();
        if (days == null || days.isEmpty()) {
            return grid;
        }
        int lead = (days.get(0).weekIndex - weekStart() + 7) % 7;
        for (int i = 0; i < lead; i++) {
            grid.add(new CalendarDay());
        }
        grid.addAll(days);
        while (grid.size() % 7 != 0) {
            grid.add(new CalendarDay());
        }
        return grid;
    }

    /** The first day of the date's week as {year, month, day}, followed by the other six. */
    private static int[][] weekDates(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        int offset = (c.get(Calendar.DAY_OF_WEEK) - 1 - weekStart() + 7) % 7;
        c.add(Calendar.DATE, -offset);
        int[][] dates = new int[7][];
        for (int i = 0; i < 7; i++) {
            dates[i] = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
            c.add(Calendar.DATE, 1);
        }
        return dates;
    }

    private ArrayList<CalendarDay> weekFromCache(int year, int month, int day) {
        ArrayList<CalendarDay> week = new ArrayList<>();
        for (int[] d : weekDates(year, month, day)) {
            ArrayList<CalendarDay> days = cachedMonth(d[0], d[1]);
            if (days == null || days.size() < d[2]) {
                return null;
            }
            week.add(days.get(d[2] - 1));
        }
        return week;
    }

    private ArrayList<CalendarDay> buildWeek(int year, int month, int day, boolean rebuild) {
        ArrayList<CalendarDay> week = new ArrayList<>();
        HashMap<String, ArrayList<CalendarDay>> built = new HashMap<>();
        for (int[] d : weekDates(year, month, day)) {
            String key = d[0] + "-" + d[1];
            ArrayList<CalendarDay> days = built.get(key);
            if (days == null) {
                days = rebuild ? null : cachedMonth(d[0], d[1]);
                if (days == null) {
                    days = buildMonth(d[0], d[1]);
                }
                built.put(key, days);
            }
            if (days.size() >= d[2]) {
                week.add(days.get(d[2] - 1));
            }
        }
        return week;
    }

    private CalendarDay buildDay(int year, int month, int day) {
        try {
            ArrayList<CalendarDay> days = dataManager.getMonthDaysDetailed(sContext, year, month, false, false);
            if (day < 1 || day > days.size()) {
                return null;
            }
            CalendarDay calendarDay = days.get(day - 1);
            ArrayList<CalendarEvent> events = dataManager.getDayEvents(sContext, year, month, day);
            if (AppPreferences2.getInstance(sContext).isShowSystemCalendar()) {
                for (SystemCalendarEvent se : MonthDataLoader.getInstance(sContext).getDayEvents(year, month, day)) {
                    events.add(CommonUtils.buildSystemEvent(se, year, month, day, sContext));
                }
            }
            if (calendarDay.events == null) {
                calendarDay.events = new ArrayList<>();
            }
            calendarDay.events.clear();
            calendarDay.events.addAll(events);
            calendarDay.eventCount = events.size();
            return calendarDay;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void deliver(Handler handler, final MonthDataListener listener, final ArrayList<CalendarDay> days,
                                final boolean fresh) {
        if (listener == null) {
            return;
        }
        (handler != null ? handler : sMainHandler).post(new Runnable() {
            @Override
            public void run() {
                listener.onMonthDataLoaded(days, fresh);
            }
        });
    }

    private static void deliverDay(Handler handler, final DayLoadListener listener, final CalendarDay day,
                                   final boolean fromCache) {
        if (listener == null) {
            return;
        }
        (handler != null ? handler : sMainHandler).post(new Runnable() {
            @Override
            public void run() {
                listener.onDayLoaded(day, fromCache);
            }
        });
    }

    private static <V> LinkedHashMap<String, V> lruMap(final int size) {
        return new LinkedHashMap<String, V>(size, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > size;
            }
        };
    }

    // ---------------------------------------------------------------- weather

    /** The weather of the user's city: the last loaded, else the stored copy. */
    public WeatherData getWeatherData() {
        if (weatherData == null && sContext != null) {
            String cityKey = AppSettings.getInstance(sContext).getCityKey();
            if (!TextUtils.isEmpty(cityKey)) {
                weatherData = WeatherLoader.getCachedWeather(sContext, cityKey);
            }
        }
        return weatherData;
    }

    public void setWeatherData(WeatherData data) {
        weatherData = data;
    }

    // ---------------------------------------------------------------- lock

    public synchronized LockManager getLockManager() {
        if (lockManager == null) {
            lockManager = new LockManager(this);
        }
        return lockManager;
    }

    /**
     * The notebook's gesture lock. The pattern is kept in the "NoteLock" preferences; the lock is on
     * while a pattern is set, and locked until the pattern is entered in this run of the app.
     */
    public static class LockManager {
        private static final String KEY_PATTERN = "gesture_pattern";
        private final ApplicationManager app;
        private final SharedPreferences sp;

        LockManager(ApplicationManager app) {
            this.app = app;
            sp = app.getSharedPreferences("NoteLock", Context.MODE_PRIVATE);
        }

        public boolean isPasswordSet() {
            return !TextUtils.isEmpty(sp.getString(KEY_PATTERN, ""));
        }

        public boolean isLockEnabled() {
            return isPasswordSet();
        }

        public boolean isEnabled() {
            return isLockEnabled();
        }

        /** On and not yet opened with the pattern. */
        public boolean isLocked() {
            return isLockEnabled() && app.needGestureLock;
        }

        /** Saves a new pattern (the create-pattern screen). */
        public void setPassword(String pattern) {
            sp.edit().putString(KEY_PATTERN, pattern).apply();
        }

        /** True when the pattern matches; a match opens the lock for this run. */
        public boolean checkPassword(String pattern) {
            boolean ok = !TextUtils.isEmpty(pattern) && pattern.equals(sp.getString(KEY_PATTERN, ""));
            if (ok) {
                app.needGestureLock = false;
            }
            return ok;
        }

        public void clearPassword() {
            sp.edit().remove(KEY_PATTERN).apply();
        }

        /** Removes the lock altogether (the account owner proved it is theirs). */
        public void clearLock() {
            clearPassword();
            app.needGestureLock = false;
        }
    }

    // ---------------------------------------------------------------- theme and backgrounds

    /** 0 a skin picture ("bg_" skins), 1 a colour theme, 2 the default picture (no skin chosen). */
    public int getThemeIndex() {
        return getBackgroundType(this);
    }

    static int getBackgroundType(Context context) {
        String skin = AppSettings.getInstance(context).getSkinName();
        if (TextUtils.isEmpty(skin)) {
            return 2;
        }
        return skin.startsWith("bg_") ? 0 : 1;
    }

    /** The picture behind the main screens: the skin's, else the custom one, else the default. */
    public synchronized Bitmap getBackgroundBitmap() {
        if (!backgroundLoaded) {
            backgroundLoaded = true;
            String skin = AppSettings.getInstance(this).getSkinName();
            if (!TextUtils.isEmpty(skin) && skin.startsWith("bg_")) {
                backgroundBitmap = decode(AppConfig.skinDir + skin + "/skin_img_calendar_bg.jpg");
            }
            if (backgroundBitmap == null) {
                backgroundBitmap = decode(AppConfig.customBgPath);
            }
            if (backgroundBitmap == null) {
                backgroundBitmap = getDefaultBackground();
            }
        }
        return backgroundBitmap;
    }

    /** The solid colour used when there is no picture. */
    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    /** Sets the background picture (null: read again on next use) and its solid colour. */
    public synchronized void setBackground(Bitmap bitmap, int index) {
        backgroundBitmap = bitmap;
        backgroundLoaded = bitmap != null;
        backgroundIndex = index != 0 ? index : AppConfig.themeColor;
    }

    public void updateTheme(Bitmap bitmap, int color) {
        setBackground(bitmap, color);
    }

    public synchronized Bitmap getDefaultBackground() {
        if (defaultBackground == null) {
            defaultBackground = decode(AppConfig.defaultBgPath);
        }
        return defaultBackground;
    }

    /** The weather pages' own background picture. */
    public synchronized Bitmap getCustomBackground() {
        return customBackground;
    }

    public synchronized void setCustomBackground(Bitmap bitmap) {
        customBackground = bitmap;
    }

    public int getThemeColor() {
        return AppConfig.themeColor;
    }

    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Data kept for the logged-in user only; cleared at logout. */
    public HashMap<String, String> getUserDataCache() {
        return userDataCache;
    }

    // ---------------------------------------------------------------- activities

    public Activity findActivity(Class<?> cls) {
        ArrayList<Activity> list = ActivityHelper.getActivities();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (cls.isInstance(list.get(i))) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Number of live home screens (MainActivity): 0 means nothing of the app lies underneath. */
    public int getActivityCount() {
        int count = 0;
        for (Activity a : ActivityHelper.getActivities()) {
            if (MAIN_ACTIVITY.equals(a.getClass().getName()) && !a.isFinishing()) {
                count++;
            }
        }
        return count;
    }

    public boolean isMainActivityRunning() {
        return getActivityCount() > 0;
    }

    public boolean isRefreshPaused() {
        return isMainActivityRunning();
    }

    public boolean isTopActivity(Activity activity) {
        return activity != null && activity == topActivity;
    }

    /** Position of the top page in the app's stack: 0 when it is the only one. */
    public int getTopActivityIndex() {
        return Math.max(0, ActivityHelper.getActivities().size() - 1);
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!ActivityHelper.getActivities().isEmpty()) {
                launchState = 1;
            }
            ActivityHelper.addActivity(activity);
            isLockScreenMode = sLoggingEnabled;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities == 0 && !configChanging) {
                // The app comes back to the front: the note lock applies again.
                needGestureLock = true;
            }
            configChanging = false;
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (topActivity == activity) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            configChanging = activity.isChangingConfigurations();
            startedActivities = Math.max(0, startedActivities - 1);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ActivityHelper.removeActivity(activity);
            if (topActivity == activity) {
                topActivity = null;
            }
        }
    }
}
