/*
 * Settings screen for status-bar notifications. Weather, weekly, an extra weather-dependent one
 * and almanac each appear as a row with a check box and on/off text, beside rows for picking text
 * colors, the app a widget tap opens, and a help page. Each toggle writes the new state into
 * AppSettings, updates its check box and text, then sends a broadcast with a fixed action so the
 * receiver can refresh. The color and app rows open other activities for a result, and
 * onActivityResult re-reads AppSettings or the returned extra to refresh the row. The extra
 * notification follows the weather one on and off, and cannot be toggled while weather is off.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class WeatherNotificationSettingActivity extends EFragmentActivity implements View.OnClickListener {
	/**
	 * Labels are indexed by a stored color value plus one, so a stored value n shows label n + 1,
	 * and the first label is reached only by -1.
	 */
	private String[] textColorNames;
	private LinearLayout waLayout, wLayout, wiLayout, wadLayout, wcLayout, almanacStatusLayout, almanacColorLayout, widgetClickLayout,widgetStopLayout;
	private TextView waStatusText, wStatusText, wiStatusText, wadStatusText, waTextColor, wTextColor,almanacStatusText, almanacColorText, widgetClickText;
	private ETIconButtonTextView backButton;
	private CheckBox waCheckBox, wCheckBox, wiCheckBox, almanacCheckBox;
	private AppSettings appSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It only sends broadcasts and touches no views, so it can run before the layout is set.
		handleIntent(getIntent());
		setContentView(R.layout.weather_noficition_setting_activity);
		setTheme((LinearLayout) findViewById(R.id.ll_rootview));
		appSettings =AppSettings.getInstance(this);
		textColorNames = getResources().getStringArray(R.array.weather_status_text_colors);
		initViews();
	}
	
	private void initViews() {
		 waLayout = (LinearLayout) findViewById(R.id.LinearLayout_weather_notification_status);
	     wLayout = (LinearLayout) findViewById(R.id.LinearLayout_weekly_notification_status);
	     wiLayout = (LinearLayout) findViewById(R.id.LinearLayout_extra_notification_status);
	     wadLayout = (LinearLayout) findViewById(R.id.linearLayout_weather_text_color);
	     wcLayout = (LinearLayout) findViewById(R.id.linearLayout_weekly_text_color);
	     almanacStatusLayout = (LinearLayout) findViewById(R.id.LinearLayout_almanac_notification_status);
	     almanacColorLayout = (LinearLayout) findViewById(R.id.linearLayout_almanac_text_color);
	     widgetStopLayout = (LinearLayout)findViewById(R.id.ll_widget_stop);
	     waStatusText = (TextView) findViewById(R.id.tv_weather_status);
	     wStatusText = (TextView) findViewById(R.id.tv_weekly_status);
	     wiStatusText = (TextView) findViewById(R.id.tv_extra_status);
	     wadStatusText = (TextView) findViewById(R.id.tv_weather_text_color);
	     waTextColor = (TextView) findViewById(R.id.tv_weekly_text_color);
	     almanacStatusText = (TextView) findViewById(R.id.tv_almanac_status);
	     almanacColorText = (TextView) findViewById(R.id.tv_almanac_text_color);
	     waCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weahterStatus);
	     wCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_weeklyStatus);
	     wiCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_extraStatus);
	     almanacCheckBox = (CheckBox) findViewById(R.id.checkBox_settings_almanacStatus);
	     backButton = (ETIconButtonTextView) findViewById(R.id.button1);
	         
	     waLayout.setOnClickListener(this);
	     wLayout.setOnClickListener(this);
	     wiLayout.setOnClickListener(this);
	     wadLayout.setOnClickListener(this);
	     wcLayout.setOnClickListener(this);
	     almanacStatusLayout.setOnClickListener(this);
	     almanacColorLayout.setOnClickListener(this);
	     widgetStopLayout.setOnClickListener(this);
	     backButton.setOnClickListener(this);
	         
	     waCheckBox.setChecked(appSettings.isWeatherNotificationOn());
	     wCheckBox.setChecked(appSettings.isWeeklyNotificationOn());
	     wiCheckBox.setChecked(appSettings.isExtraNotificationOn());
	     almanacCheckBox.setChecked(appSettings.isAlmanacNotificationOn());
	     // Example: a stored weather color of 0 shows textColorNames[1]. onActivityResult applies
	     // the same +1 shift.
	     wadStatusText.setText(textColorNames[appSettings.getNotificationColor() + 1]);
	     waTextColor.setText(textColorNames[appSettings.getWeeklyNotificationColor() + 1]);
	     almanacColorText.setText(textColorNames[appSettings.getAlmanacNotificationColor() + 1]);
	         
	     // ICE_CREAM_SANDWICH_MR1 is API level 15, so the extra row is made visible only from API
	     // 16 up. Below that, it keeps whatever visibility the layout gives it.
	     if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
	    	   wiLayout.setVisibility(View.VISIBLE);
	     }
	     // The on/off texts come from the same AppSettings reads as the check boxes above, so both
	     // agree when the screen opens.
	     if(appSettings.isWeatherNotificationOn()){
	    	   waStatusText.setText(R.string.weather_notification_on);
	     }else{
	    	   waStatusText.setText(R.string.weather_notification_off);
	     }
	     if(appSettings.isWeeklyNotificationOn()){
	    	   wStatusText.setText(R.string.weather_notification_on);
	     }else{
	    	   wStatusText.setText(R.string.weather_notification_off);
	     }
	     if(appSettings.isExtraNotificationOn()){
	    	   wiStatusText.setText(R.string.weather_notification_on);
	     }else{
	    	   wiStatusText.setText(R.string.weather_notification_off);
	     }
	     if(appSettings.isAlmanacNotificationOn()){
	    	   almanacStatusText.setText(R.string.weather_notification_on);
	     }else{
	    	   almanacStatusText.setText(R.string.weather_notification_off);
	     }
	     widgetClickLayout = (LinearLayout)findViewById(R.id.ll_weatherWidgetClick);
	     widgetClickLayout.setOnClickListener(this);
	     widgetClickText = (TextView)findViewById(R.id.textView_weatherWidgetClick);
	     // The widget row shows the name held by WeatherWidgetTexts until ChooseAppActivity
	     // returns a different name.
	     widgetClickText.setText(WeatherWidgetTexts.getWidgetClickAppName());
	     
	   	 CommonUtils.applyThemeColor(backButton, this);
		 CommonUtils.applyThemeColor((TextView) findViewById(R.id.textView1), this);
	}

	@Override
	public void onClick(View v) {
		// Each toggle branch follows the same order: write AppSettings, sync the check box and
		// text, then broadcast, so receivers see the new value.
		if(v == waLayout){
	    	   if(!appSettings.isWeatherNotificationOn()){
	    		   appSettings.setWeatherNotificationOn(true);
	    		   waCheckBox.setChecked(true);
	    		   waStatusText.setText(R.string.weather_notification_on);
	    		   UmengStats.logSettingsStart(this, "statusBar", "weatherOn");
	    		   // Turning weather on also turns the extra notification on if it was off, and
	    		   // turning weather off below turns it off too. This screen therefore never
	    		   // leaves extra on while weather is off.
	    		   if(!appSettings.isExtraNotificationOn()){
		    			appSettings.setExtraNotificationOn(true);
		    			wiCheckBox.setChecked(true);
		    			wiStatusText.setText(R.string.weather_notification_on);
		    		}
	    	   }else{
	    		    UmengStats.logSettingsStart(this, "statusBar", "weatherOff");
		    		appSettings.setWeatherNotificationOn(false);
		    		waCheckBox.setChecked(false);
		    		waStatusText.setText(R.string.weather_notification_off);
		    		if(appSettings.isExtraNotificationOn()){
		    			appSettings.setExtraNotificationOn(false);
		    			wiCheckBox.setChecked(false);
		    			wiStatusText.setText(R.string.weather_notification_off);
		    		}
	    	   }
	    	   // One broadcast covers both the weather and the extra changes; the extra row sends
	    	   // the same action.
	    	   Intent intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification");
			   sendBroadcast(intent);
	       } else if(v == wLayout){
	    	   if(!appSettings.isWeeklyNotificationOn()){
	    		   appSettings.setWeeklyNotificationOn(true);
	    		   wCheckBox.setChecked(true);
	    		   wStatusText.setText(R.string.weather_notification_on);
	    		   UmengStats.logSettingsStart(this, "statusBar", "calendarOn");
	    	   }else{
	    		   appSettings.setWeeklyNotificationOn(false);
	    		   wCheckBox.setChecked(false);
	    		   wStatusText.setText(R.string.weather_notification_off);
	    		   UmengStats.logSettingsStart(this, "statusBar", "calendarOff");
	    	   }
	    	   Intent intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification");
			   sendBroadcast(intent);
	       } else if(v == wiLayout){
	    	   // While weather is off, the extra row only shows a toast: it changes no setting and
	    	   // sends no broadcast.
	    	   if(!appSettings.isWeatherNotificationOn()){
    		   CommonUtils.showToast(this,getString(R.string.open_weather_notification_first));
	    	   }else{
		    	   if(!appSettings.isExtraNotificationOn()){
		    		   appSettings.setExtraNotificationOn(true);
		    		   wiCheckBox.setChecked(true);
		    		   wiStatusText.setText(R.string.weather_notification_on);
		    	   }else{
		    		   appSettings.setExtraNotificationOn(false);
		    		   wiCheckBox.setChecked(false);
		    		   wiStatusText.setText(R.string.weather_notification_off);
		    	   }
		    	   Intent intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification");
				   sendBroadcast(intent);
	    	   }
	       } else if(v == wadLayout){
	    	   
	    	   // Each color row passes a type key (0 weather, 2 weekly, 1 almanac) and a request
	    	   // code (1, 2, 4). onActivityResult uses the request code to pick which row to
	    	   // refresh, so these pairs must stay in step.
	    	   Intent intent = new Intent(this, ConfigureNotificationActivity.class);
	    	   intent.putExtra("EXTRA_NOTIFICATION_TYPE_KEY", 0);
	    	   startActivityForResult(intent, 1);
	       } else if(v == wcLayout){
	    	   Intent intent = new Intent(this, ConfigureNotificationActivity.class);
	    	   intent.putExtra("EXTRA_NOTIFICATION_TYPE_KEY", 2);
	    	   startActivityForResult(intent, 2);
	       } else if(v == backButton){
	    	   // When MainActivity is not running, it is started before this screen closes, so the
	    	   // main screen is open once this one is gone.
	    	   if(StartupChecker.isMainActivityAlive()){
	    		   close();
	    	   }else{
	    		   startActivity(new Intent(this,MainActivity.class));
	    		   close();
	    	   }
	       }
		   else if(v==widgetClickLayout){
			   Intent intent = new Intent(WeatherNotificationSettingActivity.this,ChooseAppActivity.class);
			   // Request code 3; the chosen app's name comes back in the "appName" extra.
			   startActivityForResult(intent,3);
		   }else if(v == widgetStopLayout){
               Intent intent = new Intent(this,WebViewActivity.class);
               intent.putExtra("webTitle", getResources().getString(R.string.settings_widget_stop));
               // Opens a help page in WebViewActivity, titled with the settings_widget_stop
               // string.
               intent.putExtra("webUrl", "http://www.app.example/s_html/clockhelp/index.html");
               startActivity(intent);
		   }else if(v == almanacStatusLayout){
		    	   if(!appSettings.isAlmanacNotificationOn()){
		    		   appSettings.setAlmanacNotificationOn(true);
		    		   almanacCheckBox.setChecked(true);
		    		   almanacStatusText.setText(R.string.weather_notification_on);
		    	   }else{
		    		   appSettings.setAlmanacNotificationOn(false);
		    		   almanacCheckBox.setChecked(false);
		    		   almanacStatusText.setText(R.string.weather_notification_off);
		    	   }
		    	   // Almanac has its own broadcast action, separate from the weather and weekly
		    	   // ones.
		    	   Intent intent = new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideAlmanacNotification");
				   sendBroadcast(intent);
		   }else if(v == almanacColorLayout){
		    	   Intent intent = new Intent(this, ConfigureNotificationActivity.class);
		    	   intent.putExtra("EXTRA_NOTIFICATION_TYPE_KEY", 1);
		    	   startActivityForResult(intent, 4);
		 }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new color is read from AppSettings, not from data. Only a RESULT_OK result refreshes
		// the label, so a cancelled picker leaves the old text.
		if(resultCode == RESULT_OK && requestCode == 1){
			int type = appSettings.getNotificationColor();
			wadStatusText.setText(textColorNames[type + 1]);
		}else if(resultCode == RESULT_OK && requestCode == 2){
			int type = appSettings.getWeeklyNotificationColor();
			waTextColor.setText(textColorNames[type + 1]);
		}else if(resultCode == RESULT_OK && requestCode == 4){
			int type = appSettings.getAlmanacNotificationColor();
			almanacColorText.setText(textColorNames[type + 1]);
		}
		// This is a separate check because request 3 carries its value in the Intent; data is read
		// directly here, so it must be non-null.
		if(resultCode == RESULT_OK && requestCode == 3){
			String name = data.getStringExtra("appName");
			widgetClickText.setText(name);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Any non-empty action makes the screen broadcast both the weather and weekly refresh
		// actions. onNewIntent does the same when the activity is reused with a new Intent.
		if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideNotification"));
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification"));
		}
	}
	
	@Override
	public boolean isGotoSlideGuide() {
		return false;
	}

	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key calls close() and then still passes the event to the superclass handler.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page-view statistic is recorded on every resume, including returns from the
		// activities started here.
		StatisticsUtils.logEvent("page_view", -401, 15, 0, "", "");
	}
}
