/*
 * Builds, in code, a bottom-anchored dialog whose WheelViews pick either a 24-hour time or a date,
 * with two tabs turning a date between solar and lunar. Each wheel change reaches a listener that
 * writes the pick into all the public fields at once through setDate or setTime, so they hold the
 * current choice while the dialog is open and the callers' button listeners can read them. In date
 * mode showWheels puts the fields onto the wheels and readWheels takes them back, with the
 * updating flag keeping wheel events out of that exchange; lunarMonthsOf supplies each lunar
 * year's months.
 */
package cn.ralvitor.ecalendar.tools.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A dialog with wheels to pick a date (year, month, day; in the solar calendar or, after the
 * switch at the top, in the lunar calendar with its leap months) or a time (hour, minute).
 * <p>
 * The picked value is read from the public fields once a button is tapped. Its callers name the
 * same values differently, so each is kept under all of those names: year / selectedYear,
 * month / selectedMonth, date / day / selectedDate, hour / selectedHour, minute /
 * selectedMinute, and isGongli / isSolar / isGregorian (true: a solar date; false: year, month
 * and day are lunar, with leapMonth 1 when the month is the leap month).
 */
public class WheelPickerDialog extends Dialog {
    /**
     * date and day always hold the same day of month, because only setDate writes them.
     */
    public int year, month, date, day;
    public int selectedYear, selectedMonth, selectedDate;
    public int hour, minute;
    public int selectedHour, selectedMinute;
    public boolean isGongli = true, isSolar = true, isGregorian = true;
    /**
     * 1 when the lunar month is the leap month, otherwise 0; setDate forces 0 for a solar date.
     */
    public int leapMonth = 0;

    private final Activity activity;
    /**
     * Set by the constructor. It decides whether setupViews builds hour and minute wheels or year,
     * month and day wheels with tabs; the fields of the other mode stay null.
     */
    private final boolean timeMode;
    private final CnNongLiManager nongLi = new CnNongLiManager();

    /**
     * Guards setupViews, which both constructors already call, so a later call to it or to
     * initTimeWheels builds nothing a second time.
     */
    private boolean viewsReady = false;
    private TextView titleView;
    private TextView solarTab, lunarTab;
    private WheelView yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel;
    private TextView leftButton, rightButton;
    /** Lunar months of the shown lunar year: {month, leap (0/1), days}. */
    private ArrayList<int[]> lunarMonths = new ArrayList<>();
    /**
     * Set while showWheels moves the wheels, so their change events do not call readWheels, which
     * would re-enter showWheels halfway through.
     */
    private boolean updating = false;

    /**
     * A date picker. With isGongli the date is solar; otherwise it is a lunar date and
     * leapMonth says whether its month is the leap month. A date outside the supported years
     * starts on today.
     */
    public WheelPickerDialog(Activity activity, boolean isGongli, int year, int month, int day, int leapMonth) {
        super(activity);
        this.activity = activity;
        this.timeMode = false;
        // Only the year range, a month in 1..12 and a positive day are checked here. A day past
        // the month's end is clamped later by showWheels; for example, 31 in a 30-day month shows
        // and stores 30. Any rejected input is replaced by today as a solar date.
        if (year < CommonUtils.MIN_YEAR || year > CommonUtils.MAX_YEAR || month < 1 || month > 12 || day < 1) {
            Calendar c = Calendar.getInstance();
            isGongli = true;
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
            leapMonth = 0;
        }
        // The fields must be set before setupViews, which places the wheels from them.
        setDate(isGongli, year, month, day, leapMonth);
        setupViews();
    }

    /** A time picker (24 hours). */
    public WheelPickerDialog(Activity activity, int hour, int minute) {
        super(activity);
        this.activity = activity;
        this.timeMode = true;
        // Out-of-range values are clamped rather than rejected: hour 25 becomes 23 and minute -3
        // becomes 0.
        setTime(Math.max(0, Math.min(23, hour)), Math.max(0, Math.min(59, minute)));
        setupViews();
    }

