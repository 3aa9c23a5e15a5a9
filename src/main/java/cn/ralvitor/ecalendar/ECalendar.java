/*
 * Launch activity whose whole content is a LoadingView2, with the Getui push SDK set up before
 * super.onCreate. On creation it logs one launch event to both PeacockManager and UmengStats. The
 * event is chosen from the FROM_CLASS_NAME extra, which names a widget, notification service,
 * reminder, push notifier or other entry, and from the START_ACTIVITY_EXTRA plugin number. The
 * back key, onRestart and regained window focus all act on mainView's ad state: back ends the
 * splash, and the other two complete a pending jump. onDestroy releases the ad.
 */
package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.ralvitor.ecalendar.charging.ChargingActivity;
import cn.ralvitor.ecalendar.common.AnalyticsHelper;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.push.GetuiPushService;
import cn.ralvitor.ecalendar.push.PushClickHelper;
import cn.ralvitor.ecalendar.push.PushIntentService;
import cn.ralvitor.ecalendar.push.PushNotifier;
import cn.ralvitor.ecalendar.remind.AlarmRemindActivity;
import cn.ralvitor.ecalendar.remind.DailyRemindActivity;
import cn.ralvitor.ecalendar.service.NotificationService;
import cn.ralvitor.ecalendar.service.NotificationServiceAlmanac;
import cn.ralvitor.ecalendar.service.NotificationServiceWeekly;
import cn.ralvitor.ecalendar.tools.window.WindowUtils;
import cn.ralvitor.ecalendar.tools.life.LifeLaunchHelper;
import cn.ralvitor.ecalendar.widget.NewWidget_Month;
import cn.ralvitor.ecalendar.widget.WeatherTrendWidget4x4;
import cn.ralvitor.ecalendar.widget.myWidget;
import cn.ralvitor.ecalendar.widget.myWidget1x1;
import cn.ralvitor.ecalendar.widget.myWidget_Month;
import cn.ralvitor.ecalendar.widget.myWidget_weather;
import cn.ralvitor.ecalendar.widget.myWidget_weather2;
import cn.ralvitor.ecalendar.widget.myWidget_weather4x1;
import cn.psea.sdk.PeacockManager;

import com.igexin.sdk.PushManager;

/**
 * 主界面 Activity：显示启动视图，并按启动来源记录启动统计
 */
public class ECalendar extends EFragmentActivity {
    private LoadingView2 mainView;
    /**
     * Intent extra key naming the class that started this activity. EXTRA_SOURCE copies its value
     * when the class initializes, so both hold the same key unless FROM_CLASS_NAME is reassigned
     * later.
     */
    public static String FROM_CLASS_NAME = "from_class_name";
    public static String EXTRA_SOURCE = FROM_CLASS_NAME;
    /**
     * The empty default matches no source, so it falls to the app-icon branch.
     */
    private String fromClassName = "";

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

