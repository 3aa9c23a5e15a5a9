package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;

/**
 * Imports the birthdays kept in the phone's contacts as solar birthday items (1003, yearly, a
 * reminder on the day and one day before). A contact whose name already has a birthday is
 * skipped. Reports the count and returns RESULT_OK when at least one was added.
 */
public class ImportBirthdayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        setContentView(text);
        int count = importBirthdays();
        text.setText(count > 0 ? "已导入" + count + "个生日" : "没有可导入的生日");
        Toast.makeText(getApplicationContext(), text.getText(), Toast.LENGTH_SHORT).show();
        setResult(count > 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /** Returns how many birthdays were added. */
    public int importBirthdays() {
        int count = 0;
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE},
                    ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                            String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)}, null);
            DBManager db = DBManager.getInstance(this);
            while (c != null && c.moveToNext()) {
                String name = c.getString(0);
                int[] ymd = parse(c.getString(1));
                if (TextUtils.isEmpty(name) || ymd == null || exists(db, name)) {
                    continue;
                }
                FestivalItemBean bean = new FestivalItemBean();
                bean.lineType = 2;
                bean.subCatId = 1003;
                bean.catId = 1003;
                bean.title = name;
                bean.isNormal = 1;
                bean.year = ymd[0];
                bean.month = ymd[1];
                bean.date = ymd[2];
                bean.shour = 9;
                bean.cycle = 1;
                bean.isRing = 2;
                bean.flag = 5;
                bean.isSyn = 0;
                DataFestival4BirBean data = new DataFestival4BirBean();
                data.advances = new long[]{0, 86400};
                bean.birthdayData = data;
                bean.data = bean.getDataStr();
                Calendar cal = Calendar.getInstance();
                cal.set(ymd[0] == 0 ? cal.get(Calendar.YEAR) : ymd[0], ymd[1] - 1, ymd[2], 9, 0, 0);
                bean.time = cal.getTimeInMillis();
                bean.nyear = cal.get(Calendar.YEAR);
                bean.nmonth = ymd[1];
                bean.ndate = ymd[2];
                bean.nhour = 9;
                bean.updateTime = System.currentTimeMillis();
                bean.id = (int) db.insertSchedule(bean);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count > 0) {
            RefreshManager.getInstance(this).notifyChange(-1, 5, 2, 1003);
        }
        return count;
    }

    private boolean exists(DBManager db, String name) {
        Cursor c = null;
        try {
            c = db.queryBySubCatId(1003);
            while (c != null && c.moveToNext()) {
                int i = c.getColumnIndex("title");
                if (i >= 0 && name.equals(c.getString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /** "1990-05-20" or "--05-20" (no year, given as year 0). */
    static int[] parse(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            if (date.startsWith("--")) {
                String[] p = date.substring(2).split("-");
                return new int[]{0, Integer.parseInt(p[0]), Integer.parseInt(p[1].substring(0, 2))};
            }
            String[] p = date.split("-");
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2].substring(0, 2))};
        } catch (Exception e) {
            return null;
        }
    }
}
