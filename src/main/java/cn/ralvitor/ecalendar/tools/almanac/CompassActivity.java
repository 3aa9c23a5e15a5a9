/*
 * Turns a drawn CompassView with the device orientation sensor, and lets the user pick one of five
 * gods to see that god's direction and description. onCreate sizes the compass area, builds the
 * CompassView from the intent's "zhushen" array, wires the five CompassGodView buttons and the
 * share button, then selects the first god after 100 ms. The sensor listener is registered in
 * onResume and removed in onPause, so onSensorChanged runs only while the screen is in front.
 * onSensorChanged smooths the heading, pitch and roll fields and pushes changes to the
 * CompassView. A click on a god view goes through onClick to showGodInfo, which fills the two text
 * views and passes the highlight to highlightGod.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.CompassGodView;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;

/**
 * 罗盘
 */

public class CompassActivity extends EFragmentActivity implements SensorEventListener, View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    private SensorManager sensorManager;
    private CompassView compassView;
    private AccelerateInterpolator interpolator;
    /**
     * Smoothed heading in degrees, kept from 0 up to 360 by normalizeAngle; it follows the negated
     * sensor azimuth, not the azimuth itself.
     */
    private float heading = 0;//指北针方向
    /**
     * Smoothed tilt angles; they only decide whether updateTilt is called, because updateTilt is
     * given the raw readings.
     */
    private float pitch, roll;//倾斜角度
    /**
     * Stays empty unless the intent carries a nonzero year, month and date; it is put in front of
     * the share text.
     */
    private String lunarDate = "";
    /**
     * Indexed 0 to 4 in the same order as the cases of onClick, the branches of showGodInfo and
     * the entries of godTexts.
     */
    private CompassGodView[] godView = new CompassGodView[5];
    private ShareDialog shareDialog;
    private TextView directionText, descText;
    private String[] godTexts;
    private RelativeLayout compassLayout;

    /**
     * Used here only to post the delayed first selection; handlerMessage does nothing with
     * messages.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_compass);
        setTheme((LinearLayout) findViewById(R.id.compass_root));

        sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);

        ETIconButtonTextView backBtn = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The compass is a square of screen width minus 10dp. The layout holding it is made at
        // least as tall as the screen is wide: on a 1080 px wide screen with 900 px left after the
        // status bar and 236dp, compassHeight is 1080.
        int width = AppConfig.screenWidth - CommonUtils.dip2px(this, 10.0F);
        int height = AppConfig.screenHeight - CommonUtils.getStatusBarHeight(activity) - CommonUtils.dip2px(this, 236.0F);
        int compassHeight = height < AppConfig.screenWidth ? AppConfig.screenWidth : height;

        compassLayout = (RelativeLayout) findViewById(R.id.compass);
        ((LinearLayout.LayoutParams) compassLayout.getLayoutParams()).height = compassHeight;

        compassView = new CompassView(this, width, width);
        compassView.setData(getIntent().getStringArrayExtra("zhushen"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        compassLayout.addView(compassView, params);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        interpolator = new AccelerateInterpolator();

        loadLunarDate();

        ETIconButtonTextView shareBtn = (ETIconButtonTextView) findViewById(R.id.iv_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the first click and reused on later clicks.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(activity);
                }
                shareDialog.disableAllShare();
                String fuShen = compassView.getDirection("财神");
                shareDialog.setShareContent("", lunarDate + "财神方位" + fuShen, AppConfig.imageDir + "shot.jpg", "");
                shareDialog.setLifeCircle(true);
                shareDialog.show();
                // The view shot of compassLayout is taken 100 ms after the dialog is shown, on a
                // new Handler bound to the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShareUtils.saveViewShot(compassLayout, false);
                    }
                }, 100);
            }
        });

        godView[0] = (CompassGodView) findViewById(R.id.iv_cai);
        godView[1] = (CompassGodView) findViewById(R.id.iv_xi);
        godView[2] = (CompassGodView) findViewById(R.id.iv_fu);
        godView[3] = (CompassGodView) findViewById(R.id.iv_yang);
        godView[4] = (CompassGodView) findViewById(R.id.iv_yin);
        godView[0].setOnClickListener(this);
        godView[1].setOnClickListener(this);
        godView[2].setOnClickListener(this);
        godView[3].setOnClickListener(this);
        godView[4].setOnClickListener(this);

        directionText = (TextView) findViewById(R.id.tv_god_dirct);
        descText = (TextView) findViewById(R.id.tv_desc);
        CommonUtils.setRoundBackground(descText, CommonUtils.dip2px(activity, 1.0F), getResources().getColor(R.color.color_FFD79F), getResources().getColor(R.color.color_FFD79F), getResources().getColor(R.color.trans),
                getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 4.0F));

        // Must hold at least five entries, because showGodInfo reads it at indexes 0 to 4.
        godTexts = getResources().getStringArray(R.array.compass_god_text);

        // After 100 ms the god at index 0 is selected as if clicked, so the texts and highlight
        // are filled before any user input; by then godTexts and both text views are set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onClick(godView[0]);
            }
        }, 100);

        CommonUtils.applyThemeStyle(backBtn, this);
        CommonUtils.applyThemeStyle(shareBtn, this);
        CommonUtils.applyThemeStyle((TextView) findViewById(R.id.tv_title), this);
    }

    private void loadLunarDate() {
        int year = getIntent().getIntExtra("year", 0);
        int month = getIntent().getIntExtra("month", 0);
        int date = getIntent().getIntExtra("date", 0);
        // A missing extra reads as 0, so if any of the three is absent lunarDate stays empty and
        // the share text starts with 财神方位 alone.
        if (year != 0 && month != 0 && date != 0) {
            lunarDate = CommonUtils.formatDate(activity, year, month, date, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TYPE_ORIENTATION delivers azimuth, pitch and roll in degrees in values[0], values[1] and
        // values[2], which onSensorChanged reads in that order.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        StatisticsUtils.logEvent("page_view", -11203, 4, 0, "", "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compassView.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The azimuth is rounded to whole degrees and negated. The wrap checks below move the
        // target by 360 so the step goes the short way round: with heading 0 and azimuth 350 the
        // target is -350, which is more than 180 below 0, so it becomes 10.
        float newHeading = -Math.round(event.values[0]);
        if (heading != newHeading) {
            //处理角度越界
            if (newHeading - heading > 180) {
                newHeading -= 360;
            } else if (newHeading - heading < -180) {
                newHeading += 360;
            }

            //角度变动不超过1时，忽略
            if (Math.abs(newHeading - heading) > 1.0f) {
                // For a jump under 100 degrees the heading moves only part of the way. direction
                // is always 1 or -1, so the interpolation input is 0.3, and AccelerateInterpolator
                // returns 0.3 squared, which is 0.09. In the example above, heading becomes 0 +
                // 0.09 × 10 = 0.9. A jump of 100 or more snaps straight to 360 minus the raw
                // azimuth.
                if (Math.abs(newHeading - heading) < 100) {
                    float change = newHeading - heading;
                    float direction = change > .0f ? 1.0f : -1.0f;
                    heading = normalizeAngle(heading + interpolator.getInterpolation(Math.abs(direction) > 1.0f ? 0.4f : 0.3f) * change);
                } else {
                    heading = 360 - event.values[0];
                }
                compassView.updateHeading(heading);
            }
        }

        // Pitch and roll use the same wrap and 0.09 step as the heading, each on its own field;
        // angleChanged becomes true if either moves by more than 1 degree.
        boolean angleChanged = false;
        float p = event.values[1];
        float r = event.values[2];
        if (pitch != p) {
            float d = p;
            if (d - pitch > 180) {
                d -= 360;
            } else if (d - pitch < -180) {
                d += 360;
            }
            //角度变动不超过1时，忽略
            if (Math.abs(d - pitch) > 1.0f) {
                float change = d - pitch;
                float direction = change > .0f ? 1.0f : -1.0f;
                pitch = normalizeAngle(pitch + interpolator.getInterpolation(Math.abs(direction) > 1.0f ? 0.4f : 0.3f) * change);
                angleChanged = true;
            }
        }

        if (roll != r) {
            float d = r;
            if (d - roll > 180) {
                d -= 360;
            } else if (d - roll < -180) {
                d += 360;
            }
            //角度变动不超过1时，忽略
            if (Math.abs(d - roll) > 1.0f) {
                float change = d - roll;
                float direction = change > .0f ? 1.0f : -1.0f;
                roll = normalizeAngle(roll + interpolator.getInterpolation(Math.abs(direction) > 1.0f ? 0.4f : 0.3f) * change);
                angleChanged = true;
            }
        }

        if (angleChanged) {
            // The raw p and r from this event are passed here, not the smoothed pitch and roll
            // fields.
            compassView.updateTilt(p, r);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void handlerMessage(Message msg) {

    }

    private float normalizeAngle(float newHeading) {
        // Adding 720 before the modulo keeps the result from 0 up to 360 for any input from -720
        // upward; for example, -10 gives 710 % 360 = 350.
        return (newHeading + 360 * 2) % 360;
    }

    @Override
    public void onClick(View v) {
        // The view id picks the index that showGodInfo and highlightGod share; any other id
        // matches no case and does nothing.
        switch (v.getId()) {
            case R.id.iv_cai:
                showGodInfo(0);
                break;
            case R.id.iv_xi:
                showGodInfo(1);
                break;
            case R.id.iv_fu:
                showGodInfo(2);
                break;
            case R.id.iv_yang:
                showGodInfo(3);
                break;
            case R.id.iv_yin:
                showGodInfo(4);
                break;
        }
    }

    /**
     * Each index pairs a string resource label with the Chinese key passed to both getDirection
     * and selectGod; an index outside 0 to 4 returns before any view changes.
     */
    private void showGodInfo(int index) {
        StringBuilder direction = new StringBuilder();
        String godName;
        if (index == 0) {
            direction.append(getString(R.string.caishen)).append("方位:").append(compassView.getDirection("财神"));
            godName = "财神";
        } else if (index == 1) {
            direction.append(getString(R.string.xishen)).append("方位:").append(compassView.getDirection("喜神"));
            godName = "喜神";
        } else if (index == 2) {
            direction.append(getString(R.string.fushen)).append("方位:").append(compassView.getDirection("福神"));
            godName = "福神";
        } else if (index == 3) {
            direction.append(getString(R.string.yanggui)).append("方位:").append(compassView.getDirection("阳贵"));
            godName = "阳贵";
        } else if (index == 4) {
            direction.append(getString(R.string.yingui)).append("方位:").append(compassView.getDirection("阴贵"));
            godName = "阴贵";
        } else {
            return;
        }

        directionText.setText(direction.toString());
        descText.setText(godTexts[index]);
        compassView.selectGod(godName);

        highlightGod(index);
    }

    private void highlightGod(int index) {
        // Exactly one of the five views gets the selected colors and the rest get the normal ones,
        // so a new selection clears the old one; postInvalidate then asks each view to redraw.
        for (int i = 0; i < 5; i++) {
            if (index == i) {
                godView[i].setRingColor(getResources().getColor(R.color.color_bb3718));
                godView[i].setCircleContentColor(getResources().getColor(R.color.color_df5432));
                godView[i].setTextColor(getResources().getColor(R.color.white));
            } else {
                godView[i].setRingColor(getResources().getColor(R.color.color_ec9e48));
                godView[i].setCircleContentColor(getResources().getColor(R.color.color_fef6ed));
                godView[i].setTextColor(getResources().getColor(R.color.color_aa5f0d));
            }
            godView[i].postInvalidate();
        }
    }
}
