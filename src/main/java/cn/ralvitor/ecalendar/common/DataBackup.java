/*
 * Restores calendar events and note groups from older app data into the current database, and
 * writes backup copies of current and recovered data. The data comes from legacy tables read
 * through CalendarDatabase and from text files under AppConfig.dataDir that hold one JSON object
 * per line. restoreVersion picks a reader by version code; each reader fills the two lists it is
 * given and returns whether any source was found. restoreVersion then inserts the groups and
 * events that DBManager does not already hold. For version 0 it merges three legacy sources and
 * passes the result to writeBackupFiles, which appends encrypted snapshots under
 * AppConfig.backupDir and then drops the old tables. backupData writes the current groups and
 * schedules to the files that readV600Data reads back.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.GroupBean;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CalendarDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackup {

	/**
	 * Name of the schedule file under AppConfig.dataDir, one JSON object per line; backupData
	 * writes it and readV600Data reads it back, so both sides must use the same keys.
	 */
	public static String tableDataFileName = "ecalendarTableData600.txt";
	/**
	 * Name of the note-group file under AppConfig.dataDir, in the same one-object-per-line format;
	 * backupData writes it and readV600Data reads it.
	 */
	public static String noteGroupFileName = "ecalendarNoteGroup600.txt";
	
	/**
	 * Set to true by readV600Data and readV340Data when a parsed event has subCatId 5001. Nothing
	 * in this class resets it, so once set it stays true for later calls on the same instance.
	 */
	public boolean hasSpecialCategory = false;
	
	/**
	 * Passed to the DBManager, CalendarDatabase and AppSettings singletons and to the encryption
	 * call in writeBackupFiles.
	 */
	private Context context;

	public DataBackup(Context context) {
		this.context = context;
	}

	/**
	 * 恢复不同版本的数据
	 * 
	 * @param version
	 *            数据版本号，0 表示合并3.3.0、3.0.0、2.1.2版数据
	 * @return 新插入的条数
	 */
	public int restoreVersion(int version) {
		// Each case fills dataList and noteGroupList through one or more readers. An unknown
		// version leaves both lists empty and the flag false, so nothing is inserted and 0 is
		// returned.
		boolean isFoundRecoveryData = false;// 是否找到可恢复的数据
		ArrayList<CalendarEvent> dataList = new ArrayList<>();
		ArrayList<GroupBean> noteGroupList = new ArrayList<>();
		switch (version) {
		case 212:
			isFoundRecoveryData = readV212Database(dataList, noteGroupList);
			break;
		case 300:
			// readV300Database reports found only when its festival-and-task query has rows. When
			// only old notes or labels exist, the file reader below still runs and appends to the
			// same lists, which may already hold those database notes.
			isFoundRecoveryData = readV300Database(dataList, noteGroupList);
			if (!isFoundRecoveryData) {
				// 查找以前备份的文件
				isFoundRecoveryData = readFestivalAndTaskFiles(dataList, noteGroupList);
			}
			break;
		case 330:
			// readV330Database never adds groups, so for this version groups come only from the
			// file fallback, and only when the database yields no rows at all.
			isFoundRecoveryData = readV330Database(dataList, noteGroupList);
			if (!isFoundRecoveryData) {
				// 查找以前备份的文件
				isFoundRecoveryData = readFestivalFiles(dataList, noteGroupList);
			}
			break;
		case 340:
			// The 340 and 600 cases read text files only, never the legacy tables.
			isFoundRecoveryData = readV340Data(dataList, noteGroupList);
			break;
		case 600:
			isFoundRecoveryData = readV600Data(dataList, noteGroupList);
			break;
		case 0:
			// Version 0 gives each source its own lists so that mergeLists can drop items that
			// appear in more than one source before anything is inserted.
			ArrayList<CalendarEvent> dataList_330 = new ArrayList<>();
			ArrayList<GroupBean> noteGroupList_330 = new ArrayList<>();
			ArrayList<CalendarEvent> dataList_300 = new ArrayList<>();
			ArrayList<GroupBean> noteGroupList_300 = new ArrayList<>();
			ArrayList<CalendarEvent> dataList_212 = new ArrayList<>();
			ArrayList<GroupBean> noteGroupList_212 = new ArrayList<>();
			// 获取3.3.0版数据库数据
			readV330Database(dataList_330, noteGroupList_330);
			// 获取3.0.0版数据库数据
			readV300Database(dataList_300, noteGroupList_300);

			CommonUtils.log("备份 获取v3.0.0版数据库数据：dataList_300:"+dataList_300.size()+",noteGroupList_300:"+noteGroupList_300.size());
			
			// 获取2.1.2版数据库数据
			readV212Database(dataList_212, noteGroupList_212);
			// 合并修复的3个版本的数据
			mergeLists(dataList_330, noteGroupList_330, dataList_300, noteGroupList_300, false);
			mergeLists(dataList_330, noteGroupList_330, dataList_212, noteGroupList_212, false);
			// Found is taken from the merged sizes rather than from the readers' return values, so
			// a source with rows that were all merged away still counts through the surviving
			// copies.
			isFoundRecoveryData = dataList_330.size() != 0 || noteGroupList_330.size() != 0;
			// The merged lists replace the empty ones, so the insertion loops and writeBackupFiles
			// below both see the merged data.
			dataList = dataList_330;
			noteGroupList = noteGroupList_330;
			CommonUtils.log("备份恢复：isFoundRecoveryData-->" + isFoundRecoveryData + "---dataList-->"
					+ dataList.size() + "---noteGroup-->" + noteGroupList.size());
			break;

		default:
			break;
		}
		// The returned count adds inserted groups and inserted events together; existing or
		// skipped items are not counted.
		int count = 0;
		DBManager dbManager = null;
		if (noteGroupList != null && noteGroupList.size() > 0) {
			if (dbManager == null)
				dbManager = DBManager.getInstance(context);
			for (GroupBean bean : noteGroupList) {
				Cursor groupCursor;
				boolean isExist = false;
				// A group with an empty label is treated as already present and is never inserted.
				if (bean.labelName.equals("")) {
					isExist = true;
				} else {
					// A group counts as present only when the label query returns a first row
					// whose column 2 is not 7. A match whose column 2 is 7 does not block
					// insertion, so such a label is inserted again.
					groupCursor = dbManager.queryNoteGroupsByLabel(bean.labelName);
					if (groupCursor != null) {
						if (groupCursor.moveToFirst()) {
							if (groupCursor.getInt(2) != 7) {
								isExist = true;
							}
						}
						groupCursor.close();
						groupCursor = null;
					}
				}
				if (!isExist) {
					dbManager.insertNoteGroup(bean);
					count++;
				}
			}
		}
		// Groups are inserted before events on purpose: the event loop looks up each event's label
		// and needs the groups inserted above to be found there.
		CommonUtils.log("恢复数据："+dataList.size());
		if (dataList != null) {
			if (dbManager == null)
				dbManager = DBManager.getInstance(context);
			for (CalendarEvent event : dataList) {
				if (dbManager == null)
					dbManager = DBManager.getInstance(context);
				String title = "";
				// Titles longer than 40 characters are cut to their first 40 and "%" is appended
				// before the duplicate lookup. For example, a 50-character title is queried as 40
				// characters plus "%", while a title of exactly 40 characters is passed unchanged.
				if (event.title.length() > 40) {
					title = event.title.substring(0, 40) + "%";
				} else {
					title = event.title;
				}
				// An event is a duplicate when the query matches on title, start year, month, day,
				// hour, minute and the data string; other fields such as note or cycle are not
				// compared.
				Cursor result = dbManager.queryScheduleByTitleDate(title, event.syear, event.smonth,
						event.sdate, event.shour, event.sminute, event.data);
				boolean isExist = false;
				if (result != null) {
					if (result.moveToFirst()) {
						// The same column-2 rule as for groups applies: a matching row whose
						// column 2 is 7 does not count, and the event is inserted anyway.
						if (result.getInt(2) != 7) {
							isExist = true;
							CommonUtils.log("已经存在了？"+result.getInt(0));
						}
					}
					result.close();
					result = null;
				}
				CommonUtils.log("isExist："+isExist + "---"+event.title);
				if (!isExist) {
					// Before insertion, the catId carried in the source is replaced by column 0 of
					// the first current group with the same label. This lets recovered events
					// point at group rows that exist in this database. Events without a label, or
					// whose label is not found, keep their original catId.
					if (!TextUtils.isEmpty(event.noteLabelName)) {
						Cursor cursor = dbManager.queryNoteGroupsByLabel(event.noteLabelName);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								event.catId = cursor.getInt(0);
							}
							cursor.close();
							cursor = null;
						}
					}
					dbManager.insertSchedule(event);
					count++;
				}
			}
		}
		// Backup files are written only after a version-0 merge that found data. The write comes
		// after reading and inserting because writeBackupFiles may call dropOldTables, and the
		// readers query those tables.
		if (isFoundRecoveryData) {
			if (version == 0)
				writeBackupFiles(dataList, noteGroupList);
		}
		return count;
	}
	
	/**
	 * 合并列表去重
	 */
	private void mergeLists(ArrayList<CalendarEvent> list,ArrayList<GroupBean> groupsList,
			ArrayList<CalendarEvent> otherList,ArrayList<GroupBean> otherGroups, boolean isNetData){
		// Each item of list removes at most the first matching item of otherList, and whatever is left
		// of otherList is then appended to list. otherList and otherGroups are changed in place. Example:
		// list [A] and otherList [A', A'', B], where A' and A'' both match A, leaves list as [A, A'',
		// B].
		for (CalendarEvent event:list) {
			boolean found = false;
			// The scan stops at the first match because found becomes true, so removing at index i
			// cannot skip an element during the same scan.
			for (int i=0;i<otherList.size() && !found;i++) {
				CalendarEvent otherEvent = otherList.get(i);
				//判断是否是同一个日程
				if (CalendarEvent.isSameEvent(event, otherEvent,isNetData)) {
					otherList.remove(i);
					found = true;
				}
			}
		}
		// Duplicates already inside list are never collapsed; only items coming from otherList are
		// filtered against it.
		list.addAll(otherList);
		
		// Groups follow the same first-match rule through GroupBean.isSameGroup. The removals
		// change otherGroups in place, and restoreVersion discards those lists after merging.
		for (GroupBean group:groupsList) {
			boolean found = false;
			for (int i=0;i<otherGroups.size() && !found;i++) {
				GroupBean otherGroup = otherGroups.get(i);
				//判断是否是同一个分类
				if (GroupBean.isSameGroup(group, otherGroup)) {
					otherGroups.remove(i);
					found = true;
				}
			}
		}
		groupsList.addAll(otherGroups);
	}

	/**
	 * 读取6.0.0版本数据
	 */
	private boolean readV600Data(ArrayList<CalendarEvent> dataList, ArrayList<GroupBean> noteGroupList) {
		// Reads the two files that backupData writes. Each line is parsed on its own, and a line
		// that is malformed or lacks a required key throws JSONException and is skipped without
		// stopping the loop.
		boolean isFoundRecoveryData = false;
		File tableDataFile = new File(AppConfig.dataDir + tableDataFileName);
		if (tableDataFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(tableDataFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarEvent event = new CalendarEvent();
						event.id = rjsonObject.getInt("id");
						// Only noteLabelName is optional in the event lines; every other key read
						// below is required, so a line missing any of them is dropped whole.
						event.noteLabelName = rjsonObject.has("noteLabelName") ? rjsonObject.getString("noteLabelName") : "";
						event.lineType = rjsonObject.getInt("lineType");
						event.title = rjsonObject.getString("title");
						event.note = rjsonObject.getString("note");
						event.catId = rjsonObject.getInt("catId");
						event.isRing = rjsonObject.getInt("isRing");
						event.ring = rjsonObject.getString("ring");
						event.isNormal = rjsonObject.getInt("isNormal");
						//公历
						event.syear = rjsonObject.getInt("syear");
						event.smonth = rjsonObject.getInt("smonth");
						event.sdate = rjsonObject.getInt("sdate");
						event.shour = rjsonObject.getInt("shour");
						event.sminute = rjsonObject.getInt("sminute");
						//农历
						event.nyear = rjsonObject.getInt("nyear");
						event.nmonth = rjsonObject.getInt("nmonth");
						event.ndate = rjsonObject.getInt("ndate");
						event.nhour = rjsonObject.getInt("nhour");
						event.nminute = rjsonObject.getInt("nminute");
						
						event.advance = rjsonObject.getLong("advance");
						event.cycle = rjsonObject.getInt("cycle");
						event.cycleWeek = rjsonObject.getInt("cycleWeek");
						event.data = rjsonObject.getString("data");
						event.otherData = rjsonObject.getString("otherData");
						event.time = rjsonObject.getLong("time");
						// The keys sub_catid and update_time match the names backupData writes.
						// The sid, flag, isSyn and tx keys that backupData also writes are not
						// read, so those fields keep CalendarEvent's own values.
						event.subCatId = rjsonObject.getInt("sub_catid");
						event.updateTime = rjsonObject.getLong("update_time");
						// The flag is raised once any event in the file has this subCatId; later
						// lines cannot clear it.
						if (event.subCatId == 5001) {
							hasSpecialCategory = true;
						}
						dataList.add(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				// Found becomes true once the file exists and is opened, even if no line parses.
				// The catch below also sets it, so a read error partway through still counts as
				// found, with whatever lines were already added kept.
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File noteGroupFile = new File(AppConfig.dataDir + noteGroupFileName);
		if (noteGroupFile.exists()) {
			// The group file's existence alone marks data as found, before any line is read.
			isFoundRecoveryData = true;
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(noteGroupFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						GroupBean bean = new GroupBean();
						bean.id = rjsonObject.getInt("id");
						bean.labelName = rjsonObject.getString("labelName");
						bean.image = rjsonObject.getString("image");
						// Only id, labelName, image and time are read; the sid, flag and isSyn
						// values that backupData writes are ignored here.
						bean.time = rjsonObject.getLong("time");
						noteGroupList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				bis.close();
				// The early return still runs the finally block, so the reader is closed on this
				// path too.
				return isFoundRecoveryData;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}
		return isFoundRecoveryData;
	}

	/**
	 * 读取3.4.0版本数据
	 */
	private boolean readV340Data(ArrayList<CalendarEvent> dataList, ArrayList<GroupBean> noteGroupList) {
		boolean isFoundRecoveryData = false;
		// Same structure as readV600Data, but with fixed 340 file names, a different catId
		// mapping, and time-based defaults instead of an update_time key.
		File tableDataFile = new File(AppConfig.dataDir + "ecalendarTableData340.txt");
		if (tableDataFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(tableDataFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarEvent event = new CalendarEvent();
						event.id = rjsonObject.getInt("id");
						event.lineType = rjsonObject.getInt("lineType");
						event.title = rjsonObject.getString("title");
						event.note = rjsonObject.getString("note");
						// The single catId key is split by lineType: for lineType 1 it becomes
						// catId, otherwise subCatId. For example, a line with lineType 2 and catId
						// 1003 yields subCatId 1003 and leaves catId unset.
						if (event.lineType == 1) {
							event.catId = rjsonObject.getInt("catId");
						} else {
							event.subCatId = rjsonObject.getInt("catId");
						}
						event.isRing = rjsonObject.getInt("isRing");
						event.ring = rjsonObject.getString("ring");
						event.isNormal = rjsonObject.getInt("isNormal");
						//公历
						event.syear = rjsonObject.getInt("syear");
						event.smonth = rjsonObject.getInt("smonth");
						event.sdate = rjsonObject.getInt("sdate");
						event.shour = rjsonObject.getInt("shour");
						event.sminute = rjsonObject.getInt("sminute");
						//农历
						event.nyear = rjsonObject.getInt("nyear");
						event.nmonth = rjsonObject.getInt("nmonth");
						event.ndate = rjsonObject.getInt("ndate");
						event.nhour = rjsonObject.getInt("nhour");
						event.nminute = rjsonObject.getInt("nminute");
						
						event.advance = rjsonObject.getLong("advance");
						event.cycle = rjsonObject.getInt("cycle");
						event.cycleWeek = rjsonObject.getInt("cycleWeek");
						event.data = rjsonObject.getString("data");
						event.otherData = rjsonObject.getString("otherData");
						event.time = rjsonObject.getLong("time");
						// A missing or non-positive time becomes the current time. updateTime then
						// copies time because these lines carry no update time of their own.
						if (event.time <= 0) {
							event.time = System.currentTimeMillis();
						}
						event.updateTime = event.time;
						event.noteLabelName = rjsonObject.has("noteLabelName") ? rjsonObject.getString("noteLabelName") : "";
						if (event.subCatId == 5001) {
							hasSpecialCategory = true;
						}
						dataList.add(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		// As in readV600Data, the group file's existence alone sets found.
		File noteGroupFile = new File(AppConfig.dataDir + "ecalendarNoteGroup340.txt");
		if (noteGroupFile.exists()) {
			isFoundRecoveryData = true;
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(noteGroupFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						GroupBean bean = new GroupBean();
						bean.id = rjsonObject.getInt("id");
						bean.labelName = rjsonObject.getString("labelName");
						bean.image = rjsonObject.getString("image");
						bean.time = rjsonObject.getLong("time");
						noteGroupList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				bis.close();
				return isFoundRecoveryData;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}
		return isFoundRecoveryData;
	}

	/**
	 * 读取3.3.0数据库
	 */
	private boolean readV330Database(ArrayList<CalendarEvent> dataList, ArrayList<GroupBean> noteGroupList) {
		// Reads three legacy queries by fixed column index and maps each row to an event;
		// noteGroupList is never filled here. Found becomes true when any of the three cursors has
		// at least one row.
		boolean isFoundRecoveryData = false;
		CalendarDatabase cDatabase = CalendarDatabase.getInstance(context);

		// 读取以前的节日
		Cursor result = cDatabase.queryFestivals330();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;
				do {
					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 2;
					event.title = result.getString(5);
					event.note = "";
					// Column 19 selects the subCatId: 2 maps to 1003, 3 maps to 1004, and any
					// other value, including 0, maps to 1005.
					int subcatid = result.getInt(19);
					if (subcatid == 2) {
						event.subCatId = 1003;
					} else if (subcatid == 3) {
						event.subCatId = 1004;
					} else {
						event.subCatId = 1005;
					}
					event.isRing = 1;
					event.ring = "";
					// Column 16 is inverted: a 0 there gives isNormal 1, and any other value gives
					// isNormal 0.
					event.isNormal = result.getInt(16) == 0 ? 1 : 0;
					//公历
					event.syear = result.getInt(6);
					event.smonth = result.getInt(7);
					event.sdate = result.getInt(8);
					event.shour = result.getInt(9);
					event.sminute = result.getInt(10);
					//农历用公历替代
					event.nyear = event.syear;
					event.nmonth = event.smonth;
					event.ndate = event.sdate;
					event.nhour = event.shour;
					event.nminute = event.sminute;

					event.advance = 0;
					event.cycle = result.getInt(17);
					event.cycleWeek = result.getInt(18);
					event.data = "";
					event.otherData = "";
					// Column 21 supplies time; a non-positive value becomes the current time, and
					// updateTime mirrors whichever value is kept.
					event.time = result.getLong(21);
					if (event.time <= 0) {
						event.time = System.currentTimeMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);
					CommonUtils.printLog(event.title);
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的任务
		result = cDatabase.queryTasks330();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;
				do {
					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 3;
					event.title = result.getString(4);
					event.note = "";
					event.subCatId = 1000;
					event.isRing = result.getInt(22);
					event.ring = "";
					event.isNormal = 1;
					//公历
					event.syear = result.getInt(5);
					event.smonth = result.getInt(6);
					event.sdate = result.getInt(7);
					event.shour = result.getInt(8);
					event.sminute = result.getInt(9);
					//农历用公历替代
					event.nyear = event.syear;
					event.nmonth = event.smonth;
					event.ndate = event.sdate;
					event.nhour = event.shour;
					event.nminute = event.sminute;

					event.advance = 0;
					event.cycle = result.getInt(20);
					event.cycleWeek = result.getInt(21);
					// A JSONException from buildNDateJson is printed and the task is still added,
					// with data left at whatever CalendarEvent holds by default.
					try {
						event.data = buildNDateJson(event.syear, event.smonth, event.sdate, event.shour, event.sminute);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					event.otherData = "";
					event.time = result.getLong(27);
					if (event.time <= 0) {
						event.time = System.currentTimeMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);
					CommonUtils.printLog(event.title);
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的记事本
		result = cDatabase.queryNoteBooks330();
		// Note rows become CalendarRecord objects and go into the same event list, so they take
		// the same insertion path in restoreVersion as festivals and tasks.
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;
				do {
					try {
						CalendarRecord record = new CalendarRecord();
						record.id = -1;
						record.title = result.getString(4);
						record.note = "";
						record.noteLabelName = result.getString(12);
						record.isRing = 0;
						record.ring = "";
						record.isNormal = 1;
						//公历
						record.syear = result.getInt(6);
						record.smonth = result.getInt(7);
						record.sdate = result.getInt(8);
						record.shour = result.getInt(9);
						record.sminute = result.getInt(10);
						//农历
						record.nyear = 0;
						record.nmonth = 0;
						record.ndate = 0;
						record.nhour = 0;
						record.nminute = 0;

						record.advance = 0;
						record.cycle = 0;
						record.cycleWeek = 0;

						// The raw text of columns 5, 14 and 13 is stored on the record before
						// buildDataJson is called below.
						record.oldColumn5 = result.getString(5);
						record.oldColumn14 = result.getString(14);
						record.oldColumn13 = result.getString(13);

						// Column 15 may hold a JSON object with low and high keys; a missing key
						// gives an empty string. When the column is null or empty, tempLow and
						// tempHigh are not assigned here.
						String extData = result.getString(15);
						if (extData != null && !extData.equals("")) {
							JSONObject extObjet = new JSONObject(extData);
							record.tempLow = extObjet.has("low") ? extObjet.getString("low")
									: "";
							record.tempHigh = extObjet.has("high") ? extObjet.getString("high")
									: "";
						}
						record.data = record.buildDataJson();
						record.otherData = "";
						record.time = result.getLong(17);
						if (record.time <= 0) {
							record.time = System.currentTimeMillis();
						}
						record.updateTime = record.time;
						dataList.add(record);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		return isFoundRecoveryData;
	}

	/**
	 * 读取以前的所有文件
	 */
	private boolean readFestivalFiles(ArrayList<CalendarEvent> dataList, ArrayList<GroupBean> noteGroupList) {
		// File counterpart of readV330Database, used when that database yields nothing. Each
		// line's keys are the old column indexes as strings, such as "5" and "19", and the same
		// mappings apply. Unlike the database reader, it also reads a group file.
		boolean isFoundRecoveryData = false;
		File festivalFile = new File(AppConfig.dataDir + "ecalendarFestival.txt");
		if (festivalFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(festivalFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarEvent event = new CalendarEvent();
						event.id = -1;
						event.lineType = 2;
						event.title = rjsonObject.getString("5");
						event.note = "";
						// The same subCatId mapping as the database reader: "19" equal to 2 gives
						// 1003, 3 gives 1004, and anything else gives 1005.
						int subcatid = rjsonObject.getInt("19");
						if (subcatid == 2) {
							event.subCatId = 1003;
						} else if (subcatid == 3) {
							event.subCatId = 1004;
						} else {
							event.subCatId = 1005;
						}
						event.isRing = 1;
						event.ring = "";
						event.isNormal = rjsonObject.getInt("16") == 0 ? 1 : 0;
						//公历
						event.syear = rjsonObject.getInt("6");
						event.smonth = rjsonObject.getInt("7");
						event.sdate = rjsonObject.getInt("8");
						event.shour = rjsonObject.getInt("9");
						event.sminute = rjsonObject.getInt("10");
						//农历用公历替代
						event.nyear = event.syear;
						event.nmonth = event.smonth;
						event.ndate = event.sdate;
						event.nhour = event.shour;
						event.nminute = event.sminute;

						event.advance = 0;
						event.cycle = rjsonObject.getInt("17");
						event.cycleWeek = rjsonObject.getInt("18");
						event.data = "";
						event.otherData = "";
						event.time = rjsonObject.getLong("21");
						if (event.time <= 0) {
							event.time = System.currentTimeMillis();
						}
						event.updateTime = event.time;
						dataList.add(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				// Found is set when the festival file exists, even if every line fails to parse;
				// each of the following files sets it the same way.
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File taskFile = new File(AppConfig.dataDir + "ecalendarTask.txt");
		if (taskFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(taskFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarEvent event = new CalendarEvent();
						event.id = -1;
						event.lineType = 3;
						event.title = rjsonObject.getString("4");
						event.note = "";
						event.subCatId = 1000;
						event.isRing = rjsonObject.getInt("22");
						event.ring = "";
						event.isNormal = 1;
						//公历
						event.syear = rjsonObject.getInt("5");
						event.smonth = rjsonObject.getInt("6");
						event.sdate = rjsonObject.getInt("7");
						event.shour = rjsonObject.getInt("8");
						event.sminute = rjsonObject.getInt("9");
						//农历用公历替代
						event.nyear = event.syear;
						event.nmonth = event.smonth;
						event.ndate = event.sdate;
						event.nhour = event.shour;
						event.nminute = event.sminute;

						event.advance = 0;
						event.cycle = rjsonObject.getInt("20");
						event.cycleWeek = rjsonObject.getInt("21");
						// Unlike the database reader, a JSONException from buildNDateJson here is
						// caught by the per-line handler, so the whole task line is dropped.
						event.data = buildNDateJson(event.syear, event.smonth, event.sdate, event.shour,
								event.sminute);
						event.otherData = "";
						event.time = rjsonObject.getLong("27");
						if (event.time <= 0) {
							event.time = System.currentTimeMillis();
						}
						event.updateTime = event.time;
						dataList.add(event);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File noteBookFile = new File(AppConfig.dataDir + "ecalendarNoteBook.txt");
		if (noteBookFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(noteBookFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarRecord record = new CalendarRecord();
						record.id = -1;
						record.title = rjsonObject.getString("4");
						record.note = "";
						// Key "12" is required here, so a note line without a label key is
						// dropped, whereas the database version reads a null column without
						// failing.
						record.noteLabelName = rjsonObject.getString("12");
						record.isRing = 0;
						record.ring = "";
						record.isNormal = 1;
						//公历
						record.syear = rjsonObject.getInt("6");
						record.smonth = rjsonObject.getInt("7");
						record.sdate = rjsonObject.getInt("8");
						record.shour = rjsonObject.getInt("9");
						record.sminute = rjsonObject.getInt("10");
						//农历
						record.nyear = 0;
						record.nmonth = 0;
						record.ndate = 0;
						record.nhour = 0;
						record.nminute = 0;

						record.advance = 0;
						record.cycle = 0;
						record.cycleWeek = 0;

						record.oldColumn5 = rjsonObject.getString("5");
						record.oldColumn14 = rjsonObject.getString("14");
						record.oldColumn13 = rjsonObject.getString("13");

						// Key "15" is required even though its value may be empty; a line missing
						// it throws and is skipped.
						String extData = rjsonObject.getString("15");
						if (extData != null && !extData.equals("")) {
							JSONObject extObjet = new JSONObject(extData);
							record.tempLow = extObjet.has("low") ? extObjet.getString("low")
									: "";
							record.tempHigh = extObjet.has("high") ? extObjet.getString("high")
									: "";
						}
						record.data = record.buildDataJson();
						record.otherData = "";
						record.time = rjsonObject.getLong("17");
						if (record.time <= 0) {
							record.time = System.currentTimeMillis();
						}
						record.updateTime = record.time;
						dataList.add(record);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File noteGroupFile = new File(AppConfig.dataDir + "ecalendarNoteGroup.txt");
		if (noteGroupFile.exists()) {
			// The group file's existence alone sets found, even if none of its lines parse.
			isFoundRecoveryData = true;
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(noteGroupFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						GroupBean bean = new GroupBean();
						bean.id = rjsonObject.getInt("0");
						// Only "1" (sid) is optional; "0", "2", "3", "4", "5" and "6" are required
						// for a group line to be kept.
						bean.sid = rjsonObject.has("1") ? rjsonObject.getString("1") : "";
						bean.flag = rjsonObject.getInt("2");
						bean.isSyn = rjsonObject.getInt("3");
						bean.labelName = rjsonObject.getString("4");
						bean.image = rjsonObject.getString("5");
						bean.time = rjsonObject.getLong("6");
						noteGroupList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				bis.close();
				return isFoundRecoveryData;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}
		return isFoundRecoveryData;
	}

	/**
	 * 读取3.0.0数据库
	 */
	private boolean readV300Database(ArrayList<CalendarEvent> dataList,ArrayList<GroupBean> noteGroupList) {
		// One query returns festivals and tasks together; column 10 equal to 0 makes a festival
		// with lineType 2, and any other value makes a task with lineType 3. Only this first query
		// sets found; notes and labels below are added without setting it.
		boolean isFoundRecoveryData = false;
		CalendarDatabase cDatabase = CalendarDatabase.getInstance(context);
		// 读取以前的节日和任务
		Cursor result = cDatabase.queryLegacyFestivalsAndTasks();
		// One Calendar is reused for every row. The five-argument set does not reset seconds or
		// milliseconds, so each computed time carries the seconds and milliseconds of the moment
		// getInstance ran.
		Calendar cal = Calendar.getInstance();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;
				do {
					int isTask = result.getInt(10);
					if (isTask == 0) {
						CalendarEvent event = new CalendarEvent();
						event.id = -1;
						event.lineType = 2;
						event.title = result.getString(5);
						event.note = "";
						int catid = result.getInt(6);
						// Column 6 maps to subCatId as elsewhere: 2 gives 1003, 3 gives 1004, and
						// anything else gives 1005.
						if (catid == 2) {
							event.subCatId = 1003;
						} else if (catid == 3) {
							event.subCatId = 1004;
						} else {
							event.subCatId = 1005;
						}
						event.isRing = 1;
						event.ring = "";
						event.isNormal = result.getInt(4) == 0 ? 1 : 0;
						//公历
						event.syear = result.getInt(1);
						event.smonth = result.getInt(2);
						event.sdate = result.getInt(3);
						event.shour = result.getInt(8);
						event.sminute = result.getInt(9);
						//农历用公历替代
						event.nyear = event.syear;
						event.nmonth = event.smonth;
						event.ndate = event.sdate;
						event.nhour = event.shour;
						event.nminute = event.sminute;

						event.advance = 0;
						event.cycle = result.getInt(7);
						// Cycle values of 3 or more collapse to 0; for example 5 becomes 0, while
						// 2 stays 2.
						if (event.cycle >= 3) {
							event.cycle = 0;
						}
						event.cycleWeek = 0;
						event.data = "";
						event.otherData = "";
						// A non-positive year uses the current time; otherwise the month is
						// lowered by one because Calendar months start at 0. For example, 2013/5/1
						// 10:30 is set as (2013, 4, 1, 10, 30).
						if (event.syear <= 0) {
							event.time = System.currentTimeMillis();
						} else {
							cal.set(event.syear, event.smonth - 1, event.sdate, event.shour,
									event.sminute);
							event.time = cal.getTimeInMillis();
						}
						event.updateTime = event.time;
						dataList.add(event);

					} else {
						CalendarEvent event = new CalendarEvent();
						event.id = -1;
						event.lineType = 3;
						event.title = result.getString(5);
						event.note = "";
						event.subCatId = 1000;
						event.isRing = 1;
						event.ring = "";
						event.isNormal = result.getInt(4) == 0 ? 1 : 0;
						//公历
						event.syear = result.getInt(1);
						event.smonth = result.getInt(2);
						event.sdate = result.getInt(3);
						event.shour = result.getInt(8);
						event.sminute = result.getInt(9);
						//农历用公历替代
						event.nyear = event.syear;
						event.nmonth = event.smonth;
						event.ndate = event.sdate;
						event.nhour = event.shour;
						event.nminute = event.sminute;
						
						event.advance = 0;
						event.cycle = result.getInt(7);
						if (event.cycle >= 3) {
							event.cycle = 0;
						}
						event.cycleWeek = 0;
						try {
							event.data = buildNDateJson(event.syear, event.smonth, event.sdate, event.shour, event.sminute);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						event.otherData = "";
						if (event.syear <= 0) {
							event.time = System.currentTimeMillis();
						} else {
							cal.set(event.syear, event.smonth - 1, event.sdate, event.shour,
									event.sminute);
							event.time = cal.getTimeInMillis();
						}
						event.updateTime = event.time;
						dataList.add(event);
					}

				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的记事本
		result = cDatabase.queryLegacyNotes();
		if (result != null) {
			if (result.moveToFirst()) {

				do {

					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 1;
					event.title = result.getString(1);
					event.note = "";
					// When column 2 is -1 the label is left empty; otherwise column 3 supplies the
					// label name.
					if (result.getInt(2) != -1) {
						event.noteLabelName = result.getString(3);
					} else {
						event.noteLabelName = "";
					}
					event.isRing = 0;
					event.ring = "";
					event.isNormal = 1;
					// Column 4 is read as epoch milliseconds. The Date getters return the year
					// minus 1900 and a zero-based month, hence the +1900 and +1; for example,
					// getYear 113 and getMonth 4 give 2013 and 5.
					Date date = new Date(result.getLong(4));
					//公历
					event.syear = date.getYear() + 1900;
					event.smonth = date.getMonth() + 1;
					event.sdate = date.getDate();
					event.shour = date.getHours();
					event.sminute = date.getMinutes();
					//农历
					event.nyear = 0;
					event.nmonth = 0;
					event.ndate = 0;
					event.nhour = 0;
					event.nminute = 0;

					event.advance = 0;
					event.cycle = 0;
					event.cycleWeek = 0;
					event.data = "";
					event.otherData = "";
					event.time = date.getTime();
					if (event.time <= 0) {
						event.time = System.currentTimeMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);

				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的记事分类
		result = cDatabase.queryLegacyNoteLabels();
		if (result != null) {
			if (result.moveToFirst()) {

				do {
					GroupBean bean = new GroupBean();
					bean.flag = 1;
					bean.isSyn = 0;
					bean.sid = "";
					bean.labelName = result.getString(1);
					bean.image = "1";
					bean.time = System.currentTimeMillis();
					noteGroupList.add(bean);
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		return isFoundRecoveryData;
	}

	/**
	 * 读取以前的所有文件
	 */
	private boolean readFestivalAndTaskFiles(ArrayList<CalendarEvent> dataList,ArrayList<GroupBean> noteGroupList) {
		// Reads three old files, festivalAndTask.txt, noteContent.txt and noteGroup.txt, using
		// named keys. Most keys are optional and fall back to fixed defaults, so a sparse line
		// still yields an item.
		boolean isFoundRecoveryData = false;
		File festivalAndTaskFile = new File(AppConfig.dataDir + "festivalAndTask.txt");
		if (festivalAndTaskFile.exists()) {
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(new FileInputStream(festivalAndTaskFile)));
				String line;
				JSONObject rjsonObject;
				Calendar cal = Calendar.getInstance();
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						// A missing rawType counts as 0, which takes the festival branch below;
						// any nonzero value makes a task.
						int data_type = rjsonObject.has("rawType") ? rjsonObject.getInt("rawType"): 0;
						if (!(data_type == 0)) {
							CalendarEvent event = new CalendarEvent();
							event.id = -1;
							event.lineType = 3;
							event.title = rjsonObject.has("festivalName") ? rjsonObject.getString("festivalName") : "";
							event.note = "";
							event.subCatId = 1000;
							event.isRing = 1;
							event.ring = "";
							event.isNormal = 1;
							//公历
							event.syear = rjsonObject.has("year") ? rjsonObject.getInt("year") : 2012;
							event.smonth = rjsonObject.has("month") ? rjsonObject.getInt("month") : 4;
							event.sdate = rjsonObject.has("date") ? rjsonObject.getInt("date") : 13;
							event.shour = rjsonObject.has("hour") ? rjsonObject.getInt("hour") : 10;
							event.sminute = rjsonObject.has("minute") ? rjsonObject.getInt("minute") : 0;
							//农历用公历替代
							event.nyear = event.syear;
							event.nmonth = event.smonth;
							event.ndate = event.sdate;
							event.nhour = event.shour;
							event.nminute = event.sminute;

							event.advance = 0;
							event.cycle = rjsonObject.has("festivalCycle") ? rjsonObject.getInt("festivalCycle") : 0;
							if (event.cycle >= 3) {
								event.cycle = 0;
							}
							event.cycleWeek = 0;
							// A JSONException from buildNDateJson is caught by the per-line
							// handler, so the whole task line is skipped.
							event.data = buildNDateJson(event.syear, event.smonth, event.sdate,
									event.shour, event.sminute);
							event.otherData = "";
							if (event.syear <= 0) {
								event.time = System.currentTimeMillis();
							} else {
								cal.set(event.syear, event.smonth - 1, event.sdate,
										event.shour, event.sminute);
								event.time = cal.getTimeInMillis();
							}
							event.updateTime = event.time;
							dataList.add(event);
						} else {
							CalendarEvent event = new CalendarEvent();
							event.id = -1;
							event.lineType = 2;
							event.title = rjsonObject.has("festivalName") ? rjsonObject.getString("festivalName") : "";
							event.note = "";
							// A missing type defaults to 4, which falls through to subCatId 1005.
							int catid = rjsonObject.has("type") ? rjsonObject.getInt("type") : 4;
							if (catid == 2) {
								event.subCatId = 1003;
							} else if (catid == 3) {
								event.subCatId = 1004;
							} else {
								event.subCatId = 1005;
							}
							event.isRing = 1;
							event.ring = "";
							// A missing normalOrChina is treated as 0, which gives isNormal 1; any
							// other value gives 0.
							event.isNormal = (rjsonObject.has("normalOrChina") ? rjsonObject.getInt("normalOrChina"): 0) == 0 ? 1 : 0;
							//公历
							event.syear = rjsonObject.has("year") ? rjsonObject.getInt("year") : 2012;
							event.smonth = rjsonObject.has("month") ? rjsonObject.getInt("month") : 4;
							event.sdate = rjsonObject.has("date") ? rjsonObject.getInt("date") : 13;
							event.shour = rjsonObject.has("hour") ? rjsonObject.getInt("hour") : 10;
							event.sminute = rjsonObject.has("minute") ? rjsonObject.getInt("minute") : 0;
							//农历用公历替代
							event.nyear = event.syear;
							event.nmonth = event.smonth;
							event.ndate = event.sdate;
							event.nhour = event.shour;
							event.nminute = event.sminute;

							event.advance = 0;
							event.cycle = rjsonObject.has("festivalCycle") ? rjsonObject.getInt("festivalCycle") : 0;
							if (event.cycle >= 3) {
								event.cycle = 0;
							}
							event.cycleWeek = 0;
							event.data = "";
							event.otherData = "";
							if (event.syear <= 0) {
								event.time = System.currentTimeMillis();
							} else {
								cal.set(event.syear, event.smonth - 1, event.sdate, event.shour,event.sminute);
								event.time = cal.getTimeInMillis();
							}
							event.updateTime = event.time;
							dataList.add(event);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
				isFoundRecoveryData = true;
			} catch (Exception e) {
				e.printStackTrace();
				isFoundRecoveryData = true;
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File notePadFile = new File(AppConfig.dataDir + "noteContent.txt");
		if (notePadFile.exists()) {
			// The note file sets found as soon as it exists. Read errors after that are printed
			// and do not clear the flag.
			isFoundRecoveryData = true;
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(notePadFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						CalendarEvent event = new CalendarEvent();
						event.id = -1;
						event.lineType = 1;
						event.title = rjsonObject.has("content") ? rjsonObject.getString("content") : "";
						event.note = "";
						// A line gets a label only when groupId is present and its string value is
						// not "-1"; the label then comes from groupName, or stays empty if
						// groupName is missing.
						if (rjsonObject.has("groupId")
								&& !rjsonObject.getString("groupId").equals(
										"-1")) {
							event.noteLabelName = rjsonObject.has("groupName") ? rjsonObject.getString("groupName") : "";
						} else {
							event.noteLabelName = "";
						}
						event.isRing = 0;
						event.ring = "";
						event.isNormal = 1;
						// A missing date falls back to the current time, so such a note is dated
						// at restore time.
						long noteDate = rjsonObject.has("date") ? rjsonObject.getLong("date") : System.currentTimeMillis();
						Date date = new Date(noteDate);
						//公历
						event.syear = date.getYear() + 1900;
						event.smonth = date.getMonth() + 1;
						event.sdate = date.getDate();
						event.shour = date.getHours();
						event.sminute = date.getMinutes();
						//农历
						event.nyear = 0;
						event.nmonth = 0;
						event.ndate = 0;
						event.nhour = 0;
						event.nminute = 0;

						event.advance = 0;
						event.cycle = 0;
						event.cycleWeek = 0;
						event.data = "";
						event.otherData = "";
						event.time = date.getTime();
						if (event.time <= 0) {
							event.time = System.currentTimeMillis();
						}
						event.updateTime = event.time;
						dataList.add(event);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		File noteGroupFile = new File(AppConfig.dataDir + "noteGroup.txt");
		if (noteGroupFile.exists()) {
			isFoundRecoveryData = true;
			BufferedReader bis = null;
			try {
				bis = new BufferedReader(new InputStreamReader(
						new FileInputStream(noteGroupFile)));
				String line;
				JSONObject rjsonObject;
				while ((line = bis.readLine()) != null) {
					try {
						rjsonObject = new JSONObject(line);
						GroupBean bean = new GroupBean();
						bean.flag = 1;
						bean.isSyn = 0;
						bean.sid = "";
						// Groups from this file keep only their name; flag, isSyn, sid, image and
						// time are fixed defaults, as in the database label readers.
						bean.labelName = rjsonObject.has("groupName") ? rjsonObject.getString("groupName") : "";
						bean.image = "1";
						bean.time = System.currentTimeMillis();
						noteGroupList.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(bis);
			}
		}

		return isFoundRecoveryData;
	}

	/**
	 * 读取2.1.2版Database中的数据
	 */
	private boolean readV212Database(ArrayList<CalendarEvent> dataList,ArrayList<GroupBean> noteGroupList) {
		// Reads four legacy queries; unlike readV300Database, any of the four with at least one
		// row, labels included, sets found.
		boolean isFoundRecoveryData = false;
		CalendarDatabase cDatabase = CalendarDatabase.getInstance(context);
		// 读取以前的节日
		Cursor result = cDatabase.queryLegacyFestivals();
		Calendar calendar = Calendar.getInstance();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;

				do {

					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 2;
					event.title = result.getString(5);
					event.note = "";
					event.subCatId = 1005;
					event.isRing = 1;
					event.ring = "";
					// A nonzero column 1 makes a solar festival whose month and day come from
					// columns 1 and 2; otherwise columns 3 and 4 give month and day with isNormal
					// 0. For example, columns (0, -, 8, 15) give smonth 8, sdate 15, isNormal 0.
					// The year is fixed at 2010, the time at 10:00 and the cycle at 1.
					if (result.getInt(1) != 0) {
						event.isNormal = 1;
						//公历
						event.syear = 2010;
						event.smonth = result.getInt(1);
						event.sdate = result.getInt(2);
						event.shour = 10;
						event.sminute = 0;
					} else {
						//农历
						event.isNormal = 0;
						event.syear = 2010;
						event.smonth = result.getInt(3);
						event.sdate = result.getInt(4);
						event.shour = 10;
						event.sminute = 0;
					}
					//农历用公历替代
					event.nyear = event.syear;
					event.nmonth = event.smonth;
					event.ndate = event.sdate;
					event.nhour = event.shour;
					event.nminute = event.sminute;
					
					event.advance = 0;
					event.cycle = 1;
					event.cycleWeek = 0;
					event.data = "";
					event.otherData = "";
					// syear is always 2010 in this loop, so time always comes from the Calendar
					// branch, as 2010 with the row's month and day at 10:00.
					if (event.syear <= 0) {
						event.time = System.currentTimeMillis();
					} else {
						calendar.set(event.syear, event.smonth - 1, event.sdate, event.shour,
								event.sminute);
						event.time = calendar.getTimeInMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);
				} while (result.moveToNext());
			}

		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的任务
		result = cDatabase.queryLegacyTasks();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;

				do {
					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 3;
					event.title = result.getString(6);
					event.note = "";
					event.subCatId = 1000;
					event.isRing = 1;
					event.ring = "";
					event.isNormal = 1;
					//公历
					event.syear = result.getInt(1);
					event.smonth = result.getInt(2);
					event.sdate = result.getInt(3);
					event.shour = result.getInt(4);
					event.sminute = result.getInt(5);
					//农历用公历替代
					event.nyear = event.syear;
					event.nmonth = event.smonth;
					event.ndate = event.sdate;
					event.nhour = event.shour;
					event.nminute = event.sminute;

					event.advance = 0;
					event.cycle = 0;
					event.cycleWeek = 0;
					try {
						event.data = buildNDateJson(event.syear, event.smonth, event.sdate, event.shour, event.sminute);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					event.otherData = "";
					if (event.syear <= 0) {
						event.time = System.currentTimeMillis();
					} else {
						calendar.set(event.syear, event.smonth - 1, event.sdate, event.shour,
								event.sminute);
						event.time = calendar.getTimeInMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的记事
		result = cDatabase.queryLegacyNotes();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;

				// Notes use setTimeInMillis on a fresh Calendar, which replaces every field, so
				// the time read back equals column 4 unless that value is non-positive.
				calendar = Calendar.getInstance();
				do {

					CalendarEvent event = new CalendarEvent();
					event.id = -1;
					event.lineType = 1;
					event.title = result.getString(1);
					event.note = "";
					if (result.getInt(2) != -1) {
						event.noteLabelName = result.getString(3);
					} else {
						event.noteLabelName = "";
					}
					event.isRing = 0;
					event.ring = "";
					event.isNormal = 1;
					calendar.setTimeInMillis(result.getLong(4));
					//公历
					event.syear = calendar.get(Calendar.YEAR);
					event.smonth = calendar.get(Calendar.MONTH) + 1;
					event.sdate = calendar.get(Calendar.DAY_OF_MONTH);
					event.shour = calendar.get(Calendar.HOUR_OF_DAY);
					event.sminute = calendar.get(Calendar.MINUTE);
					//农历
					event.nyear = 0;
					event.nmonth = 0;
					event.ndate = 0;
					event.nhour = 0;
					event.nminute = 0;

					event.advance = 0;
					event.cycle = 0;
					event.cycleWeek = 0;
					event.data = "";
					event.otherData = "";
					event.time = calendar.getTimeInMillis();
					if (event.time <= 0) {
						event.time = System.currentTimeMillis();
					}
					event.updateTime = event.time;
					dataList.add(event);
				} while (result.moveToNext());
			}

		}
		if (result != null) {
			result.close();
			result = null;
		}

		// 读取以前的记事分类
		result = cDatabase.queryLegacyNoteLabels();
		if (result != null) {
			if (result.moveToFirst()) {
				isFoundRecoveryData = true;

				do {
					GroupBean bean = new GroupBean();
					bean.flag = 1;
					bean.isSyn = 0;
					bean.sid = "";
					bean.labelName = result.getString(1);
					bean.image = "1";
					bean.time = System.currentTimeMillis();
					noteGroupList.add(bean);
				} while (result.moveToNext());
			}
		}
		if (result != null) {
			result.close();
			result = null;
		}

		return isFoundRecoveryData;
	}

	/**
	 * Writes the current groups and, when isRegular is true, the current schedules to the files
	 * that readV600Data reads. It returns false only on a group-file write failure, a schedule
	 * write failure or an OutOfMemoryError, and true otherwise, including when nothing was
	 * written.
	 */
	public synchronized boolean backupData(boolean isRegular) {
		AppSettings settings = AppSettings.getInstance(context);
		// The data directory is created first so that the FileOutputStream and RandomAccessFile
		// below can create their files.
		File normal_wk_dir = new File(AppConfig.dataDir);
		if (!normal_wk_dir.exists()) {
			normal_wk_dir.mkdirs();
		}
		DBManager dbManager = DBManager.getInstance(context);

		// Maps each written group id, as a string, to its label. Schedules look up their label
		// here by the id in column 8. Because schedules are written only when isRegular is true,
		// and that also writes groups, the map is always filled before any schedule line needs it.
		HashMap<String, String> tempMap = new HashMap<String, String>();

		if (isRegular || settings.isDeprecatedFlag()) {
			StringBuffer buffer = new StringBuffer();
			Cursor cursor = dbManager.queryNoteBookGroups();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						try {
							// Groups whose column 2 is 7 are left out of both the file and the
							// label map, so schedules pointing at them get an empty noteLabelName.
							if (cursor.getInt(2) != 7) {
								JSONObject wjsonObject = new JSONObject();
								int id = cursor.getInt(0);
								String lablename = cursor.getString(4);

								wjsonObject.put("id", id);
								wjsonObject.put("sid", cursor.getString(1));
								wjsonObject.put("flag", cursor.getInt(2));
								wjsonObject.put("isSyn", cursor.getInt(3));
								wjsonObject.put("labelName", lablename);
								wjsonObject.put("image", cursor.getString(5));
								wjsonObject.put("time", cursor.getLong(6));
								buffer.append(wjsonObject.toString() + "\r\n");

								tempMap.put("" + id, lablename);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}

			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			File noteGroupFile = new File(AppConfig.dataDir
					+ noteGroupFileName);
			try {
				// FileOutputStream replaces the whole group file, so an empty group list leaves it
				// empty. A write failure returns false before any schedule is written.
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(noteGroupFile));
				bos.write(buffer.toString().getBytes());
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} catch (OutOfMemoryError e) {
				return false;
			}
		}


		RandomAccessFile raf = null;
		if (isRegular) {
			// The schedule file is rebuilt only when the query returns at least one row; with no
			// rows, the previous file is left untouched.
			Cursor cursor = dbManager.queryNonPreloadSchedules();
			int id;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					CommonUtils.log("备份了"+cursor.getCount());
					File tableDataFile = new File(AppConfig.dataDir
							+ tableDataFileName);
					// An existing file is deleted and recreated so the appends below start from an
					// empty file instead of adding to the old contents.
					if (tableDataFile.exists()) {
						tableDataFile.delete();
						try {
							tableDataFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						// Opening in "rw" mode creates the file if it is missing.
						raf = new RandomAccessFile(tableDataFile, "rw");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					do {
						try {
							// 跳过已删除的日程
							if (cursor.getInt(2) != 7) {
								// Column 8 is written as catId and also serves as the key for the
								// group label lookup.
								id = cursor.getInt(8);
								JSONObject wjsonObject = new JSONObject();
								wjsonObject.put("id", cursor.getInt(0));
								wjsonObject.put("sid", cursor.getString(1));
								wjsonObject.put("flag", cursor.getInt(2));
								wjsonObject.put("isSyn", cursor.getInt(3));
								wjsonObject.put("tx", cursor.getLong(4));
								wjsonObject.put("lineType", cursor.getInt(5));
								wjsonObject.put("title", cursor.getString(6));
								wjsonObject.put("note", cursor.getString(7));
								wjsonObject.put("catId", id);
								wjsonObject.put("isRing", cursor.getInt(9));
								wjsonObject.put("ring", cursor.getString(10));
								wjsonObject.put("isNormal", cursor.getInt(11));
								wjsonObject.put("syear", cursor.getInt(12));
								wjsonObject.put("smonth", cursor.getInt(13));
								wjsonObject.put("sdate", cursor.getInt(14));
								wjsonObject.put("shour", cursor.getInt(15));
								wjsonObject.put("sminute", cursor.getInt(16));
								wjsonObject.put("nyear", cursor.getInt(17));
								wjsonObject.put("nmonth", cursor.getInt(18));
								wjsonObject.put("ndate", cursor.getInt(19));
								wjsonObject.put("nhour", cursor.getInt(20));
								wjsonObject.put("nminute", cursor.getInt(21));
								wjsonObject.put("advance", cursor.getLong(22));
								wjsonObject.put("cycle", cursor.getInt(23));
								wjsonObject.put("cycleWeek", cursor.getInt(24));
								wjsonObject.put("data", cursor.getString(25));
								wjsonObject.put("otherData",
										cursor.getString(26));
								wjsonObject.put("time", cursor.getLong(27));
								wjsonObject.put("sub_catid", cursor.getInt(28));
								// update_time is found by column name, while every other value is
								// read by fixed index, so those indexes depend on the query's
								// column order.
								wjsonObject.put("update_time", cursor.getLong(cursor.getColumnIndex("update_time")));
								
								wjsonObject.put(
										"noteLabelName",
										tempMap.containsKey("" + id) ? tempMap
												.get("" + id) : "");
								try {
									// Seeking to the file's current length before each write makes
									// every line an append after the previous one.
									raf.seek(tableDataFile.length());
									raf.write((wjsonObject.toString() + "\r\n")
											.getBytes());
								} catch (Exception e) {
									e.printStackTrace();
									cursor.close();
									FileUtils.closeQuietly(raf);
									return false;
								} catch (Error e) {
									cursor.close();
									FileUtils.closeQuietly(raf);
									return false;
								}
							}else{
								CommonUtils.log("catid:"+cursor.getInt(8)+"---title:"+cursor.getString(6));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}

			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (raf != null) {
				try {
					raf.close();
					raf = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Wraps a date and time in an object under the nDate key with year, month, date, hour and
	 * minute fields, passed through unchanged; for example, (2013, 5, 1, 10, 30) stores month 5 as
	 * given, not a zero-based 4. Callers use the result as the data string of task events.
	 */
	private String buildNDateJson(int year, int month, int date, int hour,
			int minute) throws JSONException {
		JSONObject nDateJson = new JSONObject();
		nDateJson.put("year", year);
		nDateJson.put("month", month);
		nDateJson.put("date", date);
		nDateJson.put("hour", hour);
		nDateJson.put("minute", minute);
		JSONObject wjsonObject = new JSONObject();
		wjsonObject.put("nDate", nDateJson);
		return "" + wjsonObject;
	}
	
	/**
	 * Appends an encrypted, dated snapshot of the given events and groups to two files under
	 * AppConfig.backupDir, and drops the old tables only when every step succeeded. A failure
	 * anywhere clears isSuccess but does not stop the remaining steps.
	 */
	public synchronized void writeBackupFiles(ArrayList<CalendarEvent> dataList,ArrayList<GroupBean> noteGroupList){
		boolean isSuccess = true;
		Date nowtime = new Date();
		// The header uses the deprecated Date getters with corrections and no zero padding; for
		// example, 1 May 2013 gives "2013_5_1:" followed by a newline.
		String timeStr = nowtime.getYear() + 1900 + "_"+ (nowtime.getMonth() + 1) + "_" + nowtime.getDate() + ":\n";
		File dirName = new File(AppConfig.backupDir);
		if (!dirName.exists()) {
			dirName.mkdirs();
		}
		DBManager dbManager= DBManager.getInstance(context);
		
		StringBuffer wnl_olddate = new StringBuffer();
		// Each event becomes one JSON line; a JSONException marks the run as failed but the
		// remaining events are still written.
		if(dataList!=null && dataList.size()>0){
			for(CalendarEvent event:dataList){
				try {
					JSONObject wjsonObject = new JSONObject();
					wjsonObject.put("id", event.id);
					wjsonObject.put("sid", event.sid);
					wjsonObject.put("flag", event.flag);
					wjsonObject.put("isSyn", event.isSyn);
					wjsonObject.put("tx", event.tx);
					wjsonObject.put("lineType", event.lineType);
					wjsonObject.put("title", event.title);
					wjsonObject.put("note", event.note);
					wjsonObject.put("catId", event.catId);
					wjsonObject.put("sub_catid", event.subCatId);
					wjsonObject.put("isRing", event.isRing);
					wjsonObject.put("ring", event.ring);
					wjsonObject.put("isNormal", event.isNormal);
					//公历
					wjsonObject.put("syear", event.syear);
					wjsonObject.put("smonth", event.smonth);
					wjsonObject.put("sdate", event.sdate);
					wjsonObject.put("shour", event.shour);
					wjsonObject.put("sminute", event.sminute);
					//农历
					wjsonObject.put("nyear", event.nyear);
					wjsonObject.put("nmonth", event.nmonth);
					wjsonObject.put("ndate", event.ndate);
					wjsonObject.put("nhour", event.nhour);
					wjsonObject.put("nminute", event.nminute);
					
					wjsonObject.put("advance", event.advance);
					wjsonObject.put("cycle", event.cycle);
					wjsonObject.put("cycleWeek", event.cycleWeek);
					wjsonObject.put("data", event.data);
					wjsonObject.put("otherData",event.otherData);
					wjsonObject.put("time", event.time);
					wjsonObject.put("update_time", event.updateTime);
					wnl_olddate.append(wjsonObject.toString() + "\r\n");
				} catch (JSONException e) {
					e.printStackTrace();
					isSuccess=false;
				}
			}
		}
		
		// The file is never truncated, so each call adds another dated block after the earlier
		// ones.
		File dataFile=new File(AppConfig.backupDir + "wnl_olddate.txt");
		if(!dataFile.exists()){
			try {
				dataFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				isSuccess=false;
			}
		}
		try {
			// An empty buffer skips the write, but the file created above is kept, so the
			// existence check at the end still passes.
			if(!TextUtils.isEmpty(wnl_olddate.toString().trim())){
				RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
				try {
					raf.seek(dataFile.length());
					// The header, the event lines and a trailing newline are encrypted together as
					// one block through EcalendarLib with argument 1, and the result is written as
					// bytes in the platform's default charset.
					raf.write(EcalendarLib.getInstance().doTheEncrypt(context,timeStr + wnl_olddate.toString() + "\n",1).getBytes());
				} finally {
					raf.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess=false;
		}
		
		//写分类文件
		StringBuffer wnl_oldgroupdata = new StringBuffer();
		if(noteGroupList!=null && noteGroupList.size()>0){
			for(GroupBean bean:noteGroupList){
				try {
					JSONObject wjsonObject = new JSONObject();
					wjsonObject.put("id", bean.id);
					wjsonObject.put("sid", bean.sid);
					wjsonObject.put("flag", bean.flag);
					wjsonObject.put("isSyn", bean.isSyn);
					wjsonObject.put("labelName", bean.labelName);
					wjsonObject.put("image", bean.image);
					wjsonObject.put("time", bean.time);
					wnl_oldgroupdata.append(wjsonObject.toString() + "\r\n");
				} catch (JSONException e) {
					e.printStackTrace();
					isSuccess=false;
				}
			}
		}
		
		File groupDataFile=new File(AppConfig.backupDir + "wnl_oldgroupdata.txt");
		if(!groupDataFile.exists()){
			try {
				groupDataFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				isSuccess=false;
			}
		}
		try {
			if(!TextUtils.isEmpty(wnl_oldgroupdata.toString().trim())){
				RandomAccessFile raf = new RandomAccessFile(groupDataFile, "rw");
				try {
					raf.seek(groupDataFile.length());
					// As with events, each call appends one encrypted block made of the header,
					// the group lines and a trailing newline.
					raf.write(EcalendarLib.getInstance().doTheEncrypt(context, timeStr + wnl_oldgroupdata.toString() + "\n", 1).getBytes());
				} finally {
					raf.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess=false;
		}
	
		// The old tables are dropped and CalendarDatabase is refreshed only when no step failed
		// and both files exist; otherwise the old tables stay in place for the readers.
		if(isSuccess && dataFile.exists() && dataFile.exists() && groupDataFile.exists()){
			dbManager.dropOldTables();
			CalendarDatabase.refreshAll();	
		}
	}

}
