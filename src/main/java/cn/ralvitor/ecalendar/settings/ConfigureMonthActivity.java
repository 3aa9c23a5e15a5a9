/*
 * Configuration screen for the month widget built from R.layout.widget_month, letting the user set
 * its background transparency before the widget is kept. onCreate takes the widget id from the
 * intent extras and presets a cancelled result, then initView shows the 4x3 preview, wires the
 * buttons and ties the seek bar to alphaValue. onClick saves, leaves, opens the help page or opens
 * the auto-start settings. On save, mode and alphaValue are stored under a per-widget key, and
 * updateWidget pushes the layout, broadcasts myWidget_Month.ACTION_UPDATE, sets an OK result and
 * finishes the activity itself.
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
import cn.ralvitor.ecalendar.widget.myWidget_Month;

public class ConfigureMonthActivity extends ConfigureBaseActivity implements
		View.OnClickListener {
	private Context context;
	private AppPreferences2 configStore;

	private ImageView bgImg, bgImg2x1, bgImg4x2, bgImg4x3, bgImg4x4;
	private RelativeLayout btnBack, btnSave;
	private TextView tv_alpha_num;
	private TextView tv_how_sync, tv_self_start;	

	/**
	 * Never changed in this class; it is the first digit of the stored config string.
	 */
	private int mode = 1;
	// config bg
	private int alphaValue = 255;
	/**
	 * Read in onCreate and used for both the preference key and updateAppWidget.
	 */
	private int widgetId;
	private SeekBar sb_seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// The result is set to cancelled before any choice is made, so backing out removes the
		// pending widget. With no extras
		// the id stays 0, which is INVALID_APPWIDGET_ID.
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

	@SuppressWarnings("deprecation")
	private void initView() {
		bgImg = (ImageView) findViewById(R.id.img_bg);
		bgImg.setVisibility(View.GONE);
		bgImg2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImg2x1.setVisibility(View.GONE);
		bgImg4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImg4x2.setVisibility(View.GONE);
		bgImg4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		// Only the 4x3 frame is shown, and it is the one the seek bar listener fades.
		bgImg4x3.setVisibility(View.VISIBLE);
		bgImg4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		bgImg4x4.setVisibility(View.GONE);
		bgImg4x3.setImageResource(R.drawable.widget_b_10);
		ImageView diyImg = (ImageView) findViewById(R.id.img_bg4x3_preview);
		diyImg.setVisibility(View.VISIBLE);
		// The month layout image shown on top of the faded background frame.
		diyImg.setImageResource(R.drawable.widget_4_3);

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
						bgImg4x3.setAlpha(alphaValue);
					}
				});

		final ImageView imgBg = (ImageView) this
				.findViewById(R.id.img_widgetset_bg);
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// The current wallpaper sits behind the preview so the transparency is seen as it would
		// look on the home screen.
		imgBg.setImageDrawable(wm.getDrawable());

		// Set after the listener exists, so a move to 100 fires it, shows "100%" and sets
		// alphaValue to 0 before the user touches anything.
		sb_seekBar.setProgress(100);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			// Mode 1 and alpha 191 give "1191", and alpha 0 gives "10"; the string length follows
			// the alpha digits.
			String configStr = "" + mode + alphaValue;
			// Saved under "widget" plus the id, so two month widgets keep separate settings.
			configStore.putStringValue("widget" + widgetId, configStr);
			updateWidget();
			finish();
		} else if (v == btnBack) {
			// The cancelled result set in onCreate stays, so the host drops the widget being
			// added.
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
		// Only the layout is pushed here, with nothing set on it; the broadcast below asks the
		// month widget receiver to redraw.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_month);
		appWidgetManager.updateAppWidget(widgetId, views);
		 
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		
		this.sendBroadcast(new Intent(myWidget_Month.ACTION_UPDATE));
		// Overrides the cancelled result from onCreate so the widget is kept.
		setResult(RESULT_OK, resultValue);
		// Ends the activity here as well, so this method finishes the screen whoever calls it.
		finish();	
	}
}
