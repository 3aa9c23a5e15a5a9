/*
 * Builds a form in code. Each Add click turns the name and the picked date into a
 * FestivalItemBean, inserts it with DBManager and notifies RefreshManager. It then appends a line
 * to the added list and clears the name for the next entry. The count of saved entries decides
 * whether Done returns RESULT_OK. The lunar checkbox changes only how the date is stored: the
 * picker is always read as a solar date and converted when the box is checked.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.settings.ImportBirthdayActivity;

/**
 * Adds several birthdays one after another: a name and a day (the picker is solar; "农历" keeps
 * the day as a lunar date), reminded on the day and one day before. Lists what was added; the
 * contacts' birthdays can be imported too.
 */
public class BirthdayQuickAddActivity extends Activity {
    private EditText nameEdit;
    private DatePicker datePicker;
    private CheckBox lunarBox;
    private TextView addedView;
    /**
     * Number of successful saves in this session. Any value above 0 makes the result RESULT_OK.
     */
    private int added = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(this);
        nameEdit.setHint("姓名，如：妈妈");
        root.addView(nameEdit);
        lunarBox = new CheckBox(this);
        lunarBox.setText("农历生日");
        root.addView(lunarBox);
        datePicker = new DatePicker(this);
        root.addView(datePicker);
        Button add = new Button(this);
        add.setText("添加");
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBirthday();
            }
        });
        root.addView(add);
        Button importButton = new Button(this);
        importButton.setText("从通讯录导入");
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import screen runs on its own, and its saves are not counted in added.
                startActivity(new Intent(BirthdayQuickAddActivity.this, ImportBirthdayActivity.class));
            }
        });
        root.addView(importButton);
        addedView = new TextView(this);
        root.addView(addedView);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(added > 0 ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        root.addView(done);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /** Saves the birthday in the form; a name is needed. Returns its id, or -1. */
    public long addBirthday() {
        // The name is trimmed, so a name of only spaces is rejected like an empty one.
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            CommonUtils.showToast(this, "请输入姓名");
            return -1;
        }
        int y = datePicker.getYear();
        // DatePicker months are 0-based, so m is 1 to 12 from here on.
        int m = datePicker.getMonth() + 1;
        int d = datePicker.getDayOfMonth();
        FestivalItemBean bean = new FestivalItemBean();
        // These are fixed field values shared by every entry this screen saves. shour 9 agrees
        // with the 9:00 used for time below.
        bean.lineType = 2;
        bean.subCatId = 1003;
        bean.catId = 1003;
        bean.title = name;
        bean.cycle = 1;
        bean.isRing = 2;
        bean.shour = 9;
        bean.flag = 5;
        bean.isSyn = 0;
        if (lunarBox.isChecked()) {
            // Converts the picked solar day. Elements 0, 1 and 2 of the result are stored as the
            // year, month and day, with isNormal 0.
            long[] l = new CnNongLiManager().calGongliToNongli(y, m, d);
            bean.isNormal = 0;
            bean.year = (int) l[0];
            bean.month = (int) l[1];
            bean.date = (int) l[2];
        } else {
            bean.isNormal = 1;
            bean.year = y;
            bean.month = m;
            bean.date = d;
        }
        DataFestival4BirBean data = new DataFestival4BirBean();
        // Two reminder offsets in seconds: 0 and 86400, one day earlier.
        data.advances = new long[]{0, 86400};
        bean.birthdayData = data;
        // birthdayData is assigned before getDataStr is called to build data.
        bean.data = bean.getDataStr();
        Calendar c = Calendar.getInstance();
        // time is always the picked solar day at 9:00:00 local time, even for a lunar entry. The
        // milliseconds keep their current value, because this Calendar.set overload does not clear
        // them.
        c.set(y, m - 1, d, 9, 0, 0);
        bean.time = c.getTimeInMillis();
        bean.updateTime = System.currentTimeMillis();
        long id = DBManager.getInstance(this).insertSchedule(bean);
        // The row id returned by insertSchedule is narrowed to int for the bean and for the change
        // notice.
        bean.id = (int) id;
        RefreshManager.getInstance(this).notifyChange(bean.id, bean.flag, bean.lineType, bean.subCatId);
        added++;
        // Lunar entries are shown through the lunar month and day name tables, which are indexed
        // from 0, so the stored month and date must be 1-based.
        addedView.append(name + "  " + (bean.isNormal == 1 ? m + "月" + d + "日" : "农历" + CnNongLiManager.lunarMonth[bean.month - 1]
                + CnNongLiManager.lunarDate[bean.date - 1]) + "\n");
        nameEdit.setText("");
        return id;
    }
}
