/*
 * Reads almanac data from a SQLite file in the app data directory: daily suitable and avoid texts,
 * hour texts, deity texts, plain-language notes, festival descriptions and a version code. One
 * static database handle is shared by a lazily built singleton. getInstance rebuilds the singleton
 * whenever that handle is missing or closed, and close clears both so the next getInstance reopens
 * the file. Each query method derives its lookup keys from a year value and a day index, returns
 * empty or placeholder text when the handle is null or the query fails, and closes its own cursor;
 * getDaXianQianCursor instead hands an open cursor to the caller. getAlmanacList walks a date
 * range month by month, converting each solar date to lunar values before querying.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ralvitor.ecalendar.bean.AlmanacDay;
import cn.ralvitor.ecalendar.bean.DaXianQianColumns;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppConfig2;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacDataProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * 2012老黄历数据读取。无数据时提示，暂无数据。
 */
public class AlmanacDatabase
{
	/**
	 * Static, so it outlives any one instance and getInstance can test it. It stays null when
	 * opening was skipped or threw, and every query method then falls back.
	 */
	private static SQLiteDatabase db;
	
	private static AlmanacDatabase instance = null;
	public String jxColumn = "jx", gzColumn = "gz", yiColumn = "yi", jiColumn = "ji";
	/**
	 * Order matters: the day queries read ji at index 2 and yi at index 3 of this projection, so
	 * reordering this array swaps the two texts.
	 */
	private String[] huangliColumns = new String[]{
		jxColumn, gzColumn, jiColumn, yiColumn
	};
	private String versionTable = "version", idColumn = "id", versionCodeColumn = "versioncode";
	private String[] versionColumns = new String[]{ idColumn, versionCodeColumn };
	
    /**
     * Opens the file read-write only if it exists and AppConfig2.useDatabase is set; an open
     * failure leaves db null instead of throwing.
     */
    private AlmanacDatabase(Context context) {
    	File f = new File(AppConfig.dataDir + "etouch_ecalendar.db");
		if(f.exists())
		{
			if(!AppConfig2.useDatabase)
				db = null;
			else
				try
				{
					db = SQLiteDatabase.openDatabase(AppConfig.dataDir + "etouch_ecalendar.db", null, SQLiteDatabase.OPEN_READWRITE);
				} catch (Exception e)
				{
					db = null;
				}
		}
    }
    
    public static synchronized AlmanacDatabase getInstance(Context context) {
    	boolean isOpen = false;
    	if(db != null)
    		isOpen = db.isOpen();
        // A new instance is built whenever the shared handle is null or closed, even if an
        // instance already exists, so a closed database is reopened on the next call.
        if (instance == null || db == null || !isOpen) {
            instance = new AlmanacDatabase(context.getApplicationContext());
        } 
        return instance;
    }
    
    public void close()
    {
    	try
    	{
    		if(db != null)
    			db.close();
    		// Clearing both fields makes the next getInstance build a fresh instance and reopen
    		// the file.
    		db = null;
    		instance = null;
    	} catch (Exception e)
    	{
    	}
    }
    
    /** 判断这一天是哪一天，宜、忌 */
	public AlmanacDay getAlmanacDay(int year, int monthDayIndex, Context context)
	{
		AlmanacDay info = new AlmanacDay();
		try
		{
			// Java's % keeps the sign of the dividend, so adding 12 and taking % 12 again folds
			// negatives into 0..11. For example, with year 10 and index 5: (10-2)%12=8, 5-8=-3,
			// -3%12=-3, -3+12=9, 9%12=9, so jx=9. gz is the index modulo 60, so 65 gives 5.
			int jx = ((monthDayIndex - (year - 2) % 12) % 12 + 12) % 12;
			int gz = monthDayIndex % 60;
			if(db != null)
			{
				Cursor c = db.query("huangli2012", huangliColumns , jxColumn + " = "+jx+" and "+gzColumn + "=" + gz, null, null, null , null);
				// When no row matches, the AlmanacDay fills itself through its own
				// getAlmanacDay(context).
				if(c == null || !c.moveToFirst())
				{
					info.getAlmanacDay(context);
				}
				else
				{
					info.yi = c.getString(3);
					info.ji = c.getString(2);
				}
				if(c != null)
					c.close();
				else
					info.getAlmanacDay(context);
			}
			else
			{
				// With no database handle, both texts get placeholder text; an exception anywhere
				// above gives the same result.
				info.ji = "暂无数据";
				info.yi = "暂无数据";
			}
		} catch (Exception e)
		{
			info.ji = "暂无数据";
			info.yi = "暂无数据";
		}
		return info;
	}