	private void initPush() {
		PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
		PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 19 and higher the status bar is made translucent after super.onCreate; below that
		// only the fullscreen flag is cleared, before super.onCreate runs.
		boolean transparentStatus = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
		if (!transparentStatus) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		initPush();
		super.onCreate(savedInstanceState);
		if (transparentStatus) {
			WindowUtils.initStatusBar(getWindow());
			setTransparentStatusBar();
		}
      
		mainView = new LoadingView2(null, this);
		setContentView(mainView);
		CommonUtils.initOnLaunch(this, 0);
		try {
			// getExtras() is null when the intent has no extras, and the catch then gives "". If
			// the extras lack the key, getString returns null, so the first equals call below
			// throws and the outer catch logs an app-icon launch.
			fromClassName = getIntent().getExtras().getString(FROM_CLASS_NAME);
		} catch (Exception e) {
			fromClassName = "";
		}
		PeacockManager mPeacockManager = PeacockManager.getInstance(ApplicationManager.sContext, AppConfig.PEACOCK_KEY);
			try {
			// Plugin numbers 2 and 3 mean weather and 100 means ugc; anything else, including the
			// missing-extra default 0, stays calendar. These values only affect the widget
			// branches. For example, plugin 2 from myWidget logs "plugin_weather_widget_1" and
			// "weather_widget_1".
			int plugin = getIntent().getIntExtra(LoadingView2.START_ACTIVITY_EXTRA, 0);
			String pluginId = "app-start";
			String pluginName = "calendar", pluginType = "plugin_calendar";
			if (plugin == 2 || plugin == 3) {
				pluginType = "plugin_weather";
				pluginName = "weather";
			} else if (plugin == 100) {
				pluginType = "plugin_ugc";
				pluginName = "ugc";
			}
			// Each widget class maps to a fixed suffix from _widget_1 to _widget_8 in this order,
			// and the same source is sent to PeacockManager and to UmengStats.
			if (fromClassName.equals(myWidget.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_1"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_1");
			} else if (fromClassName.equals(myWidget1x1.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_2"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_2");
			} else if (fromClassName.equals(myWidget_Month.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_3"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_3");
			} else if (fromClassName.equals(myWidget_weather.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_4"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_4");
			} else if (fromClassName.equals(myWidget_weather2.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_5"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_5");
			} else if (fromClassName.equals(myWidget_weather4x1.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_6"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_6");
			} else if (fromClassName.equals(NewWidget_Month.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_7"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_7");
			} else if (fromClassName.equals(WeatherTrendWidget4x4.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams(pluginType + "_widget_8"));

				UmengStats.logWidgetStart(ApplicationManager.sContext, pluginName + "_widget_8");
			} else if (fromClassName.equals(NotificationService.class.getName())) {
				// The weather-notice flag separates a weather push notification from the status
				// bar entry of the same service.
				if (getIntent().getBooleanExtra(NotificationService.isWeatherNoticeKey, false)) {
					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("push_weather"));

					UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "weather");
				} else {
					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("statusbar_weather"));

					UmengStats.logLaunchStart(ApplicationManager.sContext, "statusbar", "weather");
				}
			} else if (fromClassName.equals(NotificationServiceWeekly.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("statusbar_week"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "statusbar", "week");
			} else if (fromClassName.equals(DailyRemindActivity.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("reminder_lock"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "reminder", "lock");
			} else if (fromClassName.equals(AlarmRemindActivity.class.getName() + "_ugc")) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("reminder_ugc"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "reminder", "ugc");
			} else if (fromClassName.equals(AlarmRemindActivity.class.getName() + "_festival")) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("reminder_festival"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "reminder", "festival");
			} else if (fromClassName.equals(PushNotifier.class.getName())) {
              // Tag 1 or 8 logs push_interaction, 4 logs push_weather, and 10 logs
              // push_introduction along with a click record for the task id. Any other value,
              // including the missing-extra -1, logs push_post. Umeng gets notification/post in
              // every case.
              int tag = getIntent().getIntExtra(PushClickHelper.tagKey, -1);
              if (tag ==1||tag ==8){
					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("push_interaction"));
					UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "post");
				} else if (tag ==4){
 					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("push_weather"));
 					UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "post");
 				}else if (tag==10){
					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("push_introduction"));
					UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "post");
					AnalyticsHelper.logPushClick(getIntent().getStringExtra(PushClickHelper.taskIdKey));
				} else {
					mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("push_post"));
					UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "post");
				}
			} else if (fromClassName.equals(NotificationServiceAlmanac.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("statusbar_almanac"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "statusbar", "almanac");
			} else if(fromClassName.equals(LifeLaunchHelper.class.getName())){
			    mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("wltt"));
			    UmengStats.logLaunchStart(ApplicationManager.sContext, "app", "wltt");
			} else if (fromClassName.equals(ChargingActivity.class.getName())) {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("battery"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "app", "battery");
			} else {
				mPeacockManager.onEvent(ApplicationManager.sContext, pluginId, UmengStats.buildStartParams("app_icon"));

				UmengStats.logLaunchStart(ApplicationManager.sContext, "app", "shortcut");
			}
		} catch (Exception e) {
			// Same record as the final else branch, so a failure anywhere above counts as an
			// app-icon launch.
			mPeacockManager.onEvent(ApplicationManager.sContext, "app-start", UmengStats.buildStartParams("app_icon"));

			UmengStats.logLaunchStart(ApplicationManager.sContext, "app", "shortcut");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one; the launch logging
		// in onCreate does not run again for it.
		setIntent(intent);
	}

	/**
	 * 设置透明沉浸状态栏
	 */
	private void setTransparentStatusBar() {
		// API 21 and up drop the translucent flags, lay the window out behind a hidden status bar
		// and paint the bar background transparent. The API 19–20 path just sets the translucent
		// status flag. onCreate calls this only when SDK_INT is at least KitKat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else {
			Window window = getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			window.setAttributes(winParams);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and never reaches the default handling. If the ad had finished, it
		// records whether content or an ad was being shown, then completes the ad and marks
		// mainView as exiting.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			mainView.cancelTimeout();
			if (mainView.adFinished) {
				if (mainView.isContentAd)
					UmengStats.logSplashExit(ECalendar.this, "content");
				else
					UmengStats.logSplashExit(ECalendar.this, "ad");
			}
			mainView.onAdComplete();
			mainView.setIsExit(true);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (mainView != null) {
			// A jump left pending is finished when the activity comes back, here through onRestart
			// or below on regaining window focus; both hooks check the same flag.
			if (mainView.pendingJump) {
				mainView.onAdComplete();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && mainView != null) {
			if (mainView.pendingJump) {
				mainView.onAdComplete();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the splash ad held by mainView when the activity is destroyed.
		if (mainView != null) {
			mainView.releaseAd();
		}
	}

}
