/*
 * Keeps one SQLite database for the calendar app behind a process-wide singleton and offers
 * insert, update, delete and query methods for each of its tables. getInstance must run first: it
 * builds the instance, whose constructor creates the nested SQLiteOpenHelper, and it opens the
 * writable handle that every other method reads from a static field. Static nested classes hold
 * table names, column arrays and CREATE statements; onCreate runs those statements, and onUpgrade
 * adds missing columns, reruns onCreate and converts old rows. Many writes to the main calendar
 * table call notifyDataChanged, which pushes "changed" to the Observable observers, and the
 * Cursor-returning methods hand back an open cursor (or null on some failures) that the caller
 * must close. A trailing block of one-line methods forwards calls under other names.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.CategoryBean2;
import cn.ralvitor.ecalendar.bean.GroupBean;
import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.bean.SyncItemBean;
import cn.ralvitor.ecalendar.bean.UploadImageBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.AlarmsReceiver;
import cn.ralvitor.ecalendar.service.NoticesReceiver;
import cn.ralvitor.ecalendar.tools.pubnotice.model.NoticeTimeSettings;
import cn.ralvitor.ecalendar.tools.pubnotice.model.PublicNoticeEntry;
import cn.ralvitor.ecalendar.tools.pubnotice.model.PublicNoticeItem;
import cn.ralvitor.ecalendar.tools.pubnotice.model.PublicNoticeList;
import cn.ralvitor.ecalendar.tools.wongtaisin.SignRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending Observable lets screens register with addObserver and be told of calendar changes;
 * notifyDataChanged is the only place that fires them, always with the argument string "changed".
 */
public class DBManager extends Observable{

	/**
	 * The one shared instance, created by getInstance and reset to null by close;
	 * notifyDataChanged reads this field rather than this, so notifications go to the observers of
	 * whatever instance is current.
	 */
	private static DBManager instance = null;
	private Context context;
	/**
	 * Static writable handle used by every method here; it stays null until getInstance opens it.
	 * close() closes it but leaves the reference in place, and the next getInstance call, finding
	 * instance null, overwrites it with a fresh handle.
	 */
	private static SQLiteDatabase database = null;
	/**
	 * Created once per instance by the private constructor; getInstance asks it for the writable
	 * database, which is when SQLiteOpenHelper runs onCreate or onUpgrade.
	 */
	private static DatabaseHelper dbHelper = null;


	/**
	 * One-time row conversion that onUpgrade runs for databases older than version 30, after the
	 * ALTER statements have added sub_catid and update_time and after onCreate. The first UPDATE
	 * touches rows with lineType above 1 or equal to 0: it copies catId into sub_catid and then
	 * sets catId to -1, so a lineType 3 row with catId 1003 ends with sub_catid 1003 and catId -1,
	 * while lineType 1 rows keep their catId. The second UPDATE seeds update_time from time on
	 * every row with lineType above -1.
	 */
	public void convertDataFormat(SQLiteDatabase db) {
		long now = System.currentTimeMillis();
		StringBuilder conversionQuery = new StringBuilder();
		// 更新所有笔记的分类id
		conversionQuery.append("UPDATE ").append(TableDataColumns.tableName)
		.append(" SET ").append(TableDataColumns.sub_catid).append("=").append(TableDataColumns.catId)
		.append(",").append(TableDataColumns.catId).append("=-1")
		.append(" WHERE ").append(TableDataColumns.lineType)
		.append(">1 OR ").append(TableDataColumns.lineType).append("=0;");
		// Both assignments in the SET clause read the row's old values, so sub_catid receives the
		// catId that existed before this statement set it to -1.
		db.execSQL(conversionQuery.toString());
		// Empties the builder so the second statement is not appended to the first one's text.
		conversionQuery.setLength(0);

		// 使用老的事项发生时间更新当前事项的最新状态修改时间
		conversionQuery.append("UPDATE ").append(TableDataColumns.tableName)
		.append(" SET ").append(TableDataColumns.update_time).append("=").append(TableDataColumns.time)
		.append(" WHERE ").append(TableDataColumns.lineType).append(">-1").append(";");
		db.execSQL(conversionQuery.toString());

		// Logs the elapsed milliseconds for both statements together.
		CommonUtils.log("6.0转换数据格式耗时：" + (System.currentTimeMillis() - now));
	}
	
	/**
	 * Recomputes the time column, the millisecond value used for sorting, from each row's start
	 * fields. It reads every row except sub_catid 998 or 999 and rows whose otherData starts with
	 * the preLoadData_ pattern, builds the pairs in memory, closes the cursor, and only then
	 * writes them back in one transaction. onUpgrade starts it on a background thread when the old
	 * version is exactly 30.
	 */
	public void updateLunarTimes(SQLiteDatabase db) {
		Cursor cursor = db.query(TableDataColumns.tableName, TableDataColumns.dateColumns,
				"sub_catid!=? and sub_catid!=? AND otherData NOT LIKE 'preLoadData_%'", new String[] { "998", "999" }, null, null, null);
		// One Calendar is reused for every row; set() replaces year through second but not
		// MILLISECOND, so each computed time carries the sub-second part of the moment getInstance
		// ran.
		Calendar calendar = Calendar.getInstance();
		CnNongLiManager cnNongLiManager = new CnNongLiManager();
		// Results are buffered so all reads finish before any update, keeping the read cursor and
		// the writes apart.
		ArrayList<IdTimePair> itemList = new ArrayList<DBManager.IdTimePair>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor.getColumnIndex(TableDataColumns.id));
					int syear = cursor.getInt(cursor.getColumnIndex(TableDataColumns.syear));
					int smonth = cursor.getInt(cursor.getColumnIndex(TableDataColumns.smonth));
					int sdate = cursor.getInt(cursor.getColumnIndex(TableDataColumns.sdate));
					// Rows lacking any part of the start date are skipped; continue inside a
					// do-while still evaluates moveToNext, so the loop advances to the next row
					// rather than repeating this one.
					if (syear == 0 || smonth == 0 || sdate == 0) {
						continue;
					}
					int shour = cursor.getInt(cursor.getColumnIndex(TableDataColumns.shour));
					int sminute = cursor.getInt(cursor.getColumnIndex(TableDataColumns.sminute));
					boolean isNormal = cursor.getInt(cursor.getColumnIndex(TableDataColumns.isNormal)) == 1;
					// isNormal 1 rows are used as stored; Calendar months are zero-based, so
					// 2015/3/8 08:30 becomes set(2015, 2, 8, 8, 30, 0).
					if (isNormal) {
						calendar.set(syear, smonth - 1, sdate, shour, sminute, 0);
					} else {
						// Other rows go through nongliToGongli, and the returned array's indices
						// 0, 1 and 2 are used as year, one-based month and day, with the same
						// minus-one month shift.
						long[] solar = cnNongLiManager.nongliToGongli(syear, smonth, sdate, false);
						calendar.set((int) solar[0], (int) solar[1] - 1, (int) solar[2], shour, sminute, 0);
					}

