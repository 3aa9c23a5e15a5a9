/*
 * Configuration screen for the widget built from R.layout.widget_newmonth, where the user sets how
 * transparent its 4x4 background is. onCreate first marks the result as cancelled, reads the
 * widget id and repeats the cancel with that id attached. initView shows only the 4x4 preview and
 * links the seek bar to alphaValue. onClick saves, leaves, opens the help page or the auto-start
 * settings. On save, mode and alphaValue are stored under a key holding the widget id, and
 * updateWidget pushes the layout, broadcasts an update action and sets an OK result that the
 * following finish returns.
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

public class ConfigureNewMonthActivity extends ConfigureBaseActivity implements
		View.OnClickListener {
	private Context context;
	private ImageView bgImgf, bgImg2x1, bgImg4x2, bgImg4x3, bgImg4x4;
	private RelativeLayout btnBack, btnSave;

	private SeekBar sb_seekBar;
	private TextView tv_alpha_num;
	private TextView tv_how_sync;
	private TextView tv_self_start;

	private int alphaValue = 255;
	private int widgetId;
	/**
	 * Fixed at 1 here and written as the first digit of the saved string.
	 */
	private int mode = 1;

	private AppPreferences2 configStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the result cancelled even when the intent has no extras; the block below sets it
		// again with the widget id attached.
		setResult(RESULT_CANCELED);

		this.context = this;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
		}

		configStore = AppPreferences2.getInstance(this.context);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		bgImgf = (ImageView) findViewById(R.id.img_bg);
		bgImgf.setVisibility(View.GONE);
		bgImg2x1 = (ImageView) findViewById(R.id.img_bg2x1);
		bgImg2x1.setVisibility(View.GONE);
		bgImg4x2 = (ImageView) findViewById(R.id.img_bg4x2);
		bgImg4x2.setVisibility(View.GONE);
		bgImg4x3 = (ImageView) findViewById(R.id.img_bg4x3);
		bgImg4x3.setVisibility(View.GONE);
		bgImg4x4 = (ImageView) findViewById(R.id.img_bg4x4);
		// The 4x4 frame is the only one left visible, and it is the one the seek bar fades.
		bgImg4x4.setVisibility(View.VISIBLE);

		bgImg4x4.setImageResource(R.drawable.widget_b_10);
		ImageView diyImg = (ImageView) findViewById(R.id.img_bg4x4_preview);
		diyImg.setImageResource(R.drawable.widget_4_4);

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
		


		// Config Background Alpha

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
						// Integer math maps 0..100 onto 255..0, e.g. progress 60 gives 40*255/100
						// = 102, and progress 100 gives 0, fully clear.
						alphaValue = (100 - progress) * 255 / 100;
						bgImg4x4.setAlpha(alphaValue);

					}
				});

		final ImageView imgBg = (ImageView) this
				.findViewById(R.id.img_widgetset_bg);
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// The wallpaper behind the preview shows how the chosen transparency will look on the home
		// screen.
		imgBg.setImageDrawable(wm.getDrawable());
		// Coming after the listener is attached, a move to 100 fires it, shows "100%" and leaves
		// alphaValue at 0 unless the user moves the bar.
		sb_seekBar.setProgress(100);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			// Mode 1 with alpha 102 gives "1102", and with alpha 0 gives "10", with no separator
			// between the two values.
			String configStr = "" + mode + alphaValue;
			// The key includes the widget id, e.g. "widget7", so each instance keeps its own
			// value.
			this.configStore
					.putStringValue("widget" + this.widgetId, configStr);

			updateWidget();
			// Finishing after updateWidget returns the OK result to the host.
			finish();
		} else if (v == btnBack) {
			// Backing out keeps the cancelled result, so the host drops the widget being added.
			finish();
		} else if (v == this.tv_how_sync) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("webTitle", getResources().getString(R.string.settings_widget_stop));
			intent.putExtra("isFromWidget", true);
			intent.putExtra("webUrl", "http://www.calendar-app.example/s_html/clockhelp/index.html");
			startActivity(intent);
		}else if(v == tv_self_start){
			StatisticsUtils.onEvent("click", -803, 22, 0, "", "");
			AutoStartManager.openAutoStartSettings(this);
		}
	}

	public void updateWidget() {
		AppWidgetManager localAppWidgetManager = AppWidgetManager
				.getInstance(this.context);
		// Only the bare layout is sent, with nothing set on it; the broadcast below asks its
		// listener to redraw.
		RemoteViews localRemoteViews = new RemoteViews(this.context
				.getPackageName(), R.layout.widget_newmonth);
		localAppWidgetManager.updateAppWidget(this.widgetId, localRemoteViews);

		Intent localIntent = new Intent();
		localIntent
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);

		this.sendBroadcast(new Intent(
				"cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NEWMONTHWIDGET.UPDATE"));

		// Replaces the cancelled result from onCreate so the host keeps the widget when the
		// activity finishes.
		setResult(RESULT_OK, localIntent);
	}
}
