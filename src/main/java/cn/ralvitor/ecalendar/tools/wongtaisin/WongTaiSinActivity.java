/*
 * Hosts the draw view and lets a phone shake trigger it. The accelerometer listener is registered
 * in onResume and removed in onPause, so shakes are detected only while the page is in front.
 * Shake detection samples at most every 80 ms and calls the view's onShake when the change in
 * acceleration is fast enough. The back key first closes the view's popup if it is showing, a
 * result for request 2000 refreshes the view, and onDestroy releases it.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class WongTaiSinActivity extends EFragmentActivity implements OnClickListener
{
	private LinearLayout		contentLayout;
	private ETIconButtonTextView	backButton;
	private WongTaiSinView	sinView;

	private SensorManager		sensorManager;
	private Sensor			accelerometer;
	
	private String			title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wongtaisin);
		initViews();
	}

	private void initViews()
	{
		contentLayout = (LinearLayout) findViewById(R.id.layout_wongtaisin);
		sinView = new WongTaiSinView(this);
		contentLayout.addView(sinView.getView());

		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		setTheme((LinearLayout) findViewById(R.id.layout_wongtaisin));

		TextView title_tv = (TextView) findViewById(R.id.title);
		// The title is optional; when present it is shown and passed on to the record page.
		title = this.getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title))
		{
			title_tv.setText(title);
		}
		TextView tvRecord = (TextView) findViewById(R.id.tv_record);
		tvRecord.setOnClickListener(this);

		// 设置控件主题色
		CommonUtils.applyThemeColor(backButton, this);
		CommonUtils.applyThemeColor(title_tv, this);
		CommonUtils.applyThemeColor(tvRecord, this);
	}
	

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				finish();
				break;
			case R.id.tv_record:
				//记录点击事件
				StatisticsUtils.logEvent("click", -1513, 2, 0, "", "");
				// The title is passed on only when not empty.
				Intent intent = new Intent(WongTaiSinActivity.this, WongTaiSinRecordActivity.class);
				if (!TextUtils.isEmpty(title))
					intent.putExtra("title", title);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/**
	 * Last accepted sample and its time; all start at zero.
	 */
	private long			lastSensorTime;
	private float			lastX;
	private float			lastY;
	private float			lastZ;
	
	private SensorEventListener shakeListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			long currentTime = System.currentTimeMillis();
			long diffTime = currentTime - lastSensorTime;
			// Readings closer than 80 ms to the last accepted one are ignored and do not update
			// the stored values.
			if (diffTime >= 80)
			{
				lastSensorTime = currentTime;
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;
				lastX = x;
				lastY = y;
				lastZ = z;
				// The trigger needs speed ≥ 0.1 × diffTime, so after 80 ms the acceleration must
				// change by at least 8 m/s². On the first reading diffTime is the full clock
				// value, so no shake fires; that reading only seeds lastX, lastY and lastZ.
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
				double shakeSpeed = speed / diffTime * 10000;
				if (shakeSpeed >= 1000) {
					if (sinView != null)
					{
						sinView.onShake();
					}
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		// Registered on every resume and paired with the unregister in onPause.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		if (sinView != null)
		{
			sinView.onResume();
		}
		StatisticsUtils.logEvent("page_view", -1511, 2, 0, "", "");
		StatisticsUtils.logEvent("view", -1513, 2, 0, "", "");

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (sensorManager != null && shakeListener != null)
			sensorManager.unregisterListener(shakeListener);

		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked; any result code triggers the refresh.
		if(requestCode == 2000)
		{
			if(sinView!=null)
			{
				sinView.refresh();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// While the view's popup is visible, back hides it, updates the view's flag and consumes
		// the key, so the page stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& sinView != null && sinView.getPopupView() != null && sinView.getPopupView().getVisibility() == View.VISIBLE)
		{
			sinView.getPopupView().setVisibility(View.GONE);
			sinView.setPopupVisible(false);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode,event);
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (sinView != null)
		{
			sinView.release();
		}
	}
}