					long tx = calendar.getTimeInMillis();
					itemList.add(new IdTimePair(id, tx));
				} while (cursor.moveToNext());
			}
			cursor.close();
			// Skips the transaction entirely when no row qualified, including when the cursor was
			// empty.
			if (itemList.size() != 0) {
				// All updates commit together; setTransactionSuccessful must precede
				// endTransaction or SQLite rolls every one of them back.
				db.beginTransaction();
				for (IdTimePair pair : itemList) {
					ContentValues values = new ContentValues();
					values.put(TableDataColumns.time, pair.time);
					// Each row is matched by its primary key, so every pair updates at most one
					// row.
					db.update(TableDataColumns.tableName, values, TableDataColumns.id + " = ? ", new String[] { "" + pair.id });
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		// Releases the buffered pairs; the list is local, so this only drops references early.
		itemList.clear();
	}

	/**
	 * Holds a row id and its freshly computed time between updateLunarTimes' read pass and its
	 * write pass.
	 */
	private class IdTimePair {
		public int id;
		public long time;

		public IdTimePair(int id, long time) {
			super();
			this.id = id;
			this.time = time;
		}
	}

	/**
	 * 删除旧版本遗留的表
	 */
	public void dropOldTables() {
		// Does nothing until getInstance has opened the static handle; IF EXISTS makes each
		// statement harmless on a database that never had the table, so the method can be called
		// repeatedly.
		if (database != null) {
			database.execSQL("DROP TABLE IF EXISTS festival");
			database.execSQL("DROP TABLE IF EXISTS task");
			database.execSQL("DROP TABLE IF EXISTS noteContent");
			database.execSQL("DROP TABLE IF EXISTS noteGroup");
			
			database.execSQL("DROP TABLE IF EXISTS MyFestivals");
			
			database.execSQL("DROP TABLE IF EXISTS ecalendarFestival");
			database.execSQL("DROP TABLE IF EXISTS ecalendarTask");
			database.execSQL("DROP TABLE IF EXISTS ecalendarNoteBook");
		}
	}

	/**
	 * Inner, not static, so its onUpgrade can call the enclosing instance's convertDataFormat and
	 * updateLunarTimes on the database being upgraded.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		static final String dbName = "eCalendar.db";
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next
		 * open. The highest gate in onUpgrade is 43, so an upgrade from 43 to 46 only gets the
		 * onCreate pass that follows the gates.
		 */
		static final int dbVersion = 46;

		DatabaseHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}

		/**
		 * Every statement uses IF NOT EXISTS, so onUpgrade can rerun this to add tables new since
		 * the old version without touching existing ones; for the same reason a new column on an
		 * existing table needs an ALTER in onUpgrade. The main table and weather statements are
		 * literals repeated in onUpgrade's fallbacks, so a change must be made to every copy. The
		 * insert trigger runs after each row insert and sets isSyn 1 and flag 5 on every row whose
		 * otherData matches preLoadData_%, not just the new row; in LIKE, _ matches any single
		 * character.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建天气缓存表结构
			db.execSQL("create table if not exists EcalendarWeatherCache(id integer primary key autoincrement, IdKey text not null , cityName text, content text not null,date long not null ,location integer default 0 ,sort integer default -1);");

			// 创建日历表结构
			db.execSQL("create table if not exists ecalendarTableData (id integer primary key autoincrement, sid text, flag integer,"
					+ " isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,"
					+ "ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,"
					+ "nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,"
					+ "cycleweek integer,data text,otherData text,time long,sub_catid integer,format_versioncode integer default 38"
					+ ",update_time long,star integer default 0);");
			// 创建笔记本分组表
			db.execSQL(NoteBookGroupTable.createTableSQL);

			// 创建上传图片表
			db.execSQL(UploadImageTable.createTableSQL);

			// 创建延迟分享表
			db.execSQL(DelayedShareTable.createTableSQL);

			// 创建日历备份数据表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + BackupTable.tableName
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,is_group INTEGER,data TEXT, time LONG);");
			
			//创建更多工具列表
			db.execSQL(MoreToolsTable.createTableSQL);
			
			//创建消息列表
			db.execSQL(MessageList.createTableSQL);
			//创建工具查看缓存信息列表
			db.execSQL(ToolsViewHistoryTable.createTableSQL);
			
			//创建广告data表
			db.execSQL(AdTableDataColumns.createTableSQL);
			//创建我的消息表
			db.execSQL(MyMessageTable.createTableSQL);
			// Tables for life threads, public notices, traces, span data and sign records, each
			// from its nested class's statement.
			db.execSQL(LifeThreadTable.createTableSQL);
			db.execSQL(PublicNoticeTable.createTableSql);
			db.execSQL(TraceListTable.createTableSQL);
			db.execSQL(SpanListTable.createTableSQL);
			db.execSQL(WongTaiSinTable.createTableSQL);
			
			// Splash timestamps, collections and read awards; the order among these CREATE
			// statements does not matter because none refers to another.
			db.execSQL(SplashColumns.createTableSQL);
			db.execSQL(CollectColumns.createTableSQL);
			db.execSQL(ReadAwardTable.createTableSQL);
			
			// 添加预加载数据插入触发器
			db.execSQL("CREATE TRIGGER IF NOT EXISTS preloaddata_insert AFTER INSERT ON " + TableDataColumns.tableName + " FOR EACH ROW BEGIN UPDATE " + TableDataColumns.tableName
					+ " SET isSyn=1,flag=5 WHERE otherData LIKE 'preLoadData_%'; END");
			// When an update sets isSyn to anything but 1 on a row whose old otherData matches
			// preLoadData_%, this trigger puts back isSyn 1, flag 5 and the old otherData, so
			// those rows never appear as unsynced to the isSyn=0 queries below.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS preloaddata_update AFTER UPDATE OF " + TableDataColumns.isSyn + " ON " + TableDataColumns.tableName + " FOR EACH ROW BEGIN UPDATE "
					+ TableDataColumns.tableName + " SET isSyn=1,flag=5,otherData=OLD.otherData" + " WHERE id = OLD.id AND NEW.isSyn != 1 AND OLD.otherData LIKE 'preLoadData_%'; END");
		}

		/**
		 * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
		 * downgrade; opening a file with a higher version keeps its schema as it is and only the
		 * version number is rewritten.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		/**
		 * Version gates use "less than", so an upgrade runs every gate above the old version in
		 * order; from 35, for example, the gates for 36, 38, 40, the three for 42 and 43 all run.
		 * Each batch of ALTERs sits in a try, and on SQLException falls back to the table's CREATE
		 * IF NOT EXISTS, which only takes effect when the table is absent. Once one ALTER in a try
		 * throws, the remaining ALTERs in that same try are skipped.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 30) {
				try {
					// Adds the notebook group columns at positions 7 to 10 of
					// NoteBookGroupColumns, with defaults 0, none, 1 and 1 matching
					// createTableSQL.
					db.execSQL("ALTER TABLE " + NoteBookGroupTable.tableName + " ADD COLUMN " + NoteBookGroupColumns.columns[7] + " INTEGER " + "DEFAULT 0;");
					db.execSQL("ALTER TABLE " + NoteBookGroupTable.tableName + " ADD COLUMN " + NoteBookGroupColumns.columns[8] + " TEXT;");
					db.execSQL("ALTER TABLE " + NoteBookGroupTable.tableName + " ADD COLUMN " + NoteBookGroupColumns.columns[9] + " INTEGER " + "DEFAULT 1;");
					db.execSQL("ALTER TABLE " + NoteBookGroupTable.tableName + " ADD COLUMN " + NoteBookGroupColumns.columns[10] + " INTEGER " + "DEFAULT 1;");
				} catch (SQLException e) {
					e.printStackTrace();
					// Reached when the table did not exist; the CREATE then builds it with every
					// column, including the ones the ALTERs meant to add.
					db.execSQL(NoteBookGroupTable.createTableSQL);
				}
				try {
					// Adds sub_catid, format_versioncode and update_time to the main table;
					// convertDataFormat, run later in this method, depends on the first and last
					// of these.
					db.execSQL("ALTER TABLE " + TableDataColumns.tableName + " ADD COLUMN " + TableDataColumns.sub_catid + " INTEGER " + "DEFAULT -1;");
					db.execSQL("ALTER TABLE " + TableDataColumns.tableName + " ADD COLUMN " + TableDataColumns.format_versioncode + " INTEGER " + "DEFAULT 38;");
					db.execSQL("ALTER TABLE " + TableDataColumns.tableName + " ADD COLUMN " + TableDataColumns.update_time + " LONG;");
				} catch (SQLException e) {
					e.printStackTrace();
					// Same CREATE literal as onCreate's, so a missing main table is built with the
					// full current schema.
					db.execSQL("create table if not exists ecalendarTableData (id integer primary key autoincrement, sid text, flag integer,"
							+ " isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,"
							+ "ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,"
							+ "nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,"
							+ "cycleweek integer,data text,otherData text,time long,sub_catid integer,format_versioncode integer default 38"
							+ ",update_time long,star integer default 0);");
				}
			}

			if (oldVersion < 32) {
				try {
					// The ad table's sub_catid starts at -1 on existing rows.
					db.execSQL("ALTER TABLE " + AdTableDataColumns.tableName + " ADD COLUMN " + AdTableDataColumns.sub_catid + " INTEGER " + "DEFAULT -1;");
				} catch (SQLException e) {
					db.execSQL(AdTableDataColumns.createTableSQL);
					e.printStackTrace();
				}
			}

			if (oldVersion < 33) {
				try {
					// Push window columns default to 0 and msg_id to NULL on rows that already
					// exist.
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.push_stime + " long " + "DEFAULT 0;");
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.push_etime + " long " + "DEFAULT 0;");
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.is_notice + " INTEGER " + "DEFAULT 0;");
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.msg_id + " text ;");
				} catch (SQLException e) {
					db.execSQL(MessageList.createTableSQL);
					e.printStackTrace();
				}
			}
			if (oldVersion < 35) {
				try {
					// A database upgraded here gets tag DEFAULT 0, while a fresh install gets
					// DEFAULT 1 from MessageList.createTableSQL, so untagged rows differ between
					// the two paths.
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.tag + " INTEGER " + "DEFAULT 0;");
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.umeng_message_content + " text ;");
				} catch (SQLException e) {
					db.execSQL(MessageList.createTableSQL);
					e.printStackTrace();
				}
			}
			
			if (oldVersion < 36) {
				try {
					// task_id arrives as the last Messages column, matching its place at the end
					// of createTableSQL.
					db.execSQL("ALTER TABLE " + MessageList.tableName + " ADD COLUMN " + MessageList.task_id + " text ;");
				} catch (SQLException e) {
					db.execSQL(MessageList.createTableSQL);
					e.printStackTrace();
				}
			}
			
			if (oldVersion < 38) {
				try {
					// Existing weather rows become LOCATION_OTHER (0), meaning none is treated as
					// the current-location city after the upgrade.
					db.execSQL("ALTER TABLE " + WeatherCacheColumns.tableName + " ADD COLUMN " + WeatherCacheColumns.location + " INTEGER " + "DEFAULT 0;");
				} catch (SQLException e) {
					db.execSQL("create table if not exists EcalendarWeatherCache(id integer primary key autoincrement, IdKey text not null , cityName text, content text not null,date long not null ,location integer default 0 ,sort integer default -1);");
					e.printStackTrace();
				}
			}

			if (oldVersion < 40) {
				try {
					// Adds other_data, which saveNoticeItems and saveNoticeEntry always fill with
					// a JSON object string.
					db.execSQL("ALTER TABLE " + PublicNoticeTable.tableName + " ADD COLUMN " + PublicNoticeTable.otherDataColumn + " text ;");
				} catch (SQLException e) {
					db.execSQL(PublicNoticeTable.createTableSql);
					e.printStackTrace();
				}
			}
			
			// Adds the sequence column used by queryNoteBookGroups' ordering; existing groups
			// start at -1.
			if(oldVersion < 42){
				try {
					db.execSQL("ALTER TABLE " + NoteBookGroupTable.tableName + " ADD COLUMN " + NoteBookGroupColumns.columns[11] + " INTEGER " + "DEFAULT -1;");
				} catch (SQLException e) {
					db.execSQL(NoteBookGroupTable.createTableSQL);
					e.printStackTrace();
				}
			}
			// The star column that queryScheduleList sorts on first; old rows start at 0.
			if(oldVersion < 42){
				try {
					db.execSQL("ALTER TABLE " + TableDataColumns.tableName + " ADD COLUMN " + TableDataColumns.star + " INTEGER " + "DEFAULT 0;");
				} catch (SQLException e) {
					db.execSQL("create table if not exists ecalendarTableData (id integer primary key autoincrement, sid text, flag integer,"
							+ " isSyn integer, tx long,lineType integer,title text,note text,catId integer,isRing integer,"
							+ "ring text,isNormal integer,syear integer,smonth integer,sdate integer,shour integer,sminute integer,"
							+ "nyear integer,nmonth integer,ndate integer,nhour integer,nminute integer,advance long,cycle integer,"
							+ "cycleweek integer,data text,otherData text,time long,sub_catid integer,format_versioncode integer default 38"
							+ ",update_time long,star integer default 0);");
					e.printStackTrace();
				}
			}
			// The sort column read by queryAllWeather's ordering; existing cities start at -1 and
			// so list before any city saved with sort 0 or more.
			if(oldVersion < 42){
				try {
					db.execSQL("ALTER TABLE " + WeatherCacheColumns.tableName + " ADD COLUMN " + WeatherCacheColumns.sort + " INTEGER " + "DEFAULT -1;");
				} catch (SQLException e) {
					db.execSQL("create table if not exists EcalendarWeatherCache(id integer primary key autoincrement, IdKey text not null , cityName text, content text not null,date long not null ,location integer default 0 ,sort integer default -1);");
					e.printStackTrace();
				}
			}
			// The empty catch gives this gate no fallback: if MyMessage is missing, the later
			// onCreate call creates it with these columns anyway.
			if(oldVersion < 43){
				try {
					db.execSQL("ALTER TABLE " + MyMessageTable.tableName + " ADD COLUMN " + MyMessageTable.msg_type + " INTEGER ;");
					db.execSQL("ALTER TABLE " + MyMessageTable.tableName + " ADD COLUMN " + MyMessageTable.action_type + " TEXT ;");
					db.execSQL("ALTER TABLE " + MyMessageTable.tableName + " ADD COLUMN " + MyMessageTable.session_id + " TEXT ;");
				} catch (SQLException e) {
				}
			}

			// Creates the tables that did not exist in the old version and installs the two
			// triggers; it must come before convertDataFormat, which relies on the main table's
			// upgraded columns.
			onCreate(db);
			// Only databases below 30 had catId in the old layout, so only they are converted.
			if (oldVersion < 30) {
				convertDataFormat(db);
			}
			// Matches version 30 exactly; an upgrade from below 30 does not reach this branch, so
			// its times come only from convertDataFormat.
			if (oldVersion == 30) {
				// The thread runs after onUpgrade returns, so its work sits outside the upgrade's
				// transaction and overlaps with whatever the app does next on the same handle.
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateLunarTimes(db);
					}
				}).start();
			}
		}
	}

	/**
	 * Description: 获取DBManager的单例
	 * 
	 * @param context
	 * @return DBManager 单例
	 * @throws SQLException
	 */
	public static DBManager getInstance(Context context) throws SQLException {
		// A later call reopens the handle only when the static field is null; the existing
		// dbHelper is reused.
		if (instance != null) {
			if (database == null) {
				// dbHelper is non-null here because the constructor of the existing instance set
				// it.
				database = dbHelper.getWritableDatabase();
			}
		} else {
			// The application context is stored so the singleton does not keep an Activity or
			// Service alive.
			instance = new DBManager(context.getApplicationContext());
			// The first open is where onCreate or onUpgrade runs, so a schema failure surfaces
			// from getInstance as the declared SQLException.
			database = dbHelper.getWritableDatabase();
		}

		return instance;
	}

	/**
	 * Description: 构造函数
	 * 
	 * @param context
	 */
	private DBManager(Context context) {
		// Kept for RefreshManager, AlarmsReceiver and NoticesReceiver calls made from the write
		// methods.
		this.context = context;
		// Replaces the static helper each time a new instance is built, such as after close().
		dbHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Description: 获得Db的实例
	 * 
	 * @return SQLiteDatabase Db的实例
	 */
	public SQLiteDatabase getDatabase() {
		// The shared handle is returned directly, so callers that close it also close it for every
		// method here.
		return database;
	}

	/**
	 * Description: 关闭数据库
	 */
	public void close() {
		// After this, observers registered on the old instance receive nothing from the next
		// instance, and notifyDataChanged throws until getInstance runs again because instance is
		// null.
		database.close();
		dbHelper.close();
		instance = null;
	}

	/**
	 * Weather cache columns: the location flag separates the one current-location row
	 * (LOCATION_TRUE) from saved cities (LOCATION_OTHER), and sort orders the saved cities.
	 */
	public static class WeatherCacheColumns {
		public static final String tableName = "EcalendarWeatherCache";
		public static final String id = "id";
		public static final String idkey = "IdKey";
		public static final String cityName = "cityName";
		public static final String content = "content";
		public static final String date = "date";

		// 判定是否是当前定位city或者城市列表中收藏的城市
		public static final String location = "location";
		public static final String sort = "sort";

		/**
		 * Cursor column indices follow this order for every weather query, so index 3 is content
		 * and index 6 is sort.
		 */
		public static final String[] columns = { id, idkey, cityName, content, date, location, sort };

		/**
		 * LOCATION_TRUE marks the row saveCurrentWeather maintains; saveWeatherCache always writes
		 * LOCATION_OTHER.
		 */
		public static final int LOCATION_TRUE = 1;
		public static final int LOCATION_OTHER = 0;
	}

	public static class TableDataColumns {
		public static final String tableName = "ecalendarTableData";
		public static final String id = "id";// 本地id号
		public static final String sid = "sid";// 服务器网络id号
		public static final String flag = "flag";// 状态标识
		public static final String isSyn = "isSyn";// 是否同步
		public static final String tx = "tx";// 同步专用
		public static final String lineType = "lineType";// 数据类型
		public static final String title = "title";// 标题
		public static final String note = "note";// 内容
		public static final String catId = "catId";// 分类id

		public static final String isRing = "isRing";// 是否铃声

		public static final String ring = "ring";// 铃声路径
		public static final String isNormal = "isNormal";// 是否公历
		public static final String syear = "syear";// 开始年
		public static final String smonth = "smonth";// 开始月
		public static final String sdate = "sdate";// 开始日
		public static final String shour = "shour";// 开始时
		public static final String sminute = "sminute";// 开始分
		public static final String nyear = "nyear";// 下一提醒时间的年
		public static final String nmonth = "nmonth";// 下一提醒时间的月
		public static final String ndate = "ndate";// 下一提醒时间的日
		public static final String nhour = "nhour";// 下一提醒时间的小时
		public static final String nminute = "nminute";// 下一提醒时间的分钟
		public static final String advance = "advance";// 提前量
		public static final String cycle = "cycle";// 循环
		public static final String cycleweek = "cycleweek";// 循环周
		public static final String data = "data";// 数据
		public static final String otherData = "otherData";// 其他数据
		public static final String time = "time";// 发生时间 主要用于数据排序
		public static final String update_time = "update_time";//事项最新状态修改时间
		public static final String sub_catid = "sub_catid";// 子分类id
		public static final String format_versioncode = "format_versioncode";// 用于标识数据的版本号
		public static final String star = "star";
		/**
		 * A 24-column projection without flag, isSyn, tx, lineType, ring, advance, time and star;
		 * only queryRemindSchedules uses it, so those columns are absent from its cursors.
		 */
		public static String[] columns = { id, sid, title, note, catId, isRing, isNormal, syear, smonth, sdate, shour, sminute, nyear, nmonth, ndate, nhour, nminute, cycle, cycleweek, data,
				otherData, sub_catid, format_versioncode,update_time };

		/**
		 * Projection read by updateLunarTimes: the id plus everything needed to rebuild a start
		 * moment.
		 */
		public static String[] dateColumns = { id, isNormal, syear, smonth, sdate, shour, sminute };

		/**
		 * All 32 columns in the same order as the CREATE statement, so index 0 is id and index 31
		 * is star in every cursor built from it.
		 */
		public static String[] reminderColumns = { id, sid, flag, isSyn, tx, lineType, title, note, catId, isRing, ring, isNormal, syear, smonth, sdate, shour, sminute, nyear, nmonth, ndate, nhour,
				nminute, advance, cycle, cycleweek, data, otherData, time, sub_catid, format_versioncode,update_time,star };
	}

	/**
	 * A separate ad table with the calendar columns up to time, plus ad id, start and stop times,
	 * ad version and sub_catid; its id is a plain integer primary key without AUTOINCREMENT.
	 */
	public static class AdTableDataColumns {
		public static final String tableName = "ecalendarTableDataAd";
		public static final String id = "id";// 本地id号
		public static final String sid = "sid";// 服务器网络id号
		public static final String flag = "flag";// 状态标识
		public static final String isSyn = "isSyn";// 是否同步
		public static final String tx = "tx";// 同步专用
		public static final String lineType = "lineType";// 数据类型
		public static final String title = "title";// 标题
		public static final String note = "note";// 内容
		public static final String catId = "catId";// 分类id
		public static final String isRing = "isRing";// 是否铃声
		public static final String ring = "ring";// 铃声路径
		public static final String isNormal = "isNormal";// 是否公历
		public static final String syear = "syear";// 开始年
		public static final String smonth = "smonth";// 开始月
		public static final String sdate = "sdate";// 开始日
		public static final String shour = "shour";// 开始时
		public static final String sminute = "sminute";// 开始分
		public static final String nyear = "nyear";// 下一提醒时间的年
		public static final String nmonth = "nmonth";// 下一提醒时间的月
		public static final String ndate = "ndate";// 下一提醒时间的日
		public static final String nhour = "nhour";// 下一提醒时间的小时
		public static final String nminute = "nminute";// 下一提醒时间的分钟
		public static final String advance = "advance";// 提前量
		public static final String cycle = "cycle";// 循环
		public static final String cycleweek = "cycleweek";// 循环周
		public static final String data = "data";// 数据
		public static final String otherData = "otherData";// 其他数据
		public static final String time = "time";// 发生时间 主要用于数据排序
		public static final String adId = "ad_id";
		public static final String startTime = "startTime";
		public static final String stopTime = "stopTime";
		public static final String adVersion = "adVersion";// 广告版本号
		public static final String sub_catid = "sub_catid";// 子分类id

		/**
		 * Projection of all 33 ad columns in CREATE order, used by queryCycleRemindersByDate and
		 * queryCycleSchedulesByDate.
		 */
		public static String[] columns = { id, sid, flag, isSyn, tx, lineType, title, note, catId, isRing, ring, isNormal, syear, smonth, sdate, shour, sminute, nyear, nmonth, ndate, nhour,
				nminute, advance, cycle, cycleweek, data, otherData, time, adId, startTime, stopTime, adVersion, sub_catid };

		/**
		 * Built once when the class loads from the constants above, so renaming a constant changes
		 * both the schema and every query that uses it.
		 */
		public static final String createTableSQL = "create table if not exists " + tableName + " (" + id + " integer primary key," + sid + " text, " + flag + " integer, " + isSyn + " integer, " + tx
				+ " long," + lineType + " integer," + title + " text," + note + " text," + catId + " integer," + isRing + " integer," + ring + " text," + isNormal + " integer," + syear + " integer,"
				+ smonth + " integer," + sdate + " integer," + shour + " integer," + sminute + " integer," + nyear + " integer," + nmonth + " integer," + ndate + " integer," + nhour + " integer," + nminute
				+ " integer," + advance + " long," + cycle + " integer," + cycleweek + " integer," + data + " text," + otherData + " text," + time + " long," + adId + " long," + startTime + " long,"
				+ stopTime + " long," + adVersion + " integer," + sub_catid + " integer);";
	}

	/**
	 * Description: 清空延迟分享表
	 */
	public void deleteDelayedShare() {
		// Empties the whole delayed share table; there is no per-row delete here.
		database.delete(DelayedShareTable.tableName, null, null);
	}

	/**
	 * Other code addresses group columns by index: 0 id, 1 sid, 2 flag, 3 isSyn, 4 labelName, 5
	 * image, 6 time, 7 type, 8 peoples, 9 is_show, 10 is_notice, 11 sequence. Reordering this
	 * array changes the schema, the onUpgrade ALTERs and every group method.
	 */
	public static class NoteBookGroupColumns {
		public static String[] columns = { "id", "sid", "flag", "isSyn", "labelName", "image", "time", "type", "peoples", "is_show", "is_notice", "sequence" };
	}

	public static class NoteBookGroupTable {
		public static String tableName = "ecalendarNoteBookGroup";

		/**
		 * Columns 7 to 11 carry defaults here and are never set by insertNoteGroup, so a new group
		 * starts with type 0, is_show 1, is_notice 1 and sequence -1.
		 */
		public static String createTableSQL = "create table if not exists " + tableName + " (" + NoteBookGroupColumns.columns[0] + " integer primary key autoincrement, " + NoteBookGroupColumns.columns[1]
				+ " text, " + NoteBookGroupColumns.columns[2] + " integer, " + NoteBookGroupColumns.columns[3] + " integer, " + NoteBookGroupColumns.columns[4] + " text, "
				+ NoteBookGroupColumns.columns[5] + " text, " + NoteBookGroupColumns.columns[6] + " long, " + NoteBookGroupColumns.columns[7] + " integer default 0, " + NoteBookGroupColumns.columns[8]
				+ " text, " + NoteBookGroupColumns.columns[9] + " integer default 1, " + NoteBookGroupColumns.columns[10] + " integer default 1, " + NoteBookGroupColumns.columns[11] + " integer default -1" + " );";
	}

	public Cursor queryNoteBookGroups() {
		// NOT LIKE '7' compares flag as text with no wildcard, so it drops exactly flag 7 rows;
		// ordering by sequence ascending puts groups never reordered (sequence -1) ahead of
		// ordered ones.
		return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[2]
				+ " NOT LIKE ? ", new String[] { "7" }, null, null,  NoteBookGroupColumns.columns[11] + " ASC", null);
	}

	public Cursor queryUnsyncedNoteBookGroups() {
		// Returns every group whose isSyn is 0, with the same selection as
		// queryUnsyncedNoteGroups.
		return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[3] + "=?", new String[] { "0" },
				null, null, null);
	}

	public long insertNoteGroup(GroupBean noteGroupBean) {
		ContentValues initialValues = new ContentValues();
		// An id of -1 is left out so SQLite assigns the next autoincrement key; any other id is
		// stored as given, and insert returns -1 if that key already exists.
		if (noteGroupBean.id != -1) {
			initialValues.put(NoteBookGroupColumns.columns[0], noteGroupBean.id);
		}
		initialValues.put(NoteBookGroupColumns.columns[1], noteGroupBean.sid);
		initialValues.put(NoteBookGroupColumns.columns[2], noteGroupBean.flag);
		initialValues.put(NoteBookGroupColumns.columns[3], noteGroupBean.isSyn);
		initialValues.put(NoteBookGroupColumns.columns[4], noteGroupBean.labelName);
		initialValues.put(NoteBookGroupColumns.columns[5], noteGroupBean.image);
		initialValues.put(NoteBookGroupColumns.columns[6], noteGroupBean.time);

		return database.insert(NoteBookGroupTable.tableName, null, initialValues);
	}

	/**
	 * Rewrites columns 1 to 6 of the group whose id matches and returns the number of rows
	 * changed, 0 when the id is unknown.
	 */
	public long updateNoteGroup(GroupBean noteGroupBean) {
		ContentValues args = new ContentValues();
		args.put(NoteBookGroupColumns.columns[1], noteGroupBean.sid);
		args.put(NoteBookGroupColumns.columns[2], noteGroupBean.flag);
		args.put(NoteBookGroupColumns.columns[3], noteGroupBean.isSyn);
		args.put(NoteBookGroupColumns.columns[4], noteGroupBean.labelName);
		args.put(NoteBookGroupColumns.columns[5], noteGroupBean.image);
		args.put(NoteBookGroupColumns.columns[6], noteGroupBean.time);

		return database.update(NoteBookGroupTable.tableName, args, NoteBookGroupColumns.columns[0] + "=?", new String[] { "" + noteGroupBean.id });
	}
	/**
     * 更新标签排序
     */
	public long updateNoteGroupSequence(final int position,final int count) {
		// The position argument is matched against the id column and count is stored as the
		// sequence value, which queryNoteBookGroups sorts by.
		ContentValues value=new ContentValues();
		value.put(NoteBookGroupColumns.columns[11], count);
    	return database.update(NoteBookGroupTable.tableName, value, NoteBookGroupColumns.columns[0] + "=?", new String[] { "" + position });
	}

	public void updateFestivalRemindTime(int hour, int m, int sub_catid) {
		// Writes the same hour and minute into both the start and next fields of every lineType 2
		// row with sub_catid 998 or 999. It tells RefreshManager but does not call
		// notifyDataChanged, so this class's observers hear nothing.
		ContentValues value = new ContentValues();
		value.put(TableDataColumns.shour, hour);
		value.put(TableDataColumns.sminute, m);
		value.put(TableDataColumns.nhour, hour);
		value.put(TableDataColumns.nminute, m);
		database.update(TableDataColumns.tableName, value, TableDataColumns.lineType + "=2 and ("+TableDataColumns.sub_catid+"=999 or "+TableDataColumns.sub_catid+"=998)", null);
		RefreshManager.getInstance(context).notifyChange(-1, 5, 2, 999);
	}

	public void deleteNoteGroup(int id) {
		//更改相应的事项默认不分类
		if (id != -1)
			database.execSQL("update " + TableDataColumns.tableName + " set " + TableDataColumns.catId + "='-1' where " + TableDataColumns.catId + " like '" + id + "' and " + TableDataColumns.lineType + "='1';");
		database.delete(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns[0] + "=?", new String[] { "" + id });
	}

	public void replaceNoteGroup(GroupBean noteGroupBean) {
		if (noteGroupBean.id != -1) {
			// Unlike deleteNoteGroup, this moves rows of every lineType with the matching catId to
			// -1 before the group row is rewritten.
			database.execSQL("update " + TableDataColumns.tableName + " set " + TableDataColumns.catId + "='-1' where " + TableDataColumns.catId + " like "+noteGroupBean.id+";");
		}
		ContentValues args = new ContentValues();
		args.put(NoteBookGroupColumns.columns[1], noteGroupBean.sid);
		args.put(NoteBookGroupColumns.columns[2], noteGroupBean.flag);
		args.put(NoteBookGroupColumns.columns[3], noteGroupBean.isSyn);
		args.put(NoteBookGroupColumns.columns[4], noteGroupBean.labelName);
		args.put(NoteBookGroupColumns.columns[5], noteGroupBean.image);
		args.put(NoteBookGroupColumns.columns[6], noteGroupBean.time);
		database.update(NoteBookGroupTable.tableName, args, NoteBookGroupColumns.columns[0] + "=?", new String[] { "" + noteGroupBean.id });
	}

	public void deleteSyncedNoteGroups() {
		// Removes every group row whose isSyn column is 0.
		database.delete(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns[3] + "=?", new String[] { "0" });
	}

	public void markNoteGroupsSynced() {
		ContentValues value = new ContentValues();
		value.put(NoteBookGroupColumns.columns[3], 0);
		// Sets isSyn to 0 on every group except those with flag 7.
		database.update(NoteBookGroupTable.tableName, value, NoteBookGroupColumns.columns[2] + "!=7", null);
	}

	public void deleteAllNoteGroups() {
		database.delete(NoteBookGroupTable.tableName, null, null);
	}

	public Cursor queryNoteGroupById(int id) {
		// Same selection as queryNoteGroup, but with an explicit null limit argument.
		return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[0] + "=?", new String[] { "" + id },
				null, null, null, null);
	}

	public Cursor queryNoteGroupsByLabel(String label) {
		// The label is a LIKE pattern, so a % or _ in it acts as a wildcard and ASCII letters
		// match without regard to case.
		return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[4] + " like ?",
				new String[]{label}, null, null, null, null);
	}
	
	/**
	 * Description: 保存标签到数据库
	 * 
	 * @param bean
	 */
	public void saveServerNoteGroup(CategoryBean2 bean) {
		// 本地已经存在过的直接重新赋值。并设置同步
		if (!bean.localId.equals("")) {
			// localId and sid are compared with equals, so a null value throws
			// NullPointerException; an empty string selects the other branch.
			ContentValues values = new ContentValues();
			values.put(NoteBookGroupColumns.columns[1], bean.sid);
			values.put(NoteBookGroupColumns.columns[3], 1);
			database.update(NoteBookGroupTable.tableName, values, NoteBookGroupColumns.columns[0] + "=?", new String[] { bean.localId });
		}
		// 本地没有存在的插入数据库
		else {
			// Without a local id, an empty sid writes nothing. Otherwise the group is first
			// updated by sid with flag 6 and isSyn 1, and only when no row matched is it inserted
			// with flag 5, isSyn 1 and the current time instead of bean.time.
			if (!bean.sid.equals("")) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(NoteBookGroupColumns.columns[3], 1);
				initialValues.put(NoteBookGroupColumns.columns[2], 6);
				initialValues.put(NoteBookGroupColumns.columns[4], bean.labelName);
				initialValues.put(NoteBookGroupColumns.columns[5], bean.image);
				initialValues.put(NoteBookGroupColumns.columns[6], bean.time);
				// update returns the number of matched rows, so a group already known by its sid
				// is rewritten in place and never inserted twice.
				if (database.update(NoteBookGroupTable.tableName, initialValues, NoteBookGroupColumns.columns[1] + "= ?",
						new String[] { bean.sid }) > 0) {

				} else {
					// A fresh ContentValues is needed because the insert also carries the sid,
					// which the update used only in its WHERE clause.
					initialValues = new ContentValues();
					initialValues.put(NoteBookGroupColumns.columns[1], bean.sid);
					initialValues.put(NoteBookGroupColumns.columns[3], 1);
					initialValues.put(NoteBookGroupColumns.columns[2], 5);
					initialValues.put(NoteBookGroupColumns.columns[4], bean.labelName);
					initialValues.put(NoteBookGroupColumns.columns[5], bean.image);
					initialValues.put(NoteBookGroupColumns.columns[6], new Date().getTime());
					database.insert(NoteBookGroupTable.tableName, null, initialValues);
				}
			}
		}
	}

	public Cursor queryNoteGroup(final int id) {
    	return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[0] + " = ?", 
    			new String[]{String.valueOf(id)}, null, null, null);
    }

	/**
	 * Returns the id (cursor column 0) of the first group whose sid matches as a LIKE pattern, or
	 * -1 when none does or the cursor is null; syncScheduleFromServer and insertNoteGroupIfAbsent
	 * rely on that -1.
	 */
	public int findNoteGroupIdBySid(String sid) {
		int id = -1;
		Cursor cursor = database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[1] + " like ?", new String[] { sid },
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}

	/******************************** ecalendarTable *****************************************/

	public int countScheduleItems(final int categoryId, final boolean isNoChecked, final String noteType) {
		// Counts calendar rows with flag below 7, optionally narrowed by type and category. With
		// isNoChecked and "NOTE" the prefix keeps lineType 1 or sub_catid 8002; with "TASK" it
		// keeps lineType 3, sub_catid 8001, or lineType 5 other than sub_catid 5001; any other
		// noteType adds nothing. For categoryId 12 with "NOTE" the SQL becomes "... where
		// (lineType = 1 OR sub_catid = 8002) AND flag < ? and catId = ?" with 7 and 12 bound.
		int numberOfItems = 0;

		String condition = "";
		if (isNoChecked) {
			if ("NOTE".equals(noteType)) {
				condition = "(" + TableDataColumns.lineType + " = 1 OR " + TableDataColumns.sub_catid + " = 8002" + ") AND ";
			} else if ("TASK".equals(noteType)) {
				condition = "(" + TableDataColumns.lineType + " = 3 OR " + TableDataColumns.sub_catid + " = 8001 OR (" + TableDataColumns.lineType + " = 5 AND " + TableDataColumns.sub_catid + " != 5001)"
						+ ") AND ";
			}
		}

		Cursor cursor;
		// -2 means every category; -1 and all other values filter on catId, the -1 branch simply
		// binding the literal "-1".
		if (categoryId == -2) {
			cursor = database.rawQuery("select count(*) from " + TableDataColumns.tableName + " where " + condition + TableDataColumns.flag + " < ? ", new String[] { "7" });
		} else if (categoryId == -1) {
			cursor = database.rawQuery("select count(*) from " + TableDataColumns.tableName + " where " + condition + TableDataColumns.flag + " < ? and " + TableDataColumns.catId + " = ?",
					new String[] { "7", "-1" });
		} else {
			cursor = database.rawQuery("select count(*) from " + TableDataColumns.tableName + " where " + condition + TableDataColumns.flag + " < ? and " + TableDataColumns.catId + " = ?",
					new String[] { "7", String.valueOf(categoryId) });
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfItems = cursor.getInt(0);
			}
			cursor.close();
		}

		// count(*) never yields a negative number, so the guard only matters if the cursor had no
		// row and the value stayed 0.
		return (numberOfItems >= 0 ? numberOfItems : 0);
	}

	public void saveWeatherCache(String idkey, String cityName, String content, long date, int sort) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WeatherCacheColumns.idkey, idkey);
		initialValues.put(WeatherCacheColumns.cityName, cityName);
		initialValues.put(WeatherCacheColumns.content, content);
		initialValues.put(WeatherCacheColumns.date, date);
		initialValues.put(WeatherCacheColumns.location, WeatherCacheColumns.LOCATION_OTHER);
		initialValues.put(WeatherCacheColumns.sort, sort);
		// Upserts the saved-city row keyed by idkey as a LIKE pattern plus location 0: update
		// first, insert only when nothing matched. Because location is forced to 0 here, the
		// current-location row is never touched.
		if (database.update(WeatherCacheColumns.tableName, initialValues, WeatherCacheColumns.idkey + " LIKE ? and " + WeatherCacheColumns.location + "=?", new String[] { idkey,
				WeatherCacheColumns.LOCATION_OTHER + "" }) > 0) {

		} else {
			database.insert(WeatherCacheColumns.tableName, null, initialValues);
		}
	}

	public void saveCurrentWeather(String idkey, String cityName, String content, long date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WeatherCacheColumns.idkey, idkey);
		initialValues.put(WeatherCacheColumns.cityName, cityName);
		initialValues.put(WeatherCacheColumns.content, content);
		initialValues.put(WeatherCacheColumns.date, date);
		initialValues.put(WeatherCacheColumns.location, WeatherCacheColumns.LOCATION_TRUE);
		initialValues.put(WeatherCacheColumns.sort, 0);
		// The update rewrites every location 1 row, replacing the previous current city with this
		// one at sort 0; an insert happens only when no location 1 row exists.
		if (database.update(WeatherCacheColumns.tableName, initialValues, WeatherCacheColumns.location + "=?", new String[] { WeatherCacheColumns.LOCATION_TRUE + "" }) > 0) {

		} else {
			database.insert(WeatherCacheColumns.tableName, null, initialValues);
		}
	}
	
	public void updateWeatherSort(String idkey, int sort) {
		ContentValues args = new ContentValues();
		args.put(WeatherCacheColumns.sort, sort);
		// Matches idkey with = rather than LIKE and at any location, so both the saved-city and
		// current-location rows for the key get the new sort.
		database.update(WeatherCacheColumns.tableName, args, WeatherCacheColumns.idkey+"=?",
				new String[]{idkey + ""});
	}

	/**
	 * synchronized locks on the instance only among these weather queries; the write methods do
	 * not take the lock.
	 */
	public synchronized Cursor queryWeatherCache(String idkey) {
		return database.query(WeatherCacheColumns.tableName, WeatherCacheColumns.columns, WeatherCacheColumns.idkey + " LIKE ? ", new String[] { idkey }, null, null, null);
	}

	public synchronized Cursor queryWeatherCacheByLocation(String idkey, String location) {
		return database.query(WeatherCacheColumns.tableName, WeatherCacheColumns.columns, WeatherCacheColumns.idkey + " LIKE ? and " + WeatherCacheColumns.location + "=?", new String[] { idkey,
				location }, null, null, null);
	}

	public synchronized Cursor queryCurrentLocationWeather() {
		return database.query(WeatherCacheColumns.tableName, WeatherCacheColumns.columns, WeatherCacheColumns.location + " = ? ", new String[] { WeatherCacheColumns.LOCATION_TRUE + "" }, null,
				null, null);
	}
	
	public synchronized Cursor queryAllWeather() {
		Cursor c = null;
		try {
			// location DESC lists the current-location row (1) first, then saved cities by
			// ascending sort. When the query throws, the stack trace is printed and null is
			// returned.
			c = database.query(WeatherCacheColumns.tableName, WeatherCacheColumns.columns, null, null, null, null, WeatherCacheColumns.location+" DESC,"+WeatherCacheColumns.sort+" ASC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	public void deleteWeatherCache(String idkey) {
		// Deletes only the saved-city row for the key; a current-location row with the same key
		// stays.
		database.delete(WeatherCacheColumns.tableName, WeatherCacheColumns.idkey + " LIKE ? and " + WeatherCacheColumns.location + "=?", new String[] { idkey,
				WeatherCacheColumns.LOCATION_OTHER + "" });
	}
	
	public void deleteWeatherById(int id) {
		// Deletes by primary key, whichever location flag the row has.
		database.delete(WeatherCacheColumns.tableName, 
				WeatherCacheColumns.id + " =? ", 
				new String[]{""+id});
	}

	public void deleteLocationCity() {
		// Removes every current-location row.
		database.delete(WeatherCacheColumns.tableName, WeatherCacheColumns.location + " =? ", new String[] { WeatherCacheColumns.LOCATION_TRUE + "" });
	}

	public void updateWeatherContent(String idkey, String cityName, String content, long date) {
		ContentValues args = new ContentValues();
		args.put(WeatherCacheColumns.content, content);
		args.put(WeatherCacheColumns.date, date);
		args.put(WeatherCacheColumns.cityName, cityName);
		// Two updates, one per location value, so a key stored as a saved city, as the current
		// location or as both is refreshed; sort and location stay as they were.
		database.update(WeatherCacheColumns.tableName, args, WeatherCacheColumns.idkey + " LIKE ? and " + WeatherCacheColumns.location + "=?", new String[] { idkey,
				WeatherCacheColumns.LOCATION_OTHER + "" });
		database.update(WeatherCacheColumns.tableName, args, WeatherCacheColumns.idkey + " LIKE ? and " + WeatherCacheColumns.location + "=?", new String[] { idkey,
				WeatherCacheColumns.LOCATION_TRUE + "" });
	}

	/**
	 * 插入一个提醒事项
	 * 
	 */
	public long insertSchedule(final CalendarEvent bean) {
		// joinDate runs on the bean before any field is read, so whatever it changes on a
		// FestivalItemBean is what gets stored.
		if (bean instanceof cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean) ((cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean) bean).joinDate();
		ContentValues initialValues = new ContentValues();
		initialValues.put(TableDataColumns.sid, bean.sid);
		initialValues.put(TableDataColumns.flag, bean.flag);
		initialValues.put(TableDataColumns.isSyn, bean.isSyn);
		initialValues.put(TableDataColumns.tx, bean.tx);
		initialValues.put(TableDataColumns.lineType, bean.lineType);
		initialValues.put(TableDataColumns.title, bean.title);
		initialValues.put(TableDataColumns.note, bean.note);
		initialValues.put(TableDataColumns.catId, bean.catId);
		initialValues.put(TableDataColumns.isRing, bean.isRing);
		initialValues.put(TableDataColumns.ring, bean.ring);
		initialValues.put(TableDataColumns.isNormal, bean.isNormal);
		initialValues.put(TableDataColumns.syear, bean.syear);
		initialValues.put(TableDataColumns.smonth, bean.smonth);
		initialValues.put(TableDataColumns.sdate, bean.sdate);
		initialValues.put(TableDataColumns.shour, bean.shour);
		initialValues.put(TableDataColumns.sminute, bean.sminute);
		initialValues.put(TableDataColumns.nyear, bean.nyear);
		initialValues.put(TableDataColumns.nmonth, bean.nmonth);
		initialValues.put(TableDataColumns.ndate, bean.ndate);
		initialValues.put(TableDataColumns.nhour, bean.nhour);
		initialValues.put(TableDataColumns.nminute, bean.nminute);
		initialValues.put(TableDataColumns.advance, bean.advance);
		initialValues.put(TableDataColumns.cycle, bean.cycle);
		initialValues.put(TableDataColumns.cycleweek, bean.cycleWeek);
		initialValues.put(TableDataColumns.data, bean.data);
		initialValues.put(TableDataColumns.otherData, bean.otherData);
		initialValues.put(TableDataColumns.time, bean.time);
		initialValues.put(TableDataColumns.sub_catid, bean.subCatId);
		initialValues.put(TableDataColumns.update_time, bean.updateTime);
		initialValues.put(TableDataColumns.star,bean.star);
		//日程表数据变更
		notifyDataChanged();
		// Returns the new row id, or -1 when SQLite refuses the insert.
		return database.insert(TableDataColumns.tableName, null, initialValues);
	}

	public long saveSchedule(final CalendarEvent bean) {
		// Unlike insertSchedule, no joinDate call is made, so a FestivalItemBean is stored with
		// its fields as they are.
		ContentValues initialValues = new ContentValues();
		initialValues.put(TableDataColumns.sid, bean.sid);
		initialValues.put(TableDataColumns.flag, bean.flag);
		initialValues.put(TableDataColumns.isSyn, bean.isSyn);
		initialValues.put(TableDataColumns.tx, bean.tx);
		initialValues.put(TableDataColumns.lineType, bean.lineType);
		initialValues.put(TableDataColumns.title, bean.title);
		initialValues.put(TableDataColumns.note, bean.note);
		initialValues.put(TableDataColumns.catId, bean.catId);
		initialValues.put(TableDataColumns.isRing, bean.isRing);
		initialValues.put(TableDataColumns.ring, bean.ring);
		initialValues.put(TableDataColumns.isNormal, bean.isNormal);
		initialValues.put(TableDataColumns.syear, bean.syear);
		initialValues.put(TableDataColumns.smonth, bean.smonth);
		initialValues.put(TableDataColumns.sdate, bean.sdate);
		initialValues.put(TableDataColumns.shour, bean.shour);
		initialValues.put(TableDataColumns.sminute, bean.sminute);
		initialValues.put(TableDataColumns.nyear, bean.nyear);
		initialValues.put(TableDataColumns.nmonth, bean.nmonth);
		initialValues.put(TableDataColumns.ndate, bean.ndate);
		initialValues.put(TableDataColumns.nhour, bean.nhour);
		initialValues.put(TableDataColumns.nminute, bean.nminute);
		initialValues.put(TableDataColumns.advance, bean.advance);
		initialValues.put(TableDataColumns.cycle, bean.cycle);
		initialValues.put(TableDataColumns.cycleweek, bean.cycleWeek);
		initialValues.put(TableDataColumns.data, bean.data);
		initialValues.put(TableDataColumns.otherData, bean.otherData);
		initialValues.put(TableDataColumns.time, bean.time);
		initialValues.put(TableDataColumns.sub_catid, bean.subCatId);
		initialValues.put(TableDataColumns.update_time, bean.updateTime);
		initialValues.put(TableDataColumns.star,bean.star);
		//日程表数据变更
		notifyDataChanged();
		// Keyed on exact title: every row with that title, of any type, is overwritten. The return
		// is the number of rows updated when there was at least one (two rows titled "Meeting"
		// give 2), otherwise the new row id from the insert.
		long i = database.update(TableDataColumns.tableName, initialValues, TableDataColumns.title + "=?", new String[] { bean.title + "" });
		if (i > 0) {
			return i;
		} else {
			return database.insert(TableDataColumns.tableName, null, initialValues);
		}
	}

	public int findScheduleIdByOtherData(String otherData) {
		int id = -1;
		// otherData is wrapped in % on both sides, so any row containing it as a substring matches
		// and the first one's id is returned, or -1 when none does; % or _ inside the value act as
		// wildcards.
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id }, TableDataColumns.otherData + " like ?", new String[] { "%" + otherData + "%" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * 根据标题和起始日期查询节日事项
	 * 
	 * @return Cursor
	 */
	public Cursor queryDuplicateSchedule(final CalendarEvent bean) {
		// A duplicate here means a title matching as a LIKE pattern on a row not flagged 7, with
		// sub_catid 1003 and the same start year, month, day and calendar flag; the caller decides
		// from the cursor's count.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				TableDataColumns.title + " like ? and " + TableDataColumns.flag + "!=7 and " + TableDataColumns.sub_catid + "=1003 and " + TableDataColumns.syear + " = ? and "
						+ TableDataColumns.smonth + " = ? and " + TableDataColumns.sdate + " = ? and " + TableDataColumns.isNormal + " = ? ", new String[] { bean.title, bean.syear + "", bean.smonth + "", bean.sdate + "", bean.isNormal + "" },
				null, null, null);
	}

	/**
	 * 根据本地id更新一个事项
	 * 
	 */
	public long updateSchedule(final CalendarEvent bean) {
		// Same joinDate step as insertSchedule, so both paths store festival beans in the same
		// shape.
		if (bean instanceof cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean) ((cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean) bean).joinDate();
		ContentValues args = new ContentValues();
		// An empty sid leaves the stored sid untouched, so a server id received earlier is not
		// wiped by a local edit; a null sid throws on equals.
		if (!bean.sid.equals("")) {
			args.put(TableDataColumns.sid, bean.sid);
		}
		args.put(TableDataColumns.flag, bean.flag);
		args.put(TableDataColumns.isSyn, bean.isSyn);
		args.put(TableDataColumns.tx, bean.tx);
		args.put(TableDataColumns.lineType, bean.lineType);
		args.put(TableDataColumns.title, bean.title);
		args.put(TableDataColumns.note, bean.note);
		args.put(TableDataColumns.catId, bean.catId);
		args.put(TableDataColumns.isRing, bean.isRing);
		args.put(TableDataColumns.ring, bean.ring);
		args.put(TableDataColumns.isNormal, bean.isNormal);
		args.put(TableDataColumns.syear, bean.syear);
		args.put(TableDataColumns.smonth, bean.smonth);
		args.put(TableDataColumns.sdate, bean.sdate);
		args.put(TableDataColumns.shour, bean.shour);
		args.put(TableDataColumns.sminute, bean.sminute);
		args.put(TableDataColumns.nyear, bean.nyear);
		args.put(TableDataColumns.nmonth, bean.nmonth);
		args.put(TableDataColumns.ndate, bean.ndate);
		args.put(TableDataColumns.nhour, bean.nhour);
		args.put(TableDataColumns.nminute, bean.nminute);
		args.put(TableDataColumns.advance, bean.advance);
		args.put(TableDataColumns.cycle, bean.cycle);
		args.put(TableDataColumns.cycleweek, bean.cycleWeek);
		args.put(TableDataColumns.data, bean.data);
		args.put(TableDataColumns.otherData, bean.otherData);
		args.put(TableDataColumns.time, bean.time);
		args.put(TableDataColumns.sub_catid, bean.subCatId);
		args.put(TableDataColumns.update_time, bean.updateTime);
		args.put(TableDataColumns.star,bean.star);
		notifyDataChanged();
		// Matches the local id and returns the number of rows changed, 0 when the id no longer
		// exists.
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { bean.id + "" });
	}

	public long updateScheduleTitle(int id, String title) {
		ContentValues args = new ContentValues();
		// Flag 6 and isSyn 0 come with the new title so the row shows up in isSyn=0 queries such
		// as queryUnsyncedSchedules for upload.
		args.put(TableDataColumns.flag, 6);
		args.put(TableDataColumns.isSyn, 0);
		args.put(TableDataColumns.title, title);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public long updateCatId(int id, int categoryId) {
		ContentValues args = new ContentValues();
		// Same flag 6 and isSyn 0 marking as updateScheduleTitle, applied to a category change.
		args.put(TableDataColumns.flag, 6);
		args.put(TableDataColumns.isSyn, 0);
		args.put(TableDataColumns.catId, categoryId);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public long updateScheduleTitleData(String id, String data, String title) {
		// Writes title and data only: sync columns stay as they were and observers are not
		// notified.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.title, title);
		args.put(TableDataColumns.data, data);
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id });
	}

	public long updateScheduleData(String id, String data) {
		ContentValues args = new ContentValues();
		// Changes data without touching flag or isSyn, so the edit alone does not queue the row
		// for upload.
		args.put(TableDataColumns.data, data);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id });
	}
	
	public long updateScheduleStar(String id,int star){
		ContentValues args = new ContentValues();
		// Starring marks the row with flag 6 and isSyn 0, like the other user edits above.
		args.put(TableDataColumns.flag, 6);
		args.put(TableDataColumns.star, star);
		args.put(TableDataColumns.isSyn, 0);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id });
	}

	public long updateStatus(int id, int flag, int isSync, boolean isDeleted) {
		// Writes the given flag and isSyn to one row and notifies observers; several aliases at
		// the end of the class forward here.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.flag, flag);
		args.put(TableDataColumns.isSyn, isSync);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public long updateScheduleFlagIsRing(int id, int flag, int isSync, int isRing) {
		// Same as updateStatus plus isRing, but without notifying observers.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.flag, flag);
		args.put(TableDataColumns.isSyn, isSync);
		args.put(TableDataColumns.isRing, isRing);
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public int deleteScheduleById(int id) {
		notifyDataChanged();
		// A hard delete; the row is gone rather than flagged 7. id is the primary key, so the
		// return is 0 or 1.
		return database.delete(TableDataColumns.tableName, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public int deleteScheduleBySid(String sid) {
		notifyDataChanged();
		// Exact sid match; every row carrying that sid is removed.
		return database.delete(TableDataColumns.tableName, TableDataColumns.sid + "=?", new String[] { sid });
	}

	public Cursor queryScheduleOtherDataBySid(String sid) {
		notifyDataChanged();
		// Returns one otherData column per row whose sid equals the argument.
		return database.query(TableDataColumns.tableName, new String[] { TableDataColumns.otherData }, TableDataColumns.sid + "=?", new String[] { sid }, null, null, null);
	}

	/**
	 * 返回根据id查询时间对象
	 * 
	 * @param id
	 * @return Cursor
	 */
	public Cursor queryScheduleById(int id) {
		// Includes rows flagged 7, which queryActiveScheduleById leaves out.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.id + "=?", new String[] { id + "" }, null, null, null);
	}

	/**
	 * 返回根据id查询未删除的事项
	 * 
	 * @param id
	 * @return Cursor
	 */
	public Cursor queryActiveScheduleById(int id) {
		// Same single-row lookup as queryScheduleById but excluding flag 7.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.id + "=? and " + TableDataColumns.flag + "<>?",
				new String[] { id + "", 7 + "" }, null, null, null);
	}

	/**
	 * 删除除观察节日以外的所有事项
	 */
	public void clearSchedules() {
		// Under SQL comparison rules a row whose sub_catid is NULL makes both != tests NULL, so
		// such rows are kept along with 998 and 999.
		database.delete(TableDataColumns.tableName, TableDataColumns.sub_catid + "!=? and " + TableDataColumns.sub_catid + "!=?", new String[] { "998", "999" });
		notifyDataChanged();
	}

	/**
	 * Pages hold 20 rows: page 3 gives offset (3-1)*20 = 40 and limit "40,20", and any page below
	 * 1 passes no limit and returns every match. Rows are lineType 1 or sub_catid 8002, not
	 * flagged 7, ordered by star then time, both descending. categoryId -2 covers all categories;
	 * -1 and other values filter on catId.
	 */
	public Cursor queryScheduleList(final int categoryId, final int page) {
		int startIndex = (page - 1) * 20;
		if (startIndex < 0)
			startIndex = 0;
		if (categoryId == -2) {// 所有分类
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.flag + " !=7 and ("+TableDataColumns.lineType+"=1 OR "+TableDataColumns.sub_catid+"=8002)", null, null, null, TableDataColumns.star
					+ " desc," + TableDataColumns.time + " desc", page >= 1 ? startIndex + ",20" : null);
		} else if (categoryId == -1) {// 默认分类
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.flag + " !=7 and ("+TableDataColumns.lineType+"=1 OR "+TableDataColumns.sub_catid+"=8002) and "+TableDataColumns.catId+"=?", new String[]{"-1"}, null, null,
					TableDataColumns.star + " desc," + TableDataColumns.time + " desc", page >= 1 ? startIndex + ",20" : null);

		} else {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.flag + " !=7 and ("+TableDataColumns.lineType+"=1 OR "+TableDataColumns.sub_catid+"=8002) and "+TableDataColumns.catId+"=?",
					new String[] { categoryId + "" }, null, null, TableDataColumns.star + " desc," + TableDataColumns.time + " desc", page >= 1 ? startIndex + ",20" : null);
		}
	}
	
	public int countFestivalSchedules() {
		// Counts by fetching the ids and taking the cursor's row count: rows with sub_catid 1003
		// not flagged 7.
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id }, TableDataColumns.flag + " !=7 and ("
				+ TableDataColumns.sub_catid + "=1003)", null, null, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Same paging as queryScheduleList but excluding lineType 2, lineType 4 and sub_catid 5001,
	 * ordered only by time. A categoryId other than -2 is spliced into the SQL as an int rather
	 * than bound.
	 */
	public Cursor queryScheduleListByCategory(final int categoryId, final int page) {
		int startIndex = (page - 1) * 20;
		if (startIndex < 0)
			startIndex = 0;
		if (categoryId == -2) {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.flag + " !=7 AND "+TableDataColumns.lineType+"!=2 AND "+TableDataColumns.lineType+"!=4 AND " + TableDataColumns.sub_catid + "!=5001 ", null, null,
					null, TableDataColumns.time + " desc", page >= 1 ? startIndex + ",20" : null);
		} else {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.flag + " !=7 AND "+TableDataColumns.lineType+"!=2 AND "+TableDataColumns.lineType+"!=4 AND " + TableDataColumns.sub_catid + "!=5001 AND "
					+ TableDataColumns.catId + " = " + categoryId, null, null, null, TableDataColumns.time + " desc", page >= 1 ? startIndex + ",20" : null);
		}
	}

	/**
	 * 返回除观察节日和预加载数据以外的所有日程事项
	 * 
	 */
	public Cursor queryNonPreloadSchedules() {
		// Uses the same filter as updateLunarTimes. A row whose otherData is NULL fails NOT LIKE
		// as well, because the comparison yields NULL, so it is left out too.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.sub_catid + "!=? and " + TableDataColumns.sub_catid + "!=? AND "+TableDataColumns.otherData+" NOT LIKE 'preLoadData_%'",
				new String[] { "998", "999" }, null, null, null);
	}

	/**
	 * 根据类型返回提醒事项的查询对象
	 * 
	 * @param categoryId
	 * @return Cursor
	 */
	public Cursor queryRemindSchedules(final int categoryId) {
		// Returns the 24-column TableDataColumns.columns projection, so the cursor has no flag,
		// lineType or time. -8 gives lineType 2 with sub_catid 1003, 1004 or 1005; -2 adds 998 and
		// 999; -1 gives lineType 3 with sub_catid 1000 or above; -4, -5 and -6 pick 1003, 1004 and
		// 1005 alone; -7 picks 998 and 999; other values pick lineType 2 with sub_catid equal to
		// categoryId. Every branch but -3 excludes flag 7.
		Cursor cursor;
		if (categoryId == -8) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND (" + TableDataColumns.sub_catid
					+ "=? OR " + TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=?)", new String[] { "7", 2 + "", "1003", "1004", "1005" }, null, null, null);
		} else if (categoryId == -2) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND (" + TableDataColumns.sub_catid
					+ "=? OR " + TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=?)", new String[] {
					"7", 2 + "", "1003", "1004", "1005", "998", "999" }, null, null, null);
		} else if (categoryId == -1) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ ">=?", new String[] { "7", 3 + "", "1000" }, null, null, null);
		} else if (categoryId == -4) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ "=?", new String[] { "7", 2 + "", 1003 + "" }, null, null, null);
		} else if (categoryId == -5) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ "=?", new String[] { "7", 2 + "", 1004 + "" }, null, null, null);
		} else if (categoryId == -6) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ "=?", new String[] { "7", 2 + "", 1005 + "" }, null, null, null);
		} else if (categoryId == -7) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND (" + TableDataColumns.sub_catid
					+ "=? OR " + TableDataColumns.sub_catid + "=?)", new String[] { "7", 2 + "", "998", "999" }, null, null, null);
		} else if (categoryId == -8) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ "=? OR " + TableDataColumns.sub_catid + " = ? OR " + TableDataColumns.sub_catid + " = ?", new String[] { "7", 2 + "", "1003", "1004", "1005" }, null, null, null);
		} else if(categoryId == -3){
			// -3 keeps flag below 7 and lineType 2 or 5 and excludes sub_catid 998 and 5001, so
			// 999 rows are still included.
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "<? AND (" + TableDataColumns.lineType + "=? OR " + TableDataColumns.lineType
					+ "=? ) AND " + TableDataColumns.sub_catid + "!=? AND " + TableDataColumns.sub_catid + "!=?", new String[] { "7", 2 + "",5 +"", "998",5001+"" }, null, null, null);
		} else {
			// A positive categoryId such as 1003 yields the same rows as the -4 branch.
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.columns, TableDataColumns.flag + "!=? AND " + TableDataColumns.lineType + "=? AND " + TableDataColumns.sub_catid
					+ "=?", new String[] { "7", 2 + "", categoryId + "" }, null, null, null);
		}
		return cursor;
	}

	/**
	 * 返回节日事项的查询对象
	 */
	public Cursor queryFestivalSchedules() {
		// All lineType 2 rows with sub_catid up to 999, including those flagged 7.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.lineType + "=? and " + TableDataColumns.sub_catid + "<=?", new String[] { 2 + "", 999 + "" },
				null, null, null);
	}

	public Cursor queryFestivalsByMonth(final int now_month, final int now_date, final int end_month, final int end_date) {
		// The month after now_month, wrapping December to 1; together with now_month and now_date
		// it forms the isNormal 1 window.
		int currentMonth = now_month + 1;// 下个月的月份信息
		if (currentMonth > 12) {
			currentMonth = 1;
		}
		// The month after end_month with the same wrap; end_month, end_date and this value form
		// the isNormal 0 window.
		int nowMonth = end_month + 1;
		if (nowMonth > 12) {
			nowMonth = 1;
		}
		// For each calendar flag a row matches from the given day to the end of that month, or
		// anywhere in the following month. With now_month 12 and now_date 20, isNormal 1 rows in
		// December on day 20 or later, or in January, qualify.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				TableDataColumns.lineType + "=? and " + TableDataColumns.sub_catid + "<=? and (( " + TableDataColumns.isNormal + "=1 and (("
						+ TableDataColumns.smonth + "=? and " + TableDataColumns.sdate + ">=?) or " + TableDataColumns.smonth + "=?) ) or (" + TableDataColumns.isNormal + "=0 and ((" + TableDataColumns.smonth
						+ "=? and " + TableDataColumns.sdate + ">=?) or " + TableDataColumns.smonth + "=?) ))", new String[] { 2 + "", 999 + "", now_month + "", now_date + "", currentMonth + "",
						end_month + "", end_date + "", nowMonth + "" }, null, null, null);
	}

	public String getLocalJson(int id) {
		String sid = "";
		// Returns the sid for a local id, "" when no row exists; a stored NULL sid comes back as
		// null from getString.
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.sid }, TableDataColumns.id + "=?", new String[] { id + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sid = cursor.getString(0);
			}
			cursor.close();
		}
		return sid;
	}

	/*** 直接删除所有观察节日数据 ***/
	public void deleteSpecialSchedules() {
		// Hard-deletes rows with sub_catid 999 or 998 whatever their flag.
		database.delete(TableDataColumns.tableName, TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=?", new String[] { "999", "998" });
	}

	public void markSpecialSchedulesDeleted() {
		ContentValues value = new ContentValues();
		// Marks the same rows with flag 7 instead of deleting them; deleteDeletedSpecial later
		// removes exactly the rows marked this way.
		value.put(TableDataColumns.flag, 7);
		database.update(TableDataColumns.tableName, value, TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=?", new String[] { "999", "998" });
	}

	public void deleteDeletedSpecial() {
		// Purges only the 998/999 rows that carry flag 7, so rows marked by
		// markSpecialSchedulesDeleted and re-flagged since are kept.
		database.delete(TableDataColumns.tableName, TableDataColumns.flag + "=? and ( " + TableDataColumns.sub_catid + "=? OR " + TableDataColumns.sub_catid + "=?)", new String[] { "7", "999", "998" });
	}

	/**
	 * 通过日期查询提醒事项
	 * 
	 * @return Cursor(TableDataColumns.reminderColumns)
	 */
	public Cursor queryRemindersByDate(final int now_year, final int now_month, final int now_date, final int end_year, final int end_month, final int end_date) {
		// 查询语句
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				"lineType>1 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle=2 and (syear<? or (syear=? and smonth<=?))) or (cycle=3 OR cycle=5 OR cycle=6 OR cycle=7 ))) or (isNormal=0 and ((cycle=0 and syear=? and smonth=? and sdate=?) or (cycle=1 and syear<=? and smonth=?) or (cycle=2 and (syear<=? or( syear=? and smonth<=?))))))and (sub_catid<5001 or sub_catid>5001) ",
				new String[] { now_year + "", now_month + "", now_date + "", now_year + "", now_month + "", now_year + "", now_year + "", now_month + "",
				end_year + "", end_month + "", end_date + "", end_year + "", end_month + "", end_year + "", end_year + "", end_month + "" }, null, null, null);
	}

	/**
	 * Covers lineType above 0, so notes are included. There are 21 placeholders. now_year and
	 * now_month fill the seven isNormal 1 slots. now_date, end_year, end_month and end_date fill
	 * the isNormal 0 slots in the same positions where queryScheduleByDateFlags passes lunarYear,
	 * lunarMonth, nextLunarYear and nextLunarMonth.
	 */
	public Cursor queryRemindersByMonth(final int now_year, final int now_month, final int now_date, final int end_year, final int end_month, final int end_date) {
		// 查询语句
		return database.query(
				TableDataColumns.tableName,
				TableDataColumns.reminderColumns,
				"lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))",
				new String[] { now_year + "", now_month + "", now_year + "", now_month + "", now_year + "", now_year + "",
						now_month + "", now_date + "", end_year + "", end_month + "", end_date + "", now_date + "", end_year + "", end_month + "", end_date + "", now_date + "", now_date + "",
						end_year + "", end_month + "", end_month + "", end_date + "" }, null, null, null);
	}

	/**
	 * 按月查询除笔记以外的事项，可按分类过滤，并可排除节日或观察节日
	 */
	public Cursor queryScheduleByDateFlags(int year, int month, int lunarYear, int lunarMonth, int nextLunarYear, int nextLunarMonth, int catId, boolean withFestival, boolean excludeObserved) {
		// Every variant drops lineType 1 and sub_catid 8002; excludeObserved also drops 998 and
		// 999, and withFestival false drops lineType 2. A catId of -2 adds no category filter, any
		// other value is spliced in as "catId=N".
		String condition = "lineType!= 1 AND sub_catid!=8002 AND ";
		if (excludeObserved) {
			condition = "lineType!= 1 AND sub_catid!=8002 AND " + "sub_catid!=998 AND sub_catid!=999 AND ";
		}
		if (!withFestival) {
			condition = condition + "lineType!= 2 AND ";
		}
		String selection = catId != -2 ? condition + "catId=" + catId + " AND " : condition;
		// The 21 bound values fill the isNormal 1 half from year and month and the isNormal 0 half
		// from both lunar months, since one solar month overlaps two lunar ones. Solar cycle 0
		// must fall in that month, cycle 1 in that month of that year or earlier, higher cycles on
		// or before it; lunar rows match cycles 0 to 2 only. For year 2016, month 3 and lunar
		// months 2016/1 and 2016/2, a cycle 1 lunar row with syear 2015 and smonth 2 matches.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				selection + "lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))",
				new String[] { year + "", month + "", year + "", month + "", year + "", year + "", month + "", lunarYear + "", lunarMonth + "", nextLunarYear + "",
						nextLunarMonth + "", lunarYear + "", lunarMonth + "", nextLunarYear + "", nextLunarMonth + "", lunarYear + "", lunarYear + "", lunarMonth + "", nextLunarYear + "", nextLunarYear + "", nextLunarMonth + "" },
				null, null, null);
	}

	/**
	 * 按月查询不循环的事项以及循环的记录类事项
	 */
	public Cursor queryLunarSchedulesByDate(int year, int month, int lunarYear, int lunarMonth, int nextLunarYear, int nextLunarMonth, int catId) {
		// Year and month values are spliced into this fragment as ints. It matches rows that do
		// not repeat (cycle 0) and fall in the solar month or either lunar month; the part after
		// OR adds repeating lineType 8 rows under the same repeat rules as
		// queryScheduleByDateFlags.
		String onceCondition = "(flag< 7 AND cycle=0 AND ((isNormal=1 AND syear= " + year + " AND smonth= " + month
				+ " ) OR (isNormal=0 AND ((syear=" + lunarYear + " AND smonth=" + lunarMonth + ") OR (syear=" + nextLunarYear + " AND smonth="
				+ nextLunarMonth + "))))) OR ";
		// Festivals (lineType 2), lineType 1 and sub_catid 8002 are always excluded; catId -2
		// means every category.
		String condition = catId != -2 ? "lineType!=2 AND lineType!= 1 AND sub_catid!=8002 AND catId=" + catId + " AND "
				: "lineType!=2 AND lineType!= 1 AND sub_catid!=8002 AND ";
		// 15 bound values: 5 for the solar repeating rows from year and month, 10 for the lunar
		// rows from both lunar months.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				condition + "(" + onceCondition
				+ "(lineType=8 and flag<7 and ((isNormal=1 and ((cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or (syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))))",
				new String[] { year + "", month + "", year + "", year + "", month + "", lunarYear + "", lunarMonth + "", nextLunarYear + "", nextLunarMonth + "", lunarYear + "",
						lunarYear + "", lunarMonth + "", nextLunarYear + "", nextLunarYear + "", nextLunarMonth + "" }, null, null, null);
	}

	/**
	 * Day-level match on start fields for lineType above 1 and flag below 7; isHistoryExist drops
	 * sub_catid 5001 and, by the comparison form, NULL sub_catid too. In the solar half a start
	 * day above 28 passes the day test whatever day is asked, so a repeating row on the 31st also
	 * appears on the 5th; in the lunar half day 30 always passes. The first 13 values come from
	 * now_*, the last 12 from end_*, which fill the isNormal 0 slots.
	 */
	public Cursor queryNotesByDate(int now_year, int now_month, int now_date, int end_year, int end_month, int end_date, boolean isHistoryExist) {
		StringBuffer conditions = new StringBuffer();
		conditions.append("(").append("lineType>1 and flag<7 and").append(isHistoryExist ? "(sub_catid<5001 OR sub_catid>5001) and " : "");
		conditions.append("(").append(
				"isNormal=1 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) OR (cycle=1 and syear<= ? and smonth= ? and ((sdate<=28 and sdate= ? ) OR sdate>28)) OR ((cycle=2 OR cycle=4) and (syear< ? or (syear= ? and smonth<= ? ))and ((sdate<=28 and sdate= ? ) OR sdate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6 OR cycle=7  ) and (syear< ? or ( syear= ? and smonth<= ?))))")
				.append(" or ").append(
				"isNormal=0 and ((cycle=0 and syear= ? and smonth= ? and sdate= ?) or (cycle=1 and syear<= ? and smonth= ? and ((sdate= ? and sdate<30) or sdate=30)) or (cycle=2 and ( syear<? or (syear= ? and smonth<= ?)) and ((sdate= ? and sdate<30) or sdate=30)) or (cycle=3 and syear<= ? and smonth<= ?))")
				.append(")").append(")");
		// Placeholder count is 25: 13 solar (3 for cycle 0, 3 for cycle 1, 4 for cycles 2 and 4, 3
		// for cycles 3, 5, 6, 7) and 12 lunar (3, 3, 4, 2).
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, conditions.toString(), new String[] { now_year + "", now_month + "", now_date + "", now_year + "", now_month + "",
				now_date + "", now_year + "", now_year + "", now_month + "", now_date + "", now_year + "", now_year + "", now_month + "", end_year + "", end_month + "", end_date + "", end_year + "",
				end_month + "", end_date + "", end_year + "", end_year + "", end_month + "", end_date + "", end_year + "", end_month + "" }, null, null, null);
	}

	/**
	 * Same shape as queryNotesByDate but keyed on the next-reminder fields nyear, nmonth and
	 * ndate, except the solar cycle 3/5/6/7 test, which still reads syear and smonth. flag below 8
	 * lets flag 7 rows through.
	 */
	public Cursor queryNotesByNextDate(int now_year, int now_month, int now_date, int end_year, int end_month, int end_date, boolean isHistoryExist) {
		StringBuffer conditions = new StringBuffer();
		conditions.append("(").append("lineType>1 AND flag<8 AND ").append(isHistoryExist ? "(sub_catid<5001 OR sub_catid>5001) AND " : "");
		conditions.append("((").append(
				"isNormal=1 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=2 OR cycle=4) AND (nyear< ? OR (nyear= ? AND nmonth<= ? ))AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6 OR cycle=7  ) and (syear< ? or ( syear= ? and smonth<= ?))))")
				.append(") OR (").append(
				"isNormal=0 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=2 AND ( nyear<? OR (nyear= ? AND nmonth<= ?)) AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=3 AND nyear<= ? AND nmonth<= ?))")
				.append("))").append(")");

		// Argument list identical in order to queryNotesByDate's, so the two selections must keep
		// the same placeholder layout.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, conditions.toString(), new String[] { now_year + "", now_month + "", now_date + "", now_year + "", now_month + "",
				now_date + "", now_year + "", now_year + "", now_month + "", now_date + "", now_year + "", now_year + "", now_month + "", end_year + "", end_month + "", end_date + "", end_year + "",
				end_month + "", end_date + "", end_year + "", end_year + "", end_month + "", end_date + "", end_year + "", end_month + "" }, null, null, null);
	}

	/**
	 * 按月查询广告事项
	 * 
	 * @return Cursor(AdTableDataColumns.columns)
	 */
	public Cursor queryCycleRemindersByDate(final int now_year, final int now_month, final int now_date, final int end_year, final int end_month, final int end_date) {
		// 查询语句
		return database.query(
				AdTableDataColumns.tableName,
				AdTableDataColumns.columns,
				"lineType>0 and flag<7 and ((isNormal=1 and ((cycle=0 and syear= ? and smonth= ?) or (cycle=1 and syear<=? and smonth=? ) or (cycle>1 and (syear<? or(syear=? and smonth<=?))))) or (isNormal=0 and ((cycle=0 and ((syear=? and smonth=?) or (syear=? and smonth=?))) or (cycle=1 and ((syear<=? and smonth=?) or (syear<=? and smonth=?))) or (cycle=2 and ((syear<? or (syear=? and smonth<=?)) or (syear<? or (syear=? and smonth<=?)))))))",
				new String[] { now_year + "", now_month + "", now_year + "", now_month + "", now_year + "", now_year + "",
						now_month + "", now_date + "", end_year + "", end_month + "", end_date + "", now_date + "", end_year + "", end_month + "", end_date + "", now_date + "", now_date + "", end_year + "",
						end_month + "", end_month + "", end_date + "" }, null, null, null);
	}

	/**
	 * Next-date query on the ad table instead; isHistoryExist filters catId rather than sub_catid,
	 * and the flag limit is 8 as in queryNotesByNextDate.
	 */
	public Cursor queryCycleSchedulesByDate(int now_year, int now_month, int now_date, int end_year, int end_month, int end_date, boolean isHistoryExist) {
		StringBuffer conditions = new StringBuffer();
		conditions.append("(").append("lineType>1 AND flag<8 AND ").append(isHistoryExist ? "(catId<5001 OR catId>5001) AND " : "");
		conditions.append("(").append(
				"isNormal=1 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=2 OR cycle=4) AND (nyear< ? OR (nyear= ? AND nmonth<= ? ))AND ((ndate<=28 AND ndate= ? ) OR ndate>28)) OR ((cycle=3 OR cycle=5 OR cycle=6 OR cycle=7  ) and (syear< ? or ( syear= ? and smonth<= ?))))")
				.append(" OR ").append(
				"isNormal=0 AND ((cycle=0 AND nyear= ? AND nmonth= ? AND ndate= ?) OR (cycle=1 AND nyear<= ? AND nmonth= ? AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=2 AND ( nyear<? OR (nyear= ? AND nmonth<= ?)) AND ((ndate= ? AND ndate<30) OR ndate=30)) OR (cycle=3 AND nyear<= ? AND nmonth<= ?))")
				.append(")").append(")");

		// Returns the 33 ad columns; the 25 values follow the same now_* then end_* layout as
		// queryNotesByDate.
		return database.query(AdTableDataColumns.tableName, AdTableDataColumns.columns, conditions.toString(), new String[] { now_year + "", now_month + "", now_date + "", now_year + "", now_month + "",
				now_date + "", now_year + "", now_year + "", now_month + "", now_date + "", now_year + "", now_year + "", now_month + "", end_year + "", end_month + "", end_date + "", end_year + "",
				end_month + "", end_date + "", end_year + "", end_year + "", end_month + "", end_date + "", end_year + "", end_month + "" }, null, null, null);
	}

	/**
	 * 查询所有未同步的事项
	 */
	public Cursor queryUnsyncedSchedules() {
		// Rows waiting for upload, leaving out sub_catid 999 and 998; NULL sub_catid rows are left
		// out too by the != comparisons.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
				TableDataColumns.isSyn + "=? AND " + TableDataColumns.sub_catid + "!=? AND " + TableDataColumns.sub_catid + " !=? ", new String[] { "0", "999", "998" }, null, null,
				null);
	}

	/**
	 * Applies one item from a server sync and returns 0, 1 or 2. With a localId it only
	 * acknowledges an upload: sid, isSyn 1 and tx go to that row and the result is 0. Action "D"
	 * deletes by sid and returns 2. Any other action writes the row by sid and returns 1 when
	 * content was present, 0 when it was absent or could not be parsed.
	 */
	public int syncScheduleFromServer(SyncItemBean bean) {
		int newlyCreated = 2;
		if (!TextUtils.isEmpty(bean.localId)) {
			ContentValues values = new ContentValues();
			values.put(TableDataColumns.sid, bean.sid);
			values.put(TableDataColumns.isSyn, 1);
			values.put(TableDataColumns.tx, bean.tx);
			database.update(TableDataColumns.tableName, values, TableDataColumns.id + "=?", new String[] { bean.localId });
			newlyCreated = 0;
		} else {
			// For "D" the reminder refresh comes before the delete, because refreshReminder looks
			// the row up by sid to find its id and sub_catid.
			if (bean.action.equals("D")) {
				// 更新提醒
				if (!bean.type.equals("NOTE")) {
					// Passing 2 gets past refreshReminder's early return for 0.
					refreshReminder(bean.sid, 2);
				}
				// The sid is used as a LIKE pattern, so every matching row is removed.
				database.delete(TableDataColumns.tableName, TableDataColumns.sid + " like ?", new String[] { bean.sid });
			} else {
				newlyCreated = 0;
				try {
					CalendarEvent calendarEvent = new CalendarEvent();
					calendarEvent.sid = bean.sid;
					calendarEvent.isSyn = 1;
					calendarEvent.tx = bean.tx;
					// "A" stores flag 5 and any other non-delete action flag 6, matching the
					// values saveServerNoteGroup uses for inserts and updates.
					if (bean.action.equals("A")) {
						calendarEvent.flag = 5;
					} else {
						calendarEvent.flag = 6;
					}
					if (bean.type.equals("NOTE")) {
						calendarEvent.lineType = 1;
					} else if (bean.type.equals("FESTIVAL")) {
						calendarEvent.lineType = 2;
					} else if (bean.type.equals("EVENT")) {
						calendarEvent.lineType = 3;
					} else if (bean.type.equals("TODO")) {
						calendarEvent.lineType = 4;
					} else if (bean.type.equals("ALERT")) {
						calendarEvent.lineType = 5;
					} else if (bean.type.equals("REC")) {
						calendarEvent.lineType = 8;
					}
					// A group sid not known locally gives -1, so the item lands in the -1
					// category.
					calendarEvent.catId = findNoteGroupIdBySid(bean.groupSid);
					ContentValues initialValues = new ContentValues();
					initialValues.put(TableDataColumns.sid, calendarEvent.sid);
					initialValues.put(TableDataColumns.flag, calendarEvent.flag);
					initialValues.put(TableDataColumns.isSyn, calendarEvent.isSyn);
					initialValues.put(TableDataColumns.tx, calendarEvent.tx);
					initialValues.put(TableDataColumns.lineType, calendarEvent.lineType);
					// With content present, every field missing from the JSON becomes 0 or "". A
					// JSONException here reaches the catch with the result still 0 and nothing
					// written.
					if (bean.content != null && !bean.content.equals("")) {
						JSONObject object = new JSONObject(bean.content);
						calendarEvent.title = object.has("title") ? object.getString("title") : "";
						calendarEvent.note = object.has("note") ? object.getString("note") : "";
						calendarEvent.isRing = object.has("isRing") ? object.getInt("isRing") : 0;
						calendarEvent.ring = object.has("ring") ? object.getString("ring") : "";
						calendarEvent.isNormal = object.has("isNormal") ? object.getInt("isNormal") : 0;
						calendarEvent.syear = object.has("syear") ? object.getInt("syear") : 0;
						calendarEvent.smonth = object.has("smonth") ? object.getInt("smonth") : 0;
						calendarEvent.sdate = object.has("sdate") ? object.getInt("sdate") : 0;
						calendarEvent.shour = object.has("shour") ? object.getInt("shour") : 0;
						calendarEvent.sminute = object.has("sminute") ? object.getInt("sminute") : 0;
						// The start fields go to Calendar as stored, without the lunar conversion
						// updateLunarTimes applies, and MILLISECOND keeps the current sub-second
						// value. syear 2016, smonth 5, sdate 1, 09:00 gives 1 May 2016 09:00 local
						// time.
						Calendar calendar = Calendar.getInstance();
						calendar.set(calendarEvent.syear, calendarEvent.smonth - 1, calendarEvent.sdate, calendarEvent.shour, calendarEvent.sminute, 0);
						calendarEvent.time = calendar.getTimeInMillis();
						calendarEvent.nyear = object.has("nyear") ? object.getInt("nyear") : 0;
						calendarEvent.nmonth = object.has("nmonth") ? object.getInt("nmonth") : 0;
						calendarEvent.ndate = object.has("ndate") ? object.getInt("ndate") : 0;
						calendarEvent.nhour = object.has("nhour") ? object.getInt("nhour") : 0;
						calendarEvent.nminute = object.has("nminute") ? object.getInt("nminute") : 0;
						calendarEvent.advance = object.has("advance") ? object.getLong("advance") : 0;
						calendarEvent.cycle = object.has("cycle") ? object.getInt("cycle") : 0;
						calendarEvent.cycleWeek = object.has("cycleWeek") ? object.getInt("cycleWeek") : 0;
						calendarEvent.otherData = object.has("otherData") ? object.getString("otherData") : "";
						// optInt and optLong return 0 when the key is absent; the JSON keys here
						// are the column names themselves.
						calendarEvent.subCatId = object.optInt(TableDataColumns.sub_catid);
						calendarEvent.data = object.has("data") ? object.getString("data") : "";
						calendarEvent.updateTime = object.optLong(TableDataColumns.update_time);
						calendarEvent.star = object.optInt(TableDataColumns.star, 0);
						// Without an update time from the server, the start moment computed above
						// is used, as convertDataFormat does for old rows.
						if (calendarEvent.updateTime == 0) {
							calendarEvent.updateTime = calendarEvent.time;
						}
						initialValues.put(TableDataColumns.title, calendarEvent.title);
						initialValues.put(TableDataColumns.note, calendarEvent.note);
						initialValues.put(TableDataColumns.catId, calendarEvent.catId);
						initialValues.put(TableDataColumns.isRing, calendarEvent.isRing);
						initialValues.put(TableDataColumns.ring, calendarEvent.ring);
						initialValues.put(TableDataColumns.isNormal, calendarEvent.isNormal);
						initialValues.put(TableDataColumns.syear, calendarEvent.syear);
						initialValues.put(TableDataColumns.smonth, calendarEvent.smonth);
						initialValues.put(TableDataColumns.sdate, calendarEvent.sdate);
						initialValues.put(TableDataColumns.shour, calendarEvent.shour);
						initialValues.put(TableDataColumns.sminute, calendarEvent.sminute);
						initialValues.put(TableDataColumns.nyear, calendarEvent.nyear);
						initialValues.put(TableDataColumns.nmonth, calendarEvent.nmonth);
						initialValues.put(TableDataColumns.ndate, calendarEvent.ndate);
						initialValues.put(TableDataColumns.nhour, calendarEvent.nhour);
						initialValues.put(TableDataColumns.nminute, calendarEvent.nminute);
						initialValues.put(TableDataColumns.advance, calendarEvent.advance);
						initialValues.put(TableDataColumns.cycle, calendarEvent.cycle);
						initialValues.put(TableDataColumns.cycleweek, calendarEvent.cycleWeek);
						initialValues.put(TableDataColumns.data, calendarEvent.data);
						initialValues.put(TableDataColumns.otherData, calendarEvent.otherData);
						initialValues.put(TableDataColumns.time, calendarEvent.time);
						initialValues.put(TableDataColumns.sub_catid, calendarEvent.subCatId);
						initialValues.put(TableDataColumns.update_time, calendarEvent.updateTime);
						initialValues.put(TableDataColumns.star, calendarEvent.star);
						newlyCreated = 1;
						notifyDataChanged();
					} else {
						// Without content only sid, flag, isSyn, tx and lineType are written, so
						// an existing row keeps its other fields and a new row gets NULL for them.
						newlyCreated = 0;
					}
					// Upsert by sid as a LIKE pattern: rows with the sid are rewritten; otherwise
					// a row is inserted.
					int numberOfRows = database.update(TableDataColumns.tableName, initialValues, TableDataColumns.sid + " like ?", new String[] { calendarEvent.sid });
					if (numberOfRows <= 0) {
						database.insert(TableDataColumns.tableName, null, initialValues);
					}
					// Reminders are refreshed only when an existing row was updated and the item
					// is not a NOTE; inserted rows and a result of 0 skip it.
					if (numberOfRows > 0 && !bean.type.equals("NOTE")) {
						refreshReminder(bean.sid, newlyCreated);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return newlyCreated;
	}

	private void refreshReminder(String sid, int isNew) {
		// 0 means nothing to refresh. When no row has the sid, scheduleId stays -1 and sub_catid
		// 0, so the notice branch runs with id -1.
		if (0 == isNew || TextUtils.isEmpty(sid)) {
			return;
		}
		int scheduleId = -1, sub_catid = 0;
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id, TableDataColumns.sub_catid }, TableDataColumns.sid + " = ?", new String[] { sid }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			scheduleId = cursor.getInt(0);
			sub_catid = cursor.getInt(1);
		}
		if (cursor != null) {
			cursor.close();
		}
		// sub_catid 5001 rows have their alarm cancelled through AlarmsReceiver; every other row
		// has its notice list rebuilt and handed to NoticesReceiver.
		if (sub_catid == 5001) {
			AlarmsReceiver.cancelAlarm(context, scheduleId, true);
		} else {
			NoticesReceiver.handleAlarm(context, CommonUtils.getNoticeList(context, scheduleId, 1));
		}
	}

	/**
	 * 通过事项id查询
	 * 
	 * @param id
	 * @return Cursor
	 */
	public Cursor queryScheduleDataById(String id) {
		// in(?) binds one value, so a comma list such as "3,4" is compared as a single string and
		// does not expand into several ids.
		return database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id, TableDataColumns.data }, TableDataColumns.id + " in(?)", new String[] { id }, null, null, null);
	}

	/**
	 * 按标题、起始时间和数据查询事项
	 * 
	 * @return Cursor
	 */
	public Cursor queryScheduleByTitleDate(String title, int year, int month, int date, int hour, int minute, String data) {
		// title and data are LIKE patterns; the five start fields must match exactly.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.title + " like ? and " + TableDataColumns.syear + "=? and " + TableDataColumns.smonth
				+ "=? and " + TableDataColumns.sdate + "=? and " + TableDataColumns.shour + "=? and " + TableDataColumns.sminute + "=? and " + TableDataColumns.data + " like ? ", new String[] {
				title, year + "", month + "", date + "", hour + "", minute + "", data }, null, null, null);
	}

	/**
	 * Counts rows still unsynced: lineType above 0, sub_catid outside 998 and 999, isSyn 0 and
	 * flag below 8, so flag 7 rows count as well.
	 */
	public int countUnsyncedSchedules() {
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id },
				"lineType>0 AND (sub_catid>999 OR sub_catid<998) AND isSyn=0 AND flag<8 ", null, null, null, null);
		int count = cursor.getCount();
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	/**
	 * These three pass through to the shared handle. Pair beginTransaction with endTransaction,
	 * ideally in a finally block; without setTransactionSuccessful in between, every write since
	 * beginTransaction is rolled back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	/********************************* CalendarList *****************************************/
	public void notifyDataChanged() {
		// Observable.notifyObservers does nothing unless setChanged was called first, and it
		// clears the flag afterwards, so each call fires exactly once.
		instance.setChanged();
		instance.notifyObservers("changed");
	}

	/**
	 * 查询所有提醒的数据
	 */
	public Cursor queryAlarmSchedules() {
		// Every sub_catid 5001 row, including those flagged 7.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.sub_catid + "=?", new String[]{5001 + ""}, null, null, null);
	}

	public long updateScheduleOtherData(int id, String otherData) {
		// Writes otherData by local id without sync marking or notification.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.otherData, otherData);
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	public long updateScheduleOtherDataBySid(String sid, String otherData) {
		// Same write keyed on sid, so every row with that sid is changed.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.otherData, otherData);
		return database.update(TableDataColumns.tableName, args, TableDataColumns.sid + "=?", new String[] { sid + "" });
	}

	/**
	 * Reads the row's otherData, passes it through CalendarEvent.buildOtherData with "0" and 0,
	 * and stores the result. When the id has no row, "" is computed and the update matches
	 * nothing.
	 */
	public long rewriteOtherData(int id) {
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.otherData }, TableDataColumns.id + "=?", new String[] { id + "" }, null, null, null);
		String otherData = "";
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				otherData = CalendarEvent.buildOtherData("0", cursor.getString(0), 0);
			}
			cursor.close();
		}
		return updateScheduleOtherData(id, otherData);
	}

	public long updateScheduleFlagAndSync(int id, int flag, int isSync) {
		// Writes flag and isSyn by id without notifying observers, unlike updateStatus.
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.flag, flag);
		args.put(TableDataColumns.isSyn, isSync);
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	/**
	 * 按关键字和类型分页搜索事项
	 */
	public Cursor searchSchedules(String keyword, int page, int type) {
		Cursor cursor = null;
		int startIndex = (page - 1) * 20;
		if (startIndex < 0)
			startIndex = 0;
		String limit = page >= 1 ? startIndex + ",20" : null;
		if (type == -1) {
			if (CommonUtils.shouldHideNotes(ApplicationManager.appContext)) {
				if (!TextUtils.isEmpty(keyword)) {
					cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 and (title like ? or note like ?) and lineType!=1",
							new String[] { "%" + keyword + "%", "%" + keyword + "%" }, null, null, "time desc", limit);
				} else {
					cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 and lineType!=1", null, null, null, "time desc", limit);
				}
			} else {
				if (!TextUtils.isEmpty(keyword)) {
					cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 and (title like ? or note like ?)",
							new String[] { "%" + keyword + "%", "%" + keyword + "%" }, null, null, "time desc", limit);
				} else {
					cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 ", null, null, null, "time desc", limit);
				}
			}
		} else if (type == 0) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 and (title like ? or note like ?) and sub_catid = ?",
					new String[] { "%" + keyword + "%", "%" + keyword + "%", "4001" }, null, null, "time desc", limit);
		} else if (type == 1) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
					"flag!=7 and (title like ? or note like ?) and (lineType = ? or lineType = ? ) and sub_catid != ? ",
					new String[] { "%" + keyword + "%", "%" + keyword + "%", "3", "8", "5001" }, null, null, "time desc", limit);
		} else if (type == 2) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
					"flag!=7 and (title like ? or note like ?) and (sub_catid = ? or lineType = ? )",
					new String[] { "%" + keyword + "%", "%" + keyword + "%", "8002", "1" }, null, null, "time desc", limit);
		} else if (type == 4) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "flag!=7 and (title like ? or note like ?) and sub_catid = ?",
					new String[] { "%" + keyword + "%", "%" + keyword + "%", "5001" }, null, null, "time desc", limit);
		} else if (type == 5) {
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns,
					"flag!=7 and (title like ? or note like ?) and lineType = ? and ( sub_catid = ? or sub_catid = ? or sub_catid = ? )",
					new String[] { "%" + keyword + "%", "%" + keyword + "%", "2", "1003", "1004", "1005" }, null, null, "time desc", limit);
		}
		return cursor;
	}

	/**
	 * 按数据类型分页查询未同步的事项
	 */
	public Cursor queryUnsyncedByType(int lineType, int otherLineType, int page) {
		// lineType -1 returns all isSyn 0 rows whatever otherLineType is; two types also require
		// sub_catid above 999; one type alone has no sub_catid filter. Paging is as in
		// queryScheduleList.
		int startIndex = (page - 1) * 20;
		if (startIndex < 0)
			startIndex = 0;
		if (lineType != -1 && otherLineType == -1) {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "isSyn=0 and lineType=?", new String[] { "" + lineType }, null, null,
					"time desc", page >= 1 ? startIndex + ",20" : null);
		} else if (lineType != -1 && otherLineType != -1) {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "isSyn=0 and (lineType=? or lineType=?) AND sub_catid>999",
					new String[] { "" + lineType, "" + otherLineType }, null, null, "time desc", page >= 1 ? startIndex + ",20" : null);
		} else {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "isSyn=0 ", null, null, null, "time desc",
					page >= 1 ? startIndex + ",20" : null);
		}
	}

	public Cursor queryScheduleByOtherData(String value) {
		Cursor cursor = null;
		try {
			// Substring match on otherData; a query failure is printed and null is returned.
			cursor = database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, TableDataColumns.otherData + " like ?", new String[] { "%" + value + "%" }, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * 上传图片缓存表结构数据
	 * 
	 */
	public static class UploadImageColumns {
		/**
		 * Positional upload image columns: 0 id, 1 imagepath, 2 flag, 3 neturl, 4 size, 5
		 * media_id.
		 */
		public static String[] columns = { "id", "imagepath", "flag", "neturl", "size", "media_id" };
	}

	public static class UploadImageTable {
		public static String tableName = "UploadImage";
		public static String createTableSQL = "create table if not exists " + tableName + " ("
				+ UploadImageColumns.columns[0] + " integer primary key autoincrement, "
				+ UploadImageColumns.columns[1] + " text," + UploadImageColumns.columns[2] + " integer, "
				+ UploadImageColumns.columns[3] + " text," + UploadImageColumns.columns[4] + " text,"+ UploadImageColumns.columns[5] +" text);";
	}

	/**
	 * A plain insert with no duplicate check, so the same path can be stored twice;
	 * queryUploadImage then returns both rows.
	 */
	public void insertUploadImage(UploadImageBean bean) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(UploadImageColumns.columns[1], bean.imagePath);
		initialValues.put(UploadImageColumns.columns[2], bean.flag);
		initialValues.put(UploadImageColumns.columns[3], bean.netUrl);
		initialValues.put(UploadImageColumns.columns[4], bean.size);
		initialValues.put(UploadImageColumns.columns[5], bean.media_id);
		database.insert(UploadImageTable.tableName, null, initialValues);
	}

	public Cursor queryUploadImage(String imagePath) {
		// The path is a LIKE pattern, so an underscore in a file name matches any character.
		return database.query(UploadImageTable.tableName, UploadImageColumns.columns, UploadImageColumns.columns[1] + " like ?", new String[] { imagePath }, null, null,
				null, null);
	}

	public Cursor queryUnsyncedNoteGroups() {
		return database.query(NoteBookGroupTable.tableName, NoteBookGroupColumns.columns, NoteBookGroupColumns.columns[3] + "=?", new String[] { "0" },
				null, null, null);
	}

	public Cursor queryAllUnsyncedSchedules() {
		// The two branches together keep isSyn 0 rows with any non-NULL lineType; a NULL lineType
		// makes both comparisons NULL and the row is left out.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "( lineType != ? AND isSyn = ? ) OR ( lineType = ? AND isSyn = ? )",
				new String[] { "1", "0", "1", "0" }, null, null, null);
	}

	public void insertBackupData(String uid, boolean isGroup, String data) {
		ContentValues values = new ContentValues();
		// Appends a new backup row stamped with the current time; earlier rows for the uid stay
		// until deleteBackupData.
		values.put(BackupColumns.columns[1], uid);
		values.put(BackupColumns.columns[2], isGroup ? 1 : 0);
		values.put(BackupColumns.columns[3], data);
		values.put(BackupColumns.columns[4], System.currentTimeMillis());
		database.insert(BackupTable.tableName, null, values);
	}

	public Cursor queryBackupData(String uid) {
		// Oldest backup first; the uid is a LIKE pattern here, while deleteBackupData matches it
		// exactly.
		return database.query(BackupTable.tableName, BackupColumns.columns, "uid LIKE ?", new String[] { uid }, null, null, "time ASC");
	}

	public void deleteBackupData(String uid) {
		database.delete(BackupTable.tableName, "uid=?", new String[] { uid });
	}

	/**
	 * 按sid插入分组，已存在时返回-1
	 */
	public int insertNoteGroupIfAbsent(GroupBean noteGroupBean) {
		ContentValues values = new ContentValues();
		values.put(NoteBookGroupColumns.columns[1], noteGroupBean.sid);
		values.put(NoteBookGroupColumns.columns[2], noteGroupBean.flag);
		values.put(NoteBookGroupColumns.columns[3], noteGroupBean.isSyn);
		values.put(NoteBookGroupColumns.columns[4], noteGroupBean.labelName);
		values.put(NoteBookGroupColumns.columns[5], noteGroupBean.image);
		values.put(NoteBookGroupColumns.columns[6], noteGroupBean.time);
		// A group without a sid is always inserted; with a sid, findNoteGroupIdBySid returning -1
		// leads to an insert and a found group returns -1. The new row id is cast to int, and a
		// failed insert also gives -1.
		if (TextUtils.isEmpty(noteGroupBean.sid)) {
			return (int) database.insert(NoteBookGroupTable.tableName, null, values);
		}
		return findNoteGroupIdBySid(noteGroupBean.sid) <= 0 ? (int) database.insert(NoteBookGroupTable.tableName, null, values) : -1;
	}

	/**
	 * 按sid插入事项，已存在时只更新tx不大于当前值的记录
	 */
	public void saveScheduleBySid(CalendarEvent bean) {
		// Writes every column except format_versioncode and update_time, and does not notify
		// observers.
		ContentValues values = new ContentValues();
		values.put(TableDataColumns.sid, bean.sid);
		values.put(TableDataColumns.flag, bean.flag);
		values.put(TableDataColumns.isSyn, bean.isSyn);
		values.put(TableDataColumns.tx, bean.tx);
		values.put(TableDataColumns.lineType, bean.lineType);
		values.put(TableDataColumns.title, bean.title);
		values.put(TableDataColumns.note, bean.note);
		values.put(TableDataColumns.catId, bean.catId);
		values.put(TableDataColumns.isRing, bean.isRing);
		values.put(TableDataColumns.ring, bean.ring);
		values.put(TableDataColumns.isNormal, bean.isNormal);
		values.put(TableDataColumns.syear, bean.syear);
		values.put(TableDataColumns.smonth, bean.smonth);
		values.put(TableDataColumns.sdate, bean.sdate);
		values.put(TableDataColumns.shour, bean.shour);
		values.put(TableDataColumns.sminute, bean.sminute);
		values.put(TableDataColumns.nyear, bean.nyear);
		values.put(TableDataColumns.nmonth, bean.nmonth);
		values.put(TableDataColumns.ndate, bean.ndate);
		values.put(TableDataColumns.nhour, bean.nhour);
		values.put(TableDataColumns.nminute, bean.nminute);
		values.put(TableDataColumns.advance, bean.advance);
		values.put(TableDataColumns.cycle, bean.cycle);
		values.put(TableDataColumns.cycleweek, bean.cycleWeek);
		values.put(TableDataColumns.data, bean.data);
		values.put(TableDataColumns.otherData, bean.otherData);
		values.put(TableDataColumns.time, bean.time);
		values.put(TableDataColumns.sub_catid, bean.subCatId);
		values.put(TableDataColumns.star, bean.star);
		// With no sid there is nothing to match on, so a new row is inserted.
		if (TextUtils.isEmpty(bean.sid)) {
			database.insert(TableDataColumns.tableName, null, values);
		} else {
			Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.id }, "sid=?", new String[] { bean.sid }, null, null, null);
			int rowId = -1;
			if (cursor != null) {
				// Inserts only when no row has the sid; the new id makes rowId non-negative and
				// skips the update.
				if (cursor.getCount() <= 0) {
					rowId = (int) database.insert(TableDataColumns.tableName, null, values);
				}
				cursor.close();
			}
			// Existing rows are rewritten only when their tx is not greater than the bean's, so an
			// older copy cannot replace a newer one: stored tx 200 and bean tx 150 update nothing,
			// bean tx 250 rewrites. A failed insert also lands here.
			if (rowId < 0) {
				database.update(TableDataColumns.tableName, values, "sid=? AND tx<=?", new String[] { bean.sid, String.valueOf(bean.tx) });
			}
		}
	}

	/**
	 * 查询未完成的待办
	 */
	public Cursor queryUndoneTasks(int categoryId) {
		// Undone means the data text contains "isDone":0 exactly as written, so JSON with a space
		// after the colon does not match; only sub_catid 4001 rows not flagged 7 are considered.
		if (categoryId == -2) {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "sub_catid=? AND flag !=7 AND data LIKE ? ",
					new String[] { "4001", "%\"isDone\":0%" }, null, null, "");
		} else {
			return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "catId=? AND sub_catid=? AND flag !=7 AND data LIKE ? ",
					new String[] { "" + categoryId, "4001", "%\"isDone\":0%" }, null, null, null);
		}
	}

	public Cursor queryBySubCatId(int subCatId) {
		// Passing 998 or 999 returns no rows, because the same selection excludes those values.
		return database.query(TableDataColumns.tableName, TableDataColumns.reminderColumns, "sub_catid =? AND flag != ? AND sub_catid != ? AND sub_catid != ? ",
				new String[] { "" + subCatId, "7", "999", "998" }, null, null, "time DESC");
	}

	public static class DelayedShareColumns {
		/**
		 * Positional delayed share columns; the array name colums is used as spelled by
		 * DelayedShareTable.
		 */
		public static String[] colums = { "id", "content", "date", "imgpath", "sendCat" };
	}

	public static class DelayedShareTable {
		public static String tableName = "delayedShare";
		public static String createTableSQL = "create table if not exists " + tableName + " ("
				+ DelayedShareColumns.colums[0] + " integer primary key autoincrement, "
				+ DelayedShareColumns.colums[1] + " text not null, " + DelayedShareColumns.colums[2] + " long not null,"
				+ DelayedShareColumns.colums[3] + " text not null," + DelayedShareColumns.colums[4] + " text not null );";
	}

	public Cursor queryViewHistoryByAdId(int adId) {
		try {
			// Looks up by the adId column (idColumn1), not the row id; returns null if the query
			// throws.
			return database.query(ToolsViewHistoryTable.tableName, ToolsViewHistoryTable.columns,
					ToolsViewHistoryTable.idColumn1 + " =? ", new String[] { adId + "" }, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Cursor queryViewHistoryByType(String returnType, String innerType) {
		try {
			// Both type values are LIKE patterns; null on failure.
			return database.query(ToolsViewHistoryTable.tableName, ToolsViewHistoryTable.columns,
					"returnType like ? and innerType like ?", new String[] { returnType, innerType }, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void insertViewHistory(AdBean bean) {
		// A new row starts with count 1 and clickTime set to now.
		ContentValues values = new ContentValues();
		values.put(ToolsViewHistoryTable.idColumn1, bean.adId);
		values.put(ToolsViewHistoryTable.iconUrlColumn, bean.iconUrl);
		values.put(ToolsViewHistoryTable.titleColumn, bean.title);
		values.put(ToolsViewHistoryTable.descColumn, bean.desc);
		values.put(ToolsViewHistoryTable.actionUrlColumn, bean.actionUrl);
		values.put(ToolsViewHistoryTable.dexIdColumn, bean.dexId);
		values.put(ToolsViewHistoryTable.keyColumn, bean.key);
		values.put(ToolsViewHistoryTable.returnTypeColumn, bean.returnType);
		values.put(ToolsViewHistoryTable.innerTypeColumn, bean.innerType);
		values.put(ToolsViewHistoryTable.actionTypeColumn, bean.actionType);
		values.put(ToolsViewHistoryTable.nPathColumn, bean.npath);
		values.put(ToolsViewHistoryTable.postIdColumn, bean.postId);
		values.put(ToolsViewHistoryTable.requireUserIdColumn, bean.requireUserId);
		values.put(ToolsViewHistoryTable.countColumn, 1);
		values.put(ToolsViewHistoryTable.clickTimeColumn, System.currentTimeMillis());
		database.insert(ToolsViewHistoryTable.tableName, null, values);
	}

	public void updateViewHistory(int id, AdBean bean, int count) {
		// Stores the count passed in and stamps clickTime with now, matching the row by its own
		// id.
		ContentValues values = new ContentValues();
		values.put(ToolsViewHistoryTable.idColumn1, bean.adId);
		values.put(ToolsViewHistoryTable.iconUrlColumn, bean.iconUrl);
		values.put(ToolsViewHistoryTable.titleColumn, bean.title);
		values.put(ToolsViewHistoryTable.descColumn, bean.desc);
		values.put(ToolsViewHistoryTable.actionUrlColumn, bean.actionUrl);
		values.put(ToolsViewHistoryTable.dexIdColumn, bean.dexId);
		values.put(ToolsViewHistoryTable.keyColumn, bean.key);
		values.put(ToolsViewHistoryTable.returnTypeColumn, bean.returnType);
		values.put(ToolsViewHistoryTable.innerTypeColumn, bean.innerType);
		values.put(ToolsViewHistoryTable.actionTypeColumn, bean.actionType);
		values.put(ToolsViewHistoryTable.nPathColumn, bean.npath);
		values.put(ToolsViewHistoryTable.postIdColumn, bean.postId);
		values.put(ToolsViewHistoryTable.requireUserIdColumn, bean.requireUserId);
		values.put(ToolsViewHistoryTable.countColumn, count);
		values.put(ToolsViewHistoryTable.clickTimeColumn, System.currentTimeMillis());
		database.update(ToolsViewHistoryTable.tableName, values, "id=?", new String[] { "" + id });
	}

	public void deleteAllLifeThreads() {
		try {
			// Any failure, such as a missing table, is swallowed.
			database.delete(LifeThreadTable.tableName, null, null);
		} catch (Exception e) {
		}
	}

	/*********************************** CalendarList *****************************************/
	public static class WongTaiSinTable {
		/**
		 * One row per sign record; saveSignRecord uses timestamp as the match key, so two records
		 * with the same timestamp share a row.
		 */
		public static String tableName = "WongTaiSinRecord";
		public static String idColumn = "id";
		public static String qianIdColumn = "qianId";
		public static String qianNumColumn = "qianNum";
		public static String xiongjiColumn = "xiongji";
		public static String timestampColumn = "timestamp";

		public static String[] columns = { idColumn, qianIdColumn, qianNumColumn, xiongjiColumn, timestampColumn };

		public static String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + qianIdColumn + " integer not null, " + qianNumColumn
				+ " text not null, " + xiongjiColumn + " text not null, " + timestampColumn + " long not null)";
	}

	/**
	 * Column names and CREATE statement for the trace list; version bounds and times default to 0.
	 */
	public static class TraceListTable {
		public static String tableName = "TraceList";
		public static String idColumn = "id";
		public static String traceIdColumn = "trace_id";
		public static String hostColumn = "host";
		public static String pathColumn = "path";
		public static String uidColumn = "uid";
		public static String devIdColumn = "dev_id";
		public static String aAppIdColumn = "a_appid";
		public static String iAppIdColumn = "i_appid";
		public static String aVersionUpColumn = "a_v_up";
		public static String aVersionLowColumn = "a_v_low";
		public static String iVersionUpColumn = "i_v_up";
		public static String iVersionLowColumn = "i_v_low";
		public static String startTimeColumn = "start_time";
		public static String endTimeColumn = "end_time";

		public static String[] columns = { idColumn, traceIdColumn, hostColumn, pathColumn, uidColumn, devIdColumn, aAppIdColumn, iAppIdColumn, aVersionUpColumn, aVersionLowColumn, iVersionUpColumn,
				iVersionLowColumn, startTimeColumn, endTimeColumn };

		public static String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + traceIdColumn + " integer not null, " + hostColumn
				+ " text, " + pathColumn + " text, " + uidColumn + " text, " + devIdColumn + " text, " + aAppIdColumn + " text, " + iAppIdColumn + " text, " + aVersionUpColumn
				+ " integer default 0, " + aVersionLowColumn + " integer default 0, " + iVersionUpColumn + " integer default 0, " + iVersionLowColumn + " integer default 0, " + startTimeColumn
				+ " long default 0, " + endTimeColumn + " long default 0 )";
	}

	/**
	 * One row per pair of notice id and item_number, where item_number is the index of a remind
	 * time in the notice's time settings. flag marks rows during saveNoticeList's sweep and isSyn
	 * says whether the row came from that list sync.
	 */
	public static class PublicNoticeTable {
		public static String tableName = "PublicNotice";
		public static String idColumn = "id";
		public static String noticeIdColumn = "noticeId";				//通知的id
		public static String titleColumn = "title";						//通知的标题
		public static String imgColumn = "img";							//通知的图片
		public static String descColumn = "desc";						//通知的描述
		public static String ptpcCountColumn = "ptpc_count";			//通知的参与次数
		public static String countDescColumn = "count_desc";			//参与次数的描述
		public static String stateColumn = "state";						//通知状态
		public static String calColumn = "cal";							//通知的历法
		public static String typeColumn = "type";						//提醒类型
		public static String aheadTimeColumn = "ahead_time";			//提前时间
		public static String startTimeColumn = "start_time";			//开始时间
		public static String stopTimeColumn = "stop_time";				//结束时间
		public static String remindWeekColumn = "remind_week";			//要提醒的周
		public static String intervalColumn = "interval";				//间隔
		public static String remindTimeColumn = "remind_time";			//要提醒的具体时间
		public static String yearColumn = "year";						//年
		public static String monthColumn = "month";						//月
		public static String dayColumn = "day";							//日
		public static String hourColumn = "hour";						//时
		public static String minuteColumn = "minute";					//分
		public static String secondColumn = "second";					//秒
		public static String noticeTypeColumn = "notice_type";			//通知类型
		public static String subTimeColumn = "sub_time";				//参与时间
		public static String punchCircleColumn = "punch_circle";		//打卡周期
		public static String punchRecordsColumn = "punch_records";		//打卡记录
		public static String actTextColumn = "act_text";				//行动化文案
		public static String totalScoreColumn = "total_score";			//总得分
		public static String remindTimeArrayColumn = "remind_time_array";//提醒时间数组
		public static String timesColumn = "times";						//参与次数
		public static String loserCountColumn = "loser_count";
		public static String flagColumn = "flag";						//标记
		public static String itemNumberColumn = "item_number";			//通知item的编号
		public static String isSynColumn = "isSyn";						//是否同步
		public static String otherDataColumn = "other_data";			//其他数据
	
		/**
		 * The query projection lists isSyn before other_data, the reverse of the CREATE order, so
		 * cursor positions follow this array and not the table.
		 */
		public static String[] columns = { 	idColumn, noticeIdColumn, 		titleColumn, 		imgColumn, 			descColumn,
											ptpcCountColumn, 				countDescColumn, 	stateColumn,		calColumn,
											typeColumn, 					aheadTimeColumn, 	startTimeColumn, 	stopTimeColumn,
											remindWeekColumn, 				intervalColumn, 	remindTimeColumn,	yearColumn,
											monthColumn, 					dayColumn, 			hourColumn, 		minuteColumn,
											secondColumn, 					noticeTypeColumn, 	subTimeColumn, 		punchCircleColumn,
											punchRecordsColumn, 			actTextColumn, 		totalScoreColumn, 	remindTimeArrayColumn,
											timesColumn, 					loserCountColumn, 	flagColumn, 		itemNumberColumn, 	isSynColumn,
											otherDataColumn };

		public static String createTableSql = "create table if not exists " + tableName + " ( " + 
							idColumn + " integer primary key autoincrement, " + 
							noticeIdColumn + " long not null, " + 
							titleColumn + " text, " + 
							imgColumn + " text, " + 
							descColumn + " text, " + 
							ptpcCountColumn + " integer default 0," +
							countDescColumn + " text, " + 
							stateColumn + " integer default 1, " + 
							calColumn + " integer default 1, " + 
							typeColumn + " integer default 0, " + 
							aheadTimeColumn + " long default 0, " + 
							startTimeColumn + " long default 0, " + 
							stopTimeColumn + " long default 0, " + 
							remindWeekColumn + " integer default 0, " + 
							intervalColumn + " integer default 0, " + 
							remindTimeColumn + " text not null, " + 
							yearColumn + " integer default 0, " + 
							monthColumn + " integer default 0, " + 
							dayColumn + " integer default 0, " + 
							hourColumn + " integer default 0, " + 
							minuteColumn + " integer default 0, " + 
							secondColumn + " integer default 0, " + 
							noticeTypeColumn + " integer ," +
							subTimeColumn + " long default 0, " + 
							punchCircleColumn + " integer default 0, " + 
							punchRecordsColumn + " text, " + 
							actTextColumn + " text, " + 
							totalScoreColumn + " integer default 0, " + 
							remindTimeArrayColumn + " text, " + 
							timesColumn + " integer default 0, " + 
							loserCountColumn + " text, " + 
							flagColumn + " integer default 0, " + 
							itemNumberColumn + " integer default 0, " +
							otherDataColumn + " text, " +
							isSynColumn + " integer default 0 )";
	}

	/**
	 * Writes one row per remind time, so the years, months, days, hours, minutes and seconds
	 * arrays must be at least as long as remindTimes. Each row is updated when hasNotice finds it,
	 * else inserted. Rows left from a longer earlier list are not removed here; saveNoticeList's
	 * sweep handles that.
	 */
	public void saveNoticeItems(PublicNoticeItem items, int isNewItem) {
		NoticeTimeSettings nts = items.timeSetting;
		for (int i = 0; i < nts.remindTimes.size(); i++) {
			boolean hasItem = hasNotice(items.noticeId, i);
			ContentValues values = new ContentValues();
			values.put(PublicNoticeTable.noticeIdColumn, items.noticeId);
			values.put(PublicNoticeTable.titleColumn, items.title);
			values.put(PublicNoticeTable.imgColumn, items.img);
			values.put(PublicNoticeTable.descColumn, items.desc);
			values.put(PublicNoticeTable.ptpcCountColumn, items.ptpcCount);
			values.put(PublicNoticeTable.countDescColumn, items.countDesc);
			values.put(PublicNoticeTable.stateColumn, items.state);
			values.put(PublicNoticeTable.calColumn, nts.cal);
			values.put(PublicNoticeTable.typeColumn, nts.type);
			values.put(PublicNoticeTable.aheadTimeColumn, nts.aheadTime);
			values.put(PublicNoticeTable.startTimeColumn, nts.startTime);
			values.put(PublicNoticeTable.stopTimeColumn, nts.stopTime);
			values.put(PublicNoticeTable.remindWeekColumn, nts.remindWeek);
			values.put(PublicNoticeTable.intervalColumn, nts.interval);
			values.put(PublicNoticeTable.remindTimeColumn, nts.remindTimes.get(i));
			values.put(PublicNoticeTable.yearColumn, nts.years[i]);
			values.put(PublicNoticeTable.monthColumn, nts.months[i]);
			values.put(PublicNoticeTable.dayColumn, nts.days[i]);
			values.put(PublicNoticeTable.hourColumn, nts.hours[i]);
			values.put(PublicNoticeTable.minuteColumn, nts.minutes[i]);
			values.put(PublicNoticeTable.secondColumn, nts.seconds[i]);
			values.put(PublicNoticeTable.noticeTypeColumn, items.noticeType);
			values.put(PublicNoticeTable.punchCircleColumn, items.punchCircle);
			values.put(PublicNoticeTable.subTimeColumn, items.subTime);
			// null punch records and remind time arrays are stored as "" rather than NULL.
			values.put(PublicNoticeTable.punchRecordsColumn, items.punchRecords==null?"":items.punchRecords.toString());
			values.put(PublicNoticeTable.actTextColumn, items.actText);
			values.put(PublicNoticeTable.remindTimeArrayColumn, nts.remindTimeArray==null?"":nts.remindTimeArray.toString());
			values.put(PublicNoticeTable.timesColumn, items.times);
			values.put(PublicNoticeTable.loserCountColumn, items.loserCount);
			// Resets the sweep mark so saveNoticeList keeps rows saved during the current pass.
			values.put(PublicNoticeTable.flagColumn, 0);
			values.put(PublicNoticeTable.itemNumberColumn, i);
			values.put(PublicNoticeTable.isSynColumn, isNewItem);
			JSONObject json = new JSONObject();
			if(!TextUtils.isEmpty(items.contentModel)){
				try {
					json.put("content_model", items.contentModel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// other_data is always a JSON object string: {"content_model":...} when a model is
			// present, "{}" otherwise.
			values.put(PublicNoticeTable.otherDataColumn, json.toString());
			if (hasItem) {
				database.update(PublicNoticeTable.tableName, values, PublicNoticeTable.noticeIdColumn + " = ? and " + PublicNoticeTable.itemNumberColumn + " = ? ", new String[] { "" + items.noticeId,
						"" + i });
			} else {
				database.insert(PublicNoticeTable.tableName, null, values);
			}
		}
	}
	
	/**
	 * Same per-remind-time upsert as saveNoticeItems, but no desc column is written (an update
	 * keeps the old value, an insert leaves it NULL), and contentModel is an object whose toString
	 * is stored when non-null.
	 */
	public void saveNoticeEntry(PublicNoticeEntry items, int isNewItem) {
		NoticeTimeSettings nts = items.timeSetting;
		for (int i = 0; i < nts.remindTimes.size(); i++) {
			boolean hasItem = hasNotice(items.noticeId, i);
			ContentValues values = new ContentValues();
			values.put(PublicNoticeTable.noticeIdColumn, items.noticeId);
			values.put(PublicNoticeTable.titleColumn, items.title);
			values.put(PublicNoticeTable.imgColumn, items.img);
			values.put(PublicNoticeTable.ptpcCountColumn, items.ptpcCount);
			values.put(PublicNoticeTable.countDescColumn, items.countDesc);
			values.put(PublicNoticeTable.stateColumn, items.state);
			values.put(PublicNoticeTable.calColumn, nts.cal);
			values.put(PublicNoticeTable.typeColumn, nts.type);
			values.put(PublicNoticeTable.aheadTimeColumn, nts.aheadTime);
			values.put(PublicNoticeTable.startTimeColumn, nts.startTime);
			values.put(PublicNoticeTable.stopTimeColumn, nts.stopTime);
			values.put(PublicNoticeTable.remindWeekColumn, nts.remindWeek);
			values.put(PublicNoticeTable.intervalColumn, nts.interval);
			values.put(PublicNoticeTable.remindTimeColumn, nts.remindTimes.get(i));
			values.put(PublicNoticeTable.yearColumn, nts.years[i]);
			values.put(PublicNoticeTable.monthColumn, nts.months[i]);
			values.put(PublicNoticeTable.dayColumn, nts.days[i]);
			values.put(PublicNoticeTable.hourColumn, nts.hours[i]);
			values.put(PublicNoticeTable.minuteColumn, nts.minutes[i]);
			values.put(PublicNoticeTable.secondColumn, nts.seconds[i]);
			values.put(PublicNoticeTable.noticeTypeColumn, items.noticeType);
			values.put(PublicNoticeTable.punchCircleColumn, items.punchCircle);
			values.put(PublicNoticeTable.subTimeColumn, items.subTime);
			values.put(PublicNoticeTable.punchRecordsColumn, items.punchRecords==null?"":items.punchRecords.toString());
			values.put(PublicNoticeTable.actTextColumn, items.actText);
			values.put(PublicNoticeTable.remindTimeArrayColumn, nts.remindTimeArray==null?"":nts.remindTimeArray.toString());
			values.put(PublicNoticeTable.timesColumn, items.times);
			values.put(PublicNoticeTable.loserCountColumn, items.loserCount);
			values.put(PublicNoticeTable.flagColumn, 0);
			values.put(PublicNoticeTable.itemNumberColumn, i);
			values.put(PublicNoticeTable.isSynColumn, isNewItem);
			JSONObject json = new JSONObject();
			if(items.contentModel!=null){
				try {
					json.put("content_model", items.contentModel.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			values.put(PublicNoticeTable.otherDataColumn, json.toString());
			if (hasItem) {
				database.update(PublicNoticeTable.tableName, values, PublicNoticeTable.noticeIdColumn + " = ? and " + PublicNoticeTable.itemNumberColumn + " = ? ", new String[] { "" + items.noticeId,
						"" + i });
			} else {
				database.insert(PublicNoticeTable.tableName, null, values);
			}
		}
	}

	/**
	 * First step of the sweep: every notice row is marked 1 before the current list clears the
	 * mark on what it saves.
	 */
	private void clearNoticeFlags() {
		ContentValues values = new ContentValues();
		values.put(PublicNoticeTable.flagColumn, 1);
		database.update(PublicNoticeTable.tableName, values, null, null);
	}

	private void deleteFlaggedNotices() {
		// Only marked rows with isSyn 1 are removed, so rows saved with isNewItem 0 survive even
		// when the list no longer contains them.
		database.delete(PublicNoticeTable.tableName, PublicNoticeTable.flagColumn + " = 1 and " + PublicNoticeTable.isSynColumn + " = 1 ", null);
	}

	private boolean hasNotice(long noticeId, int itemNumber) {
		boolean flag = false;
		// Both numbers are spliced into the SQL; the result only says whether a matching row
		// exists.
		Cursor cursor = database.query(PublicNoticeTable.tableName, new String[] { PublicNoticeTable.noticeIdColumn }, PublicNoticeTable.noticeIdColumn + " = " + noticeId + " and "
				+ PublicNoticeTable.itemNumberColumn + " = " + itemNumber, null, null, null, null);
		if(cursor != null){
			flag = cursor.getCount() > 0;
			cursor.close();
		}
		return flag;
	}

	/**
	 * Parses the "time_setting" string out of json and rewrites the time columns of each item row
	 * of the notice. When the key is absent, optString yields "" and new JSONObject("") throws,
	 * and the empty catch means nothing is updated and nothing reported.
	 */
	public void updateNoticeTimeSetting(long noticeId, JSONObject json) {
		try {
			String time_setting = json.optString("time_setting");
			NoticeTimeSettings nts = new NoticeTimeSettings();
			nts.parse(new JSONObject(time_setting));
			for (int i = 0; i < nts.remindTimes.size(); i++) {
				ContentValues values = new ContentValues();
				values.put(PublicNoticeTable.calColumn, nts.cal);
				values.put(PublicNoticeTable.typeColumn, nts.type);
				values.put(PublicNoticeTable.aheadTimeColumn, nts.aheadTime);
				values.put(PublicNoticeTable.startTimeColumn, nts.startTime);
				values.put(PublicNoticeTable.stopTimeColumn, nts.stopTime);
				values.put(PublicNoticeTable.remindWeekColumn, nts.remindWeek);
				values.put(PublicNoticeTable.intervalColumn, nts.interval);
				values.put(PublicNoticeTable.remindTimeColumn, nts.remindTimes.get(i));
				values.put(PublicNoticeTable.yearColumn, nts.years[i]);
				values.put(PublicNoticeTable.monthColumn, nts.months[i]);
				values.put(PublicNoticeTable.dayColumn, nts.days[i]);
				values.put(PublicNoticeTable.hourColumn, nts.hours[i]);
				values.put(PublicNoticeTable.minuteColumn, nts.minutes[i]);
				values.put(PublicNoticeTable.secondColumn, nts.seconds[i]);
				values.put(PublicNoticeTable.remindTimeArrayColumn, nts.remindTimeArray==null?"":nts.remindTimeArray.toString());
				database.update(PublicNoticeTable.tableName, values, PublicNoticeTable.noticeIdColumn + " = ? and " + PublicNoticeTable.itemNumberColumn + " = ? ", new String[] { "" + noticeId, "" + i });
			}
		} catch (Exception e) {
		}
	}

	public void updateNoticeAct(long noticeId, String act_text, JSONArray punch_records, int times) {
		ContentValues values = new ContentValues();
		values.put(PublicNoticeTable.actTextColumn, act_text);
		values.put(PublicNoticeTable.punchRecordsColumn, punch_records == null ? "" : punch_records.toString());
		values.put(PublicNoticeTable.timesColumn, times);
		// Applies to every item row of the notice, since only noticeId is matched.
		database.update(PublicNoticeTable.tableName, values, PublicNoticeTable.noticeIdColumn + " = " + noticeId, null);
	}

	public void deleteNotice(long noticeId) {
		// Removes all item rows of the notice.
		database.delete(PublicNoticeTable.tableName, PublicNoticeTable.noticeIdColumn + " = " + noticeId, null);
	}

	public Cursor queryNoticeById(long noticeId) {
		// Returns only the row id column, so the caller can tell whether the notice is stored and
		// how many item rows it has.
		return database.query(PublicNoticeTable.tableName, new String[]{PublicNoticeTable.idColumn}, PublicNoticeTable.noticeIdColumn + " = " + noticeId, null, null, null, null);
	}

	public void clearEventReminders() {
		// Empties the whole public notice table.
		database.delete(PublicNoticeTable.tableName, null, null);
	}

	public Cursor queryNoticesByDate(int now_year, int now_month, int now_date, int end_year, int end_month, int end_date) {
		// Solar rules (cal 1): type 0 exact day, type 1 same month and day in that year or
		// earlier, type 2 on or before the month with the same day, types 3 and 4 from their start
		// month on; a day above 28 passes the day test whatever day is asked.
		String solarCondi = "(" + PublicNoticeTable.calColumn + "=1 and ((" + PublicNoticeTable.typeColumn + "=0 and " + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn
				+ "= ? and " + PublicNoticeTable.dayColumn + "= ?) OR (" + PublicNoticeTable.typeColumn + "=1 and " + PublicNoticeTable.yearColumn + "<= ? and " + PublicNoticeTable.monthColumn + "= ? and (("
				+ PublicNoticeTable.dayColumn + "<=28 and " + PublicNoticeTable.dayColumn + "= ? ) OR " + PublicNoticeTable.dayColumn
				+ ">28)) OR (" + PublicNoticeTable.typeColumn + "=2 and (" + PublicNoticeTable.yearColumn + "< ? or (" + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn + "<= ? ))and (("
				+ PublicNoticeTable.dayColumn + "<=28 and " + PublicNoticeTable.dayColumn + "= ? ) OR " + PublicNoticeTable.dayColumn + ">28)) OR ((" + PublicNoticeTable.typeColumn + "=3 OR "
				+ PublicNoticeTable.typeColumn + "=4 ) and (" + PublicNoticeTable.yearColumn + "< ? or ( " + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn + "<= ?)))))";
		// Lunar rules (cal 0): type 0 exact day, type 1 same month, types 2 and 4 on or before the
		// month, types 3 and 5 from their start month on; day 30 always passes the day test.
		String lunarCondi = "(" + PublicNoticeTable.calColumn + "=0 and ((" + PublicNoticeTable.typeColumn + "=0 and " + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn
				+ "= ? and " + PublicNoticeTable.dayColumn + "= ?) or (" + PublicNoticeTable.typeColumn + "=1 and " + PublicNoticeTable.yearColumn + "<= ? and " + PublicNoticeTable.monthColumn + "= ? and (("
				+ PublicNoticeTable.dayColumn + "= ? and " + PublicNoticeTable.dayColumn + "<30) or " + PublicNoticeTable.dayColumn
				+ "=30)) or ((" + PublicNoticeTable.typeColumn + "=2 OR " + PublicNoticeTable.typeColumn + "=4 ) and ( " + PublicNoticeTable.yearColumn
				+ "< ? or (" + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn + "<= ?)) and ((" + PublicNoticeTable.dayColumn
				+ "= ? and " + PublicNoticeTable.dayColumn + "<30) or " + PublicNoticeTable.dayColumn + "=30)) or ((" + PublicNoticeTable.typeColumn + "=3 OR "
				+ PublicNoticeTable.typeColumn + "=5 ) and (" + PublicNoticeTable.yearColumn + "< ? or ( " + PublicNoticeTable.yearColumn + "= ? and " + PublicNoticeTable.monthColumn
				+ "<= ?)))))";
		String selection = "(" + solarCondi + " or " + lunarCondi + ")";
		// 26 bound values: the 13 solar slots take now_* and the 13 lunar slots take end_*, so the
		// caller passes the lunar date in the end_ parameters.
		return database.query(
				PublicNoticeTable.tableName,
				PublicNoticeTable.columns,
				selection,
				new String[] { now_year + "", now_month + "", now_date + "", now_year + "", now_month + "", now_date + "", now_year + "", now_year + "", now_month + "", now_date + "", now_year + "",
						now_year + "", now_month + "", end_year + "", end_month + "", end_date + "", end_year + "", end_month + "", end_date + "", end_year + "", end_year + "", end_month + "",
						end_date + "", end_year + "", end_year + "", end_month + "" }, null, null, null);
	}
	
	public Cursor queryNoticeByNoticeId(int item_id){
		// item_id is matched against the row id column, not noticeId.
		return database.query(PublicNoticeTable.tableName, PublicNoticeTable.columns, PublicNoticeTable.idColumn + "=?", new String[]{""+item_id}, null, null, null);
	}
	
	public Cursor queryAllNotices(){
		return database.query(PublicNoticeTable.tableName, PublicNoticeTable.columns, null, null, null, null, null);
	}

	/**
	 * Mark-and-sweep refresh: everything is marked, each item of both lists is saved with isSyn 1,
	 * which clears its mark, and marked rows with isSyn 1 are then deleted, so a notice dropped by
	 * the server disappears.
	 */
	public void saveNoticeList(PublicNoticeList nlist) {
		clearNoticeFlags();
		for (PublicNoticeItem item : nlist.items) {
			saveNoticeItems(item, 1);
		}
		for (PublicNoticeItem item : nlist.moreItems) {
			saveNoticeItems(item, 1);
		}
		deleteFlaggedNotices();
	}
	
	public Cursor queryNewNotices(){
		// Returns rows with isSyn 0; saveNoticeList always saves with 1, so only rows saved
		// directly with isNewItem 0 appear here.
		return database.query(PublicNoticeTable.tableName, PublicNoticeTable.columns, PublicNoticeTable.isSynColumn + " = 0 ", null, null, null, null);
	}

	public void saveSignRecord(SignRecord r) {
		ContentValues values = new ContentValues();
		values.put(WongTaiSinTable.qianIdColumn, r.qianId);
		values.put(WongTaiSinTable.qianNumColumn, r.qianNum);
		values.put(WongTaiSinTable.xiongjiColumn, r.xiongji);
		values.put(WongTaiSinTable.timestampColumn, r.timestamp);
		// Matched on timestamp: a record with a known timestamp replaces the stored one instead of
		// adding a second row.
		if (!hasSignRecord(r.timestamp)) {
			database.insert(WongTaiSinTable.tableName, null, values);
		} else {
			database.update(WongTaiSinTable.tableName, values, WongTaiSinTable.timestampColumn + " = " + r.timestamp, null);
		}
	}

	private boolean hasSignRecord(long timestamp) {
		boolean flag = false;
		// The timestamp is spliced in as a number; a null cursor counts as not found.
		Cursor cursor = database.query(WongTaiSinTable.tableName, new String[] { WongTaiSinTable.idColumn }, WongTaiSinTable.timestampColumn + " = " + timestamp, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0 ) {
			flag = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return flag;
	}

	public ArrayList<SignRecord> querySignRecords(int page, int pagecount) {
		// The offset shrinks by pagecount: page 2 with pagecount 3 starts at 20-3 = 17, and
		// anything below 0 starts at 0. Rows come newest first, 20 at a time.
		int index = (page - 1) * 20 - pagecount;
		if (index < 0)
			index = 0;// 起始位置
		ArrayList<SignRecord> list = new ArrayList<SignRecord>();
		Cursor cursor = database.query(WongTaiSinTable.tableName, WongTaiSinTable.columns, null, null, null, null, WongTaiSinTable.timestampColumn + " desc ", index + " , 20");
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// timeText is formatted in the device's default time zone and locale as yyyy-MM-dd
				// HH:mm.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				do {
					SignRecord r = new SignRecord();
					r.id = cursor.getInt(0);
					r.qianId = cursor.getInt(1);
					r.qianNum = cursor.getString(2);
					r.xiongji = cursor.getString(3);
					r.timestamp = cursor.getLong(4);
					r.timeText = sdf.format(new Date(r.timestamp));
					list.add(r);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public void clearSignRecords() {
		database.delete(WongTaiSinTable.tableName, null, null);
	}

	public void deleteSignRecord(int id) {
		database.delete(WongTaiSinTable.tableName, WongTaiSinTable.idColumn + " = " + id, null);
	}

	public ArrayList<Long> getAdShowTimes(int id) {
		ArrayList<Long> list = new ArrayList<Long>();
		// Timestamps for one splash id in ascending order; index 2 is the timestamp column in
		// SplashColumns.columns.
		Cursor cursor = database.query(SplashColumns.tableName, SplashColumns.columns, SplashColumns.splashIdColumn + " = " + id, null, null, null, SplashColumns.timestampColumn + " asc ");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(cursor.getLong(2));
			}
			cursor.close();
		}
		return list;
	}

	public void deleteAdShowTimes(int id) {
		// Deletes every show time recorded for that splash id.
		database.delete(SplashColumns.tableName, SplashColumns.splashIdColumn + " = " + id, null);
	}

	public void insertAdShowTime(int id, long timestamp) {
		// Appends one timestamp; no check for duplicates.
		ContentValues values = new ContentValues();
		values.put(SplashColumns.splashIdColumn, id);
		values.put(SplashColumns.timestampColumn, timestamp);
		database.insert(SplashColumns.tableName, null, values);
	}

	public void clearAdShowRecords() {
		database.delete(SplashColumns.tableName, null, null);
	}

	/**
	 * Sorting descending with limit 1 yields the largest timestamp across all splash ids, or 0
	 * when the table is empty.
	 */
	public long getFirstAdShowTime() {
		long timestamp = 0;
		Cursor cursor = database.query(SplashColumns.tableName, SplashColumns.columns, null, null, null, null, SplashColumns.timestampColumn + " desc ", "1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				timestamp = cursor.getLong(2);
			}
			cursor.close();
		}
		return timestamp;
	}

	public void addCollect(String type, String value, String title) {
		ContentValues values = new ContentValues();
		values.put(CollectColumns.typeColumn, type);
		values.put(CollectColumns.valueColumn, value);
		values.put(CollectColumns.titleColumn, title);
		// Update first, insert only when no row matched: type and value are LIKE patterns, so an
		// existing entry is retitled instead of duplicated.
		if (database.update(CollectColumns.tableName, values, "type LIKE ? and value LIKE ?", new String[] { type, value }) <= 0) {
			database.insert(CollectColumns.tableName, null, values);
		}
	}

	public void removeCollect(String type, String value) {
		// Removes with the same LIKE matching as addCollect.
		database.delete(CollectColumns.tableName, "type LIKE ? and value LIKE ?", new String[] { type, value });
	}

	public boolean isCollected(String type, String value) {
		// value is compared with = here but with LIKE in addCollect and removeCollect, so a value
		// containing % or _ is treated differently by the three methods.
		Cursor cursor = database.query(CollectColumns.tableName, CollectColumns.columns, "type LIKE ? and value=?", new String[] { type, value }, null, null, null);
		boolean collected = false;
		if (cursor != null) {
			collected = cursor.moveToFirst();
			cursor.close();
		}
		return collected;
	}

	public void deleteAllCollects() {
		try {
			// Failures are swallowed, as in deleteAllLifeThreads.
			database.delete(CollectColumns.tableName, null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Column names and CREATE statement for stored life threads; tid is required and create_time
	 * defaults to 0.
	 */
	public static class LifeThreadTable {
		public static String tableName = "LifeThreadList";
		public static String idColumn = "id";
		public static String tidColumn = "tid";
		public static String createTimeColumn = "create_time";
		public static String dataColumn = "data";

		public static String[] columns = { idColumn, tidColumn, createTimeColumn, dataColumn };

		public static String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + tidColumn + " integer not null, "
				+ createTimeColumn + " long DEFAULT 0, " + dataColumn + " text )";
	}
	
	/**
	 * A two-column table of data strings keyed by an autoincrement id.
	 */
	public static class SpanListTable {
		public static String tableName = "SpanList";
		public static String idColumn = "id";
		public static String dataColumn = "data";

		public static String[] columns = { idColumn, dataColumn };

		public static String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + dataColumn + " text )";
	}

	/**
	 * Columns of the Messages table; push_stime, push_etime, is_notice, msg_id, tag,
	 * umeng_message_content and task_id were added by onUpgrade for older databases.
	 */
	public static class MessageList {
		public static String tableName = "Messages";
		public static String id = "id";
		public static String uuid = "uuid";
		public static String is_read = "isread";
		public static String data = "data";
		public static String time = "time";
		public static String msg_type = "msg_type";
		public static String push_type = "push_type";
		public static String push_stime = "push_stime";
		public static String push_etime = "push_etime";
		public static String is_notice = "is_notice";
		public static String msg_id = "msg_id";
		

		public static String tag = "tag";
		public static String umeng_message_content = "umeng_message_content";
		
		public static String task_id = "task_id";

		/**
		 * Same order as createTableSQL, so cursor indices match the table.
		 */
		public static String[] columns = { id, uuid, is_read, msg_type, push_type, data, time, push_stime, push_etime, is_notice,
				msg_id, tag, umeng_message_content, task_id };

		public static String createTableSQL = "create table if not exists " + tableName + " ("
				+ id + " integer primary key autoincrement, " 
				+ uuid + " text not null, " 
				+ is_read + " integer not null, " 
				+ msg_type + " integer not null, " 
				+ push_type + " integer default 1, " 
				+ data + " text, " 
				+ time + " long DEFAULT 0, " 
				+ push_stime + " long DEFAULT 0, "
				+ push_etime + " long DEFAULT 0, "
				+ is_notice + " integer DEFAULT 0, "
				+ msg_id + " text, "
				+ tag +" integer DEFAULT 1 ,"	
				+ umeng_message_content + " text, "
				+ task_id + " text );" ;
	}

	/**
	 * Tool view history; idColumn1 holds the ad id, idColumn the row's own key.
	 */
	public static class ToolsViewHistoryTable {
		public static String tableName = "ToolsViewHistory";
		public static String idColumn = "id";
		public static String idColumn1 = "adId";
		public static String iconUrlColumn = "iconUrl";
		public static String titleColumn = "title";
		public static String descColumn = "desc";
		public static String actionUrlColumn = "actionUrl";
		public static String dexIdColumn = "dexid";
		public static String keyColumn = "key";
		public static String returnTypeColumn = "returnType";
		public static String innerTypeColumn = "innerType";
		public static String actionTypeColumn = "actionType";
		public static String nPathColumn = "npath";
		public static String postIdColumn = "postId";
		public static String requireUserIdColumn = "requireUserid";
		public static String countColumn = "count";
		public static String clickTimeColumn = "clickTime";

		public static String[] columns = { idColumn, idColumn1, iconUrlColumn, titleColumn, descColumn, actionUrlColumn, dexIdColumn, keyColumn, returnTypeColumn, innerTypeColumn, actionTypeColumn,
				nPathColumn, postIdColumn, requireUserIdColumn, countColumn, clickTimeColumn };

		public static String createTableSQL = "create table if not exists " + tableName + " (" + idColumn + " integer primary key autoincrement, " + idColumn1 + " integer," + iconUrlColumn + " text, "
				+ titleColumn + " text, " + descColumn + " text," + actionUrlColumn + " text," + dexIdColumn + " text," + keyColumn + " text," + returnTypeColumn + " text," + innerTypeColumn
				+ " text," + actionTypeColumn + " text," + nPathColumn + " text," + postIdColumn + " integer," + requireUserIdColumn + " integer," + countColumn + " integer," + clickTimeColumn + " long);";
	}

	/**
	 * The ten most used tools, ties broken by the most recent click; null when the query throws.
	 */
	public Cursor queryViewHistory() {
		Cursor cursor = null;
		try {
			cursor = database.query(ToolsViewHistoryTable.tableName, ToolsViewHistoryTable.columns, null, null, null, null, ToolsViewHistoryTable.countColumn + " desc," + ToolsViewHistoryTable.clickTimeColumn
					+ " desc", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * 更多工具列表
	 *
	 */
	public static class MoreToolsTable {
		/**
		 * Rows of the more-tools list; every column is declared NOT NULL, so inserts must supply
		 * each value.
		 */
		public static final String tableName = "moreTools";
		public static final String id = "id";// 
		public static final String ad_id = "ad_id";//对应更多控件id
		public static final String content = "content";//对应更多工具信息字符串
		public static final String date = "date";//对应更新时间
		public static final String isLocal = "isLocal";//是否为本地数据
		public static final String sequence = "sequence";//位置排序
		public static final String flag = "flag";//标志
		public static final String change = "change";//是否允许改变位置
		public static final String show = "show";//是否显示

		public static final String[] columns = { id, ad_id, content, date, isLocal, sequence, flag,  change, show };

		public static final String createTableSQL = "create table if not exists " + tableName + " (" 
				+ id + " integer primary key autoincrement, " 
				+ ad_id + " integer not null, "
				+ content + " text not null, " 
				+ date + " long not null, " 
				+ isLocal + " integer not null, " 
				+ sequence + " integer not null, " 
				+ flag + " integer not null, " 
				+ change + " integer not null, " 
				+ show + " integer not null );";
	}
	
	/**
	 * 插入默认的更多工具数据
	 */
	public void insertDefaultCategories() {
		// Each AdBean supplies adId, isLocal, sequence, flag, change and show, and content is
		// stored as "". Rows are inserted without checking what is already there, so calling this
		// twice stores every entry twice.
		ArrayList<AdBean> adList = new ArrayList<AdBean>();
		//这些工具按照顺序排列
		adList.add(new AdBean(-0xa, 1, -0xa, 1, 1, 1));
		adList.add(new AdBean(-0x9, 1, -0x9, 1, 1, 1));
		adList.add(new AdBean(-0x8, 1, -0x8, 1, 1, 1));
		adList.add(new AdBean(-0x7, 1, -0x7, 1, 1, 1));
		adList.add(new AdBean(-0x6, 1, -0x6, 0, 1, 1));
		adList.add(new AdBean(-0x5, 1, -0x5, 0, 1, 1));
		adList.add(new AdBean(-0x4, 1, -0x4, 0, 1, 1));
		adList.add(new AdBean(-0x2, 1, -0x2, 0, 1, 1));
		
		for (int i = 0; i < adList.size(); i++) {
			insertMoreTool(adList.get(i).adId, "", adList.get(i).isLocal, adList.get(i).sequence, adList.get(i).flag, adList.get(i).change,
					adList.get(i).show);
		}
	}
	
	public long insertMoreTool(int ad_id, String content, int isLocal, int sequence, int flag, int change, int show) {
		// Stamps date with the current time; returns the new row id or -1.
		ContentValues args = new ContentValues();
		args.put(MoreToolsTable.ad_id, ad_id);
		args.put(MoreToolsTable.content, content);
		args.put(MoreToolsTable.date, System.currentTimeMillis());
		args.put(MoreToolsTable.isLocal, isLocal);
		args.put(MoreToolsTable.sequence, sequence);
		args.put(MoreToolsTable.flag, flag);
		args.put(MoreToolsTable.change, change);
		args.put(MoreToolsTable.show, show);
		return database.insert(MoreToolsTable.tableName, null, args);
	}

	public Cursor queryMessages(int page, int offset) {
		// The offset is (page-1)*20 - offset and is not clamped: page 2 with offset 3 starts at
		// 17, while page 1 with offset 5 gives -5, which SQLite treats as 0.
		return database.query(MyMessageTable.tableName, MyMessageColumns.columns,
				"msg_type = 3 or msg_type = 9 or msg_type = 10 or (msg_type = 8 and action_type != 'personal' )", null,
				null, null, "create_time DESC ", (page - 1) * 20 - offset + ",20");
	}

	public Cursor queryMessagesByType(int page, int offset) {
		// Message types 1 and 6 only, with the same paging arithmetic as queryMessages.
		return database.query(MyMessageTable.tableName, MyMessageColumns.columns, "msg_type = 1 or msg_type = 6 ", null, null, null, "create_time DESC ",
				(page - 1) * 20 - offset + ",20");
	}

	public Cursor queryPersonalMessages(int page, int offset) {
		// Type 2, or type 8 with action_type 'personal'; type 8 rows with any other action_type go
		// to queryMessages instead.
		return database.query(MyMessageTable.tableName, MyMessageColumns.columns, "msg_type = 2 or ( msg_type = 8 and action_type = 'personal' )", null, null,
				null, "create_time DESC ", (page - 1) * 20 - offset + ",20");
	}

	public Cursor queryAllMessages() {
		return database.query(MyMessageTable.tableName, MyMessageColumns.columns, null, null, null, null, null);
	}

	/**
	 * Counts by walking the full query result rather than with count(*).
	 */
	public int countAllMessages() {
		int count = 0;
		Cursor cursor = queryAllMessages();
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public void saveMessage(String msgId, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) {
		// Only tags 1 to 9 are stored. A real msgId that already exists updates that row;
		// otherwise, an existing message for the session is replaced only by a strictly newer
		// createTime, and with no session match a new row is inserted. For msgId "-1", session
		// "88", stored time 100 and new time 90, nothing is written.
		if (1 <= msgTag && msgTag <= 9) {
			try {
				if (!TextUtils.equals(msgId, "-1") && hasMessage(msgId)) {
					updateMessageByMsgId(msgId, msgTag, createTime, status, data, msgType, actionType, sessionId);
				} else {
					MessageBean message = queryMessageBySession(sessionId);
					if (message != null) {
						if (message.createTime < createTime) {
							updateMessage(message.id, msgTag, createTime, status, data, msgType, actionType, sessionId);
						}
					} else {
						ContentValues values = new ContentValues();
						values.put(MyMessageTable.msg_id, msgId);
						values.put(MyMessageTable.tag, msgTag);
						values.put(MyMessageTable.create_time, createTime);
						values.put(MyMessageTable.status, status);
						values.put(MyMessageTable.data, data);
						values.put(MyMessageTable.msg_type, msgType);
						values.put(MyMessageTable.action_type, actionType);
						values.put(MyMessageTable.session_id, sessionId);
						database.insert(MyMessageTable.tableName, null, values);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches by msg_id and rewrites every other column, including session_id; failures are
	 * printed and swallowed.
	 */
	public void updateMessageByMsgId(String msgId, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) {
		try {
			ContentValues values = new ContentValues();
			values.put(MyMessageTable.tag, msgTag);
			values.put(MyMessageTable.create_time, createTime);
			values.put(MyMessageTable.status, status);
			values.put(MyMessageTable.data, data);
			values.put(MyMessageTable.msg_type, msgType);
			values.put(MyMessageTable.action_type, actionType);
			values.put(MyMessageTable.session_id, sessionId);
			database.update(MyMessageTable.tableName, values, MyMessageTable.msg_id + " = ?", new String[] { String.valueOf(msgId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same write as updateMessageByMsgId but matched by row id, spliced in as a number.
	 */
	public void updateMessageById(int id, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) {
		try {
			ContentValues values = new ContentValues();
			values.put(MyMessageTable.tag, msgTag);
			values.put(MyMessageTable.create_time, createTime);
			values.put(MyMessageTable.status, status);
			values.put(MyMessageTable.data, data);
			values.put(MyMessageTable.msg_type, msgType);
			values.put(MyMessageTable.action_type, actionType);
			values.put(MyMessageTable.session_id, sessionId);
			database.update(MyMessageTable.tableName, values, MyMessageTable.id + " = " + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when any row carries the msg_id; a null cursor counts as absent.
	 */
	public boolean hasMessage(String msgId) {
		Cursor cursor = database.query(MyMessageTable.tableName, new String[] { MyMessageTable.id }, MyMessageTable.msg_id + " = ?", new String[] { String.valueOf(msgId) }, null, null, null);
		boolean exists;
		if (cursor != null) {
			exists = cursor.getCount() != 0;
			cursor.close();
		} else {
			exists = false;
		}
		return exists;
	}

	public MessageBean queryMessageBySession(String sessionId) {
		MessageBean message = null;
		// Empty or "0" session ids are never looked up and give null.
		if (!TextUtils.isEmpty(sessionId) && !"0".equals(sessionId)) {
			Cursor cursor = database.query(MyMessageTable.tableName, MyMessageColumns.columns, MyMessageTable.session_id + " = ?", new String[] { sessionId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				message = new MessageBean();
				message.id = cursor.getInt(0);
				// msg_id is parsed as a long, so a non-numeric value throws NumberFormatException
				// to the caller; saveMessage catches it.
				message.msgId = Long.parseLong(cursor.getString(1));
				message.msgTag = cursor.getInt(2);
				message.createTime = cursor.getLong(3);
				message.status = cursor.getInt(4);
				// Fields beyond the first five columns come from parseData on the stored data
				// string.
				message.parseData(cursor.getString(5));
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}

	/**
	 * 保存或更新一条会话消息，有变化时返回true
	 */
	public boolean saveChatMessage(long sessionId, String name, String avatar, String content, long createTime, String extra) {
		boolean saved;
		if (sessionId <= 0L) {
			saved = false;
		} else {
			String session = "" + sessionId;
			if (TextUtils.isEmpty(session)) {
				saved = false;
			} else {
				MessageBean message = queryMessageBySession(session);
				if (message == null) {
					MessageBean newMessage = new MessageBean();
					newMessage.msgId = -1L;
					newMessage.msgTag = 8;
					newMessage.chatType = 10;
					newMessage.sessionId = sessionId;
					newMessage.avatar = avatar;
					newMessage.name = name;
					newMessage.content = content;
					newMessage.createTime = createTime;
					newMessage.extra = extra;
					// Status 2 is the value markMessageRead writes, so chat rows never count
					// toward countUnreadMessages.
					saveMessage("-1", 8, createTime, 2, newMessage.toDataString(), 10, "", session);
					saved = true;
				} else if (message.createTime < createTime) {
					message.content = content;
					message.createTime = createTime;
					updateMessage(message.id, 8, createTime, 2, message.toDataString(), 10, "", session);
					saved = true;
				} else {
					saved = false;
				}
			}
		}
		return saved;
	}

	public void updateMessage(int id, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) {
		// A plain forward to updateMessageById.
		updateMessageById(id, msgTag, createTime, status, data, msgType, actionType, sessionId);
	}

	public void deleteMessage(int id) {
		try {
			// Failures are swallowed; nothing tells the caller whether a row was removed.
			database.delete(MyMessageTable.tableName, MyMessageTable.id + " = " + id, null);
		} catch (Exception e) {
		}
	}

	public void deleteAllMessages() {
		try {
			database.delete(MyMessageTable.tableName, null, null);
		} catch (Exception e) {
		}
	}

	public void markMessageRead(int id) {
		try {
			ContentValues values = new ContentValues();
			// Status 2 marks read; the table default 1 is what countUnreadMessages counts.
			values.put(MyMessageTable.status, 2);
			database.update(MyMessageTable.tableName, values, MyMessageTable.id + " = " + id, null);
		} catch (Exception e) {
		}
	}

	/**
	 *  表MyMessage的列名
	 *
	 */
	public static class MyMessageTable {
		/******************** 表名 ********************/
		public static final String tableName = "MyMessage";
		/******************** 表里对应项的column_name ********************/
		public static final String id = "id";
		/**
		 * Message column names; msg_id is text and NOT NULL, and saveChatMessage stores "-1"
		 * there.
		 */
		public static final String msg_id = "msg_id";
		public static final String tag = "msg_tag";
		public static final String create_time = "create_time";
		public static final String status = "status";
		public static final String data = "data";
		public static final String msg_type = "msg_type";
		public static final String action_type = "action_type";
		public static final String session_id = "session_id";//会话id
		/******************** 所有column的集合 ********************/
		public static final String[] columns = {
				id, msg_id, tag, create_time, status, data,
				msg_type,
				action_type,
				session_id
				};
		/******************** 创建表的SQL ********************/
		public static final String createTableSQL = "create table if not exists " + tableName + " ("
                + id + " integer primary key autoincrement, "
                + msg_id + " text not null, "
                + tag + " integer not null, "
                + create_time + " long DEFAULT 0, "
                + status + " integer DEFAULT 1, "
                + data + " text, "
                + msg_type + " integer, "
                + action_type + " text, "
                + session_id + " text );";
	}

	/**
	 * Same names and order as MyMessageTable.columns; queryMessageBySession reads by position, so
	 * 0 is id, 1 msg_id, 2 msg_tag, 3 create_time, 4 status and 5 data.
	 */
	public static class MyMessageColumns {
		public static final String[] columns = { "id", "msg_id", "msg_tag", "create_time", "status", "data",
			"msg_type", "action_type", "session_id" };
	}

	/**
	 * 备份数据的表结构
	 */
	public static class BackupColumns {
		/**
		 * Positional backup columns: 0 id, 1 uid, 2 is_group, 3 data, 4 time.
		 */
		public static final String[] columns = { "id", "uid", "is_group", "data", "time" };
	}

	public static class BackupTable {
		/**
		 * onCreate builds this table from its own inline statement rather than createTableSQL, so
		 * the two must describe the same columns.
		 */
		public static String tableName = "ecalendarBackupDataTable";
		public static String createTableSQL = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + BackupColumns.columns[0]
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + BackupColumns.columns[1] + " TEXT,"
				+ BackupColumns.columns[2] + " INTEGER," + BackupColumns.columns[3] + " TEXT, "
				+ BackupColumns.columns[4] + " LONG);";
	}
	
	/**
	 * 启动页时间表
	 *
	 */
	public static class SplashColumns {
		/**
		 * Records each time a splash screen was shown, one row per show.
		 */
		public static final String tableName = "SplashTimeList";
		public static final String idColumn = "id";
		public static final String splashIdColumn = "splash_id";
		public static final String timestampColumn = "timestamp";

		public static final String[] columns = { idColumn, splashIdColumn, timestampColumn };

		public static final String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + splashIdColumn + " integer not null, "
				+ timestampColumn + " long not null)";

	}
	
	public static class CollectColumns {
		/**
		 * Saved items keyed by type and value, all three text columns required.
		 */
		public static final String tableName = "CollectTable";
		public static final String idColumn = "id";
		public static final String typeColumn = "type";
		public static final String valueColumn = "value";
		public static final String titleColumn = "title";
		
		public static final String[] columns = { idColumn, typeColumn, valueColumn, titleColumn};
		public static final String createTableSQL = "create table if not exists " + tableName + " ( " + idColumn + " integer primary key autoincrement, " + typeColumn + " text not null, "
				+ valueColumn + " text not null, "+ titleColumn +" text not null)";
	}
	
	/**
	 * 阅读奖励记录表
	 *
	 */
	public static class ReadAwardTable{
		/**
		 * Read award counts keyed by tid text; getViewCount reads the count column.
		 */
		public static final String tableName = "ReadAwardTable";
		public static final String idColumn = "id";
		public static final String tidColumn = "tid";
		public static final String countColumn = "count";
		public static final String timeColumn = "time";

		public static final String[] columns = { idColumn, tidColumn, countColumn, timeColumn};

		public static final String createTableSQL = "create table if not exists " + tableName + " ( "
                + idColumn + " integer primary key autoincrement, "
                + tidColumn + " text not null, "
                + countColumn + " INTEGER, "
                + timeColumn + " LONG)";
	}

	/******************************** names used by callers *****************************************/

	public int deleteData(int id) { return deleteScheduleById(id); }
	/**
	 * These aliases forward unchanged, so notification and return meanings are those of the target
	 * method.
	 */
	public int deleteById(int id) { return deleteScheduleById(id); }
	public long updateDeleteState(int id, int flag, int isSync, boolean isDeleted) { return updateStatus(id, flag, isSync, isDeleted); }
	public long updateFlagAndSync(int id, int flag, int isSync, boolean isDeleted) { return updateStatus(id, flag, isSync, isDeleted); }
	public long updateScheduleFlagBySid(int id, int flag, int isSync, boolean isDeleted) { return updateStatus(id, flag, isSync, isDeleted); }
	public long updateFlag(int id, int flag, int isSync, boolean isDeleted) { return updateStatus(id, flag, isSync, isDeleted); }
	/**
	 * Unlike the four-argument overloads, which go to updateStatus, this one goes to
	 * updateScheduleFlagAndSync and does not notify observers.
	 */
	public long updateFlag(int id, int flag, int isSync) { return updateScheduleFlagAndSync(id, flag, isSync); }
	/**
	 * Forwards to updateScheduleFlagIsRing, which also skips notification.
	 */
	public long updateState(int id, int flag, int isSync, int isRing) { return updateScheduleFlagIsRing(id, flag, isSync, isRing); }
	public String querySid(int id) { return getLocalJson(id); }
	// NoteListFragment asks these with a row id, as TodoFragment asks querySid and deleteById.
	public String queryUploadImage(int id) { return getLocalJson(id); }
	public int findScheduleIdByOtherData(int id) { return deleteScheduleById(id); }
	/**
	 * Three names for the same id lookup, which includes rows flagged 7.
	 */
	public Cursor queryById(int id) { return queryScheduleById(id); }
	public Cursor queryNote(int id) { return queryScheduleById(id); }
	public Cursor getNoteCursor(int id) { return queryScheduleById(id); }
	public Cursor queryScheduleBySubCategory(int subCatId) { return queryBySubCatId(subCatId); }
	public int getUnsyncedCount() { return countUnsyncedSchedules(); }
	public void clearHolidays() { deleteSpecialSchedules(); }

	/**
	 * Overloads taking a CalendarRecord appear at the end of the class; the compiler picks between
	 * them by the argument's static type, so a bare null argument would be ambiguous.
	 */
	public long insert(CalendarEvent bean) { return insertSchedule(bean); }
	public long insertData(CalendarEvent bean) { return insertSchedule(bean); }
	public long insertItem(CalendarEvent bean) { return insertSchedule(bean); }
	public long insertRecord(CalendarEvent bean) { return insertSchedule(bean); }
	public long insertTodoItem(CalendarEvent bean) { return insertSchedule(bean); }
	/**
	 * Every update name, including updateFestival, reaches updateSchedule and so the joinDate step
	 * for festival beans.
	 */
	public long update(CalendarEvent bean) { return updateSchedule(bean); }
	public long updateData(CalendarEvent bean) { return updateSchedule(bean); }
	public long updateItem(CalendarEvent bean) { return updateSchedule(bean); }
	public long updateRecord(CalendarEvent bean) { return updateSchedule(bean); }
	public long updateTodoItem(CalendarEvent bean) { return updateSchedule(bean); }
	public long updateFestival(CalendarEvent bean) { return updateSchedule(bean); }

	/**
	 * addGpsCity maintains the single current-location row and addCity a saved city.
	 */
	public void addGpsCity(String idkey, String cityName, String content, long date) { saveCurrentWeather(idkey, cityName, content, date); }
	public void addCity(String idkey, String cityName, String content, long date, int sort) { saveWeatherCache(idkey, cityName, content, date, sort); }
	public Cursor queryCity(String idkey, String location) { return queryWeatherCacheByLocation(idkey, location); }
	public Cursor queryCities() { return queryAllWeather(); }
	/**
	 * The int overload deletes by row id at any location; the String overload only deletes
	 * saved-city rows for the key.
	 */
	public void deleteCity(int id) { deleteWeatherById(id); }
	public void deleteCity(String idkey) { deleteWeatherCache(idkey); }

	public Cursor queryReplyMessages(int page, int offset) { return queryMessagesByType(page, offset); }
	public Cursor queryFollowMessages(int page, int offset) { return queryPersonalMessages(page, offset); }
	public void markAsRead(int id) { markMessageRead(id); }
	public void insertMessage(String msgId, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) { saveMessage(msgId, msgTag, createTime, status, data, msgType, actionType, sessionId); }
	public void updateMessageDirect(int id, int msgTag, long createTime, int status, String data, int msgType, String actionType, String sessionId) { updateMessageById(id, msgTag, createTime, status, data, msgType, actionType, sessionId); }
	/**
	 * Takes avatar before name and passes them to saveChatMessage in its own order, name then
	 * avatar.
	 */
	public boolean saveAdMessage(long sessionId, String avatar, String name, String content, long createTime, String extra) { return saveChatMessage(sessionId, name, avatar, content, createTime, extra); }

	/**
	 * Read count of a life item, kept per tid in ReadAwardTable; 0 when none is stored.
	 */
	public int getViewCount(String tid) {
		int count = 0;
		// Exact tid match; with several rows only the first one's count is returned.
		Cursor cursor = database.query(ReadAwardTable.tableName, new String[] { ReadAwardTable.countColumn }, ReadAwardTable.tidColumn + "=?", new String[] { tid }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Puts the keys of json into the data JSON of the row, keeping the keys already there.
	 */
	public long updateAlarmData(int id, String json) {
		// Keys in json overwrite same-named keys already in data and the rest are kept: stored
		// {"a":1,"b":2} merged with {"b":3,"c":4} gives {"a":1,"b":3,"c":4}. A missing row or
		// empty data starts from an empty object; invalid JSON on either side returns 0 without
		// writing.
		String data = "";
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.data }, TableDataColumns.id + "=?", new String[] { id + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data = cursor.getString(0);
			}
			cursor.close();
		}
		try {
			JSONObject merged = TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
			JSONObject values = new JSONObject(json);
			JSONArray names = values.names();
			// names() is null for an empty object, so an empty json leaves the stored data
			// unchanged apart from reformatting.
			for (int i = 0; names != null && i < names.length(); i++) {
				merged.put(names.getString(i), values.get(names.getString(i)));
			}
			data = merged.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		ContentValues args = new ContentValues();
		args.put(TableDataColumns.data, data);
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, args, TableDataColumns.id + "=?", new String[] { id + "" });
	}

	/**
	 * The online share url of a row, kept under "share_url" in its otherData; "" when none.
	 */
	public String getShareUrl(int id) {
		String url = "";
		// A missing row, empty otherData or unparsable JSON all give ""; parse errors are printed.
		Cursor cursor = database.query(TableDataColumns.tableName, new String[] { TableDataColumns.otherData }, TableDataColumns.id + "=?", new String[] { id + "" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				try {
					url = new JSONObject(cursor.getString(0)).optString("share_url", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return url;
	}

	/** Messages still unread (status 1, the table default). */
	public int countUnreadMessages() {
		int count = 0;
		// Counts rows with status 1 directly with count(*).
		Cursor cursor = database.rawQuery("select count(*) from " + MyMessageTable.tableName + " where " + MyMessageTable.status + "=?", new String[] { "1" });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/** Rows still waiting to be synced (isSyn 0). */
	public void clearEditedSchedules() {
		// Deletes every unsynced row with no sub_catid filter, so 998 and 999 rows go too if their
		// isSyn is 0.
		database.delete(TableDataColumns.tableName, TableDataColumns.isSyn + "=?", new String[] { "0" });
		notifyDataChanged();
	}

	/** Birthdays (sub_catid 1003). */
	public void clearContactBirthdays() {
		// A hard delete of every sub_catid 1003 row, whatever its lineType or flag.
		database.delete(TableDataColumns.tableName, TableDataColumns.sub_catid + "=?", new String[] { "1003" });
		notifyDataChanged();
	}

	/** The backup copies of changed data. */
	public void clearModifyRecords() {
		// Empties the whole backup table for every uid.
		database.delete(BackupTable.tableName, null, null);
	}

	/** The read award records. */
	public void clearSignScores() {
		// Empties the read award table, so getViewCount returns 0 for every tid afterwards.
		database.delete(ReadAwardTable.tableName, null, null);
	}

	/**
	 * Columns of a CalendarRecord, the inverse of the reads in NoteEditFragment.loadNote: notes of
	 * sub type 8002 keep title and content in title and note, every other sub type the other way
	 * round.
	 */
	private ContentValues recordValues(CalendarRecord r) {
		// Fields map to columns under other names: syncState to isSyn, syncTime to tx, dataType to
		// lineType, ringType to isRing, dateType to isNormal, the end fields to the n columns,
		// startTime to time, status to format_versioncode and extraType to star. The ring column
		// is never written.
		ContentValues values = new ContentValues();
		values.put(TableDataColumns.sid, r.sid);
		values.put(TableDataColumns.flag, r.flag);
		values.put(TableDataColumns.isSyn, r.syncState);
		values.put(TableDataColumns.tx, r.syncTime);
		values.put(TableDataColumns.lineType, r.dataType);
		// With subType 4001, title "A" and content "B", the row stores title "B" and note "A";
		// with subType 8002 it stores title "A" and note "B".
		values.put(TableDataColumns.title, r.subType == 8002 ? r.title : r.content);
		values.put(TableDataColumns.note, r.subType == 8002 ? r.content : r.title);
		values.put(TableDataColumns.catId, r.catId);
		values.put(TableDataColumns.isRing, r.ringType);
		values.put(TableDataColumns.isNormal, r.dateType);
		values.put(TableDataColumns.syear, r.year);
		values.put(TableDataColumns.smonth, r.month);
		values.put(TableDataColumns.sdate, r.date);
		values.put(TableDataColumns.shour, r.hour);
		values.put(TableDataColumns.sminute, r.minute);
		values.put(TableDataColumns.nyear, r.endYear);
		values.put(TableDataColumns.nmonth, r.endMonth);
		values.put(TableDataColumns.ndate, r.endDate);
		values.put(TableDataColumns.nhour, r.endHour);
		values.put(TableDataColumns.nminute, r.endMinute);
		values.put(TableDataColumns.advance, r.advance);
		values.put(TableDataColumns.cycle, r.cycle);
		values.put(TableDataColumns.cycleweek, r.cycleWeek);
		values.put(TableDataColumns.data, r.data);
		values.put(TableDataColumns.otherData, r.otherData);
		values.put(TableDataColumns.time, r.startTime);
		values.put(TableDataColumns.sub_catid, r.subType);
		values.put(TableDataColumns.format_versioncode, r.status);
		values.put(TableDataColumns.update_time, r.updateTime);
		values.put(TableDataColumns.star, r.extraType);
		return values;
	}

	/**
	 * Notifies after the insert, so observers see the new row; returns its id or -1.
	 */
	public long insertNote(CalendarRecord record) {
		long id = database.insert(TableDataColumns.tableName, null, recordValues(record));
		notifyDataChanged();
		return id;
	}

	/**
	 * Notifies before the update runs, then matches the row by record.id.
	 */
	public long updateNote(CalendarRecord record) {
		notifyDataChanged();
		return database.update(TableDataColumns.tableName, recordValues(record), TableDataColumns.id + "=?", new String[] { record.id + "" });
	}

	/**
	 * Both names route a CalendarRecord to insertNote, while the CalendarEvent overloads above go
	 * to insertSchedule.
	 */
	public long insert(CalendarRecord record) { return insertNote(record); }
	public long insertRecord(CalendarRecord record) { return insertNote(record); }
}
