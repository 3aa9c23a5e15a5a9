/*
 * Hub screen for personalizing the calendar: four rows each open another screen, and round
 * thumbnails preview the current background, calendar display type and skin. initViews wires the
 * rows and reads an unread count from the intent to drive a badge. onResume re-runs the three
 * update methods every time the screen comes back, so changes made in the launched screens show up
 * on return. Tapping row 0 also hides the badge.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.eloader.image.ETImageView;

public class CustomCalendarSettingActivity extends EFragmentActivity implements
		View.OnClickListener {
	private LinearLayout rootLayout;
	private ETIconButtonTextView backButton;
	/**
	 * Filled 0–3 in initViews; onClick tells rows apart by comparing the tapped view with each
	 * slot.
	 */
	private View[] layoutSelects = new View[4];
	/**
	 * All four are set to circle mode; the update methods fill slot 0 with the background, 1 with
	 * the display type and 2 with the skin icon.
	 */
	private ETNetworkImageView[] imageViews = new ETNetworkImageView[4];
	private TextView showTypeText;
	private TextView widgetNameText;
	private TextView personalizeNumText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customcalendarsetting);
		initViews();
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		layoutSelects[0] = findViewById(R.id.layout_select0);
		layoutSelects[1] = findViewById(R.id.layout_select1);
		layoutSelects[2] = findViewById(R.id.layout_select2);
		layoutSelects[3] = findViewById(R.id.layout_select3);
		layoutSelects[0].setOnClickListener(this);
		layoutSelects[1].setOnClickListener(this);
		layoutSelects[2].setOnClickListener(this);
		layoutSelects[3].setOnClickListener(this);
		imageViews[0] = (ETNetworkImageView) findViewById(R.id.imageView0);
		imageViews[0].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		imageViews[1] = (ETNetworkImageView) findViewById(R.id.imageView1);
		imageViews[1].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		imageViews[2] = (ETNetworkImageView) findViewById(R.id.imageView2);
		imageViews[2].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		imageViews[3] = (ETNetworkImageView) findViewById(R.id.imageView3);
		imageViews[3].setDisplayMode(ETImageView.DisplayMode.CIRCLE);

		showTypeText = (TextView) findViewById(R.id.tv_calendar_show_type);
		widgetNameText = (TextView) findViewById(R.id.tv_widgetname);
		personalizeNumText = (TextView) findViewById(R.id.tv_Personlize_num);
		String unreadNum = getIntent().getStringExtra("personlize_num");
		// The extra must be a decimal integer string: Integer.parseInt throws
		// NumberFormatException on null or non-numeric text, and onCreate then fails.
		int unreadnum = Integer.parseInt(unreadNum);
		if (unreadnum > 0) {
			personalizeNumText.setVisibility(View.VISIBLE);
			// Caps the badge: "150" shows "99+", while "7" is shown as the original string "7";
			// zero or negative hides it.
			if (unreadnum > 99) {
				personalizeNumText.setText("99+");
			} else {
				personalizeNumText.setText(unreadNum);
			}
		} else {
			personalizeNumText.setVisibility(View.GONE);
		}

		CommonUtils.applyTitleStyle(backButton, this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		CommonUtils.applyTitleStyle(tv_title, this);
	}

	private void updateBackground() {
		Bitmap bitmap = StartupChecker.getBackgroundBitmap();
		if (bitmap != null) {
			imageViews[0].setImageBitmap(Bitmap.createBitmap(bitmap));
		} else {
			// No background image: show a plain swatch of the background color
			Bitmap backgroundBitmap = Bitmap.createBitmap(100, 100,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(backgroundBitmap);
			canvas.drawColor(StartupChecker.getBackgroundColor());
			imageViews[0].setImageBitmap(backgroundBitmap);
		}
	}

	public void updateShowType() {
		int type = WeatherWidgetTexts.getCalendarShowType();
		// Only type 1 maps to the classical picture with show_type_2 text; any other value, 0
		// included, gets the half-screen picture with show_type_1.
		if (type == 1) {
			imageViews[1]
					.setImageResource(R.drawable.calender_classsical);
			showTypeText.setText(R.string.calendar_show_type_2);
		} else {
			imageViews[1]
					.setImageResource(R.drawable.calender_halfscreen);
			showTypeText.setText(R.string.calendar_show_type_1);
		}
	}

	private void updateSkinInfo() {
		String skinIconUrl = AppSettings.getInstance(this)
				.getSkinIconUrl();
		// TextUtils.isEmpty is true for both null and "", so an unset icon shows default_logo
		// without a load; otherwise the URL is loaded with default_logo passed alongside it.
		if (TextUtils.isEmpty(skinIconUrl)) {
			imageViews[2].setImageResource(R.drawable.default_logo);
		} else {
			imageViews[2].setImageUrl(skinIconUrl, R.drawable.default_logo);
		}
		String skinName = AppSettings.getInstance(this)
				.getSkinName();
		// A null or empty skin name falls back to the more_skin_0 string.
		if (TextUtils.isEmpty(skinName)) {
			widgetNameText.setText(R.string.more_skin_0);
		} else {
			widgetNameText.setText(skinName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTheme(rootLayout);
		// Refreshing here rather than in onCreate keeps the three previews current after returning
		// from DiySkinActivity or the notification settings.
		updateBackground();
		updateShowType();
		updateSkinInfo();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == layoutSelects[0]) {
			Intent intent = new Intent(CustomCalendarSettingActivity.this,
					DiySkinActivity.class);
			// Rows 0 and 2 pass type 0 and type 1 to DiySkinActivity, while row 1 starts it with
			// no type extra.
			intent.putExtra("type", 0);
			startActivity(intent);
			// Hides the badge only for this instance; a fresh launch recomputes it from the intent
			// extra.
			personalizeNumText.setVisibility(View.GONE);
		} else if (v == layoutSelects[1]) {
			startActivity(new Intent(this, DiySkinActivity.class));
		} else if (v == layoutSelects[2]) {
			Intent intent = new Intent(CustomCalendarSettingActivity.this,
					DiySkinActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
		} else if (v == layoutSelects[3]) {
			startActivity(new Intent(this, WeatherNotificationSettingActivity.class));
		}
	}
}