    private void setDate(boolean solar, int y, int m, int d, int leap) {
        isGongli = solar;
        isSolar = solar;
        isGregorian = solar;
        year = y;
        selectedYear = y;
        month = m;
        selectedMonth = m;
        date = d;
        day = d;
        selectedDate = d;
        leapMonth = solar ? 0 : leap;
    }

    private void setTime(int h, int m) {
        hour = h;
        selectedHour = h;
        minute = m;
        selectedMinute = m;
    }

    /** Builds the dialog's views (once; the constructors already do). */
    public void setupViews() {
        if (viewsReady) {
            return;
        }
        viewsReady = true;
        // The whole view tree is built in this one method because the window feature has to be
        // requested before the setContentView call at its end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = CommonUtils.dip2px(activity, 12);

        titleView = new TextView(activity);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(0xff333333);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setPadding(pad, 0, pad, 0);
        if (timeMode) {
            hourWheel = addWheel(wheels, 1f);
            hourWheel.setCyclic(true);
            // Because the ranges start at 0, each item index equals its value, so hour and minute
            // go straight into setCurrentItem and come straight back out in the listener. The
            // wheels are cyclic, so 00 follows 23.
            hourWheel.setAdapter(new NumberWheelAdapter(0, 23, "%02d"));
            hourWheel.setCurrentItem(hour);
            minuteWheel = addWheel(wheels, 1f);
            minuteWheel.setCyclic(true);
            minuteWheel.setAdapter(new NumberWheelAdapter(0, 59, "%02d"));
            minuteWheel.setCurrentItem(minute);
            OnWheelChangedListener timeListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Both wheels are read on any change, so hour and minute always form a
                    // matching pair.
                    setTime(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
                }
            };
            hourWheel.addChangingListener(timeListener);
            minuteWheel.addChangingListener(timeListener);
        } else {
            LinearLayout tabs = new LinearLayout(activity);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setGravity(Gravity.CENTER);
            solarTab = makeTab("公历");
            lunarTab = makeTab("农历");
            tabs.addView(solarTab);
            tabs.addView(lunarTab);
            solarTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCalendar(true);
                }
            });
            lunarTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCalendar(false);
                }
            });
            root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(activity, 40)));

            yearWheel = addWheel(wheels, 1.3f);
            // Index i is the year MIN_YEAR + i; showWheels and readWheels use the same offset.
            yearWheel.setAdapter(new NumberWheelAdapter(CommonUtils.MIN_YEAR, CommonUtils.MAX_YEAR));
            yearWheel.setLabel("年");
            monthWheel = addWheel(wheels, 1f);
            dayWheel = addWheel(wheels, 1f);
            OnWheelChangedListener dateListener = new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    if (!updating) {
                        // A year or month change alters the lunar month list or the day count, so
                        // the month and day wheels are rebuilt; a day change only needs the fields
                        // updated.
                        readWheels(wheel != dayWheel);
                    }
                }
            };
            yearWheel.addChangingListener(dateListener);
            monthWheel.addChangingListener(dateListener);
            dayWheel.addChangingListener(dateListener);
            // Until this call the month and day wheels have no adapter; showWheels gives them one
            // and colours the tabs.
            showWheels();
        }
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = makeButton();
        rightButton = makeButton();
        rightButton.setTextColor(AppConfig.themeColor);
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0, CommonUtils.dip2px(activity, 46), 1f));
        buttons.addView(rightButton, new LinearLayout.LayoutParams(0, CommonUtils.dip2px(activity, 46), 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The time picker's views (the time constructor already builds them). */
    public void initTimeWheels() {
        setupViews();
    }

    private WheelView addWheel(LinearLayout parent, float weight) {
        WheelView wheel = new WheelView(activity);
        // The width is 0 and a weight is given, so the wheels share the row by weight; the year
        // wheel gets 1.3 shares against 1 each for month and day.
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    private TextView makeTab(String text) {
        TextView tab = new TextView(activity);
        tab.setText(text);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setGravity(Gravity.CENTER);
        int padH = CommonUtils.dip2px(activity, 20);
        tab.setPadding(padH, 0, padH, 0);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return tab;
    }

    private TextView makeButton() {
        TextView button = new TextView(activity);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(0xff666666);
        button.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE keeps each button's half of the row. A button appears only
        // after setPositiveButton or setNegativeButton.
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    public void setDialogTitle(String title) {
        setTitleText(title);
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
            // An empty or null title hides the title row.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(rightButton, text, listener);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(leftButton, text, listener);
    }

    public void setTodayButton(String text, View.OnClickListener listener) {
        setNegativeButton(text, listener);
    }

    private void setButton(TextView button, String text, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        // A null text shows as empty. The click only runs the given listener; nothing here closes
        // the dialog, and the fields already hold the pick when the listener runs.
        button.setText(text == null ? "" : text.trim());
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    // ------------------------------------------------------------ date wheels

    /** Shows the date on the wheels, in the calendar it is in. */
    private void showWheels() {
        updating = true;
        solarTab.setTextColor(isGongli ? AppConfig.themeColor : 0xff999999);
        lunarTab.setTextColor(isGongli ? 0xff999999 : AppConfig.themeColor);
        // The year wheel keeps a single adapter, so only its position moves; setCurrentItem does
        // nothing when it is already there.
        yearWheel.setCurrentItem(year - CommonUtils.MIN_YEAR);
        if (isGongli) {
            monthWheel.setAdapter(new NumberWheelAdapter(1, 12, "%d月"));
            monthWheel.setCurrentItem(month - 1);
            int days = nongLi.getGongliOneMonthDays(year, month);
            dayWheel.setAdapter(new NumberWheelAdapter(1, days, "%d日"));
            // Clamps the day to the new month: day 31 in a 28-day February lands on index 27, and
            // the readWheels(false) at the end stores 28.
            dayWheel.setCurrentItem(Math.min(date, days) - 1);
        } else {
            lunarMonths = lunarMonthsOf(year);
            String[] names = new String[lunarMonths.size()];
            int monthIndex = -1;
            int sameMonth = 0;
            for (int i = 0; i < lunarMonths.size(); i++) {
                int[] m = lunarMonths.get(i);
                // A leap month gets the leap marker in front of the name taken from the month-name
                // table at index month - 1.
                names[i] = (m[1] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[m[0] - 1];
                // Exact match on month number and leap flag first; the ordinary month with the
                // same number is remembered for the fallback below. If neither is found, sameMonth
                // stays 0 and the first month is picked.
                if (m[0] == month && m[1] == leapMonth) {
                    monthIndex = i;
                } else if (m[0] == month && m[1] == 0) {
                    sameMonth = i;
                }
            }
            // A leap month the new year does not have falls back to the ordinary month.
            if (monthIndex < 0) {
                monthIndex = sameMonth;
            }
            monthWheel.setAdapter(new ArrayWheelAdapter<>(names));
            monthWheel.setCurrentItem(monthIndex);
            // The day names are the first days entries of the lunar day-name table, so index i is
            // day i + 1. Without a month list, 30 days are assumed.
            int days = lunarMonths.isEmpty() ? 30 : lunarMonths.get(monthIndex)[2];
            String[] dayNames = new String[days];
            System.arraycopy(CnNongLiManager.lunarDate, 0, dayNames, 0, days);
            dayWheel.setAdapter(new ArrayWheelAdapter<>(dayNames));
            dayWheel.setCurrentItem(Math.min(date, days) - 1);
        }
        // Cleared before readWheels(false), so the fields are synced to the clamped wheel
        // positions without triggering another refresh.
        updating = false;
        readWheels(false);
    }

    /** Takes the date from the wheels; a new year or month refreshes the month and day wheels. */
    private void readWheels(boolean refresh) {
        int y = yearWheel.getCurrentItem() + CommonUtils.MIN_YEAR;
        if (isGongli) {
            int m = monthWheel.getCurrentItem() + 1;
            int days = nongLi.getGongliOneMonthDays(y, m);
            int d = Math.min(dayWheel.getCurrentItem() + 1, days);
            setDate(true, y, m, d, 0);
        } else {
            // In a new lunar year the month wheel still lists the previous year's months, so its
            // index has no meaning. The month number and leap flag from the fields are used
            // instead of the index.
            if (y != year) {
                lunarMonths = lunarMonthsOf(y);
                // The picked month stays; showWheels finds it among the new year's months.
                setDate(false, y, month, dayWheel.getCurrentItem() + 1, leapMonth);
            } else {
                // The index is clamped into the list, an empty list falls back to month 1 with 30
                // days, and the day is capped at that month's length.
                int index = Math.min(monthWheel.getCurrentItem(), Math.max(0, lunarMonths.size() - 1));
                int[] m = lunarMonths.isEmpty() ? new int[]{1, 0, 30} : lunarMonths.get(index);
                int d = Math.min(dayWheel.getCurrentItem() + 1, m[2]);
                setDate(false, y, m[0], d, m[1]);
            }
        }
        if (refresh) {
            showWheels();
        }
    }

    /** Turns the picked date into the other calendar. */
    private void switchCalendar(boolean toSolar) {
        // Tapping the tab of the calendar already shown does nothing.
        if (toSolar == isGongli) {
            return;
        }
        if (toSolar) {
            // Elements 0, 1 and 2 of the result are the solar year, month and day.
            long[] g = nongLi.nongliToGongli(year, month, date, leapMonth == 1);
            setDate(true, (int) g[0], (int) g[1], (int) g[2], 0);
        } else {
            long[] n = nongLi.calGongliToNongli(year, month, date);
            // Elements 0 to 2 of the lunar result give year, month and day, and element 6 is taken
            // as the leap flag.
            setDate(false, (int) n[0], (int) n[1], (int) n[2], (int) n[6]);
        }
        // A date converted outside the year wheel's range would have no wheel position, so it is
        // reset to today as a solar date.
        if (year < CommonUtils.MIN_YEAR || year > CommonUtils.MAX_YEAR) {
            Calendar c = Calendar.getInstance();
            setDate(true, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0);
        }
        showWheels();
    }

    /** The months of a lunar year in order, each {month, leap 0/1, number of days}. */
    private ArrayList<int[]> lunarMonthsOf(int lunarYear) {
        ArrayList<int[]> months = new ArrayList<>();
        // The walk starts on the solar date of the year's first lunar day (month 1, not leap).
        long[] start = nongLi.nongliToGongli(lunarYear, 1, 1, false);
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields; Calendar months are 0-based, hence the -1 here and the
        // +1 below.
        c.clear();
        c.set((int) start[0], (int) start[1] - 1, (int) start[2]);
        int[] current = null;
        // A lunar year has at most 385 days.
        for (int i = 0; i < 390; i++) {
            // Each solar day is converted back to lunar. Days before the target year are skipped
            // while current is null, and the first day of another year after months have been
            // found ends the walk.
            long[] n = nongLi.calGongliToNongli(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            if (n[0] != lunarYear) {
                if (current != null) {
                    break;
                }
            } else {
                // A new entry starts whenever the month number or the leap flag changes, so a leap
                // fourth month following the ordinary fourth month gets its own {4, 1, days}
                // entry.
                if (current == null || current[0] != n[1] || current[1] != n[6]) {
                    current = new int[]{(int) n[1], (int) n[6], 0};
                    months.add(current);
                }
                // current is the array stored in the list, so this counts that month's days in
                // place.
                current[2]++;
            }
            c.add(Calendar.DATE, 1);
        }
        return months;
    }
}
