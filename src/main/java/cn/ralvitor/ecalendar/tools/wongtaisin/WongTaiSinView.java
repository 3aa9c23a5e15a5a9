package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;

import java.util.Random;

/**
 * The lot-drawing panel of 黄大仙灵签: the stick tube, what the lot is asked about (事业, 姻缘,
 * 健康, 财富; chosen in a popup panel) and the hint to shake the phone. A shake (or a tap on the
 * tube) shakes the tube, draws one of the sticks of the huangdaxianqian table, stores it in the
 * lot history (DBManager.saveSignRecord) and opens ResultActivity for it (request code 2000).
 */
public class WongTaiSinView implements View.OnClickListener {
    public static final int REQUEST_RESULT = 2000;
    /** Topic order of selectStatus, as ResultActivity reads it. */
    private static final String[] TOPICS = {"事业", "姻缘", "健康", "财富"};
    private static final long SHAKE_MILLIS = 800;

    private final Activity activity;
    private final LinearLayout rootView;
    private final TextView tubeView, hintText, topicText;
    private final LinearLayout popupView;
    private final CheckBox[] topicChecks = new CheckBox[TOPICS.length];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private boolean drawing;
    private boolean popupVisible;
    private int stickCount = -1;

    public WongTaiSinView(Activity activity) {
        this.activity = activity;
        int pad = CommonUtils.dip2px(activity, 15);
        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setPadding(pad, pad, pad, pad);
        // the page under the themed title bar: white, to the bottom, so the brown texts read
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        topicText = new TextView(activity);
        topicText.setTextColor(Color.rgb(0xA9, 0x69, 0x2D));
        topicText.setPadding(pad, pad / 2, pad, pad / 2);
        topicText.setOnClickListener(this);
        rootView.addView(topicText);

        popupView = new LinearLayout(activity);
        popupView.setOrientation(LinearLayout.VERTICAL);
        popupView.setVisibility(View.GONE);
        for (int i = 0; i < TOPICS.length; i++) {
            topicChecks[i] = new CheckBox(activity);
            topicChecks[i].setText(TOPICS[i]);
            popupView.addView(topicChecks[i]);
        }
        TextView ok = new TextView(activity);
        ok.setText("确定");
        ok.setPadding(pad, pad / 2, pad, pad / 2);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopupVisible(false);
            }
        });
        popupView.addView(ok);
        rootView.addView(popupView);

        tubeView = new TextView(activity);
        tubeView.setText("签");
        tubeView.setTextSize(48);
        tubeView.setGravity(Gravity.CENTER);
        tubeView.setTextColor(Color.WHITE);
        tubeView.setBackgroundColor(Color.rgb(0xA9, 0x69, 0x2D));
        int tube = CommonUtils.dip2px(activity, 120);
        tubeView.setOnClickListener(this);
        rootView.addView(tubeView, new LinearLayout.LayoutParams(tube, tube * 3 / 2));

        hintText = new TextView(activity);
        hintText.setPadding(pad, pad, pad, pad);
        hintText.setGravity(Gravity.CENTER);
        rootView.addView(hintText);
        refresh();
    }

    public View getView() {
        return rootView;
    }

    public View getPopupView() {
        return popupView;
    }

    public void setPopupVisible(boolean visible) {
        popupVisible = visible;
        popupView.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateTopicText();
    }

    @Override
    public void onClick(View v) {
        if (v == tubeView) {
            onShake();
        } else if (v == topicText) {
            setPopupVisible(!popupVisible);
        }
    }

    /** A shake draws a lot, unless a draw is already running or the topic panel is open. */
    public void onShake() {
        if (drawing || popupVisible) {
            return;
        }
        final int qianId = drawStick();
        if (qianId <= 0) {
            hintText.setText("签文数据暂不可用");
            return;
        }
        drawing = true;
        hintText.setText("正在求签……");
        RotateAnimation shake = new RotateAnimation(-8f, 8f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1f);
        shake.setDuration(100);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount((int) (SHAKE_MILLIS / 100) - 1);
        tubeView.startAnimation(shake);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    showResult(qianId);
                }
            }
        }, SHAKE_MILLIS);
    }

    public void onResume() {
        drawing = false;
    }

    /** Back from the result: ready for the next lot, topics cleared. */
    public void refresh() {
        drawing = false;
        for (CheckBox check : topicChecks) {
            check.setChecked(false);
        }
        setPopupVisible(false);
        hintText.setText("默念所求之事，摇动手机（或点击签筒）求签");
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        tubeView.clearAnimation();
    }

    private void updateTopicText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < TOPICS.length; i++) {
            if (topicChecks[i].isChecked()) {
                sb.append(sb.length() > 0 ? "、" : "").append(TOPICS[i]);
            }
        }
        topicText.setText(sb.length() > 0 ? "所求：" + sb : "点此选择所求之事");
    }

    /** A random stick id among those in the table (ids 1..n). */
    private int drawStick() {
        if (stickCount < 0) {
            stickCount = countSticks();
        }
        return stickCount <= 0 ? 0 : 1 + random.nextInt(stickCount);
    }

    private int countSticks() {
        AlmanacDatabase db = AlmanacDatabase.getInstance(activity);
        int n = 0;
        while (n < 100) {
            Cursor c = db.getDaXianQianCursor(String.valueOf(n + 1));
            boolean found = c != null && c.moveToFirst();
            if (c != null) {
                c.close();
            }
            if (!found) {
                break;
            }
            n++;
        }
        return n;
    }

    private void showResult(int qianId) {
        long now = System.currentTimeMillis();
        boolean[] selectStatus = new boolean[TOPICS.length];
        for (int i = 0; i < TOPICS.length; i++) {
            selectStatus[i] = topicChecks[i].isChecked();
        }
        saveRecord(qianId, now);
        tubeView.clearAnimation();
        hintText.setText("");
        Intent intent = new Intent(activity, ResultActivity.class);
        intent.putExtra("qianId", qianId);
        intent.putExtra("selectStatus", selectStatus);
        intent.putExtra("time", now);
        intent.putExtra("title", activity.getIntent().getStringExtra("title"));
        intent.putExtra("is_need_share", 1);
        activity.startActivityForResult(intent, REQUEST_RESULT);
    }

    private void saveRecord(int qianId, long timestamp) {
        Cursor c = AlmanacDatabase.getInstance(activity).getDaXianQianCursor(String.valueOf(qianId));
        try {
            if (c != null && c.moveToFirst()) {
                SignRecord record = new SignRecord();
                record.qianId = qianId;
                record.qianNum = c.getString(2);
                record.xiongji = c.getString(3);
                record.timestamp = timestamp;
                DBManager.getInstance(activity).saveSignRecord(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