	/**
	 * Uses the same keys and query as getAlmanacDay but returns {yi, ji}, both empty when nothing
	 * matches, with no fallback text.
	 */
	public String[] getLunarDayTexts(int year, int monthDayIndex)
	{
		String jiText = "", yiText = "";
		try
		{
			int jx = ((monthDayIndex - (year - 2) % 12) % 12 + 12) % 12;
			int gz = monthDayIndex % 60;
			if(db != null)
			{
				Cursor c = db.query("huangli2012", huangliColumns , jxColumn + " = "+jx+" and "+gzColumn + "=" + gz, null, null, null , null);
				if(c != null && c.moveToFirst())
				{
					yiText = c.getString(3);
					jiText = c.getString(2);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String[]{ yiText, jiText };
	}
	
	public String[] getYiJi(int year, int monthDayIndex)
	{
		return getLunarDayTexts(year, monthDayIndex);
	}

	/**
	 * Keys only on gz and the hour value, with no year term. The full row is selected, so indices
	 * 3 and 4 follow the table's own column order. The result is {ji, yi}, the reverse of
	 * getLunarDayTexts.
	 */
	public String[] getShiChenTexts(int monthDayIndex, int shichen)
	{
		String jiText = "", yiText = "";
		try
		{
			int gz = monthDayIndex % 60;
			if(db != null)
			{
				Cursor c = db.query("huanglishichen", null , "sc = "+shichen+" and gz=" + gz, null, null, null , null);
				if(c != null && c.moveToFirst())
				{
					jiText = c.getString(4);
					yiText = c.getString(3);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String[]{ jiText, yiText };
	}

	public String[] getJiShenXiongShen(int year, int monthDayIndex)
	{
		String jiText = "", yiText = "";
		try
		{
			// Uses a different key from the day query: (year + 10) % 12, so year 2 gives 0 and
			// year 5 gives 3. The result is {js, xs}.
			int jx = (year + 10) % 12;
			int gz = monthDayIndex % 60;
			if(db != null)
			{
				Cursor c = db.query("huanglijixiong", new String[]{ "js", "xs" }, "jx = "+jx+" and gz="+gz, null, null, null , null);
				if(c != null && c.moveToFirst())
				{
					jiText = c.getString(0);
					yiText = c.getString(1);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String[]{ jiText, yiText };
	}
	
	/** 获取从某一天起指定天数的老黄历属性 */
	public ArrayList<AlmanacDay> getAlmanacList(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay, CnNongLiManager cnm, Context c)
	{
		ArrayList<AlmanacDay> infos = new ArrayList<AlmanacDay>();
		int days = CommonUtils.daysBetween(startYear, startMonth, startDay, endYear, endMonth, endDay);
		// Sets how many months to walk. For 180 days or fewer it is days / 28 + 1, so 40 days
		// gives 2; above 180 days it is fixed at 3.
		int for_month = days <= 180 ? (days / 28 + 1) : 3;
		// 开始的月份
		int count = CommonUtils.getMonthDays(startYear, startMonth) - startDay + 1;
		getAlmanacDay(c, infos, cnm, count, startYear, startMonth, startDay);
		// 之间的月份
		for(int i = 1; i < for_month; i++)
		{
			int month, year;
			if(startMonth == 12)
			{
				year = startYear + 1;
				month = 1;
			}
			else
			{
				year = startYear;
				month = startMonth + 1;
			}
			startYear = year;
			startMonth = month;
			getAlmanacDay(c, infos, cnm, CommonUtils.getMonthDays(startYear, startMonth), startYear, startMonth, 1);
		}
		// 结束的月份
		int month, year;
		if(startMonth == 12)
		{
			year = startYear + 1;
			month = 1;
		}
		else
		{
			year = startYear;
			month = startMonth + 1;
		}
		startYear = year;
		startMonth = month;
		// The final month is the one after the last month added; it always starts at day 1 and
		// adds endDay days.
		getAlmanacDay(c, infos, cnm, endDay, startYear, startMonth, 1);
		return infos;
	}
	
	/**
	 * For each of count consecutive days from day, converts the date to lunar values. Elements 4
	 * and 5 of that array are the year and day index for the yi/ji lookup, and also the keys for
	 * the extra texts from AlmanacDataProvider.
	 */
	private void getAlmanacDay(Context c, ArrayList<AlmanacDay> infos, CnNongLiManager cnm, int count, int year, int month, int day)
	{
		AlmanacDataProvider provider = AlmanacDataProvider.getInstance();
		for(int i = 0; i < count; i++)
		{
			long[] nls = cnm.calGongliToNongli(year, month, day + i);
			AlmanacDay info = queryAlmanacDay((int) nls[4], (int) nls[5], c);
			info.year = year;
			info.month = month;
			info.date = day + i;
			info.xingXiu = provider.getLunarDayText((int) nls[5]);
			info.zhiShen = provider.getJiXiong((int) nls[4], (int) nls[5]);
			info.shiErShen = provider.getShiChen((int) nls[4], (int) nls[5]);
			infos.add(info);
		}
	}
	
	/** 查询单日宜忌，无数据时不填默认值 */
	private AlmanacDay queryAlmanacDay(int year, int monthDayIndex, Context context)
	{
		// With no matching row, or a null handle, yi and ji keep the AlmanacDay defaults.
		AlmanacDay info = new AlmanacDay();
		int jx = ((monthDayIndex - (year - 2) % 12) % 12 + 12) % 12;
		int gz = monthDayIndex % 60;
		if(db != null)
		{
			Cursor c = db.query("huangli2012", huangliColumns , jxColumn + " = "+jx+" and "+gzColumn + "=" + gz, null, null, null , null);
			if(c != null && c.moveToFirst())
			{
				info.yi = c.getString(3);
				info.ji = c.getString(2);
			}
			if(c != null)
				c.close();
		}
		return info;
	}
	
	/** 取数据库版本号 */
	public int getVersionCode()
	{
		// Returns 0 when the handle is null, the table is empty or the query fails; otherwise it
		// returns versioncode from the first row.
		int resultVersion = 0;
		try
		{
			if(db != null)
			{
				Cursor c = db.query(versionTable, versionColumns, null, null, null, null, null);
				if(c != null && c.moveToFirst())
				{
					resultVersion = c.getInt(1);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultVersion;
	}
	
	public String getBaiHuaText(String gz)
	{
		String text = "";
		try
		{
			if(db != null)
			{
				// The key is bound as a selection argument rather than concatenated; the result is
				// empty when no row matches.
				Cursor c = db.query("huanglibaihua", new String[]{ "value" }, "key = ? ", new String[]{ gz }, null, null , null);
				if(c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					text = c.getString(0);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return text;
	}
	
	public String getFestivalDesc(String festivalName)
	{
		String text = "";
		try
		{
			if(db != null)
			{
				// Looks up the description by exact festival name, bound as a selection argument;
				// the result is empty when no row matches.
				Cursor c = db.query("festivalDetail2016", new String[]{ "festival_desc" }, "festival_name = ? ", new String[]{ festivalName }, null, null , null);
				if(c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					text = c.getString(0);
				}
				if(c != null)
					c.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return text;
	}
	
	public Cursor getDaXianQianCursor(String dayStr)
	{
		try
		{
			if(db != null)
			{
				// The cursor is returned open, and the caller must close it. The method returns
				// null when the handle is null or the query throws.
				return db.query("huangdaxianqian", DaXianQianColumns.columns, "id=?", new String[]{ dayStr }, null, null, null, null);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
}
