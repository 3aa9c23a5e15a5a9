/*
 * Loads schedule rows of one year and type from the database and turns each into a CalendarEvent.
 * It sorts them starred first and then newest first, inserts year-month header items and sets each
 * item's separator flag. The list then goes to a listener and to a Handler as message 4. Requests
 * from requestLoad run one by one on a background LoaderThread, which start() must create, and
 * stop() queues a StopTask so the thread ends after earlier requests. lastYear, lastMonth and
 * needsHeader survive between loads, so headers of an appended page continue from the previous
 * page until reset() clears the month.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;

public class NoteDataLoader {
	private Context context;
	private boolean hasNextPage = false;
	private LinkedBlockingQueue<Task> taskQueue;
	private LoaderThread loaderThread;
	private Handler handler;
	private OnLoadListener listener;
	/**
	 * Set at the start of each type 1 load; while true, month headers are held back for starred
	 * items, and it turns false at the first unstarred item, which then always gets a header.
	 */
	private boolean needsHeader;
	private int lastYear;
	private int lastMonth;

	public static class LoadRequest {
		public boolean append;
		public int year;
		public int type;
		public String keyword;
		/** Callers' names: the group (catId / date = year), the page (= type), the search. */
		public int catId = Integer.MIN_VALUE;
		public int date = Integer.MIN_VALUE;
		public int page = Integer.MIN_VALUE;
		public boolean isSearch;
		public String searchKey;

		/**
		 * Copies the alternative fields over year, type and keyword; Integer.MIN_VALUE and null
		 * mean unset, and when both catId and date are set, date wins because it is applied last.
		 */
		void join() {
			if (catId != Integer.MIN_VALUE) year = catId;
			if (date != Integer.MIN_VALUE) year = date;
			if (page != Integer.MIN_VALUE) type = page;
			if (searchKey != null) keyword = searchKey;
		}
	}

	public NoteDataLoader(Context context, Handler handler) {
		this.context = context;
		this.taskQueue = new LinkedBlockingQueue<Task>();
		this.handler = handler;
	}

	public void start() {
		loaderThread = new LoaderThread(taskQueue, NoteDataLoader.this);
		loaderThread.start();
	}

	public void stop() {
		if (loaderThread != null) {
			loaderThread.requestStop();
		}
	}

	public void reset() {
		lastYear = 0;
		lastMonth = 0;
	}

	private interface Task {
		public void execute(NoteDataLoader loader);
	}

	public void requestLoad(final LoadRequest loadRequest) {
		final Task task = new LoadTask(loadRequest);
		try {
			taskQueue.put(task);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the loader thread for queued requests, or on the caller's thread through loadData;
	 * join must run first so year and type hold the caller's values before the query.
	 */
	public void loadNotes(Context context, LoadRequest loadRequest) {
		loadRequest.join();
		final ArrayList<CalendarEvent> items = new ArrayList<CalendarEvent>();
		Cursor c;
		int count = 0, pagesize = 20;
		c = DBManager.getInstance(context).queryScheduleList(loadRequest.year, loadRequest.type);
		if (c != null) {
			count = c.getCount();
			if (c.moveToFirst()) {
				do {
					// Columns are read by fixed position, so the cursor of queryScheduleList must
					// keep this column order; only update_time is looked up by name.
					int type = c.getInt(5);
					int alerttype = c.getInt(8);
					int ismenstruation = c.getInt(28);
					CalendarEvent note = CalendarBeanFactory.create(type, ismenstruation);
					note.id = c.getInt(0);
					note.sid = c.getString(1);
					note.flag = c.getInt(2);
					note.isSyn = c.getInt(3);
					note.lineType = type;
					note.title = c.getString(6);
					note.rawTitle = c.getString(6);
					note.note = c.getString(7);
					note.alertType = alerttype;
					note.subCategory = ismenstruation;
					// A title that is blank after trimming is shown as the category name of
					// subCategory, while rawTitle keeps the stored text.
					note.title = TextUtils.isEmpty(note.title.trim()) ? CommonUtils.getCategoryName(context, note.subCategory)
							: note.title;

					note.cycle = c.getInt(9);
					note.isNormal = c.getInt(11);
					note.syear = c.getInt(12);
					note.smonth = c.getInt(13);
					note.sdate = c.getInt(14);
					note.shour = c.getInt(15);
					note.sminute = c.getInt(16);
					note.advance = c.getLong(22);
					note.cycleWeek = c.getInt(23);
					note.cycleWeek = c.getInt(24);
					note.data = c.getString(25);
					note.otherData = c.getString(26);
					note.time = c.getLong(27);
					note.star = c.getInt(31);
					note.updateTime = c.getLong(c.getColumnIndex("update_time"));
					note.parseJson(note.data);
					if (note.lineType == 8 || note.lineType == 1) {
						((CalendarEventBean) note).prepareTitle();
					}

					// Starred items get the year in timeText; others show only month and day, each
					// followed by two spaces and the formatted time.
					if (note.star == 1) {
						note.timeText = note.syear + "-" + CommonUtils.formatTwoDigits(note.smonth) + "-"
								+ CommonUtils.formatTwoDigits(note.sdate) + "  " + CommonUtils.formatTime(note.shour, note.sminute);
					} else {
						note.timeText = CommonUtils.formatTwoDigits(note.smonth) + "-" + CommonUtils.formatTwoDigits(note.sdate) + "  "
								+ CommonUtils.formatTime(note.shour, note.sminute);
					}
					note.itemType = 6;
					items.add(note);
				} while (c.moveToNext());
			}
			// The page size only decides hasNextPage: every returned row still becomes an item,
			// e.g. 25 rows give 25 items and hasNextPage true, and a null cursor gives false.
			if (count >= pagesize) {
				hasNextPage = true;
			} else {
				hasNextPage = false;
			}
			c.close();
		} else {
			hasNextPage = false;
		}

		Collections.sort(items, new NoteComparator());

		if (loadRequest.type == 1) {
			needsHeader = true;
		}

		// 在年月变化处插入分组标题
		int size = items.size();
		// Each insertion at i moves the current item to i+1, so i and size are both raised to step
		// past it. For type 1 from a reset state, starred items in months 5 and 4 then an
		// unstarred item in month 5 give a starred header before the first item, none for the
		// month 4 item, and a normal header before the unstarred one.
		for (int i = 0; i < size; i++) {
			CalendarEvent header = buildDateHeader(items.get(i), false);
			if (header != null) {
				if (loadRequest.type == 1 && i == 0 && items.get(i).star == 1) {
					header.star = 1;
					items.add(i, header);
					i++;
					size++;
				}
				if (needsHeader) {
					if (items.get(i).star == 0) {
						needsHeader = false;
					}
				}
				if (!needsHeader) {
					items.add(i, header);
					i++;
					size++;
				}
			} else {
				// Same month as the last header but the first unstarred item: must_show forces a
				// header so the unstarred group always starts with one.
				if (needsHeader) {
					if (items.get(i).star == 0) {
						needsHeader = false;
						CalendarEvent forcedHeader = buildDateHeader(items.get(i), true);
						if (forcedHeader != null) {
							items.add(i, forcedHeader);
							i++;
							size++;
						}
					}
				}
			}
		}

		// 分组标题前的一项不显示分隔线
		int items_size = items.size();
		// The last item always shows its line; walking backwards, an item directly before a header
		// (itemType 3) hides it and every other item shows it.
		if (items_size != 0) {
			items.get(items_size - 1).showLine = true;
		}
		for (int j = items_size - 1; j > 0; j--) {
			if (items.get(j).itemType == 3) {
				items.get(j - 1).showLine = false;
			} else {
				items.get(j - 1).showLine = true;
			}
		}

		// The listener runs on the thread that ran loadNotes; the handler gets the same list
		// object, the type in arg1 and the page flag under isHasNextPage.
		if (listener != null) {
			listener.onLoaded(items, hasNextPage);
		}
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 4;
			msg.obj = items;
			msg.arg1 = loadRequest.type;

			Bundle b = new Bundle();
			b.putBoolean("isHasNextPage", hasNextPage);

			msg.setData(b);

			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns a header only when the note's year or month differs from the last recorded one or
	 * must_show is set, and then records that month; otherwise null. The header pass depends on
	 * calling it once per item in order.
	 */
	private CalendarEvent buildDateHeader(CalendarEvent note, boolean must_show) {
		CalendarEvent header = null;
		if (note.syear != lastYear || note.smonth != lastMonth
				|| must_show) {
			lastYear = note.syear;
			lastMonth = note.smonth;
			header = new CalendarEvent();
			header.showYear = note.syear;
			header.showMonth = note.smonth;
			header.showDate = note.sdate;
			header.itemType = 3;
			header.headerState = 0;
		}
		return header;
	}

	public void setOnLoadListener(OnLoadListener listener) { setListener(listener); }

	public void clearData() { reset(); }

	public void loadData(Context context, LoadRequest loadRequest) { loadNotes(context, loadRequest); }

	public void setListener(OnLoadListener listener) {
		this.listener = listener;
	}

	public interface OnLoadListener {
		/**
		 * 加载完毕
		 */
		public void onLoaded(ArrayList<CalendarEvent> list, boolean isHasNextPage);
	}

	private class LoadTask implements Task {
		private LoadRequest request;

		public LoadTask(LoadRequest request) {
			this.request = request;
		}

		@Override
		public void execute(NoteDataLoader loader) {
			NoteDataLoader.this.loadNotes(context, request);
		}
	}

	private static class StopTask implements Task {
		@Override
		public void execute(NoteDataLoader loader) {
		}
	}

	/**
	 * Runs at background priority, blocking on the queue and taking tasks in order; a StopTask
	 * ends run without executing, and an interrupt is only printed before waiting again.
	 */
	private static class LoaderThread extends Thread {
		LinkedBlockingQueue<Task> queue;
		NoteDataLoader loader;

		public LoaderThread(LinkedBlockingQueue<Task> queue, NoteDataLoader loader) {
			this.queue = queue;
			this.loader = loader;
		}

		public void requestStop() {
			try {
				CommonUtils.log("往队列塞消息····结束线程消息··········");
				queue.put(new StopTask());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Task task;
			CommonUtils.log("DataLoader working...");
			while (true) {
				try {
					task = queue.take();

					if (task instanceof LoadTask) {
						CommonUtils.log("取消息，LoadUGC");
					}
					if (task instanceof StopTask) {
						CommonUtils.log("DataLoader stop working");
						return;
					}
					task.execute(loader);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private class NoteComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareNotes((CalendarEvent) lhs, (CalendarEvent) rhs);
		}

		/**
		 * Orders by star, then year, month, day, hour and minute, larger values first; items equal
		 * on all six compare as 0.
		 */
		public int compareNotes(CalendarEvent item1, CalendarEvent item2) {
			int result = 0;
			if (item1.star > item2.star) {
				result = -1;
			} else if (item1.star < item2.star) {
				result = 1;
			} else if (item1.syear > item2.syear) {
				result = -1;
			} else if (item1.syear < item2.syear) {
				result = 1;
			} else if (item1.smonth > item2.smonth) {
				result = -1;
			} else if (item1.smonth < item2.smonth) {
				result = 1;
			} else if (item1.sdate > item2.sdate) {
				result = -1;
			} else if (item1.sdate < item2.sdate) {
				result = 1;
			} else if (item1.shour > item2.shour) {
				result = -1;
			} else if (item1.shour < item2.shour) {
				result = 1;
			} else if (item1.sminute > item2.sminute) {
				result = -1;
			} else if (item1.sminute < item2.sminute) {
				result = 1;
			}
			return result;
		}
	}
}
