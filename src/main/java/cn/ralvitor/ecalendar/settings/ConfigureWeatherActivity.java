/*
 * Sets up a 4x2 weather widget; the host receives RESULT_CANCELED until some path calls
 * updateWidget, which answers RESULT_OK. When a sync token is stored, the widget is completed at
 * once and finish() is called. Otherwise the screen shows a preview over the wallpaper with a
 * transparency slider. Save stores the style and alpha under a key built from the widget id, and
 * the skin button opens skin editing and completes the widget as well.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.AutoStartManager;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;

public class ConfigureWeatherActivity extends ConfigureBaseActivity implements View.OnClickListener {
	private RelativeLayout saveLayout;
	private RelativeLayout backLayout;
	private SeekBar alphaSeekBar;
	private TextView percentText;
	private TextView syncHelpText;
	private TextView selfStartText;
	private Button skinButton;
	private RelativeLayout skinLayout;
	private ImageView bgImage;
	private ImageView bg2x1Image;
	private ImageView bg4x2Image;
	private ImageView bg4x3Image;
	private ImageView bg4x4Image;
	private int widgetId;
	private Context context;
	private AppPreferences2 preferences;
	/**
	 * Ranges from 0 to 255 and is set by the slider, which starts it at 0.
	 */
	private int alpha = 255;// 透明度
	/**
	 * Style number written before the alpha in the saved value; nothing in this screen changes it.
	 */
	private int styleId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the extras are read, so a launch without extras still reports cancellation.
		setResult(RESULT_CANCELED);
		String mToken = AppSettings.getInstance(this).getSyncToken();
		context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// 并且将获取得到的AppWidgetId返回给手机桌面
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
		}
		// With a sync token stored, configuration is skipped: the widget is updated with RESULT_OK
		// and finish() is called.
		if (!TextUtils.isEmpty(mToken)) {
			updateWidget();
			finish();
		}
		preferences = AppPreferences2.getInstance(context);
		initViews();
	}

	private void initViews() {
		bgImage = (ImageView) findViewById(R.id.img_bg);
		bgImage.setVisibility(View.GONE);
		bg2x1Image = (ImageView) findViewById(R.id.img_bg2x1);
		bg2x1Image.setVisibility(View.GONE);
		bg4x2Image = (ImageView) findViewById(R.id.img_bg4x2);
		// Only the 4x2 preview is shown, and the other sizes stay hidden.
		bg4x2Image.setVisibility(View.VISIBLE);
		bg4x3Image = (ImageView) findViewById(R.id.img_bg4x3);
		bg4x3Image.setVisibility(View.GONE);
		bg4x4Image = (ImageView) findViewById(R.id.img_bg4x4);
		bg4x4Image.setVisibility(View.GONE);
		bg4x2Image.setImageResource(R.drawable.widget_b_10);
		ImageView img_bg4x2_preview = (ImageView) findViewById(R.id.img_bg4x2_preview);
		img_bg4x2_preview.setImageResource(R.drawable.widget_4_2);
		backLayout = (RelativeLayout) findViewById(R.id.btn_widgetset_back);
		saveLayout = (RelativeLayout) findViewById(R.id.btn_widgetset_save);
		saveLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		percentText = (TextView) findViewById(R.id.tv_widgetset_num);
		alphaSeekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		syncHelpText = (TextView) findViewById(R.id.tv_how_sync);
		skinButton = (Button) findViewById(R.id.btn_change_skin);
		skinLayout = (RelativeLayout) findViewById(R.id.rl_change_skin);
		skinLayout.setVisibility(View.VISIBLE);
		syncHelpText.setOnClickListener(this);
		skinButton.setOnClickListener(this);
		selfStartText = (TextView) findViewById(R.id.tv_self_start);
		selfStartText.setOnClickListener(this);
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				percentText.setText(progress + "%");
				// The slider shows transparency and alpha is its inverse: progress 30 gives (100 -
				// 30) * 255 / 100 = 178, progress 100 gives 0 and progress 0 gives 255.
				alpha = (100 - progress) * 255 / 100;
				bg4x2Image.setAlpha(alpha);
			}
		});
		ImageView selectedImage = (ImageView) findViewById(R.id.img_widgetset_bg);
		selectedImage.setImageDrawable(WallpaperManager.getInstance(this).getDrawable());
		// Starting at 100 makes both the preview and the default saved alpha fully transparent
		// (0).
		alphaSeekBar.setProgress(100);
	}

	@Override
	public void onClick(View v) {
		if (v == saveLayout) {
			// Style followed by alpha as one string; for example, style 1 with alpha 178 gives
			// "1178", stored under "widget" plus the widget id.
			preferences.putStringValue("widget" + widgetId, "" + styleId + this.alpha);
			updateWidget();
			finish();
		} else if (v == backLayout) {
			finish();
		} else if (v == syncHelpText) {
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("isFromWidget", true);
			i.putExtra("webTitle", getResources().getString(R.string.settings_widget_stop));
			i.putExtra("webUrl", "http://www.widget-help.example/s_html/clockhelp/index.html");
			startActivity(i);
		} else if (v == skinButton) {
			Intent intent = new Intent(this, DiySkinActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			// Leaving for the skin editor also completes the widget with RESULT_OK before this
			// screen finishes.
			updateWidget();
			finish();
		} else if (v == selfStartText) {
			// Logs the click before opening the auto-start settings.
			StatisticsUtils.logEvent("click", -802, 22, 0, "", "");
			AutoStartManager.openAutoStartSettings(this);
		}
	}

	public void updateWidget() {
		// 启动widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Pushes an empty widget_weather layout for the id, then broadcasts the dialog action
		// without extras and sets RESULT_OK with the id.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
		appWidgetManager.updateAppWidget(widgetId, updateViews);
		// 设置widget返回值
		Intent backIntent = new Intent();
		backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETNOTE4X2_STARDIALOG");
		sendBroadcast(intent);
		setResult(RESULT_OK, backIntent);
	}
}
