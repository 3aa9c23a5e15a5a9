package cn.ralvitor.ecalendar.settings.skin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Personalise the calendar: the theme (preset colours and online skins, month page style) in
 * ThemeSettingFragment; with "type" 0 also a picture of one's own behind the main screens.
 * A change is put in force at once (colours, pictures) and the main screen redraws on its return.
 */
public class DiySkinActivity extends EFragmentActivity implements ThemeSettingFragment.OnThemeChangedListener {
    private static final int REQUEST_PICK_PICTURE = 1;
    private static final int CONTAINER_ID = 0x7f0a7e01;

    private LinearLayout rootLayout;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", -1);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleText = new TextView(this);
        titleText.setText(type == 0 ? "个性背景" : "主题皮肤");
        titleText.setTextSize(18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 30, 0, 30);
        titleText.setTextColor(android.graphics.Color.WHITE);
        rootLayout.addView(titleText);
        if (type == 0) {
            Button pickButton = new Button(this);
            pickButton.setText("从相册选择背景图片");
            pickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    try {
                        startActivityForResult(intent, REQUEST_PICK_PICTURE);
                    } catch (Exception e) {
                        CommonUtils.showToast(DiySkinActivity.this, "没有可用的相册");
                    }
                }
            });
            rootLayout.addView(pickButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        container.setBackgroundColor(android.graphics.Color.WHITE);
        rootLayout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(rootLayout);
        setTheme(rootLayout);
        if (savedInstanceState == null) {
            ThemeSettingFragment fragment = new ThemeSettingFragment();
            fragment.setListener(this);
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commit();
        } else {
            for (android.support.v4.app.Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof ThemeSettingFragment) {
                    ((ThemeSettingFragment) f).setListener(this);
                }
            }
        }
    }

    /** A theme was chosen: its colours and pictures take effect everywhere. */
    @Override
    public void onThemeChanged() {
        SkinLoader.load(getApplicationContext());
        MainActivity.skinChanged = true;
        titleText.setTextColor(android.graphics.Color.WHITE);
        setTheme(rootLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (saveCustomBackground(data.getData())) {
                ApplicationManager.getInstance().setBackground(null, 0);
                MainActivity.skinChanged = true;
                CommonUtils.showToast(this, "背景已更换");
            } else {
                CommonUtils.showToast(this, "图片读取失败");
            }
        }
    }

    private boolean saveCustomBackground(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return false;
            }
            File file = new File(AppConfig.customBgPath);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
