package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.DataBackup;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CalendarDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Account and data: the note lock, a backup of the records made now, and the backups found on
 * this device (the current one and those that older versions left), each opening
 * BackUpDetailsActivity with its "version" to look at and restore.
 */
public class AccountAndDataActivity extends EFragmentActivity implements View.OnClickListener {

    private LinearLayout rootLayout;
    private LinearLayout backupListLayout;
    private TextView lockRow;
    private TextView backupRow;
    private TextView backupTimeText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("账号与数据");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 30, 0, 30);
        title.setTextColor(Color.WHITE);
        rootLayout.addView(title);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        scrollView.addView(content);
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        lockRow = addRow(content, "记事本手势密码");
        backupRow = addRow(content, "立即备份到本机");
        backupTimeText = addNote(content, "");
        addNote(content, "从备份恢复");
        backupListLayout = new LinearLayout(this);
        backupListLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(backupListLayout);
        setContentView(rootLayout);
        setTheme(rootLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBackupTime();
        listBackups();
    }

    private TextView addRow(LinearLayout parent, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        row.setPadding(40, 36, 40, 36);
        row.setOnClickListener(this);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView addNote(LinearLayout parent, String text) {
        TextView note = new TextView(this);
        note.setText(text);
        note.setTextSize(13);
        note.setTextColor(Color.GRAY);
        note.setPadding(40, 12, 40, 12);
        parent.addView(note, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return note;
    }

    private void showBackupTime() {
        File file = new File(AppConfig.dataDir + DataBackup.tableDataFileName);
        if (file.exists()) {
            backupTimeText.setText("上次备份：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified())));
        } else {
            backupTimeText.setText("还没有备份");
        }
    }

    /** One row for each backup version whose files or old tables are on this device. */
    private void listBackups() {
        backupListLayout.removeAllViews();
        CalendarDatabase database = CalendarDatabase.getInstance(this);
        if (exists(DataBackup.tableDataFileName) || exists(DataBackup.noteGroupFileName)) {
            addBackupRow(600, "当前版本的本机备份");
        }
        if (exists("ecalendarTableData340.txt") || exists("ecalendarNoteGroup340.txt")) {
            addBackupRow(340, "3.4.0 版的备份");
        }
        if (hasRows(database.queryFestivals330()) || hasRows(database.queryTasks330())
                || hasRows(database.queryNoteBooks330()) || exists("ecalendarFestival.txt")
                || exists("ecalendarTask.txt") || exists("ecalendarNoteBook.txt")) {
            addBackupRow(330, "3.3.0 版的数据");
        }
        if (hasRows(database.queryFestivals()) || exists("festivalAndTask.txt")) {
            addBackupRow(300, "3.0.0 版的数据");
        }
        if (hasRows(database.queryLegacyFestivals()) || hasRows(database.queryLegacyTasks())) {
            addBackupRow(212, "2.1.2 版的数据");
        }
        if (backupListLayout.getChildCount() == 0) {
            addNote(backupListLayout, "没有找到可恢复的备份");
        }
    }

    private void addBackupRow(final int version, String text) {
        TextView row = addRow(backupListLayout, text);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountAndDataActivity.this, BackUpDetailsActivity.class);
                intent.putExtra("version", version);
                startActivity(intent);
            }
        });
    }

    private static boolean exists(String name) {
        return new File(AppConfig.dataDir + name).exists();
    }

    private static boolean hasRows(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        boolean rows = cursor.getCount() > 0;
        cursor.close();
        return rows;
    }

    @Override
    public void onClick(View v) {
        if (v == lockRow) {
            startActivity(new Intent(this, NoteBookLockedActivity.class));
        } else if (v == backupRow) {
            backupRow.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean ok = new DataBackup(AccountAndDataActivity.this).backupData(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            backupRow.setEnabled(true);
                            CommonUtils.showToast(AccountAndDataActivity.this, ok ? "备份成功" : "备份失败");
                            showBackupTime();
                            listBackups();
                        }
                    });
                }
            }).start();
        }
    }
}
