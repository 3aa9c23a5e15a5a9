/*
 * Runs the calendar home tab. A vertical pager holds three parts: a month controller, a scrolling
 * day data pager (dayListView) and a flip week strip. Over them sit a title, a back-to-today
 * button, promo icons, guide overlays and toast bubbles. selectedYear, selectedMonth and
 * selectedDate form the shared cursor. Each child view writes it through dateSelectListener, and
 * switchScreen, the page listener and the month listener push it back into the other views.
 * monthViewNeedsRefresh and dayViewNeedsRefresh carry a pending reload between those calls.
 * pauseCalendar and resumeCalendar do the lifecycle work, including an accelerometer listener for
 * shake-to-today and a sideways tilt that opens the week activity. Background loads, delayed hides
 * and events reach the UI through MainHandler, which drops most messages once the activity is
 * finishing or the fragment is detached.
 */
package cn.ralvitor.ecalendar;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.event.busEvent.PeriodChangedEvent;
import cn.ralvitor.ecalendar.event.busEvent.PreferencesSuccessEvent;
import cn.ralvitor.ecalendar.event.busEvent.PreferencesTipEvent;
import cn.ralvitor.ecalendar.event.busEvent.RcmdPopupEvent;
import cn.ralvitor.ecalendar.bus.event.RefreshEvent2;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.event.busEvent.TabRefreshEvent;
import cn.ralvitor.ecalendar.event.busEvent.TodoChangedEvent;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BaseMainFragment;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.HomeImageDialog;
import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.common.AppStartTask;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.GuidePrefs;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshImageBg;
import cn.ralvitor.ecalendar.common.FlipWeekView;
import cn.ralvitor.ecalendar.keeplive.KeepLiveHelper;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.AdSessionManager;
import cn.ralvitor.ecalendar.manager.PeacockHelper;
import cn.ralvitor.ecalendar.night.NightGuideView;
import cn.ralvitor.ecalendar.night.NightPlayView;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.night.NightPlayController;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.settings.PreferenceSettingActivity;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.share.ShareData;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.PeacockManager;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends BaseMainFragment implements View.OnClickListener {
	/**
	 * Static flags that other classes can set. When needsDataRefresh is true, the next
	 * resumeCalendar calls guideManager.start(1). When isSyncPending is true, it calls
	 * monthView.pauseViews(). Each flag is cleared as soon as it is acted on.
	 */
	public static boolean needsDataRefresh = false;
	public static boolean isSyncPending = false;
	/**
	 * Read from settings in initView. onOrientationChanged opens WeekActivity only when this is 1
	 * and the pager is on screen 0.
	 */
	public static int weekViewMode = -1;
	public static boolean dateChangedFlag = false;

	private View rootView;
	private ViewGroup rootParentLayout;
	private RelativeLayout contentLayout;
	private RelativeLayout backCalendarLayout;
	private ETIconButtonTextView backToTodayButton;
	private CustomCircleView todayDot;
	private TextView yearText;
	private TextView navTitleText;
	private ETIconButtonTextView arrowDownButton;
	private FragmentActivity activity;
	private ProgressDialog initProgressDialog;
	private CalendarDataPager dayListView = null;

	private ImageView todayIndicator = null;

	private CalendarMonthController monthView = null;
	private FlipWeekView flipWeekView, fixedWeekView;
	private PullToRefreshImageBg refreshLayout;
	private VerticalPagerView pagerView;
	private RelativeLayout toutiaoPointLayout;
	private TextView toutiaoNumText;
	private SignManager signManager;
	private PeacockManager peacockManager;
	/**
	 * The previous accelerometer sample kept by onSensorChanged. Everything starts at 0, so the
	 * first interval is the whole currentTimeMillis value. That makes the first computed speed
	 * close to zero, and the first sample can never count as a shake.
	 */
	private long lastSensorTime;
	private float lastSensorX;
	private float lastSensorY;
	private float lastSensorZ;
	public boolean resumeRefreshPending = false;
	/**
	 * The week start day seen last. resumeCalendar compares it with settings to detect a change
	 * made elsewhere and rebuild the week layout.
	 */
	private int lastSettingsValue = 0;
	private RelativeLayout preferencesLayout, toastLayout;
	private LinearLayout preferencesSuccessLayout;
	private ETNetworkImageView toastImage;
	private TextView toastText;
	private ETNetworkCustomView adImage, toutiaoImage;
	private AdBean adBean;
	private AdBean toutiaoBean;
	private ImageView preferencesCloseImage, toastCloseImage;
	private CustomCircleView adDot, toutiaoAdDot, toutiaoDot;
	private ETADLayout adLayout, toutiaoLayout;
	private RelativeLayout guideLayout;
	private RelativeLayout themeAdLayout;
	private TextView noUseText, useText;
	private RelativeLayout descLayout;

	private AppSettings settingsManager = null;
	private AppPreferences2 prefsManager;
	/**
	 * The date the views are showing. The month is 1-based, like todayMonth, because initView adds
	 * 1 to Calendar.MONTH.
	 */
	public int selectedYear, selectedMonth, selectedDate;
	/**
	 * Today's date, computed from Calendar once in initView. Every comparison that toggles the
	 * back-to-today button and its dot uses these fields.
	 */
	int todayYear, todayMonth, todayDate;
	private MainActivity.MainTabCallback mainTabListener = null;

	private boolean sensorRegistered = false;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	/**
	 * The calendar mode seen last. When it is 1, a selection with action 1 on screen 0 scrolls the
	 * pager to screen 1 instead of updating the list in place.
	 */
	private int lastCalendarStyle = 0;
	private Animation todayAnimation;
	private String lastSyncAccount = "";
	private AppStartTask guideManager;
	/**
	 * Set by onArrowClick. The next onPageChanged then only clears it and skips the slide log, so
	 * an arrow-driven expand is not also logged as a slide.
	 */
	private boolean expandedByArrow = false;
	/**
	 * Mirrors onHiddenChanged. While it is true, onResume and onPause skip resumeCalendar and
	 * pauseCalendar, because onHiddenChanged has already called the matching one. This stops the
	 * sensor and logs being paused or resumed twice.
	 */
	private boolean hidden = false;
	private boolean lastShowMonth = false;
	/**
	 * Key from the last RefreshEvent2. It names the array to read from the cached in-app message
	 * JSON. checkInAppMessage resets it to an empty string in its finally block, so one event
	 * leads to at most one check.
	 */
	private String pendingInAppMsgKey = "";
	private boolean toastClicked = false;
	private boolean ignoreInAppMsg = false;
	/**
	 * The overlay type last set by showGuide. The values 1 to 4 mean a guide is up; -1 means none.
	 * Gesture listeners compare it so that the matching gesture dismisses guide 1, 3 or 4.
	 */
	private int guideType = -1;
	/**
	 * Launch-intent jump targets. If either is set, showGuide shows nothing, and initView opens
	 * the calendar page or the day page at toutiaoTabPos.
	 */
	private boolean selectTabPosition = false;
	private NightPlayController nightPlayer;
	private int toutiaoTabPos = -1;
	/**
	 * True between resumeCalendar and pauseCalendar. showHomeBanner only shows a banner while it
	 * is true.
	 */
	private boolean isResumed = false;
	/**
	 * Set by onDataRefresh. checkBackToTop clears it and scrolls the day list to the top with no
	 * delay.
	 */
	public boolean pendingBackToMonth = false;

	WheelPickerDialog datePickerDialog;

	/**
	 * Set by the confirm and back-to-today buttons before they cancel the picker. The cancel
	 * listener then logs a cancel only when the user dismissed the dialog some other way.
	 */
	private boolean datePickedByUser = false;

	/**
	 * Each is passed as the refresh argument of the next showDate, updateDate, setDate or
	 * applyDate on its view, then cleared. monthViewNeedsRefresh becomes true when the month
	 * changes while the pager is on screen 1.
	 */
	private boolean monthViewNeedsRefresh = false;
	private boolean dayViewNeedsRefresh = false;

	/**
	 * The widget launch values, -1 when absent. When widgetBootInterface is not -1, initView
	 * starts the selection on widgetYear, widgetMonth and widgetDate instead of today.
	 */
	private int widgetBootInterface = -1;

	private int widgetYear = -1;

	private int widgetMonth = -1;

	private int widgetDate = -1;

	private boolean firstResume = true;
	/**
	 * The tilt band seen last: -1 before the first reading, then 0, 1 or 3 as set by
	 * onSensorChanged.
	 */
	private int orientationState = -1;
	/**
	 * True between onDetailShow and onDetailHide. While set it blocks the date picker,
	 * back-to-today, the auto-switch guide, banners, the night guide and setContentAlpha's change
	 * to contentLayout.
	 */
	private boolean pageLocked = false;
	/**
	 * The pager screen seen by the last onPageChanged. It starts at 1, so a first change to screen
	 * 0 counts as a real move and logs the slide.
	 */
	private int lastScreen = 1;
	boolean holidayAdLoaded = false;

	/**
	 * Handler "what" codes. MainHandler also switches on the literal codes -2, -1, 6, 8, 10, 11,
	 * 12, 13 and 20011, so a new code must not reuse any of these values.
	 */
	private static final int MSG_REGISTER_SENSOR = 20001;
	private static final int MSG_UNREGISTER_SENSOR = 20002;
	private static final int MSG_SHOW_SIGN_CREDIT = 20003;
	private static final int MSG_SHOW_HOME_AD = 20004;
	private static final int MSG_HIDE_GUIDE = 20005;
	private static final int MSG_AUTO_SWITCH = 20006;
	private static final int MSG_HIDE_TOAST = 20007;
	private static final int MSG_HIDE_PREFERENCES_TIP = 20008;
	private static final int MSG_HIDE_PREFERENCES_SUCCESS = 20009;
	private static final int MSG_SHOW_TOUTIAO = 20010;
	/**
	 * Handler() with no Looper binds to the Looper of the thread that builds the fragment.
	 * Runnables and messages from background loads therefore run on that thread.
	 */
	MainHandler handler = new MainHandler();

	/**
	 * Registered with appManager in onCreate and removed in onDestroy. It receives month changes
	 * from the calendar views and mirrors them into the other views that are not on screen.
	 */
	private ApplicationManager.OnMonthChangeListener calendarScrollListener = new ApplicationManager.OnMonthChangeListener() {

		@Override
		public void onMonthChanged(boolean bUserSwipe, int month, int year) {
			switch (pagerView.getCurScreen()) {
				// On screen 0 every view gets the new month at once, so both pending-refresh flags
				// can be cleared.
				case 0: {
					if (monthView != null) {
						monthView.onMonthChanged(month, year);
					}
					monthViewNeedsRefresh = false;
					if (dayListView != null) {
						dayListView.onMonthChanged(bUserSwipe, month, year);
					}
					dayViewNeedsRefresh = false;

					if (flipWeekView != null) {
						flipWeekView.onMonthChanged(month, year);
					}
					if (fixedWeekView != null) {
						fixedWeekView.onMonthChanged(month, year);
					}
				}
					break;
				// On screen 1 the month controller is not updated now. Setting
				// monthViewNeedsRefresh makes the next monthView.showDate, from
				// onPageChangeStart(1) or switchScreen, reload it.
				case 1: {
					if (dayListView != null) {
						dayListView.onMonthChanged(bUserSwipe, month, year);
					}
					if (flipWeekView != null) {
						flipWeekView.onMonthChanged(month, year);
					}
					if (fixedWeekView != null) {
						fixedWeekView.onMonthChanged(month, year);
					}
					dayViewNeedsRefresh = false;
					monthViewNeedsRefresh = true;
				}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Shared by the month controller, both week views and the day pager. Each reports selections
	 * here, and this listener fans the new date out to the other views.
	 */
	private CalendarListener dateSelectListener = new CalendarListener() {

		@Override
		public void onDateChanged(int source, int action, int year, int month, int date, String name, String strDesc, String solarOrLunar) {
			selectedYear = year;
			selectedMonth = month;
			selectedDate = date;

			updateTitle();

			// Back on today: the button, its dot and its animation are hidden and the ad icon may
			// return. This only happens if the button was showing, so repeated selections of today
			// do no work.
			if (selectedDate == todayDate && selectedMonth == todayMonth && selectedYear == todayYear) {
				if (backToTodayButton.getVisibility() != View.INVISIBLE) {
					todayDot.setVisibility(View.INVISIBLE);
					todayDot.clearAnimation();
					backToTodayButton.setVisibility(View.INVISIBLE);
					updateAdVisibility();
				}
			} else {
				// Only action 1 selections are reported. The date is sent as year*10000 +
				// month*100 + day, so month 3, day 5 gives a string ending in 0305.
				if (action == 1) {
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("date", "" + (selectedYear * 10000 + month * 100 + date));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (peacockManager != null) {
						peacockManager.onEvent(activity, "date-select", jsonObj);
					}
				}
				// The first move away from today shows the button, plays the dot animation and
				// hides the ad icon. The ad icon stays hidden while the button shows.
				if (backToTodayButton.getVisibility() != View.VISIBLE) {
					backToTodayButton.setVisibility(View.VISIBLE);
					playTodayAnimation();
					if (adLayout != null) {
						adLayout.setVisibility(View.GONE);
					}
				}
			}

			// Routing. If source is 1 or action is 1, the day list and both week views are
			// updated. Otherwise only source 2 pushes the date into the week views via applyDate.
			// Its last argument is true only when action is -1.
			if (source != 1 && action != 1) {
				if (source == 2) {
					if (flipWeekView != null) {
						flipWeekView.applyDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh, action == -1);
					}
					if (fixedWeekView != null) {
						fixedWeekView.applyDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh, action == -1);
					}
					dayViewNeedsRefresh = false;
				}
			} else if (dayListView != null) {
				dayViewNeedsRefresh = false;

				// With calendar mode 1, an action-1 tap on screen 0 does not reload the list. It
				// posts message 13 instead, which scrolls the pager to screen 1 after this
				// callback returns. The list is then updated by onPageChanged(1), because calendar
				// mode 1 does that there.
				if (action == 1 && lastCalendarStyle == 1 && getCurrentScreen() == 0) {
					handler.sendEmptyMessageDelayed(13, 0);
				} else {
					dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);

					if (flipWeekView != null) {
						flipWeekView.setDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}

					if (fixedWeekView != null) {
						fixedWeekView.setDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}
				}
			}

			if (todayIndicator != null) {
				if (selectedDate == todayDate && selectedMonth == todayMonth && selectedYear == todayYear) {
					if (todayIndicator.getVisibility() != View.VISIBLE) {
						todayIndicator.setVisibility(View.VISIBLE);
					}
				} else {
					if (todayIndicator.getVisibility() != View.INVISIBLE) {
						todayIndicator.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		@Override
		public void onAddSchedule(CalendarDay day) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(day.year, day.month - 1, day.day);
			long time = calendar.getTimeInMillis();
			calendar.set(todayYear, todayMonth - 1, todayDate);
			long todayTime = calendar.getTimeInMillis();
			Intent intent = new Intent(activity, UGCDataAddActivity.class);
			if (time < todayTime) {
				intent.putExtra("selectType", 1);
			} else {
				intent.putExtra("selectType", 0);
			}
			intent.putExtra("year", day.year);
			intent.putExtra("month", day.month);
			intent.putExtra("date", day.day);
			startActivity(intent);
		}

		@Override
		public void onDetailShow() {
			// Acts only on the unlocked-to-locked transition. Message 11 fades in the
			// back-to-calendar layer, reports views, suppresses in-app toasts and marks the
			// toutiao badge seen.
			if (!pageLocked) {
				pageLocked = true;
				handler.sendEmptyMessage(11);
				if (nightPlayer != null) {
					nightPlayer.dismissGuide();
				}
			}
		}

		@Override
		public void onDetailHide() {
			// Message 10 runs hideBackCalendar, which restores contentLayout to full alpha.
			if (pageLocked) {
				pageLocked = false;
				handler.sendEmptyMessage(10);
			}
		}

		@Override
		public void onScrollStart() {
			if (mainTabListener != null) {
				mainTabListener.onCalendarScrollStart();
			}
		}

		@Override
		public void onScrollEnd() {
			if (mainTabListener != null) {
				mainTabListener.onCalendarScrollEnd();
			}
			// Guide 4 is dismissed when a calendar scroll ends.
			if (guideType == 4) {
				showGuide(-1);
			}
		}

		@Override
		public void onArrowClick() {
			// Marks the next onPageChanged as arrow-driven, then expands.
			// toggleCalendarView(false) goes from screen 0 to screen 1.
			expandedByArrow = true;
			UmengStats.logHomeStart(activity, "calendar", "arrowClick2Expand");
			toggleCalendarView(false);
		}

		@Override
		public void onSwipe(int scrollDirection) {
			JSONObject jsonObject = new JSONObject();
			if (nightPlayer != null) {
				nightPlayer.dismissGuide();
			}
			try {
				jsonObject.put("path", "cn.ralvitor.ecalendar.ECalendarFragment");
				// scrollDirection 0 is reported as orient "4"; any other value is reported as "3".
				if (scrollDirection == 0) {
					jsonObject.put("orient", "4");
				} else {
					jsonObject.put("orient", "3");
				}
				jsonObject.put("components", "calender");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PeacockManager.getInstance(activity, AppConfig.PEACOCK_KEY).onEvent(activity, "scr-swipe", jsonObject);
			// A direction-1 swipe cancels a pending MSG_AUTO_SWITCH. If none is pending and guide
			// 4 is showing, the guide is hidden instead.
			if (scrollDirection == 1) {
				if (handler.hasMessages(MSG_AUTO_SWITCH)) {
					handler.removeMessages(MSG_AUTO_SWITCH);
				} else if (guideType == 4) {
					showGuide(-1);
				}
			}
		}

		@Override
		public void onNavTitleShow(int scrollDirection) {
			navTitleText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDataLoaded() {
		}
	};

	/**
	 * Tracks pager page changes. It enables month auto-refresh and disables list scrolling on
	 * screen 0, enables list scrolling and the week views on screen 1, and runs the one-shot
	 * guides tied to each move.
	 */
	VerticalPagerView.OnPageChangeListener pagerChangeListener = new VerticalPagerView.OnPageChangeListener() {

		@Override
		public void onPageChanged(int curScreen) {
			if (nightPlayer != null) {
				// The night guide is clickable only off screen 0. It is dismissed on a real move
				// onto screen 1.
				nightPlayer.setGuideClickable(curScreen != 0);
				if (curScreen == 1 && lastScreen != curScreen) {
					nightPlayer.dismissGuide();
				}
			}
			switch (curScreen) {
				case 0:
					monthView.setAutoRefresh(true);

					if (expandedByArrow) {
						expandedByArrow = false;
					} else if (lastScreen != curScreen) {
						UmengStats.logHomeStart(activity, "calendar", "slide2Expand");
						if (dayListView != null) {
							dayListView.scrollToTopDelayed(200);
						}
						// The background guide is shown once: the pref is cleared right after
						// showGuide(3).
						if (GuidePrefs.getInstance(activity).isCheckMainBgGuide()) {
							showGuide(3);
							GuidePrefs.getInstance(activity).setCheckMainBgGuide(false);
						}
						// A counter that stops at 3: values 0, 1 and 2 are incremented, and 3
						// stays 3.
						if (GuidePrefs.getInstance(activity).getTimeFromWeek2Month() < 3) {
							GuidePrefs.getInstance(activity).setTimeFromWeek2Month(
									GuidePrefs.getInstance(activity).getTimeFromWeek2Month() + 1);
						}
						CommonUtils.log("devlog--->VerticalPagerView.POSITION_0");
					}

					lastScreen = 0;

					dayListView.setScrollEnabled(false);
					break;
				case 1:
					// Reaching screen 1 dismisses guide 1 or 4. Otherwise, coming from screen 0,
					// it cancels the pending auto-switch guide.
					if (guideType == 1 || guideType == 4) {
						showGuide(-1);
					} else if (lastScreen == 0) {
						if (handler.hasMessages(MSG_AUTO_SWITCH)) {
							handler.removeMessages(MSG_AUTO_SWITCH);
						}
					}

					if (GuidePrefs.getInstance(activity).isFirstShowAlmanacFortune()) {
						showGuide(2);
						if (handler.hasMessages(MSG_AUTO_SWITCH)) {
							handler.removeMessages(MSG_AUTO_SWITCH);
						}
					}

					// In calendar mode 1 the list is updated here, at the end of the move to
					// screen 1. In other modes onPageChangeStart(0) does it. So for any mode
					// exactly one of the two hooks updates the list.
					if (settingsManager.getCalendarMode() == 1) {
						dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}
					flipWeekView.setVisible(true);
					fixedWeekView.setVisible(true);

					if (expandedByArrow) {
						expandedByArrow = false;
					} else {
						UmengStats.logHomeStart(activity, "calendar", "slide2Retract");
					}

					lastScreen = 1;

					dayListView.setScrollEnabled(true);
					break;
				default:
					break;
			}

			if (dayListView != null) {
				dayListView.setState(curScreen, true);
			}

			updateTitle();
		}

		@Override
		public void onPageChangeStart(int curScreen) {

			// Auto-refresh stops and both week views are hidden for the transition. onPageChanged
			// turns auto-refresh back on at screen 0 and shows the week views at screen 1.
			monthView.setAutoRefresh(false);

			if (flipWeekView != null)
				flipWeekView.setVisible(false);
			if (fixedWeekView != null)
				fixedWeekView.setVisible(false);
			switch (curScreen) {
				case 0:
					if (settingsManager.getCalendarMode() != 1) {
						dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}

					if (flipWeekView != null) {
						flipWeekView.setDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}

					if (fixedWeekView != null) {
						fixedWeekView.setDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
					}
					dayViewNeedsRefresh = false;
					break;
				case 1:
					// Catches the month controller up with the selection, consuming the staleness
					// recorded by calendarScrollListener on screen 1.
					monthView.showDate(selectedYear, selectedMonth, selectedDate, monthViewNeedsRefresh);
					monthViewNeedsRefresh = false;
					break;
				default:
					break;
			}
		}

		@Override
		public void onPageScrolling(int curScreen) {
		}

		@Override
		public void onScrollDirection(int direction) {
			// Posts RefreshEvent2 with key "2" for direction 0, otherwise "1".
			// onEventMainThread(RefreshEvent2) below receives it and looks for an in-app message
			// under that key.
			RefreshEvent2 event = new RefreshEvent2();
			event.key = direction == 0 ? "2" : "1";
			EventBus.getDefault().post(event);
		}
	};

	/**
	 * Mostly forwards pull and background gestures to the tab callback. onPageScroll also
	 * dismisses guide 3 and passes the mode to the night player.
	 */
	PullToRefreshImageBg.OnRefreshListener pullRefreshListener = new PullToRefreshImageBg.OnRefreshListener() {

		@Override
		public void onPullCancel() {
		}

		@Override
		public void onAlphaChanged(int progress) {
			if (mainTabListener != null) {
				mainTabListener.onAlphaChanged(progress);
			}
			if (nightPlayer != null) {
				nightPlayer.updateAlpha(progress);
			}
		}

		@Override
		public void onPageScroll(int type) {
			if (mainTabListener != null) {
				mainTabListener.onPageScroll(type);
			}
			if (guideType == 3) {
				showGuide(-1);
			}
			if (nightPlayer != null) {
				nightPlayer.onPlayModeChanged(type);
			}
		}

		@Override
		public void onClickEvent(long duration, float dx, float dy) {
			if (mainTabListener != null) {
				mainTabListener.onClickEvent(duration, dx, dy);
			}
		}

		@Override
		public void onRefreshStart() {
			if (mainTabListener != null) {
				mainTabListener.onRefreshStart();
			}
		}

		@Override
		public void onHorizontalScroll(int direction) {
			if (mainTabListener != null) {
				mainTabListener.onHorizontalScroll(direction);
			}
		}

		@Override
		public void onSwipeLeft() {
			if (mainTabListener != null) {
				mainTabListener.onSwipeLeft();
			}
		}

		@Override
		public void onSwipeRight() {
			if (mainTabListener != null) {
				mainTabListener.onSwipeRight();
			}
		}
	};

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			//加速检测
			long currentUpdateTime = System.currentTimeMillis();
			// Samples less than 80 ms after the last accepted one are dropped without updating the
			// stored values. Deltas are therefore always taken over at least 80 ms.
			long timeInterval = currentUpdateTime - lastSensorTime;
			if (timeInterval >= 80) {
				lastSensorTime = currentUpdateTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				float deltaX = x - lastSensorX;
				float deltaY = y - lastSensorY;
				float deltaZ = z - lastSensorZ;

				lastSensorX = x;
				lastSensorY = y;
				lastSensorZ = z;

				// a shake jumps back to today
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
				// Speed is the change in acceleration per millisecond times 10000. A change of
				// magnitude 20 over 80 ms gives 20/80*10000 = 2500 and triggers; over 160 ms it
				// needs 40. Nothing happens if today is already selected. A shake is also ignored
				// while the day list scrolls, although the stored sample has already moved on.
				if (speed >= 2500
						&& (selectedDate != todayDate || selectedMonth != todayMonth || selectedYear != todayYear)) {
					if (dayListView.isScrolling()) {
						return;
					}

					selectedYear = todayYear;
					selectedMonth = todayMonth;
					selectedDate = todayDate;

					backToTodayButton.setVisibility(View.INVISIBLE);
					todayDot.setVisibility(View.INVISIBLE);
					todayDot.clearAnimation();
					updateAdVisibility();
					// Forces the pager back to screen 0, then switchScreen(4) pushes today into
					// the visible views.
					toggleCalendarView(true);
					switchScreen(4);
				}

				float absX = -event.values[0];
				float absY = -event.values[1];
				float absZ = -event.values[2];

				// device tilt, in degrees, only when it is not lying flat
				if ((absX * absX + absY * absY) * 4 >= absZ * absZ) {
					// 57.29578 converts radians to degrees, and the loops bring the result into 0
					// to 359. For values[0] = 9.8 and the others 0, atan2 gives 180, so the
					// rotation is -90, which becomes 270 and state 1. values[0] = -9.8 gives 90
					// and state 3. Readings outside the three bands, such as 45, change nothing.
					int rotation = 90 - Math.round((float) Math.atan2(-absY, absX) * 57.29578f);
					while (rotation >= 360) {
						rotation -= 360;
					}
					while (rotation < 0) {
						rotation += 360;
					}

					if (rotation > 80 && rotation < 100) {
						onOrientationChanged(3);
					} else if (rotation > 260 && rotation < 280) {
						onOrientationChanged(1);
					} else if (rotation > 350 && rotation < 360 || rotation > 0 && rotation < 10) {
						onOrientationChanged(0);
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same rootView, built in initView, is reused across view recreations. It must first
		// be removed from its old parent, because adding a View that still has a parent throws
		// IllegalStateException.
		if (rootView != null && rootView.getParent() != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// activity must be set first, because SignManager, readIntentExtras and the later calls
		// all use it.
		activity = getActivity();
		signManager = SignManager.getInstance(activity);
		ShareData.shareSuccess = false;
		isCreated = true;
		readIntentExtras();
		super.onCreate(savedInstanceState);
		KeepLiveHelper.checkService();
		KeepLiveHelper.checkJob();
		// Paired with removeMonthListener in onDestroy.
		appManager.addMonthListener(calendarScrollListener);
		peacockManager = PeacockManager.getInstance(activity, AppConfig.PEACOCK_KEY);
		resumeRefreshPending = false;
		isSyncPending = false;
		// The baseline account id. resumeCalendar reloads the day list when a different, non-empty
		// id appears.
		lastSyncAccount = AccountManager2.getInstance(activity.getApplicationContext()).getUid();
		// Both loaders use peacockManager, which is assigned just above.
		loadAdData();
		loadToutiaoIcon();
		activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification"));
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onSyncFinish(SyncStatusEvent event) {
		// Sync results of type 1 are ignored. Any other type reloads via switchScreen(0) and asks
		// for the day list to go back to the top.
		if (event.type != 1) {
			onDataRefresh();
		}
	}

	@Override
	public boolean needShowSyncResult(SyncStatusEvent event) {
		// Type 1 never shows a result. For other types, a non-zero result always shows, and a zero
		// result shows unless the code is 5001 or 5017. For example, type 0, result 0, code 5001
		// gives false, and code 200 gives true.
		if (event.type != 1) {
			if (event.result == 0) {
				if (event.code != 5001 && event.code != 5017) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDataRefresh() {
		switchScreen(0);
		pendingBackToMonth = true;
	}

	public void checkBackToTop() {
		if (pendingBackToMonth) {
			pendingBackToMonth = false;

			if (dayListView != null) {
				dayListView.scrollToTopDelayed(0);
			}
		}
	}

	public boolean backDayListToTop() {
		// Returns true when it consumed the request by scrolling the list up. It returns false
		// when the list is already at the top or does not exist.
		if (dayListView != null && !dayListView.isAtTop()) {
			dayListView.backToTop(true);
			return true;
		}
		return false;
	}

	public boolean isPageLocked() {
		return pageLocked;
	}

	public int getCurrentScreen() {
		// Returns -1 before initView has created the pager.
		if (pagerView != null) {
			return pagerView.getCurScreen();
		}
		return -1;
	}

	private void readIntentExtras() {
		// Each extra defaults to -1 or false, so a normal launch leaves the widget and tab jumps
		// inactive.
		widgetBootInterface = activity.getIntent().getIntExtra("bootInterfaceFromWidget", -1);
		widgetYear = activity.getIntent().getIntExtra("yearFromWidget", -1);
		widgetMonth = activity.getIntent().getIntExtra("monthFromWidget", -1);
		widgetDate = activity.getIntent().getIntExtra("dateFromWidget", -1);
		selectTabPosition = activity.getIntent().getBooleanExtra("selectTabPosition", false);
		toutiaoTabPos = activity.getIntent().getIntExtra("toutiao_tab_pos", -1);
	}

	@Override
	public void initView() {
		settingsManager = AppSettings.getInstance(activity);
		prefsManager = AppPreferences2.getInstance(activity);
		// Picks a random copy index from 0 to 9 each time the view is built.
		prefsManager.setAlmanacFortuneCopyIndex(new Random().nextInt(10));
		lastCalendarStyle = settingsManager.getCalendarMode();
		lastSettingsValue = settingsManager.getWeekStartDay();
		lastShowMonth = prefsManager.isMcShowMonth();

		Calendar calendar = Calendar.getInstance();
		todayYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so the value is shifted to match the 1-based months used
		// throughout.
		todayMonth = calendar.get(Calendar.MONTH) + 1;
		todayDate = calendar.get(Calendar.DATE);

		selectedYear = todayYear;
		selectedMonth = todayMonth;
		selectedDate = todayDate;

		guideManager = new AppStartTask(activity, appManager, null, 1);

		rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_ecalendar2, null);
		rootParentLayout = (ViewGroup) rootView.findViewById(R.id.root_parent);
		RelativeLayout tabTop = (RelativeLayout) rootView.findViewById(R.id.rl_1);
		int topPadding = 0;
		// From KitKat on, the top bar is pushed down by the status bar height. Its height is set
		// to 0 in every case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			topPadding = CommonUtils.getStatusBarHeight(activity);
		}
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) tabTop.getLayoutParams();
		topParams.topMargin = topPadding;
		topParams.height = 0;

		refreshLayout = (PullToRefreshImageBg) rootView.findViewById(R.id.relativeLayout_pullrefresh);
		refreshLayout.setOnRefreshListener(pullRefreshListener);

		RelativeLayout yearTitleLayout = (RelativeLayout) rootView.findViewById(R.id.LinearLayout02);
		yearTitleLayout.setOnClickListener(this);
		yearText = (TextView) rootView.findViewById(R.id.textView_year);
		arrowDownButton = (ETIconButtonTextView) rootView.findViewById(R.id.tv_arrow_down);
		Typeface fonttype = Typeface.createFromAsset(getResources().getAssets(), "etouch_cg.ttf");
		yearText.setTypeface(fonttype);

		contentLayout = (RelativeLayout) rootView.findViewById(R.id.linearLayout3);
		backToTodayButton = (ETIconButtonTextView) rootView.findViewById(R.id.main_backToday_Button01);
		backToTodayButton.setOnClickListener(this);

		todayDot = (CustomCircleView) rootView.findViewById(R.id.ccv_point);

		navTitleText = (TextView) rootView.findViewById(R.id.tv_nav_title);

		pagerView = (VerticalPagerView) rootView.findViewById(R.id.verticalPagerView);
		pagerView.setOnPageChangeListener(pagerChangeListener);

		// The widget selection is applied after the today defaults but before the controllers are
		// built. The month controller therefore opens on the widget's date.
		if (widgetBootInterface != -1) {
			selectedYear = widgetYear;
			selectedMonth = widgetMonth;
			selectedDate = widgetDate;
		}

		loadCommonData();

		monthView = new CalendarMonthController(activity, true, dateSelectListener, selectedYear, selectedMonth,
				selectedDate);
		monthView.getView().setTag("month");

		pagerView.addView(monthView.getView());
		pagerView.setMainMonthView(monthView);

		// fixedWeekView is built before the day pager because the pager takes it in its
		// constructor. Both week views start on today and catch up later through setDate or
		// applyDate.
		fixedWeekView = new FlipWeekView(activity, false, dateSelectListener, todayYear, todayMonth, todayDate, null, false);
		dayListView = new CalendarDataPager(activity, dateSelectListener, fixedWeekView, getChildFragmentManager());
		dayListView.getView().setTag("day");
		pagerView.addView(dayListView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		pagerView.setMainDataListView(dayListView);
		// List scrolling stays off until onPageChanged(1) turns it on.
		dayListView.setScrollEnabled(false);
		refreshLayout.setVerticalPagerView(pagerView);

		flipWeekView = new FlipWeekView(activity, false, dateSelectListener, todayYear, todayMonth, todayDate, null, true);
		pagerView.addView(flipWeekView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		pagerView.setFlipWeekView(flipWeekView);
		weekViewMode = settingsManager.getWeekViewMode();

		guideLayout = (RelativeLayout) rootView.findViewById(R.id.rl_guide);
		themeAdLayout = (RelativeLayout) rootView.findViewById(R.id.rl_theme_ad);
		// Any touch on the theme bubble starts its fade-out. Returning false lets the touch still
		// reach the bubble's buttons.
		themeAdLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideThemeAd();
				return false;
			}
		});
		descLayout = (RelativeLayout) rootView.findViewById(R.id.rl_desc);
		noUseText = (TextView) rootView.findViewById(R.id.text_no_use);
		useText = (TextView) rootView.findViewById(R.id.text_use);
		useText.setOnClickListener(this);
		noUseText.setOnClickListener(this);

		updateIconFonts();

		backCalendarLayout = (RelativeLayout) rootView.findViewById(R.id.rl_back_calendar_root);
		backCalendarLayout.setOnClickListener(this);
		RelativeLayout backBtn = (RelativeLayout) rootView.findViewById(R.id.rl_back_calendar);
		backBtn.setOnClickListener(this);

		toastLayout = (RelativeLayout) rootView.findViewById(R.id.ll_toast);
		toastImage = (ETNetworkImageView) rootView.findViewById(R.id.img_toast);
		toastText = (TextView) rootView.findViewById(R.id.tv_toast);
		toastCloseImage = (ImageView) rootView.findViewById(R.id.img_toast_close);
		CommonUtils.setRoundBackground(toastLayout, 4, activity.getResources().getColor(R.color.black_80),
				activity.getResources().getColor(R.color.black_80));
		toastLayout.setOnClickListener(this);
		toastCloseImage.setOnClickListener(this);

		preferencesLayout = (RelativeLayout) rootView.findViewById(R.id.ll_preferences);
		preferencesCloseImage = (ImageView) rootView.findViewById(R.id.img_preferences_close);
		CommonUtils.setRoundBackground(preferencesLayout, 4, activity.getResources().getColor(R.color.black_80),
				activity.getResources().getColor(R.color.black_80));
		preferencesLayout.setOnClickListener(this);
		preferencesCloseImage.setOnClickListener(this);

		preferencesSuccessLayout = (LinearLayout) rootView.findViewById(R.id.ll_preferences_success);

		CommonUtils.setRoundBackground(preferencesSuccessLayout, 4, activity.getResources().getColor(R.color.black_80),
				activity.getResources().getColor(R.color.black_80));

		adLayout = (ETADLayout) rootView.findViewById(R.id.rl_img);
		adLayout.setOnClickListener(this);
		adImage = (ETNetworkCustomView) rootView.findViewById(R.id.iv_img);
		adDot = (CustomCircleView) rootView.findViewById(R.id.ccv_point_ad);

		toutiaoLayout = (ETADLayout) rootView.findViewById(R.id.rl_toutiao_img);
		toutiaoLayout.setOnClickListener(this);
		toutiaoImage = (ETNetworkCustomView) rootView.findViewById(R.id.iv_toutiao_img);
		toutiaoAdDot = (CustomCircleView) rootView.findViewById(R.id.ccv_toutiao_ad);
		toutiaoDot = (CustomCircleView) rootView.findViewById(R.id.ccv_toutiao);
		toutiaoPointLayout = (RelativeLayout) rootView.findViewById(R.id.rl_toutiao_point);
		toutiaoNumText = (TextView) rootView.findViewById(R.id.tv_toutiao_num);

		ETIconButtonTextView addBtn = (ETIconButtonTextView) rootView.findViewById(R.id.tv_add);
		addBtn.setOnClickListener(this);

		updateRoundColors();

		// Launch-intent jumps: selectTabPosition wins over toutiaoTabPos.
		if (selectTabPosition) {
			showCalendarPage(0);
		} else if (toutiaoTabPos >= 0) {
			showDayPage(toutiaoTabPos, 0);
		}
	}

	private void checkInAppMessage() {
		Cursor cursor = null;
		try {
			// An early return still runs the finally block, which clears pendingInAppMsgKey.
			if (TextUtils.isEmpty(pendingInAppMsgKey) || ignoreInAppMsg) {
				return;
			}
			if (!prefsManager.hasShowMainToast()) {
				cursor = CacheManager.getInstance(activity).query(MainActivity.IN_APP_MSG_CACHE_KEY);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Column 3 holds the cache time and column 2 the JSON. Only a cache
						// written on today's calendar date is used. Calendar.MONTH is 0-based,
						// hence todayMonth - 1.
						long lastTime = cursor.getLong(3);
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(lastTime);
						int y = calendar.get(Calendar.YEAR);
						int m = calendar.get(Calendar.MONTH);
						int d = calendar.get(Calendar.DAY_OF_MONTH);
						if (y == todayYear && m == todayMonth - 1 && d == todayDate) {
							String jsonStr = cursor.getString(2);
							if (!TextUtils.isEmpty(jsonStr)) {
								JSONObject jsonObj = new JSONObject(jsonStr);
								int status = jsonObj.getInt("status");
								// Only status 1000 is accepted, and only the first entry of the
								// array under the key is shown.
								if (status == 1000) {
									JSONObject dataObj = jsonObj.optJSONObject("data");
									if (dataObj.has(pendingInAppMsgKey)) {
										JSONArray jsonArr = dataObj.optJSONArray(pendingInAppMsgKey);
										if (jsonArr.length() > 0) {
											JSONObject obj = jsonArr.optJSONObject(0);
											JSONObject messageObj = obj.optJSONObject("message");
											int showId = obj.optInt("id");
											// The id stays on toastText's tag and the link on
											// toastLayout's tag. onClick reads them back when
											// reporting and opening the toast.
											toastText.setTag(showId);
											if (messageObj != null) {
												toastImage.loadImage(messageObj.optString("cover"), -1);
												toastText.setText(messageObj.optString("title"));
												toastLayout.setTag(messageObj.optString("content_url"));

												// The shown flag is saved before the toast appears,
												// so the bubble shows at most once while
												// hasShowMainToast stays true.
												prefsManager.setHasShowMainToast(true);

												if (toastLayout.getVisibility() != View.VISIBLE) {
													toastLayout.setVisibility(View.VISIBLE);
													toastLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.main_toast_show));
													// The toast hides itself after 4 s unless hideToast
													// runs first and removes this message.
													handler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 4000);

													JSONObject pwObj = new JSONObject();
													pwObj.put("type", "in_app_msg");
													StatisticsUtils.report("view", showId, 1, 0, "", pwObj.toString());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parse or cursor error abandons the toast without a trace beyond the stack print.
			// The finally block still closes the cursor.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			pendingInAppMsgKey = "";
		}
	}

	private void hideToast() {
		// Removing the pending hide keeps a stale MSG_HIDE_TOAST from acting on a later toast.
		handler.removeMessages(MSG_HIDE_TOAST);
		toastLayout.setVisibility(View.GONE);
	}

	private void hidePreferencesTip() {
		handler.removeMessages(MSG_HIDE_PREFERENCES_TIP);
		preferencesLayout.setVisibility(View.GONE);
	}

	private void hidePreferencesSuccess() {
		handler.removeMessages(MSG_HIDE_PREFERENCES_SUCCESS);
		preferencesSuccessLayout.setVisibility(View.GONE);
	}

	private void updateIconFonts() {
		CommonUtils.updateIconFont(arrowDownButton, getContext());
		CommonUtils.updateIconFont(yearText, getContext());
		CommonUtils.updateIconFont(backToTodayButton, getContext());
	}

	public void showGuide(int type) {
		// Launches with a tab jump get no guides, and guideType is left untouched in that case.
		if (!selectTabPosition && toutiaoTabPos < 0) {
			if (guideLayout != null) {
				guideType = type;
				guideLayout.removeAllViews();
				// Any type outside 1 to 4, such as -1, clears and hides the layer. This is how
				// every listener dismisses a guide.
				if (type <= 0 || type > 4) {
					guideLayout.setVisibility(View.GONE);
				} else {
					guideLayout.setVisibility(View.VISIBLE);
					ImageView guideView = new ImageView(activity);
					guideView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams guideLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (type == 1) {
						guideLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						guideLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						guideLp.bottomMargin = CommonUtils.dip2px(activity, 60);
						guideView.setLayoutParams(guideLp);
						guideView.setImageResource(R.drawable.iv_guide_1);
						guideLayout.addView(guideView);
						guideView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showGuide(-1);
								if (pagerView.getCurScreen() != 1) {
									pagerView.scrollToScreen(1);
								}
							}
						});
						// Guides 1 and 3 hide themselves after 5 s. Sending again first removes an
						// older hide, so the timer restarts.
						handler.removeMessages(MSG_HIDE_GUIDE);
						handler.sendEmptyMessageDelayed(MSG_HIDE_GUIDE, 5000);
					} else if (type == 2) {
						// Guide 2 adds no view. It only applies when today is selected, and then
						// it asks the day list to show its own fortune guide.
						if (selectedYear == todayYear && selectedMonth == todayMonth && selectedDate == todayDate) {
							GuidePrefs.getInstance(activity).setCanShowAlmanacFortune(true);
							if (dayListView != null) {
								dayListView.showFortuneGuide();
							}
						}
					} else if (type == 3) {
						guideLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						guideLp.topMargin = CommonUtils.dip2px(activity, 46);
						guideView.setLayoutParams(guideLp);
						guideView.setImageResource(R.drawable.iv_guide_3);
						guideLayout.addView(guideView);
						guideView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showGuide(-1);
								if (refreshLayout != null) {
									refreshLayout.switchBg(1, false);
								}
							}
						});
						handler.removeMessages(MSG_HIDE_GUIDE);
						handler.sendEmptyMessageDelayed(MSG_HIDE_GUIDE, 5000);
					} else if (type == 4) {
						// Guide 4 has no timer. It stays until a scroll end, a swipe or a move to
						// screen 1 calls showGuide(-1).
						guideLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						guideLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						guideLp.bottomMargin = CommonUtils.dip2px(activity, 55);
						guideView.setLayoutParams(guideLp);
						guideView.setImageResource(R.drawable.ani_up_arrow);
						AnimationDrawable anim = (AnimationDrawable) guideView.getDrawable();
						anim.start();
						guideLayout.addView(guideView);
					}
				}
			}
		}
	}

	private void updateTitle() {
		// The title uses only the year and month, so changing the day within a month leaves it
		// unchanged.
		yearText.setText(selectedYear + "年" + CommonUtils.formatNumber(selectedMonth) + "月");
	}

	private void updateAdVisibility() {
		if (adLayout != null) {
			// The ad icon shows only when an ad with a non-empty icon URL has been loaded.
			if (adBean != null && !TextUtils.isEmpty(adBean.iconUrl)) {
				adLayout.setVisibility(View.VISIBLE);
			} else {
				adLayout.setVisibility(View.GONE);
			}
		}
	}

	private int getScreenType() {
		// Maps pager screen 1 to type 2 and every other screen to type 1. switchScreen uses the
		// type to choose the month or list path.
		return pagerView.getCurScreen() == 1 ? 2 : 1;
	}

	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages are also sent delayed or from background work, so one may arrive after the
			// activity is finishing or the fragment is detached. Those messages are dropped,
			// except the sensor unregister, which must always run.
			if ((activity == null || activity.isFinishing() || isDetached()) && msg.what != MSG_UNREGISTER_SENSOR) {
				return;
			}
			switch (msg.what) {
				case -2:
					// -2 opens a modal progress dialog and -1 closes it, then reloads through
					// switchScreen(0).
					initProgressDialog = new ProgressDialog(activity);
					initProgressDialog.setCanceledOnTouchOutside(false);
					initProgressDialog.setMessage(getResources().getString(R.string.initLocalData));
					initProgressDialog.show();
					break;
				case -1:
					if (initProgressDialog != null && initProgressDialog.isShowing())
						initProgressDialog.cancel();
					switchScreen(0);
					break;
				case 6:
					// Clears the month data loader's cached data before reloading, so
					// switchScreen(0) rebuilds from fresh data.
					MonthDataLoader.clear();
					switchScreen(0);
					break;
				case 8: {
					activity.sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification"));
					break;
				}
				case 10:
					hideBackCalendar();
					break;
				case 11: {
					fadeInBackButton();
					StatisticsUtils.report("view", -301, 25, 0, "", "");
					StatisticsUtils.report("view", -101, 28, 0, "", "");
					StatisticsUtils.report("view", -3081, 28, 0, "", "");
					ignoreInAppMsg = true;
					if (toutiaoBean != null) {
						if (!TextUtils.isEmpty(toutiaoBean.actionUrl)) {
							if (toutiaoBean.actionUrl.startsWith("wl://main/toutiao")) {
								toutiaoDot.setVisibility(View.GONE);
								toutiaoPointLayout.setVisibility(View.GONE);
								prefsManager.setMainPageToutiao(toutiaoBean.id, toutiaoBean.time);
							}
						}
					}
					break;
				}
				case 12:
					switchScreen(0);
					break;
				case 13:
					pagerView.scrollToScreen(1);
					break;
				case MSG_REGISTER_SENSOR: {
					// The sensor service is fetched lazily. The registered flag stops a second
					// resume from registering the same listener twice.
					if (!sensorRegistered) {
						if (sensorManager == null) {
							sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
							accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						}
						sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
						sensorRegistered = true;
					}
				}
					break;
				case MSG_UNREGISTER_SENSOR: {
					// Clearing the manager and sensor means the next register message fetches them
					// again.
					if (sensorRegistered && sensorManager != null) {
						sensorManager.unregisterListener(sensorListener);
					}
					sensorRegistered = false;
					sensorManager = null;
					accelerometer = null;
				}
					break;
				case MSG_SHOW_SIGN_CREDIT: {
					// Built from checkSignShareCredit's message: obj is the task name and arg1 the
					// credit count.
					CommonUtils.showToast(activity, (String) msg.obj
							+ getString(R.string.sign_task_complete)
							+ msg.arg1
							+ getString(R.string.sign_coins));
				}
					break;
				case MSG_SHOW_HOME_AD: {
					// Only the first parsed ad is used. An empty icon hides the slot and returns
					// at once.
					AdList list = AdList.parse((String) msg.obj, AppPreferences2.getInstance(activity));
					if (list != null && list.ads.size() > 0) {
						adBean = list.ads.get(0);
						if (TextUtils.isEmpty(adBean.iconUrl)) {
							adLayout.setVisibility(View.GONE);
							return;
						}
						showAd(adBean);
					} else {
						adLayout.setVisibility(View.GONE);
					}
				}
					break;
				case MSG_HIDE_GUIDE:
					showGuide(-1);
					break;
				case MSG_AUTO_SWITCH:
					// Posted 1.5 s after the first resume. It shows guide 4 only if no detail page
					// is open by then.
					if (!pageLocked) {
						showGuide(4);
					}
					break;
				case MSG_HIDE_TOAST:
					hideToast();
					break;
				case MSG_HIDE_PREFERENCES_TIP:
					hidePreferencesTip();
					break;
				case MSG_HIDE_PREFERENCES_SUCCESS:
					hidePreferencesSuccess();
					break;
				case MSG_SHOW_TOUTIAO:
					AdList t = AdList.parse((String) msg.obj, AppPreferences2.getInstance(activity));
					if (t != null && t.ads.size() > 0) {
						toutiaoBean = t.ads.get(0);
						// An ad whose action URL starts with one particular scheme prefix, or that
						// has no icon, hides the toutiao slot instead.
						if (!TextUtils.isEmpty(toutiaoBean.actionUrl)) {
							if (toutiaoBean.actionUrl.startsWith("wl://coin/box")) {
								toutiaoLayout.setVisibility(View.GONE);
								return;
							}
						}
						if (TextUtils.isEmpty(toutiaoBean.iconUrl)) {
							toutiaoLayout.setVisibility(View.GONE);
							return;
						}
						showToutiaoAd(toutiaoBean);
					} else {
						toutiaoLayout.setVisibility(View.GONE);
					}
					break;
				case 20011:
					// holiday data loaded
					if (monthView != null) {
						// Sent once the holiday data arrives, so all three calendar views redraw
						// their day labels.
						monthView.refreshNongli();
					}
					if (flipWeekView != null) {
						flipWeekView.refreshNongli();
					}
					if (fixedWeekView != null) {
						fixedWeekView.refreshNongli();
					}
					break;
				default:
					break;
			}
		}
	}

	public void loadCommonData() {
		// The flag stops reloading once data has arrived. Until then each call starts another
		// load. The manager is released after the first success.
		if (!holidayAdLoaded) {
			HolidayAdManager.getInstance(activity).load(new HolidayAdManager.OnAdLoadListener() {
				@Override
				public void onAdLoaded() {
					holidayAdLoaded = true;
					handler.sendEmptyMessage(20011);
					HolidayAdManager.getInstance(activity).release();
				}
			});
		}
	}

	public void refreshSkin() {
		if (monthView != null) {
			monthView.reloadViews();
		}

		if (flipWeekView != null) {
			flipWeekView.refreshSkin();
		}

		if (fixedWeekView != null) {
			fixedWeekView.refreshSkin();
		}

		if (dayListView != null) {
			// The day pager has no dedicated skin call here, so its onResume is used to redraw.
			dayListView.onResume();
		}

		updateIconFonts();
		updateRoundColors();
	}

	private void updateRoundColors() {
		// One default skin name gets a fixed blue for the three badge dots; every other skin uses
		// the theme colour.
		if (AppSettings.getInstance(activity).getSkinName().toLowerCase().equals("bg_yanzhi_default")) {
			if (adDot != null) {
				adDot.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
			}
			if (toutiaoAdDot != null) {
				toutiaoAdDot.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
			}
			if (toutiaoDot != null) {
				toutiaoDot.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
			}
		} else {
			if (adDot != null) {
				adDot.setRoundColor(AppConfig.THEME_COLOR);
			}
			if (toutiaoAdDot != null) {
				toutiaoAdDot.setRoundColor(AppConfig.THEME_COLOR);
			}
			if (toutiaoDot != null) {
				toutiaoDot.setRoundColor(AppConfig.THEME_COLOR);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the visible fragment resumes its calendar; a hidden one waits for
		// onHiddenChanged(false).
		if (!hidden) {
			resumeCalendar();
		}
	}

	private void checkSignShareCredit() {
		// Runs only when the share task is due. A positive credit is posted to the handler as a
		// toast, and the task time is stored only when status is 1000.
		if (signManager.needDoTask("ZHWNL_SHARE")) {
			signManager.doTask("ZHWNL_SHARE", new SignManager.SignCallback() {
				@Override
				public void onResult(String result, boolean success) {
					if (success) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							JSONObject dataObj = jsonObj.optJSONObject("data");
							if (dataObj != null) {
								int credit = dataObj.optInt("credits");
								String title = dataObj.optString("task_name");
								if (credit > 0) {
									handler.obtainMessage(MSG_SHOW_SIGN_CREDIT, credit, credit, title).sendToTarget();
								}
							}

							if (jsonObj.optInt("status") == 1000) {
								signManager.setTaskTime("ZHWNL_SHARE", System.currentTimeMillis());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}, "");
		}
	}

	@Override
	public void onPause() {
		if (!hidden) {
			pauseCalendar();
		}
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		this.hidden = hidden;

		if (this.hidden) {
			pauseCalendar();
		} else {
			resumeCalendar();
		}
	}

	private void pauseCalendar() {
		isResumed = false;

		// Sent through the handler because MSG_UNREGISTER_SENSOR is processed even when the
		// fragment is detached or the activity is finishing.
		handler.sendEmptyMessage(MSG_UNREGISTER_SENSOR);

		// Paired with the com.d.a.b_2.a call in resumeCalendar, which uses the same key string.
		com.d.a.b_2.b("main.calendarView.calendar");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("path", "cn.ralvitor.ecalendar.ECalendarFragment");
			jsonObject.put("action", "exit");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PeacockManager.getInstance(activity, AppConfig.PEACOCK_KEY).onEvent(activity, "act-access", jsonObject);

		if (dayListView != null) {
			dayListView.onPagePause();
		}
	}

	private void resumeCalendar() {
		isResumed = true;
		// On the first resume, either guide 1 shows once or the guide-4 auto-switch is scheduled
		// after 1.5 s.
		if (firstResume) {
			firstResume = false;

			if (GuidePrefs.getInstance(activity).isCalendar2WeekGuide()) {
				showGuide(1);
				GuidePrefs.getInstance(activity).setCalendar2WeekGuide(false);
			} else {
				handler.sendEmptyMessageDelayed(MSG_AUTO_SWITCH, 1500);
			}
		}

		int settingsValue = settingsManager.getWeekStartDay();
		// A week start change made elsewhere rebuilds every grid, realigns the pager month and
		// reloads through switchScreen(1), which also reloads the selected week.
		if (settingsValue != lastSettingsValue) {
			// 首日改变
			if (monthView != null) {
				monthView.updateWeekStart();
			}

			if (flipWeekView != null) {
				flipWeekView.updateFirstDay();
			}

			if (fixedWeekView != null) {
				fixedWeekView.updateFirstDay();
			}
			if (pagerView != null) {
				pagerView.setCurrentMonth(selectedYear, selectedMonth);
			}
			switchScreen(1);

			lastSettingsValue = settingsValue;
		}

		if (resumeRefreshPending) {
			resumeRefreshPending = false;
			switchScreen(0);
		}

		if (needsDataRefresh) {
			needsDataRefresh = false;
			guideManager.start(1);
		}

		int style = settingsManager.getCalendarMode();
		// A changed calendar mode relays out the pager and drops the month controller's views.
		if (lastCalendarStyle != style) {
			lastCalendarStyle = style;

			if (pagerView != null) {
				pagerView.relayout();
			}
			if (monthView != null) {
				monthView.clearViews();
			}
		}

		boolean showMonth = prefsManager.isMcShowMonth();
		if (lastShowMonth != showMonth) {
			lastShowMonth = showMonth;

			if (monthView != null) {
				monthView.resumeViews();
			}
		}

		if (isSyncPending) {
			isSyncPending = false;

			if (monthView != null) {
				monthView.pauseViews();
			}
		}

		// Sent as a message so that registration goes through the same single path as
		// unregistration.
		handler.sendEmptyMessage(MSG_REGISTER_SENSOR);

		String curAccount = AccountManager2.getInstance(activity.getApplicationContext()).getUid();
		// An empty account id, as after logout, does not replace the baseline, so only a newly
		// seen account triggers a reload.
		if (!TextUtils.isEmpty(curAccount) && !lastSyncAccount.equals(curAccount)) {
			lastSyncAccount = curAccount;

			if (dayListView != null) {
				dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
			}
		}

		if (ShareData.shareSuccess) {
			ShareData.shareSuccess = false;

			checkSignShareCredit();
		}

		com.d.a.b_2.a("main.calendarView.calendar");

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("path", "cn.ralvitor.ecalendar.ECalendarFragment");
			jsonObject.put("action", "enter");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PeacockManager.getInstance(activity, AppConfig.PEACOCK_KEY).onEvent(activity, "act-access", jsonObject);

		updateAdPosition();

		if (dayListView != null) {
			dayListView.onPageResume();
		}

		checkInAppMessage();

		// Set when the in-app toast was tapped. Coming back from its target opens the calendar
		// page.
		if (toastClicked) {
			toastClicked = false;
			showCalendarPage(0);
		}

		showHomeBanner();
	}

	@Override
	public void onDestroy() {
		// Clears the global alive flag, destroys each child view and unregisters the month
		// listener that onCreate added.
		if (AppConfig.MAIN_ALIVE) {
			AppConfig.MAIN_ALIVE = false;
		}

		if (monthView != null) {
			monthView.destroy();
		}

		if (flipWeekView != null) {
			flipWeekView.destroy();
		}

		if (fixedWeekView != null) {
			fixedWeekView.destroy();
		}

		appManager.removeMonthListener(calendarScrollListener);

		dayListView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.LinearLayout02:
				// The picker opens only when no detail page is locked and no picker is already
				// showing.
				if (!pageLocked) {
					if (datePickerDialog == null || !datePickerDialog.isShowing()) {
						datePickedByUser = false;
						datePickerDialog = new WheelPickerDialog(activity, true, selectedYear, selectedMonth, selectedDate, 0);
						datePickerDialog.setDialogTitle(getString(R.string.select_date_title));
						datePickerDialog.setPositiveButton("\t" + getResources().getString(R.string.btn_ok) + "\t",
								new View.OnClickListener() {

									@Override
									public void onClick(View v2) {
										datePickedByUser = true;

										// When isGongli is set, the picker values are used
										// directly. Otherwise they go through nongliToGongli, with
										// leapMonth 1 meaning a leap month. A converted year that
										// fails isYearValid shows a toast and closes the picker
										// without changing the selection.
										if (datePickerDialog.isGongli) {
											selectedYear = datePickerDialog.year;
											selectedMonth = datePickerDialog.month;
											selectedDate = datePickerDialog.date;

											UmengStats.logHomeStart(activity, "datepicker", "confirmGongliClick");
										} else {
											CnNongLiManager cnNongLiManager = new CnNongLiManager();
											long[] value = cnNongLiManager.nongliToGongli(datePickerDialog.year,
													datePickerDialog.month, datePickerDialog.date,
													datePickerDialog.leapMonth == 1);
											if (!CommonUtils.isYearValid((int) value[0])) {
												Toast.makeText(activity, R.string.year_area, Toast.LENGTH_SHORT).show();
												datePickerDialog.cancel();
												return;
											}
											selectedYear = (int) value[0];
											selectedMonth = (int) value[1];
											selectedDate = (int) value[2];

											UmengStats.logHomeStart(activity, "datepicker", "confirmNongliClick");
										}

										// switchScreen(2) pushes the picked date into whichever
										// views are visible, without preloading neighbouring
										// months.
										switchScreen(2);

										datePickerDialog.cancel();
									}
								});
						datePickerDialog.setNegativeButton(getResources().getString(R.string.back2today), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								datePickedByUser = true;
								selectedYear = todayYear;
								selectedMonth = todayMonth;
								selectedDate = todayDate;

								switchScreen(4);
								datePickerDialog.cancel();

								UmengStats.logHomeStart(activity, "datepicker", "todayClick");
							}
						});
						datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (!datePickedByUser) {
									UmengStats.logHomeStart(activity, "datepicker", "cancel");
								}
							}
						});
						datePickerDialog.show();

						StatisticsUtils.report("click", -101, 99, 0, "", "");
					}
				}
				break;
			case R.id.rl_toutiao_img://头条图标点击事件
				// Tapping the icon clears its badge and records the ad's id and time.
				// setAdVisibility then keeps the badge hidden for the same ad.
				toutiaoPointLayout.setVisibility(View.GONE);
				toutiaoDot.setVisibility(View.GONE);
				if (toutiaoBean != null) {
					toutiaoLayout.openAd(toutiaoBean, false);
					prefsManager.setMainPageToutiao(toutiaoBean.id, toutiaoBean.time);
				}
				break;
			case R.id.tv_add: {//新增日程点击事件
				Intent intent = new Intent(activity, UGCDataAddActivity.class);
				intent.putExtra("year", selectedYear);
				intent.putExtra("month", selectedMonth);
				intent.putExtra("date", selectedDate);
				startActivity(intent);
				StatisticsUtils.report("click", -1102, 22, 0, "0", "");
				break;
			}
			case R.id.main_backToday_Button01: {//返回当前时间
				// Ignored while a detail page is locked.
				if (pageLocked) {
					return;
				}

				selectedYear = todayYear;
				selectedMonth = todayMonth;
				selectedDate = todayDate;

				backToTodayButton.setVisibility(View.INVISIBLE);
				todayDot.setVisibility(View.INVISIBLE);
				todayDot.clearAnimation();
				updateAdVisibility();

				int screenIndex = pagerView.getCurScreen();
				toggleCalendarView(true);

				// From screen 1, toggleCalendarView(true) starts the scroll to screen 0, and the
				// date push runs 320 ms later. From any other screen it runs at once.
				if (screenIndex == 1) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							switchScreen(4);
						}
					}, 320);
				} else {
					switchScreen(4);
				}

				UmengStats.logHomeStart(activity, "calendar", "todayClick");

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("date", "today");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (peacockManager != null) {
					peacockManager.onEvent(activity, "date-select", jsonObject);
				}

				break;
			}
			case R.id.rl_img:
				adDot.setVisibility(View.GONE);
				if (adBean != null) {
					adLayout.openAd(adBean, false);
					// Stores "id,time", which updateAdBadge compares to decide whether the red dot
					// shows again.
					prefsManager.setMainPageRedPointIdAndTime(adBean.id + "," + adBean.time);
					UmengStats.logHomeStart(activity, "promoteBtn", "click");
				}
				break;
			case R.id.rl_back_calendar:
				// Only while locked and not already scrolling does this scroll the day list back
				// to its top.
				if (!dayListView.isScrolling() && pageLocked) {
					dayListView.backToTop(true);
					StatisticsUtils.report("click", -301, 25, 0, "", "");
				}
				break;
			default:
				if (v.getId() == R.id.ll_toast) {
					try {
						// The tags were set by checkInAppMessage. The link is tried as an in-app
						// scheme first and otherwise opened in WebViewActivity. The later resume
						// then opens the calendar page because toastClicked is set.
						if (toastLayout.getTag() != null) {
							String url = (String) toastLayout.getTag();
							if (!TextUtils.isEmpty(url)) {
								int showId = (Integer) toastText.getTag();
								JSONObject pwObj = new JSONObject();
								pwObj.put("type", "in_app_msg");
								StatisticsUtils.report("click", showId, 1, 0, "", pwObj.toString());
								toastClicked = true;
								if (!CommonUtils.openSchemeUrl(activity, url)) {
									Intent intent = new Intent(activity, WebViewActivity.class);
									intent.putExtra("webUrl", url);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(intent);
								}
							}
						}
						hideToast();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (v.getId() == R.id.img_toast_close) {
					try {
						int showId = (Integer) toastText.getTag();
						JSONObject pwObj = new JSONObject();
						pwObj.put("type", "in_app_msg");
						StatisticsUtils.report("close", showId, 1, 0, "", pwObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					hideToast();
				} else if (v.getId() == R.id.ll_preferences) {
					Intent preferenceIntent = new Intent(activity, PreferenceSettingActivity.class);
					activity.startActivity(preferenceIntent);
					activity.overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
					hidePreferencesTip();
				} else if (v.getId() == R.id.img_preferences_close) {
					hidePreferencesTip();
				} else if (v.getId() == R.id.text_no_use) {
					hideThemeAd();
					// Hides the bubble and tells the helper to stop offering the theme ad.
					// text_use only hides it.
					PeacockHelper.getInstance(activity).ignoreThemeAd();
				} else if (v.getId() == R.id.text_use) {
					hideThemeAd();
				}
				break;
		}
	}

	public void switchScreen(int screen) {
		// Dispatch by code. 0 and 1 reload data, and 1 also reloads the selected week. 2, 3 and 4
		// push the current selection into the visible views, and 3 also preloads. Both 0 and 3
		// preload the selected month and its neighbours and consume dateChangedFlag.
		if (pagerView == null) {
			return;
		}
		int curScreen = pagerView.getCurScreen();
		int screenType = getScreenType();
		if (screen == 0 || screen == 1) {
			// The month controller reloads when the pager is not on screen 1, and always for code
			// 1. The list refreshes only on screen 1.
			if (screenType == 1 || screen == 1) {
				if (monthView != null) {
					monthView.reloadCurrent();
					monthViewNeedsRefresh = false;
				}
			}

			if (screenType == 2 && dayListView != null) {
				dayListView.refresh(false);
			}

			if (screen == 1) {
				if (flipWeekView != null) {
					flipWeekView.reloadSelected();
				}
				if (fixedWeekView != null) {
					fixedWeekView.reloadSelected();
				}
			}

			if (screen == 0) {
				appManager.preloadMonthAndNeighbors(selectedYear, selectedMonth, selectedDate, dateChangedFlag, true);
				dateChangedFlag = false;
			}
			((MainActivity) activity).refreshTabs();
		} else if (screen == 2 || screen == 3 || screen == 4) {
			// On screen 1 the week views and list get the date and their pending flag is cleared.
			// Elsewhere the month controller, when not on screen 1, and the list are updated.
			if (curScreen == 1) {
				if (flipWeekView != null) {
					flipWeekView.applyDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh, false);
				}
				if (fixedWeekView != null) {
					fixedWeekView.applyDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh, false);
				}
				if (dayListView != null) {
					dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
				}
				dayViewNeedsRefresh = false;
			} else {
				if (screenType == 1 && monthView != null) {
					monthView.showDate(selectedYear, selectedMonth, selectedDate, monthViewNeedsRefresh);
					monthViewNeedsRefresh = false;
				}
				if (dayListView != null) {
					dayListView.updateDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
				}
			}

			if (screen == 3) {
				appManager.preloadMonthAndNeighbors(selectedYear, selectedMonth, selectedDate, dateChangedFlag, true);
				dateChangedFlag = false;
			}
		}
	}

	public void onEvent(TodoChangedEvent event) {
		// onEvent without a thread suffix is delivered on the posting thread, so the reload goes
		// through the handler as message 12. Before creation it is deferred to the next resume.
		dateChangedFlag = true;
		if (isCreated) {
			handler.sendEmptyMessage(12);
		} else {
			resumeRefreshPending = true;
		}
	}

	public void onEvent(TabRefreshEvent event) {
		if (mainTabListener != null) {
			mainTabListener.onTabRefresh();
		}
	}

	@Override
	public void setMainTabCallback(MainActivity.MainTabCallback callback) {
		mainTabListener = callback;
	}

	public void toggleCalendarView(boolean forceNoDataView) {
		if (pagerView != null) {
			// Ignored while the pager animates. From screen 0 without force it expands to screen
			// 1. Otherwise it collapses to screen 0 only if the list is at the top or force is
			// set. If not, it first scrolls the list up, so a second call collapses it.
			if (!pagerView.isAnimating()) {
				if (pagerView.getCurScreen() == 0 && !forceNoDataView) {
					pagerView.scrollToScreen(1);
				} else {
					if (dayListView != null) {
						if (dayListView.isAtTop() || forceNoDataView) {
							pagerView.scrollToScreen(0);
						} else {
							dayListView.backToTop(false);
						}
					}
				}
			}
		}
	}

	public void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDate = day;

		// The same button, dot and ad logic as onDateChanged, applied to a date set from outside.
		if (day != todayDate || month != todayMonth || year != this.todayYear) {
			backToTodayButton.setVisibility(View.VISIBLE);
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
			}
			playTodayAnimation();
		} else {
			todayDot.setVisibility(View.INVISIBLE);
			todayDot.clearAnimation();
			backToTodayButton.setVisibility(View.INVISIBLE);
			updateAdVisibility();
		}

		if (monthView != null) {
			// monthView.showDate receives dayViewNeedsRefresh here, which is then cleared.
			monthView.showDate(selectedYear, selectedMonth, selectedDate, dayViewNeedsRefresh);
		}
		dayViewNeedsRefresh = false;
	}

	private void hideBackCalendar() {
		backCalendarLayout.clearAnimation();
		backCalendarLayout.setVisibility(View.GONE);
		// Restores the content that fadeInBackButton and showBackCalendar set to alpha 0.
		com.nineoldandroids.view.ViewHelper.setAlpha(contentLayout, 1.0F);
	}

	private void showBackCalendar() {
		try {
			backCalendarLayout.setVisibility(View.VISIBLE);
			com.nineoldandroids.view.ViewHelper.setAlpha(contentLayout, 0.0F);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fadeInBackButton() {
		// Runs only when the layer is not already visible, so repeated detail shows do not restart
		// the 300 ms fade.
		if (backCalendarLayout.getVisibility() != View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(300);// 设置动画显示时间
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			com.nineoldandroids.view.ViewHelper.setAlpha(contentLayout, 0.0F);
			backCalendarLayout.setVisibility(View.VISIBLE);
			backCalendarLayout.setAnimation(anim);
			backCalendarLayout.startAnimation(anim);
		}
	}

	public void startSync() {
		if (guideManager != null) {
			guideManager.start(1);
		}
	}

	public void resetBg() {
		if (refreshLayout != null) {
			// Background mode 0 is restored here and mode 1 is shown by showBlurBg. The boolean
			// chooses a smooth or instant switch.
			refreshLayout.switchBg(0, false);
		}
	}

	public void setIsScrollToEnd(boolean isScrollToEnd) {
		if (refreshLayout != null) {
			refreshLayout.setIsScrollToEnd(isScrollToEnd);
		}
	}

	public void resetBgSmooth() {
		if (refreshLayout != null) {
			refreshLayout.switchBg(0, true);
		}
	}

	public void showBlurBg() {
		if (refreshLayout != null) {
			refreshLayout.switchBg(1, false);
		}
	}

	public boolean isBgScrolling() {
		if (refreshLayout != null) {
			return refreshLayout.getIsScrolling();
		}
		return false;
	}

	/**
	 * 动态标签广告
	 */
	private void showAd(final AdBean ad) {
		adImage.loadImage(ad.iconUrl, R.drawable.blank, new ETNetCustomView.ImageStateListener() {

			@Override
			public void onImageLoaded(ETNetCustomView cv) {
				updateAdBadge(ad);
			}

			@Override
			public void onImageError(ETNetCustomView cv, String msg) {
			}
		});
		adLayout.setVisibility(View.VISIBLE);
		adLayout.setAdInfo(ad.id, 11, ad.sourceId);
		adLayout.setTongjiInfo("", 1, 0);
		StatisticsUtils.report("view", ad.id, 11, ad.sourceId, "", "");
	}

	private void setAdVisibility(AdBean adBean, View view) {
		boolean isShowTips = false;
		// The badge shows only when the ad has a positive time, that time has passed, and the
		// stored time for the ad id is 0 or differs. For example, a stored time equal to ad.time
		// keeps it hidden.
		if (adBean != null && adBean.time > 0) {
			long lastAdTime = prefsManager.getMainPageToutiao(adBean.id);
			isShowTips = (lastAdTime != 0) && (lastAdTime == adBean.time);

			if (isShowTips || System.currentTimeMillis() < adBean.time) {
				isShowTips = false;
			} else {
				isShowTips = true;
			}
		} else {
			isShowTips = false;
		}
		if (isShowTips) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void showToutiaoAd(final AdBean ad) {
		toutiaoImage.loadImage(ad.iconUrl, R.drawable.blank, new ETNetCustomView.ImageStateListener() {

			@Override
			public void onImageLoaded(ETNetCustomView cv) {
				// Ads with badge text use the numbered badge; others use the plain dot. The choice
				// happens only after the icon loads.
				if (!TextUtils.isEmpty(ad.badgeText)) {
					setAdVisibility(ad, toutiaoPointLayout);
					toutiaoDot.setVisibility(View.GONE);
				} else {
					setAdVisibility(ad, toutiaoDot);
					toutiaoPointLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onImageError(ETNetCustomView cv, String msg) {

			}
		});
		toutiaoLayout.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(ad.badgeText)) {
			toutiaoNumText.setText(ad.badgeText);
			toutiaoNumText.setVisibility(View.VISIBLE);
		} else {
			toutiaoNumText.setVisibility(View.GONE);
		}
		// The toutiao slot reports with type 100, while the home ad slot in showAd uses 11.
		toutiaoLayout.setAdInfo(ad.id, 100, ad.sourceId);
		toutiaoLayout.setTongjiInfo("", 1, 0);
		StatisticsUtils.report("view", ad.id, 100, ad.sourceId, "", "");
	}

	/**
	 * 根据最新广告与上次是否显示过来确定是否显示更改红点
	 * 
	 * @param ad
	 */
	private void updateAdBadge(AdBean ad) {
		boolean isShowRed = false;
		// The stored value is "id,time". A value with no comma makes temp[1] throw, which is
		// caught and treated as unseen. The dot then shows once ad.time has passed, unless the
		// stored pair matches the ad.
		String adIdAndTime = prefsManager.getMainPageRedPointIdAndTime();
		if (!TextUtils.isEmpty(adIdAndTime)) {
			try {
				String[] temp = TextUtils.split(adIdAndTime, ",");
				String adId = temp[0];
				String adTime = temp[1];
				isShowRed = (TextUtils.equals(adId, String.valueOf(ad.id)) && TextUtils.equals(adTime, String.valueOf(ad.time)));
			} catch (Exception e) {
				e.printStackTrace();
				isShowRed = false;
			}
		}
		if (System.currentTimeMillis() >= ad.time && !isShowRed) {
			adDot.setVisibility(View.VISIBLE);
		} else {
			adDot.setVisibility(View.GONE);
		}
	}

	public void updateAdPosition() {
		// Reports only while the ad icon is visible, passing the status bar height and the screen
		// height minus 49 dp.
		if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
			int w = CommonUtils.getStatusBarHeight(activity);
			int h = AppConfig.SCREEN_HEIGHT - CommonUtils.dip2px(activity, 49);
			adLayout.reportView(w, h);
		}
	}

	@TargetApi(11)
	public void setContentAlpha(int alpha) {
		// alpha runs from 0 to 255 and is scaled to 0 to 1, so 128 gives about 0.50. contentLayout
		// keeps its alpha while locked, because fadeInBackButton set it to 0.
		if (AppConfig.SDK_VERSION >= 11) {
			if (pagerView != null) {
				pagerView.setAlpha(alpha / 255.0f);
			}
			if (contentLayout != null && !pageLocked) {
				contentLayout.setAlpha(alpha / 255.0f);
			}
		}
	}

	private void playTodayAnimation() {
		// The animation is loaded once and reused. Its end listener hides the dot again, so the
		// dot only flashes.
		if (todayAnimation == null) {
			todayAnimation = AnimationUtils.loadAnimation(activity, R.anim.today_scale_anim);
			todayAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					todayDot.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
		todayDot.setVisibility(View.VISIBLE);
		todayDot.startAnimation(todayAnimation);
	}

	/**
	 * 拉取动态标签广告
	 */
	private void loadAdData() {
		// The cached JSON is used first. Otherwise the network copy is fetched in the background
		// and handed to MSG_SHOW_HOME_AD, so parsing and view changes happen on the handler's
		// thread.
		String homeAdAls = peacockManager.getCommonADJSONData(activity, 14, "");
		if (TextUtils.isEmpty(homeAdAls)) {
			appManager.executeInBackground(new Runnable() {

				@Override
				public void run() {
					String homeAdAlsNet = peacockManager.getCommonADJSONDataNet(activity, 14, "");
					if (!TextUtils.isEmpty(homeAdAlsNet)) {
						handler.obtainMessage(MSG_SHOW_HOME_AD, homeAdAlsNet).sendToTarget();
					}
				}
			});
		} else {
			handler.obtainMessage(MSG_SHOW_HOME_AD, homeAdAls).sendToTarget();
		}
	}

	private void loadToutiaoIcon() {

		// Same cache-then-network pattern as loadAdData, delivered as MSG_SHOW_TOUTIAO.
		String homeAdList = peacockManager.getCommonADJSONData(activity, 62, "home_toutiao_icon");
		if (TextUtils.isEmpty(homeAdList)) {
			appManager.executeInBackground(new Runnable() {

				@Override
				public void run() {
					String homeAdListNet = peacockManager.getCommonADJSONDataNet(activity, 62, "home_toutiao_icon");
					if (!TextUtils.isEmpty(homeAdListNet)) {
						handler.obtainMessage(MSG_SHOW_TOUTIAO, homeAdListNet).sendToTarget();
					}
				}
			});
		} else {
			handler.obtainMessage(MSG_SHOW_TOUTIAO, homeAdList).sendToTarget();
		}

	}

	/**
	 * onEventMainThread runs on the main thread. The month controller is redrawn with a forced
	 * refresh of the current selection.
	 */
	public void onEventMainThread(PeriodChangedEvent event) {
		if (monthView != null) {
			monthView.showDate(selectedYear, selectedMonth, selectedDate, true);
		}
	}

	// 首页气泡
	public void onEventMainThread(RefreshEvent2 event) {
		// The key is always stored. When hidden, the check waits for resumeCalendar, which calls
		// checkInAppMessage with this key.
		pendingInAppMsgKey = event.key;
		if (!hidden) {
			checkInAppMessage();
		}
	}

	// 显示偏好提示 气泡
	public void onEventMainThread(PreferencesTipEvent event) {
		// Hides any in-app toast first so the two bubbles do not overlap. The tip hides itself
		// after 4 s.
		if (preferencesLayout.getVisibility() != View.VISIBLE) {
			if (toastLayout.getVisibility() == View.VISIBLE) {
				hideToast();
			}

			preferencesLayout.setVisibility(View.VISIBLE);
			preferencesLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.main_toast_show));
			handler.sendEmptyMessageDelayed(MSG_HIDE_PREFERENCES_TIP, 4000);
		}
	}

	//设置完成  气泡
	public void onEventMainThread(PreferencesSuccessEvent event) {
		// Replaces both the toast and the preferences tip before showing, and hides itself after 4
		// s.
		if (preferencesSuccessLayout.getVisibility() != View.VISIBLE) {
			if (toastLayout.getVisibility() == View.VISIBLE) {
				hideToast();
			}

			if (preferencesLayout.getVisibility() == View.VISIBLE) {
				hidePreferencesTip();
			}

			preferencesSuccessLayout.setVisibility(View.VISIBLE);
			preferencesSuccessLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.main_toast_show));
			handler.sendEmptyMessageDelayed(MSG_HIDE_PREFERENCES_SUCCESS, 4000);
		}
	}

	// 显示主题 气泡
	public void showThemeAd() {

		// Styles both buttons and the tinted description strip before fading in over 250 ms. The
		// layout becomes visible only when the fade ends, and it starts a 5 s auto-hide.
		CommonUtils.setStateBackground(noUseText, 1, this.getResources().getColor(R.color.color_999999),
				this.getResources().getColor(R.color.color_999999), this.getResources().getColor(R.color.white),
				this.getResources().getColor(R.color.color_f7f7f7), CommonUtils.dip2px(activity, 4));
		CommonUtils.setStateBackground(useText, 1, AppConfig.BUTTON_COLOR, AppConfig.BUTTON_COLOR,
				AppConfig.BUTTON_COLOR, AppConfig.BUTTON_COLOR, CommonUtils.dip2px(activity, 4));
		descLayout.setBackgroundColor(settingsManager.getThemeColorWithAlpha("11"));
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(250);// 设置动画显示时间
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				themeAdLayout.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideThemeAd();
					}
				}, 5000);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		themeAdLayout.clearAnimation();
		themeAdLayout.startAnimation(anim);
	}

	private void hideThemeAd() {
		// Fades out only a visible bubble, so the 5 s auto-hide after a manual close does nothing.
		if (themeAdLayout.getVisibility() == View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(250);// 设置动画显示时间
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					themeAdLayout.setVisibility(View.GONE);
				}
			});

			themeAdLayout.clearAnimation();
			themeAdLayout.startAnimation(anim);
		}
	}

	public void showDateByTag(final String tag, final String tab) {
		if (dayListView != null) {
			// Leaves the blurred background first. From screen 0 the pager expands, and the card
			// is shown 400 ms later.
			if (refreshLayout != null && refreshLayout.getCurScreen() == 1) {
				refreshLayout.switchBg(0, false);
			}
			if (pagerView.getCurScreen() == 0) {
				pagerView.scrollToScreen(1);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						dayListView.showCardAt(tag, tab);
					}
				}, 400);
			} else {
				dayListView.showCardAt(tag, tab);
			}
		}
	}

	public void showCalendarPage(int i) {
		// i == 0 also switches to the calendar tab. i == 1 scrolls smoothly to the bottom, while
		// any other value jumps there.
		try {
			if (i == 0 && mainTabListener != null) {
				mainTabListener.showCalendarTab();
			}
			showBackCalendar();
			if (pagerView.getCurScreen() == 0) {
				pagerView.scrollToScreen(1);
			}
			if (i == 1) {
				dayListView.scrollToBottom();
			} else {
				dayListView.jumpToBottom();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDayPage(int i, int type) {
		// type 0 also switches tabs. From screen 0 the pager snaps to screen 1. type 1 scrolls
		// smoothly to item i; any other type jumps there and refreshes.
		try {
			if (type == 0 && mainTabListener != null) {
				mainTabListener.showCalendarTab();
			}
			showBackCalendar();
			if (pagerView.getCurScreen() == 0) {
				pagerView.snapToScreen(1, 0);
			}
			if (type == 1) {
				dayListView.scrollToBottomSmooth(i);
			} else {
				dayListView.jumpToBottomAndRefresh(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onEventMainThread(RcmdPopupEvent event) {
		if (event != null) {
			showHomeBanner();
		}
	}

	private void showHomeBanner() {
		// A banner needs the fragment resumed, no locked detail page and no blocking session. Only
		// the first parsed ad is shown, and only if its id has not been shown before.
		if (isResumed && !pageLocked && !AdSessionManager.getInstance().isBlocking()) {
			String bannerData = peacockManager.getCommonADJSONData(activity, 39, "home_alert_banner");
			if (!TextUtils.isEmpty(bannerData)) {
				AppPreferences2 prefs = AppPreferences2.getInstance(activity);
				AdList list = AdList.parse(bannerData, prefs);
				if (list != null && list.ads.size() > 0) {
					AdBean ad = list.ads.get(0);
					if (ad != null && !prefs.hasShownBanner((long) ad.id)) {
						showBannerDialog(ad);
					}
				}
			}
		}
	}

	private void showBannerDialog(AdBean ad) {
		try {
			// Skipped when detached or when another dialog is already showing. Any exception from
			// the dialog is swallowed.
			if (activity != null && !isDetached() && !AdSessionManager.getInstance().isShowingDialog()) {
				new HomeImageDialog(activity).showAd(ad, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNightPlayGuide(RadioItemBean data, MainBgView mainBgView) {
		if (data == null || getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		int screen = 0;
		if (refreshLayout != null) {
			screen = refreshLayout.getCurScreen();
		}
		NightGuideView guideView = null;
		// The guide shows only off background screen 1, when unlocked, with no other guide up, and
		// for a topic id not stored before. The id is saved at once, so each id shows its guide
		// once.
		if (screen != 1 && !pageLocked && (guideLayout == null || guideLayout.getVisibility() == View.GONE)
				&& !TextUtils.equals(prefsManager.getString("night_guide_id", ""), String.valueOf(data.id))) {
			prefsManager.putString("night_guide_id", String.valueOf(data.id));
			guideView = new NightGuideView(getActivity());
			boolean canClickable = pagerView != null && pagerView.getCurScreen() == 1;
			guideView.setCanClickable(canClickable);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rootParentLayout.addView(guideView, layoutParams);
			guideView.setOnSingleClickListener(new NightGuideView.OnSingleClickListener() {

				@Override
				public void onSingleClick() {
					showBlurBg();
				}
			});
			guideView.showEnterAnimation();
			guideView.setNightTopic(data.title);

			StatisticsUtils.report("view", -5, 10, 0, "", "");
		}

		// The controller is built once, with the guide from the first call, which may be null. The
		// play view is skipped when night_pull_play already holds this id.
		if (nightPlayer == null) {
			nightPlayer = new NightPlayController(guideView);
		}

		if (!TextUtils.equals(prefsManager.getString("night_pull_play", ""), String.valueOf(data.id))) {
			nightPlayer.showPlayView(rootParentLayout, refreshLayout, mainBgView, screen, data);
		}
	}

	public boolean hasNightPlayView() {
		if (rootParentLayout != null) {
			// Only direct children of rootParentLayout are checked.
			int count = rootParentLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = rootParentLayout.getChildAt(i);
				if (v instanceof NightPlayView) {
					return true;
				}
			}
		}
		return false;
	}

	// opens the week view when the device is turned sideways
	private void onOrientationChanged(int newOrientationState) {
		// The first reading only sets the baseline. Later readings act only when the band changes,
		// and only state 1 opens anything.
		if (orientationState == -1) {
			orientationState = newOrientationState;
			return;
		}

		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (orientationState != newOrientationState) {
			orientationState = newOrientationState;

			switch (orientationState) {
				case 1:
					if (weekViewMode == 1) {
						if (pagerView != null && pagerView.getCurScreen() == 0) {
							openWeekActivity();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	private void openWeekActivity() {
		// The selected date goes in as extras. activity.startActivityForResult delivers the result
		// to the activity, not to this fragment.
		Intent intent = new Intent(activity, WeekActivity.class);
		intent.putExtra("nowView_year", selectedYear);
		intent.putExtra("nowView_month", selectedMonth);
		intent.putExtra("nowView_date", selectedDate);
		activity.startActivityForResult(intent, 10001);
	}
}
