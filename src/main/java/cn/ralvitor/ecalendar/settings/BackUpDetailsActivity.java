/*
 * Lists the records in one backup and restores them when asked. onCreate reads the backup version
 * from the intent, and loadByVersion picks a reader for it. Each reader appends CalendarEvent rows
 * to eventList and GroupBean rows to groupList, from database cursors or from text files holding
 * one JSON object per line. Versions 300 and 330 fall back from the database to the files. The
 * handler binds or refreshes the list adapter, shows a progress dialog, and after
 * DataBackup.restoreVersion returns on a worker thread, reports the count and closes the screen.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.GroupBean;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.DataBackup;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.CalendarDatabase;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackUpDetailsActivity extends EFragmentActivity implements View.OnClickListener {
	/**
	 * Message code that binds or refreshes the list, kept apart from 0 (show the progress dialog)
	 * and 1 (restore finished); being a final constant lets it serve as a case label.
	 */
	public final int refreshWhat = 4;
	private LinearLayout rootLayout;
	private ETIconButtonTextView backButton;
	private TextView restoreButton;

	private ListView backupListView;
	/**
	 * Set once in onCreate from the "version" extra, and 0 when the extra is absent. The same
	 * value picks the reader in loadByVersion and is handed to restoreVersion in startRestore.
	 */
	private int backupVersion = 0;
	/**
	 * Created only by message 0, then dismissed by message 1 or by onDestroy.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays null until the first refresh message; later refresh messages only notify it.
	 */
	private BackUpAdapter listAdapter;
	/**
	 * Shared by every reader and the adapter; readers only append, and loadByVersion runs once per
	 * onCreate.
	 */
	private ArrayList<CalendarEvent> eventList = new ArrayList<>();
	private ArrayList<GroupBean> groupList = new ArrayList<>();
	private DataBackup backupHelper;

	/**
	 * Built with no Looper argument while the activity is constructed, so it runs on the main
	 * thread; this lets the restore thread post results that then touch views safely.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Once the activity is finishing, all messages are dropped, so no dialog is shown and
			// no adapter is touched after finish.
			if (!BackUpDetailsActivity.this.isFinishing()) {
				switch (msg.what) {
				case 0:
					progressDialog = new ProgressDialog(BackUpDetailsActivity.this);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMessage("正在恢复数据...");
					progressDialog.show();
					break;
				case 1:
					// The dismiss relies on message 0 having built the dialog; startRestore queues
					// 0 before starting the thread, so 0 is always handled first.
					progressDialog.dismiss();
					// arg1 carries the count returned by restoreVersion; a refresh runs only when
					// at least one record came back.
					if (msg.arg1 > 0){
						RefreshManager.getInstance(BackUpDetailsActivity.this).refreshAll();
						if(backupHelper.hasSpecialCategory){
							backupHelper.hasSpecialCategory = false;
						}
					}
					// The count is shown even when it is zero, and the screen closes whatever the
					// result.
					CommonUtils.showToast(BackUpDetailsActivity.this, "恢复" + msg.arg1 + "条数据");
					finish();
					break;

				case refreshWhat:
					if (null == listAdapter) {
						listAdapter = new BackUpAdapter(eventList, BackUpDetailsActivity.this);
						backupListView.setAdapter(listAdapter);
					} else {
						listAdapter.notifyDataSetChanged();
					}
					break;

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backupdetail);
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_backupAndRecovery_back);
		restoreButton = (TextView) findViewById(R.id.button1);
		backupListView = (ListView) findViewById(R.id.lv_backUpData);
		backButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		// Called once the views exist, because it receives the root layout.
		setTheme(rootLayout);
		// Built before loading and before any click can reach startRestore, which needs it.
		backupHelper = new DataBackup(this);
		// Without the extra the version is 0, so nothing is loaded and the list binds empty.
		backupVersion = getIntent().getIntExtra("version", 0);
		// Loading runs here on the main thread; only the restore itself moves to another thread.
		loadByVersion(backupVersion);
		CommonUtils.applyFont(backButton, this);
		CommonUtils.applyFont((TextView)findViewById(R.id.tv_title), this);
		CommonUtils.applyFont(restoreButton, this);
	}

	/**
	 * 按备份版本读取数据，数据库中没有数据时改读文本文件
	 */
	private void loadByVersion(int mVersion) {
		// Versions 0 and any value not listed load nothing, but still fall through to the refresh
		// message below.
		switch (mVersion) {
		default:
			break;
		case 330:
			 // The text files are read only when the database reader returns false, meaning none
			 // of its three cursors had a row.
			 if (!loadDatabaseVersion330()){
			 loadTextFilesVersion330();
			 }
			break;
		case 0:
			break;
		case 300:
			 // loadFromDatabase returns true only when it found festival rows. If it found notes
			 // or groups but no festivals, those rows stay in the lists, and the text-file rows
			 // are added after them.
			 if (!loadFromDatabase()){
				 loadLegacyTextFiles();
			 }
			break;
		case 212:
			 // The result is ignored, so this version never falls back to files.
			 loadLegacyDatabase();
			break;
		case 340:
			loadTableFilesVersion340();
			break;
		case 600:
			loadTableFilesVersion600();
			break;
		}
		// The message is queued rather than run directly, so the adapter is bound after onCreate
		// returns, with whatever the reader appended.
		messageHandler.sendEmptyMessage(refreshWhat);
	}

	/**
	 * 从数据库读取节日、记事和分组，只有读到节日时返回 true
	 */
	private boolean loadFromDatabase() {
		// Becomes true only after the festival loop; notes and groups do not change it.
		boolean ret = false;
		CalendarDatabase database = CalendarDatabase.getInstance(this);
		Cursor cursor = database.queryFestivals();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Column 10 picks the row shape. A 0 gives lineType 2 with a category from column
				// 6. Any other value gives lineType 3 with a date JSON in data.
				int rawType = cursor.getInt(10);
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.title = cursor.getString(5);
				bean.note = "";
				bean.isRing = 1;
				// A 0 in column 4 maps to isNormal 1, and any other value to 0.
				bean.isNormal = cursor.getInt(4) == 0 ? 1 : 0;
				bean.syear = cursor.getInt(1);
				bean.smonth = cursor.getInt(2);
				bean.sdate = cursor.getInt(3);
				bean.shour = cursor.getInt(8);
				bean.sminute = cursor.getInt(9);
				bean.cycle = cursor.getInt(7);
				// Cycle values of 3 and above are reset to 0, so 5 becomes 0 while 2 stays 2.
				if (bean.cycle >= 3)
					bean.cycle = 0;
				bean.cycleWeek = 0;
				if (rawType == 0) {
					bean.lineType = 2;
					int type = cursor.getInt(6);
					// Example: type 2 gives 1003, type 3 gives 1004, and anything else, such as 1,
					// gives 1005.
					if (type == 2)
						bean.subCatId = 1003;
					else if (type == 3)
						bean.subCatId = 1004;
					else
						bean.subCatId = 1005;
					bean.data = "";
				} else {
					bean.lineType = 3;
					bean.subCatId = 1000;
					try {
						// If buildDateJson throws, the bean is still added, and data keeps
						// whatever value the new bean began with.
						bean.data = buildDateJson(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute)+"";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				eventList.add(bean);
			} while (cursor.moveToNext());
			ret = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		// Notes take their text from column 1 and a millisecond timestamp from column 4.
		cursor = database.queryNotes();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.lineType = 1;
				bean.note = cursor.getString(1);
				bean.note = cursor.getString(1);
				bean.title = "";
				bean.catId = -1;
				bean.isRing = 0;
				bean.isNormal = 1;
				// Date works in the device's time zone; getYear counts from 1900 and getMonth from
				// 0. So a timestamp in March 2013 gives getYear 113 and getMonth 2, stored as 2013
				// and 3.
				Date d = new Date(cursor.getLong(4));
				bean.syear = d.getYear() + 1900;
				bean.smonth = d.getMonth() + 1;
				bean.sdate = d.getDate();
				bean.shour = d.getHours();
				bean.sminute = d.getMinutes();
				bean.cycle = 0;
				bean.cycleWeek = 0;
				bean.data = "";
				eventList.add(bean);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// Only the name comes from the cursor. Every group gets fixed account fields and the load
		// time as its time.
		cursor = database.queryNoteGroups();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				GroupBean group = new GroupBean();
				group.accountType = 1;
				group.groupId = 0;
				group.account = "";
				group.name = cursor.getString(1);
				group.image = "1";
				group.time = System.currentTimeMillis();
				groupList.add(group);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return ret;
	}

	/**
	 * 从文本文件读取节日、记事和分组，有任一文件存在时返回 true
	 */
	private boolean loadLegacyTextFiles() {
		boolean ret = false;
		File file;
		BufferedReader reader;
		String strLine;
		JSONObject jsonObject;
		file = new File(AppConfig.dataDir + "festivalAndTask.txt");
		// Existence alone makes the result true, even when the file is empty or cannot be read.
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				// Each line is parsed on its own, so a bad line is skipped by the inner catch,
				// while an I/O error ends this file through the outer catch.
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						// A missing rawType counts as 0, so the line is treated as the lineType 2
						// shape.
						int rawType = 0;
						if (jsonObject.has("rawType"))
							rawType = jsonObject.getInt("rawType");
						CalendarEvent bean = new CalendarEvent();
						bean.id = -1;
						bean.title = jsonObject.has("festivalName") ? jsonObject.getString("festivalName") : "";
						bean.note = "";
						bean.isRing = 1;
						int normalOrChina = 0;
						if (jsonObject.has("normalOrChina"))
							normalOrChina = jsonObject.getInt("normalOrChina");
						bean.isNormal = normalOrChina == 0 ? 1 : 0;
						// Missing date or time keys fall back to fixed values. A line with only
						// festivalName gets year 2012, month 4, date 13 and 10:00.
						bean.syear = jsonObject.has("year") ? jsonObject.getInt("year") : 2012;
						bean.smonth = jsonObject.has("month") ? jsonObject.getInt("month") : 4;
						bean.sdate = jsonObject.has("date") ? jsonObject.getInt("date") : 13;
						bean.shour = jsonObject.has("hour") ? jsonObject.getInt("hour") : 10;
						bean.sminute = jsonObject.has("minute") ? jsonObject.getInt("minute") : 0;
						bean.cycle = jsonObject.has("festivalCycle") ? jsonObject.getInt("festivalCycle") : 0;
						if (bean.cycle >= 3)
							bean.cycle = 0;
						bean.cycleWeek = 0;
						if (rawType == 0) {
							bean.lineType = 2;
							// A missing type defaults to 4, which maps to subCatId 1005.
							int type = jsonObject.has("type") ? jsonObject.getInt("type") : 4;
							if (type == 2)
								bean.subCatId = 1003;
							else if (type == 3)
								bean.subCatId = 1004;
							else
								bean.subCatId = 1005;
							bean.data = "";
						} else {
							bean.lineType = 3;
							bean.subCatId = 1000;
							// Lines with a non-zero rawType are forced to isNormal 1, whatever
							// normalOrChina said.
							bean.isNormal = 1;

							// Here a JSONException from buildDateJson drops the whole line through
							// the per-line catch, unlike the database reader, which keeps the
							// bean.
							bean.data = buildDateJson(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute)+"";
						}
						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		file = new File(AppConfig.dataDir + "noteContent.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						CalendarEvent bean = new CalendarEvent();
						bean.id = -1;
						bean.lineType = 1;
						bean.note = jsonObject.has("content") ? jsonObject.getString("content") : "";
						bean.note = bean.note;
						bean.title = "";
						bean.catId = -1;
						bean.isRing = 0;
						bean.isNormal = 1;
						// A missing date stamps the note with the current time.
						long time = jsonObject.has("date") ? jsonObject.getLong("date") : System.currentTimeMillis();
						Date d = new Date(time);
						bean.syear = d.getYear() + 1900;
						bean.smonth = d.getMonth() + 1;
						bean.sdate = d.getDate();
						bean.shour = d.getHours();
						bean.sminute = d.getMinutes();
						bean.cycle = 0;
						bean.cycleWeek = 0;
						bean.data = "";
						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Groups keep only groupName; the other fields get the same fixed values as the database
		// path.
		file = new File(AppConfig.dataDir + "noteGroup.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						GroupBean group = new GroupBean();
						group.accountType = 1;
						group.groupId = 0;
						group.account = "";
						group.name = jsonObject.has("groupName") ? jsonObject.getString("groupName") : "";
						group.image = "1";
						group.time = System.currentTimeMillis();
						groupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// True when at least one of the three files exists.
		return ret;
	}

	/**
	 * 从旧版数据库读取节日、任务、记事和分组
	 */
	private boolean loadLegacyDatabase() {
		boolean ret = false;
		CalendarDatabase database = CalendarDatabase.getInstance(this);
		Cursor cursor = database.queryLegacyFestivals();
		// On a fresh cursor moveToNext moves from before-first to the first row, so it does the
		// same job as moveToFirst here.
		if (cursor != null && cursor.moveToNext()) {
			do {
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.lineType = 2;
				bean.title = cursor.getString(5);
				bean.note = "";
				bean.subCatId = 1005;
				bean.isRing = 1;
				// A non-zero column 1 means the month and day are read from columns 1 and 2, with
				// isNormal 1. Otherwise they come from columns 3 and 4, with isNormal 0.
				if (cursor.getInt(1) != 0) {
					bean.isNormal = 1;
					// Legacy festivals carry no year or time, so every row gets 2010, 10:00 and
					// cycle 1.
					bean.syear = 2010;
					bean.smonth = cursor.getInt(1);
					bean.sdate = cursor.getInt(2);
					bean.shour = 10;
					bean.sminute = 0;
				} else {
					bean.isNormal = 0;
					bean.syear = 2010;
					bean.smonth = cursor.getInt(3);
					bean.sdate = cursor.getInt(4);
					bean.shour = 10;
					bean.sminute = 0;
				}
				bean.cycle = 1;
				bean.cycleWeek = 0;
				bean.data = "";
				eventList.add(bean);
			} while (cursor.moveToNext());
			ret = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		// Tasks read date and time from columns 1 to 5 and the title from column 6.
		cursor = database.queryLegacyTasks();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.lineType = 3;
				bean.title = cursor.getString(6);
				bean.note = "";
				bean.subCatId = 1000;
				bean.isRing = 1;
				bean.isNormal = 1;
				bean.syear = cursor.getInt(1);
				bean.smonth = cursor.getInt(2);
				bean.sdate = cursor.getInt(3);
				bean.shour = cursor.getInt(4);
				bean.sminute = cursor.getInt(5);
				bean.cycle = 0;
				bean.cycleWeek = 0;
				try {
					bean.data = buildDateJson(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute)+"";
				} catch (JSONException e) {
					e.printStackTrace();
				}
				eventList.add(bean);
			} while (cursor.moveToNext());
			ret = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		// Notes here are built as CalendarEventBean, which eventList accepts as a CalendarEvent.
		// They use one reused Calendar instead of Date.
		cursor = database.queryNotes();
		if (cursor != null && cursor.moveToFirst()) {
			Calendar c = Calendar.getInstance();
			do {
				CalendarEventBean bean = new CalendarEventBean();
				bean.id = -1;
				bean.lineType = 1;
				bean.note = cursor.getString(1);
				bean.note = cursor.getString(1);
				bean.title = "";
				bean.catId = -1;
				bean.isRing = 0;
				bean.isNormal = 1;
				// Calendar uses the device time zone, and MONTH counts from 0, hence the +1.
				c.setTimeInMillis(cursor.getLong(4));
				bean.syear = c.get(Calendar.YEAR);
				bean.smonth = c.get(Calendar.MONTH) + 1;
				bean.sdate = c.get(Calendar.DAY_OF_MONTH);
				bean.shour = c.get(Calendar.HOUR_OF_DAY);
				bean.sminute = c.get(Calendar.MINUTE);
				bean.cycle = 0;
				bean.cycleWeek = 0;
				bean.data = "";
				eventList.add(bean);
			} while (cursor.moveToNext());
			ret = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		cursor = database.queryNoteGroups();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				GroupBean group = new GroupBean();
				group.accountType = 1;
				group.groupId = 0;
				group.account = "";
				group.name = cursor.getString(1);
				group.image = "1";
				group.time = System.currentTimeMillis();
				groupList.add(group);
			} while (cursor.moveToNext());
			ret = true;
		}
		if (cursor != null) {
			cursor.close();
		}

		// True when any of the four cursors had a row, but loadByVersion ignores this result.
		return ret;
	}

	/**
	 * 生成 {"nDate": {year, month, date, hour, minute}} 格式的字符串
	 */
	private String buildDateJson(int year, int month, int date, int hour, int minute) throws JSONException {
		// Example: (2013, 3, 5, 8, 30) gives a string like
		// {"nDate":{"year":2013,"month":3,"date":5,"hour":8,"minute":30}}, with key order set by
		// JSONObject.
		JSONObject date_json= new JSONObject();
		date_json.put("year", year);
		date_json.put("month", month);
		date_json.put("date", date);
		date_json.put("hour", hour);
		date_json.put("minute", minute);
		
		// Concatenating with "" turns the outer object into its JSON text.
		return new JSONObject().put("nDate", date_json)+"";
	}
	
	/**
	 * 从数据库读取事件、任务和记事，版本号为330
	 */
	private boolean loadDatabaseVersion330() {
		boolean ret = false;
		CalendarDatabase database = CalendarDatabase.getInstance(this);
		// The result turns true as soon as any of the three cursors has a row, so
		// loadTextFilesVersion330 runs only when all three are empty.
		Cursor cursor = database.queryEvents330();
		if (cursor != null && cursor.moveToFirst()) {
			ret = true;
			do {
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.lineType = 2;
				bean.title = cursor.getString(5);
				bean.note = "";
				// Column 19 maps to subCatId the same way as before: 2 to 1003, 3 to 1004, and the
				// rest to 1005.
				int type = cursor.getInt(19);
				if (type == 2)
					bean.subCatId = 1003;
				else if (type == 3)
					bean.subCatId = 1004;
				else
					bean.subCatId = 1005;
				bean.isRing = 1;
				bean.isNormal = cursor.getInt(16) == 0 ? 1 : 0;
				bean.syear = cursor.getInt(6);
				bean.smonth = cursor.getInt(7);
				bean.sdate = cursor.getInt(8);
				bean.shour = cursor.getInt(9);
				bean.sminute = cursor.getInt(10);
				// Unlike the version 300 path, cycle is not clamped here, and cycleWeek comes from
				// column 18.
				bean.cycle = cursor.getInt(17);
				bean.cycleWeek = cursor.getInt(18);
				bean.data = "";
				eventList.add(bean);
				// Every event and task title read from the database goes to saveTitle; the
				// text-file fallback makes no such call.
				CommonUtils.saveTitle(bean.title);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// Tasks take the title from column 4, the date and time from columns 5 to 9, the cycle
		// from 20 and 21, and isRing from 22.
		cursor = database.queryEvents330Tasks();
		if (cursor != null && cursor.moveToFirst()) {
			ret = true;
			do {
				CalendarEvent bean = new CalendarEvent();
				bean.id = -1;
				bean.lineType = 3;
				bean.title = cursor.getString(4);
				bean.note = "";
				bean.subCatId = 1000;
				bean.isRing = cursor.getInt(22);
				bean.isNormal = 1;
				bean.syear = cursor.getInt(5);
				bean.smonth = cursor.getInt(6);
				bean.sdate = cursor.getInt(7);
				bean.shour = cursor.getInt(8);
				bean.sminute = cursor.getInt(9);
				bean.cycle = cursor.getInt(20);
				bean.cycleWeek = cursor.getInt(21);
				try {
					bean.data = buildDateJson(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute)+"";
				} catch (JSONException e) {
					e.printStackTrace();
				}
				eventList.add(bean);
				CommonUtils.saveTitle(bean.title);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// Notes read their text from column 4 and their date from columns 6 to 10. The per-row
		// catch takes any Exception, so one bad row is skipped and the loop goes on.
		cursor = database.queryEvents330Notes();
		if (cursor != null && cursor.moveToFirst()) {
			ret = true;
			do {
				try {
					CalendarEvent bean = new CalendarEvent();
					bean.id = -1;
					bean.lineType = 1;
					bean.note = cursor.getString(4);
					bean.note = cursor.getString(4);
					bean.title = "";
					bean.catId = -1;
					bean.isRing = 0;
					bean.isNormal = 1;
					bean.syear = cursor.getInt(6);
					bean.smonth = cursor.getInt(7);
					bean.sdate = cursor.getInt(8);
					bean.shour = cursor.getInt(9);
					bean.sminute = cursor.getInt(10);
					bean.cycle = 0;
					bean.cycleWeek = 0;
					eventList.add(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return ret;
	}

	/**
	 * 同数据库方式
	 */
	private boolean loadTextFilesVersion330() {
		// The JSON keys are column indexes written as strings, matching the cursor layout in
		// loadDatabaseVersion330. A missing key makes getInt or getString throw, so the whole line
		// is skipped.
		boolean ret = false;
		File file;
		BufferedReader reader;
		String strLine;
		JSONObject jsonObject;
		file = new File(AppConfig.dataDir + "ecalendarFestival.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						CalendarEvent bean = new CalendarEvent();
						bean.id = -1;
						bean.lineType = 2;
						// Title under "5" and type under "19", the same columns the database
						// reader uses.
						bean.title = jsonObject.getString("5");
						bean.note = "";
						int type = jsonObject.getInt("19");
						if (type == 2)
							bean.subCatId = 1003;
						else if (type == 3)
							bean.subCatId = 1004;
						else
							bean.subCatId = 1005;
						bean.isRing = 1;
						bean.isNormal = jsonObject.getInt("16") == 0 ? 1 : 0;
						bean.syear = jsonObject.getInt("6");
						bean.smonth = jsonObject.getInt("7");
						bean.sdate = jsonObject.getInt("8");
						bean.shour = jsonObject.getInt("9");
						bean.sminute = jsonObject.getInt("10");
						bean.cycle = jsonObject.getInt("17");
						bean.cycleWeek = jsonObject.getInt("18");
						bean.data = "";
						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Task lines read the title under "4", isRing under "22" and the cycle under "20" and
		// "21". A buildDateJson failure drops the line.
		file = new File(AppConfig.dataDir + "ecalendarTask.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						CalendarEvent bean = new CalendarEvent();
						bean.id = -1;
						bean.lineType = 3;
						bean.title = jsonObject.getString("4");
						bean.note = "";
						bean.subCatId = 1000;
						bean.isRing = jsonObject.getInt("22");
						bean.isNormal = 1;
						bean.syear = jsonObject.getInt("5");
						bean.smonth = jsonObject.getInt("6");
						bean.sdate = jsonObject.getInt("7");
						bean.shour = jsonObject.getInt("8");
						bean.sminute = jsonObject.getInt("9");
						bean.cycle = jsonObject.getInt("20");
						bean.cycleWeek = jsonObject.getInt("21");

						bean.data = buildDateJson(bean.syear, bean.smonth, bean.sdate, bean.shour, bean.sminute)+"";

						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Note lines take their text under "4" and the date under "6" to "10"; data is not set.
		file = new File(AppConfig.dataDir + "ecalendarNoteBook.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						CalendarEvent bean = new CalendarEvent();
						bean.id = -1;
						bean.lineType = 1;
						bean.note = jsonObject.getString("4");
						bean.note = jsonObject.getString("4");
						bean.title = "";
						bean.catId = -1;
						bean.isRing = 0;
						bean.isNormal = 1;
						bean.syear = jsonObject.getInt("6");
						bean.smonth = jsonObject.getInt("7");
						bean.sdate = jsonObject.getInt("8");
						bean.shour = jsonObject.getInt("9");
						bean.sminute = jsonObject.getInt("10");
						bean.cycle = 0;
						bean.cycleWeek = 0;
						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Unlike older formats, groups keep their stored id, account type, group id, image and
		// time. Only key "1" is optional, and the account defaults to an empty string.
		file = new File(AppConfig.dataDir + "ecalendarNoteGroup.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						GroupBean group = new GroupBean();
						group.id = jsonObject.getInt("0");
						group.account = jsonObject.has("1") ? jsonObject.getString("1") : "";
						group.accountType = jsonObject.getInt("2");
						group.groupId = jsonObject.getInt("3");
						group.name = jsonObject.getString("4");
						group.image = jsonObject.getString("5");
						group.time = jsonObject.getLong("6");
						groupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	/**
	 * TableData 方式恢复，版本号为340
	 */
	private boolean loadTableFilesVersion340() {
		boolean ret = false;
		File file;
		BufferedReader reader;
		String strLine;
		JSONObject jsonObject;
		// Each line holds a record keyed by field name. Every key read below is required, so one
		// missing key skips the line.
		file = new File(AppConfig.dataDir + "ecalendarTableData340.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						// The bean object comes from CalendarBeanFactory.create, given the line's
						// lineType and catId.
						CalendarEvent bean = CalendarBeanFactory.create(jsonObject.getInt("lineType"),
								jsonObject.getInt("catId"));
						bean.id = jsonObject.getInt("id");
						bean.lineType = jsonObject.getInt("lineType");
						bean.title = jsonObject.getString("title");
						bean.note = jsonObject.getString("note");
						bean.isRing = jsonObject.getInt("isRing");
						bean.isNormal = jsonObject.getInt("isNormal");
						bean.syear = jsonObject.getInt("syear");
						bean.smonth = jsonObject.getInt("smonth");
						bean.sdate = jsonObject.getInt("sdate");
						bean.shour = jsonObject.getInt("shour");
						bean.sminute = jsonObject.getInt("sminute");
						bean.cycle = jsonObject.getInt("cycle");
						bean.cycleWeek = jsonObject.getInt("cycleWeek");
						bean.data = jsonObject.getString("data");
						// For lineType other than 1, catId is copied into subCatId. For lineType 1
						// the bean is cast to CalendarEventBean, so the factory must return that
						// type for notes; otherwise the cast exception ends this file through the
						// outer catch.
						if(bean.lineType != 1){
							bean.subCatId =  jsonObject.getInt("catId");
						}else {
							((CalendarEventBean)bean).prepareTitle();
						}
						eventList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		// Groups take id, labelName, image and time; the account fields keep whatever the new
		// GroupBean started with.
		file = new File(AppConfig.dataDir + "ecalendarNoteGroup340.txt");
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						GroupBean group = new GroupBean();
						group.id = jsonObject.getInt("id");
						group.name = jsonObject.getString("labelName");
						group.image = jsonObject.getString("image");
						group.time = jsonObject.getLong("time");
						groupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	/**
	 * TableData 方式恢复，版本号为600
	 */
	private boolean loadTableFilesVersion600() {
		boolean ret = false;
		File file;
		BufferedReader reader;
		String strLine;
		JSONObject jsonObject;
		// The file names come from DataBackup's constants, not from literals like the older
		// readers.
		file = new File(AppConfig.dataDir + DataBackup.tableDataFileName);
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						// The factory is given sub_catid here, where version 340 passed catId.
						CalendarEvent bean = CalendarBeanFactory.create(jsonObject.getInt("lineType"),
								jsonObject.getInt("sub_catid"));
						bean.id = jsonObject.getInt("id");
						bean.lineType = jsonObject.getInt("lineType");
						bean.title = jsonObject.getString("title");
						bean.note = jsonObject.getString("note");
						bean.catId = jsonObject.getInt("catId");
						bean.isRing = jsonObject.getInt("isRing");
						bean.isNormal = jsonObject.getInt("isNormal");
						bean.syear = jsonObject.getInt("syear");
						bean.smonth = jsonObject.getInt("smonth");
						bean.sdate = jsonObject.getInt("sdate");
						bean.shour = jsonObject.getInt("shour");
						bean.sminute = jsonObject.getInt("sminute");
						bean.cycle = jsonObject.getInt("cycle");
						bean.cycleWeek = jsonObject.getInt("cycleWeek");
						bean.data = jsonObject.getString("data");
						// otherData and time are also required, so lines without them are skipped.
						bean.otherData = jsonObject.getString("otherData");
						bean.time = jsonObject.getLong("time");
						bean.subCatId =  jsonObject.getInt("sub_catid");
						// The bean is added before prepareTitle, so the list holds the same object
						// the call updates.
						eventList.add(bean);

						if(bean.lineType == 1){
							((CalendarEventBean)bean).prepareTitle();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Group lines share the version 340 layout.
		file = new File(AppConfig.dataDir + DataBackup.noteGroupFileName);
		if (file.exists()) {
			ret = true;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while ((strLine = reader.readLine()) != null) {
					try {
						jsonObject = new JSONObject(strLine);
						GroupBean group = new GroupBean();
						group.id = jsonObject.getInt("id");
						group.name = jsonObject.getString("labelName");
						group.image = jsonObject.getString("image");
						group.time = jsonObject.getLong("time");
						groupList.add(group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	private void startRestore() {
		// Message 0 is queued before the thread starts, so the dialog exists before message 1 can
		// dismiss it.
		messageHandler.sendEmptyMessage(0);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// restoreVersion runs off the main thread with the version chosen in onCreate; its
				// count goes back in arg1.
				int resultCount = backupHelper.restoreVersion(backupVersion);
				Message restoreMsg = new Message();
				restoreMsg.arg1 = resultCount;
				restoreMsg.what = 1;
				// Sending through messageHandler moves the result back to the main thread.
				messageHandler.sendMessage(restoreMsg);
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it is not left attached to a destroyed window when the
		// screen closes mid-restore.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Closes the screen without restoring; a restore thread that is already running keeps
		// going, and its result message is dropped because the activity is finishing.
		if (v == backButton) {
			finish();
		}
		// The first tap starts the restore thread and disables the button until the screen closes.
		if (v == restoreButton) {
			restoreButton.setEnabled(false);
			startRestore();
		}
	}
}
