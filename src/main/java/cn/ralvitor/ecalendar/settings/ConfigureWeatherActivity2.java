/*
 * Lets the user set the background transparency of a home-screen widget, previewed over the
 * current wallpaper, then saves the value and refreshes the widget. onCreate reads the widget id
 * from the launching intent and sets a cancelled result in advance. initViews wires the slider and
 * buttons. onClick routes taps: save writes the setting under a per-widget key, then updateWidget
 * pushes the layout, broadcasts an action and sets RESULT_OK, and the screen finishes. Of the five
 * background layers only the 4x2 one is shown, and the slider fades it live.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.AutoStartManager;

public class ConfigureWeatherActivity2 extends ConfigureBaseActivity implements View.OnClickListener{
	private Context context;
	/**
	 * Stays 0 when the launching intent has no extras, so the saved key would then be "widget0".
	 */
	private int appWidgetId;
	private AppPreferences2 configStore;
	
	private RelativeLayout saveButton, backButton;
	private ImageView bgImage4x2, bgImage4x3, bgImage4x4, bgImage2x1, bgImage;
	private TextView alphaText, syncHelpText, selfStartText;
	private SeekBar alphaSeekBar;
	/**
	 * Opacity on the 0–255 scale that ImageView.setAlpha takes, where 255 is opaque; the slider
	 * listener recomputes it and save stores it.
	 */
	private int alpha = 255; //背景透明度
	/**
	 * Fixed at 1 in this class; it only appears as the leading digit of the saved value.
	 */
	private int widgetType = 1; //widget样式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Bundle extras = getIntent().getExtras();  
		if (extras != null)  
		{  
			// Falls back to INVALID_APPWIDGET_ID when the extra is missing from an otherwise
			// non-null bundle.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Set the result to CANCELED.  This will cause the widget host to cancel
			// out of the widget placement if they press the back button.
			Intent resultValue = new Intent();  
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);  
			setResult(RESULT_CANCELED, resultValue);  
		} 
		configStore = AppPreferences2.getInstance(context);
		
		initViews();
	}
	
	private void initViews(){
		bgImage = ((ImageView)findViewById(R.id.img_bg));
		// Hiding every layer except the 4x2 one makes the preview match this widget's shape.
		bgImage.setVisibility(View.GONE);
		bgImage2x1 = ((ImageView)findViewById(R.id.img_bg2x1));
		bgImage2x1.setVisibility(View.GONE);
		bgImage4x2 = ((ImageView)findViewById(R.id.img_bg4x2));
		bgImage4x2.setVisibility(View.VISIBLE);
		bgImage4x3 = ((ImageView)findViewById(R.id.img_bg4x3));
		bgImage4x3.setVisibility(View.GONE);
		bgImage4x4 = ((ImageView)findViewById(R.id.img_bg4x4));
		bgImage4x4.setVisibility(View.GONE);
		bgImage4x2.setImageResource(R.drawable.widget_b_10);
		((ImageView)findViewById(R.id.img_bg4x2_preview)).setImageResource(R.drawable.widget_4_2_old);
		
		backButton = (RelativeLayout) findViewById(R.id.btn_widgetset_back);
		saveButton = (RelativeLayout) findViewById(R.id.btn_widgetset_save);
		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		alphaText = (TextView) findViewById(R.id.tv_widgetset_num);
		alphaSeekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		syncHelpText = (TextView) this.findViewById(R.id.tv_how_sync);
		syncHelpText.setOnClickListener(this);
		selfStartText = (TextView) this.findViewById(R.id.tv_self_start);
		selfStartText.setOnClickListener(this);
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				alphaText.setText(progress + "%");
				// Turns the slider's transparency percent into opacity: progress 0 gives 255, 100
				// gives 0, 40 gives 60*255/100 = 153; integer division truncates, so 33 gives
				// 17085/100 = 170.
				alpha = (100 -progress) * 255 / 100;
				bgImage4x2.setAlpha(alpha);
			}
		});
		
		((ImageView) findViewById(R.id.img_widgetset_bg)).setImageDrawable(WallpaperManager.getInstance(this).getDrawable());
		// Runs after the listener is attached, so when this changes the progress the listener sets
		// the starting state: "100%" and alpha 0, a fully transparent background.
		alphaSeekBar.setProgress(100);
	}

	@Override
	public void onClick(View v) {
		if(v == saveButton){
			// Concatenates type and alpha as decimal text with no separator, e.g. type 1 and alpha
			// 153 under id 42 store "1153" at "widget42"; alpha 0 stores "10".
			configStore.putStringValue("widget"+appWidgetId, "" + widgetType + alpha);
			// updateWidget runs before finish so that RESULT_OK replaces the cancelled result from
			// onCreate.
			updateWidget();
			finish();
		}else if(v == backButton){
			finish();
		}else if(v == syncHelpText){
			Intent intent = new Intent(ConfigureWeatherActivity2.this, WebViewActivity.class);
			intent.putExtra("isFromWidget", true);
			intent.putExtra("webTitle", getResources().getString(R.string.settings_widget_stop));
			intent.putExtra("webUrl", "http://www.app-help.example/s_html/clockhelp/index.html");
			startActivity(intent);
		}else if (v == selfStartText) {
			// Logs the tap before handing off to AutoStartManager.
			StatisticsUtils.logEvent("click", -802, 22, 0, "", "");
			AutoStartManager.openAutoStartSettings(ConfigureWeatherActivity2.this);
		}
	}
	
	/**
	 * Applies the widget layout for this id, sends a broadcast with a fixed action string, and
	 * returns the id with RESULT_OK, which a host expects from a configuration screen.
	 */
	public void updateWidget() {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Make an "update widget" request to the AppWidgetManager
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather2);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		Intent resultValue = new Intent();  
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETWEATHER2_STARDIALOG"));
		setResult(RESULT_OK, resultValue);  
	}
}
