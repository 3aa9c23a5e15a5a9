/*
 * Configuration screen for a home-screen widget built from R.layout.widget, where the user picks
 * how transparent its background should be. onCreate reads the widget id from the launching intent
 * and presets a cancelled result, and initView wires the views and the seek bar listener that
 * keeps alphaValue in step with the bar. onClick handles four taps: save, back, the help page and
 * the auto-start settings. Saving stores mode and alphaValue as one string under a key built from
 * widgetId, then updateWidget pushes the layout, broadcasts a redraw request and sets an OK
 * result, which the following finish delivers.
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

public class ConfigureDayActivity extends ConfigureBaseActivity implements
		View.OnClickListener {
	private Context context;
	private AppPreferences2 configStore;
	// config bg
	private int alphaValue = 255;
	/**
	 * Stays 1 in this class and becomes the leading digit of the saved config string.
	 */
	private int mode = 1;

	private ImageView bgImg, bgImg2x1, bgImg4x2, bgImg4x3, bgImg4x4;
	private RelativeLayout btnBack, btnSave;
	private SeekBar sb_seekBar;
	private TextView tv_alpha_num, tv_self_start;
	private TextView tv_how_sync;

	/**
	 * Names the preference key and is the widget that updateAppWidget targets.
	 */
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The result is preset
		// to cancelled, so leaving without saving makes the host drop the new widget. Without
		// extras widgetId stays 0, the same as INVALID_APPWIDGET_ID.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
		}

		configStore = AppPreferences2.getInstance(context);
		initView();
	}

	private void initView() {
		bgImg = (ImageView) findViewById(R.id.img_bg);
		// Of the five preview frames only img_bg stays visible, and it is the one the seek bar
		// fades.
		bgImg.setVisibility(View.VISIBLE);
		bgImg2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImg2x1.setVisibility(View.GONE);
		bgImg4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImg4x2.setVisibility(View.GONE);
		bgImg4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bgImg4x3.setVisibility(View.GONE);
		bgImg4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		bgImg4x4.setVisibility(View.GONE);
		bgImg.setImageResource(R.drawable.widget_b_10);
		((ImageView) findViewById(R.id.img_bg_preview))
				.setImageResource(R.drawable.widget_4_1);

		btnBack = (RelativeLayout) findViewById(R.id.btn_widgetset_back);
		btnSave = (RelativeLayout) findViewById(R.id.btn_widgetset_save);
		btnSave.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		tv_alpha_num = (TextView) findViewById(R.id.tv_widgetset_num);
		sb_seekBar = (SeekBar) findViewById(R.id.sb_widgetset_seekBar);
		this.tv_how_sync = ((TextView) findViewById(R.id.tv_how_sync));
		this.tv_how_sync.setOnClickListener(this);

		this.tv_self_start = ((TextView) findViewById(R.id.tv_self_start));
		this.tv_self_start.setOnClickListener(this);

		sb_seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						tv_alpha_num.setText(progress + "%");
						// progress is the transparency in percent
						alphaValue = (100 - progress) * 255 / 100;
						bgImg.setAlpha(alphaValue);

					}
				});

		final ImageView imgBg = (ImageView) this
				.findViewById(R.id.img_widgetset_bg);
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// Puts the current wallpaper behind the preview so the chosen transparency can be judged
		// against it.
		imgBg.setImageDrawable(wm.getDrawable());

		// Runs after the listener is attached, so if the bar moves to 100 the listener fires,
		// shows "100%" and sets alphaValue to 0, which makes an untouched save a fully transparent
		// background.
		sb_seekBar.setProgress(100);
		
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			// The numbers are joined with no separator: mode 1 with alpha 153 gives "1153", and
			// with alpha 0 gives "10".
			String configStr = "" + mode + alphaValue;
			// The key carries the id, e.g. "widget42", so each widget instance keeps its own
			// setting.
			configStore.putStringValue("widget" + widgetId, configStr);

			updateWidget();
			// Ends the activity after updateWidget has set the OK result, so the host receives
			// that result.
			finish();
		} else if (v == btnBack) {
			// Leaving here keeps the cancelled result from onCreate.
			finish();
		} else if (v == this.tv_how_sync) {
			Intent localIntent = new Intent(this, WebViewActivity.class);
			localIntent.putExtra("isFromWidget", true);
			localIntent.putExtra("webTitle", getResources().getString(R.string.settings_widget_stop));
			localIntent
					.putExtra("webUrl", "http://www.calendar-app.example/s_html/clockhelp/index.html");
			startActivity(localIntent);
		}else if(v == tv_self_start){
			StatisticsUtils.onEvent("click", -802, 22, 0, "", "");
			AutoStartManager.openAutoStartSettings(this);
		}
	}

	public void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The RemoteViews holds only the bare layout with nothing set on it, and the broadcast
		// below asks its listener to redraw.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		appWidgetManager.updateAppWidget(widgetId, views);
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		this.sendBroadcast(new Intent(
				"cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET4X1_STARTDIALOG"));
		// Replaces the cancelled result from onCreate so the host keeps the widget once the
		// activity finishes.
		setResult(RESULT_OK, resultValue);
	}
}
