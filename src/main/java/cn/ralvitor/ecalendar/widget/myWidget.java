/*
 * Keeps the home-screen day widgets current. onReceive drops the stored background setting of a
 * deleted widget. For the listed refresh actions, it runs refreshCalendarData on a new thread and
 * then posts message 0 to updateHandler, which calls updateWidgetViews. refreshCalendarData fills
 * the instance fields with today's solar and lunar date, weekday, week number and a reminder line
 * from buildNoticeText, which formats each day's event list through formatEvents.
 * updateWidgetViews only reads those fields, so it must run after a refresh, and the static
 * currentYear and noticeYear are shared with formatEvents for its year arithmetic.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

import com.d.a.b_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class myWidget extends AppWidgetProvider {

	/**
	 * Rebuilt at the start of each updateWidgetViews call and shared by every widget id in that
	 * call.
	 */
	private RemoteViews remoteViews = null;
	/**
	 * Gregorian date with a 1-based month, written by refreshCalendarData and read by
	 * updateWidgetViews.
	 */
	private int solarYear;
	private int solarMonth;
	private int solarDay;
	/**
	 * Lunar date from calGongliToNongli; lunarMonth and lunarDay are 1-based and index the name
	 * tables.
	 */
	private int lunarYear;
	private int lunarMonth;
	private int lunarDay;
	private String weekDayName;
	private String lunarMonthName;
	private String lunarDayName;
	/**
	 * Fetched lazily on first use; the key "widget" plus the widget id holds that widget's
	 * background string.
	 */
	AppPreferences2 prefs;

	/**
	 * Read by formatEvents: currentYear holds the solar year and noticeYear the lunar year, both
	 * overwritten on every refresh, so the initial values only apply before the first one.
	 */
	private static int noticeYear = 2012;
	private static int currentYear = 2012;

	/**
	 * Reminder line shown in tv_task, built by buildNoticeText during a refresh.
	 */
	private String taskText = "";
	private int weekOfYear = 0;
	private CnNongLiManager nongLiManager;
	/**
	 * Static so the worker thread, buildNoticeText and the handler can all reach the context
	 * stored by the latest onReceive.
	 */
	private static Context appContext;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored first, because the thread and handler started below read appContext rather than
		// the context parameter.
		appContext = context;
		String action = intent.getAction();
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
			// The extra is read through toString and parsed, so its boxed type does not matter.
			int id = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString());
			if(prefs==null)prefs = AppPreferences2.getInstance(context);
			// Removing the key makes updateWidgetViews store the default "00" again if this id
			// shows up later.
			prefs.remove("widget"+id);
		}else{	
			// Every non-delete action is ignored unless at least one instance of this widget
			// exists.
			int ids[]=AppWidgetManager.getInstance(appContext)
						.getAppWidgetIds(new ComponentName(appContext, myWidget.class));
			if(ids.length > 0){
				if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || 
						action.equals("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE") || 
						action.equals(Intent.ACTION_DATE_CHANGED)||
						action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged") ||
						action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA") || 
						action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON") ||
						action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ||
						action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_DelOneNotice") ||
						action.equals("cn.ralvitor.ecalendar_ACTION_WIDGET_NEED_REFRESH_TASK")) {// 更新插件
					// Data loading runs off the receiving thread; the view update is then posted
					// to updateHandler, whose looper comes from the thread that constructed this
					// provider.
					new Thread(){
						@Override
						public void run() {
							refreshCalendarData();
							updateHandler.sendEmptyMessage(0);
						}
					}.start();
				}else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET4X1_STARTDIALOG")) {
						new Thread(){
							@Override
							public void run() {
								refreshCalendarData();
								updateHandler.sendEmptyMessage(0);
							}
						}.start();
						// Runs right after the thread starts, without waiting for the refresh to
						// finish.
						b_2.a(context, "ss_widget", "day_view");
				}
			}
		}
	}

	/**
	 * Recomputes every display field from the current time; buildNoticeText runs last because
	 * formatEvents, which it calls, reads the static years set here.
	 */
	private void refreshCalendarData() {
		nongLiManager = new CnNongLiManager();
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		// Date.getYear counts from 1900 and getMonth is 0-based, hence the offsets.
		solarYear = date.getYear() + 1900;
		solarMonth = date.getMonth() + 1;
		solarDay = date.getDate();
		// DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives the index range 0 to 6 of weekDays.
		weekDayName = nongLiManager.weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		// Index 0 to 2 of the result are lunar year, month and day; a nonzero index 6 marks a leap
		// month, whose name gets the 闰 prefix below.
		long[] nongliDate = nongLiManager.calGongliToNongli(solarYear, solarMonth, solarDay);
		lunarYear = (int) nongliDate[0];
		lunarMonth = (int) nongliDate[1];
		lunarDay = (int) nongliDate[2];
		currentYear = solarYear;
		noticeYear = (int) nongliDate[0];
		if ((int) nongliDate[6] == 0) {
			lunarMonthName = CnNongLiManager.lunarMonth[lunarMonth - 1];
		} else {
			lunarMonthName = "闰" + CnNongLiManager.lunarMonth[lunarMonth - 1];

		}
		weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
		// lunarDay is 1-based, so lunarDate[0] names the first day.
		lunarDayName = CnNongLiManager.lunarDate[lunarDay - 1];
		taskText = buildNoticeText(solarYear, solarMonth, solarDay);
	}
	
	
	/**
	 * 创建任务字符串
	 */
	public String buildNoticeText(int year, int month, int day){
		// Builds up to three labelled segments (today, tomorrow, the day after), each a solar term
		// and/or events followed by a space; if all are empty, the no_notice_no_task string is
		// returned instead.
		StringBuffer data = new StringBuffer();
		CalendarDataManager dayBuilder = new CalendarDataManager();
		ArrayList<CalendarEvent> todayEvents;
		CnJieQiManager jieQiManager = new CnJieQiManager(year, month);
		todayEvents = dayBuilder.getDayEventsWithFlags(appContext, year, month, day, true, false);
        //显示系统日历
        if (AppPreferences2.getInstance(appContext).isShowSystemCalendar()) {
            // System-calendar events are merged into today's list only; tomorrow and the day after
            // use app events alone.
            ArrayList<SystemCalendarEvent> systemCalendarDays = MonthDataLoader.getInstance(appContext).getDayEvents(year, month,day);
            if (systemCalendarDays != null && systemCalendarDays.size() > 0) {
                for (SystemCalendarEvent model : systemCalendarDays) {
                    CalendarEvent mEvent = CommonUtils.toCalendarEvent(model,appContext);
                    // Converted events with calendarId 0 or lineType 7 are left out.
                    if (mEvent.calendarId != 0 && mEvent.lineType != 7) {
                        todayEvents.add(mEvent);
                    }
                }
            }
        }
		// getJieQi yields the day's solar term name, trimmed; empty means no term that day.
		String todayjieQi = jieQiManager.getJieQi(day).trim();
		if(todayEvents.isEmpty() && todayjieQi.equals("")){
			// With no events and no term, today's segment comes only from index 1 of
			// getShuJiuOrShufu, when that entry exists and is non-empty.
			String[] jiuIndex = jieQiManager.getShuJiuOrShufu(day);
			if(jiuIndex != null && jiuIndex.length > 1 && !jiuIndex[1].equals("")){
				data.append("今天:"+jiuIndex[1]+" ");
			}
		}else{
			String eventJieQi = formatEvents(todayEvents);
			eventJieQi = eventJieQi.trim();
			// The term carries the label and the events follow without a second label, e.g. term X
			// and events "A B" give "今天:X A B ".
			if(!todayjieQi.equals("") && todayjieQi.length() > 0){
				data.append("今天:"+todayjieQi+" ");
			}
			if(!eventJieQi.equals("") && eventJieQi.length() > 0){
				if(!todayjieQi.equals("") && todayjieQi.length() > 0){
					data.append(eventJieQi+" ");
				}else{
					data.append("今天:"+eventJieQi+" ");
				}
			}
		}
		
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		// add rolls over month and year ends, e.g. day 31 of month 12 becomes day 1 of month 1 of
		// the next year.
		c.add(Calendar.DAY_OF_MONTH, 1);
		
		ArrayList<CalendarEvent> tomorrowEvents;
		tomorrowEvents = dayBuilder.getDayEventsWithFlags(appContext, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), true, false);
		int c_month = c.get(Calendar.MONTH) + 1;
		if(c_month != month){
			// CnJieQiManager is built per year and month, so a new one is needed only when
			// tomorrow falls in another month.
			jieQiManager = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		}
		String tomorrowJQ = jieQiManager.getJieQi(c.get(Calendar.DAY_OF_MONTH)).trim();
		if(!tomorrowEvents.isEmpty() || !tomorrowJQ.equals("")){
			String events = formatEvents(tomorrowEvents);
			events = events.trim();
			if(!tomorrowJQ.equals("") && tomorrowJQ.length() > 0){
				data.append("明天:"+tomorrowJQ+" ");
			}
			
			if(!events.equals("") && events.length() > 0){
				if(!tomorrowJQ.equals("") && tomorrowJQ.length() > 0){
					data.append(events+" ");
				}else{
					// Without a term, the label comes from the tomorrow string resource rather
					// than literal text.
					data.append(appContext.getString(R.string.tomorrow)+":"+events+" ");
				}
			}
		}
		
		// A second add moves the calendar to the day after tomorrow.
		c.add(Calendar.DAY_OF_MONTH, 1);
		ArrayList<CalendarEvent> nextDayEvents;
		nextDayEvents = dayBuilder.getDayEventsWithFlags(appContext, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), true, false);
		// Compared with c_month, because jieQiManager now holds tomorrow's month.
		if(c.get(Calendar.MONTH) + 1 != c_month){
			jieQiManager = new CnJieQiManager(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		}
		String nextJQ = jieQiManager.getJieQi(c.get(Calendar.DAY_OF_MONTH)).trim();
		if(!nextDayEvents.isEmpty() || !nextJQ.equals("")){
			String events = formatEvents(nextDayEvents);
			events = events.trim();

			if(!nextJQ.equals("") && nextJQ.length() > 0){
				data.append(appContext.getString(R.string.thedayaftertomorrow)+":"+nextJQ+" ");
			}
			
			if(!events.equals("") && events.length() > 0){
				if(!nextJQ.equals("") && nextJQ.length() > 0){
					data.append(events+" ");
				}else{
					data.append(appContext.getString(R.string.thedayaftertomorrow)+":"+events+" ");
				}
			}
		}
		
		if(data.length() == 0){
			data.append(appContext.getString(R.string.no_notice_no_task));
		}
		return data.toString();
	}
	
	/**
	 * Walks the list from last to first, so output order is the reverse of list order, and appends
	 * one formatted entry per event chosen by subCatId; category 8002 adds nothing.
	 */
	public String formatEvents(ArrayList<CalendarEvent> todayEvents){
		StringBuffer eventData = new StringBuffer();
		for(int i = todayEvents.size()-1; i>=0;i--){
			CalendarEvent event = todayEvents.get(i);
			if(event.subCatId == 1003 || event.subCatId == 1004 || event.subCatId == 1005){
				if(event.subCatId == 1003){
					int eventyear;
					// yearType 1 counts from the solar currentYear, anything else from the lunar
					// noticeYear; if eventyear minus advance is 34, formatAdvance receives 34.
					if(event.yearType == 1){
						eventyear = currentYear;
					}else{
						eventyear = noticeYear;
					}
					eventData.append(event.title);
					if(event.advance > 0){
						eventData.append(CommonUtils.formatAdvance(eventyear - event.advance, event.subCatId));
					}else{
						// Without a positive advance, only the title and a space are added.
						eventData.append(" ");
					}
				}else if(event.subCatId == 1004){
					int eventyear;
					if(event.yearType == 1){
						eventyear = currentYear;
					}else{
						eventyear = noticeYear;
					}
					// An empty title is replaced by the catid_name5 string, and the replacement is
					// written back into the event itself.
					if(TextUtils.isEmpty(event.title)){
						event.title = appContext.getString(R.string.catid_name5);
					}
					if(event.advance > 0){
						eventData.append(event.title + CommonUtils.formatAdvance(eventyear - event.advance, event.subCatId));
					}else{
						eventData.append(event.title);
					}
					
				}else{
					eventData.append(event.title+" ");
				}
			}else if(event.subCatId == 1000){
				boolean isAllDayTask = false;
                try{
                    // A missing key or unparsable otherData leaves isAllDayTask false, so such a
                    // task is shown with its start time.
                    JSONObject object = new JSONObject(event.otherData);
                    if(object.has("isAllDayTask")){
                        isAllDayTask = object.getBoolean("isAllDayTask");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                if(isAllDayTask){
                    eventData.append(event.title+" ");
                }else{
                    // Timed entries read start hour and minute through formatTwoDigits, then a
                    // dash and the title.
                    eventData.append(CommonUtils.formatTwoDigits(event.shour)+":"+CommonUtils.formatTwoDigits(event.sminute)
                            +"-"+event.title+" ");
                }
			} else if(event.subCatId == 8001){
                // Category 8001 is cast to CalendarEventBean; an empty title falls back to name,
                // and is_allday equal to 1 drops the time.
                CalendarEventBean eventBean = (CalendarEventBean) event;
                if(eventBean.recordData != null && eventBean.recordData.is_allday == 1){
                    eventData.append((TextUtils.isEmpty(event.title)? event.name : event.title)+" ");
                }else{
                    eventData.append(CommonUtils.formatTwoDigits(event.shour)+":"+CommonUtils.formatTwoDigits(event.sminute)
                            +"-"+(TextUtils.isEmpty(event.title)? event.name : event.title)+" ");
                }
            } else if(event.subCatId == 8002){
                // not listed in the widget text
            } else{
				eventData.append(event.title+" ");
			}
		}
		return eventData.toString();
	}
	

	/**
	 * Writes the same date and reminder fields to every instance, varying only the background per
	 * widget id.
	 */
	public void updateWidgetViews(Context context) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget );
		if(prefs==null)prefs = AppPreferences2.getInstance(context);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);  
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, myWidget.class)); 
        for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			// The stored string's first character picks the palette ("0" gives widget_w_*, "1"
			// gives widget_b_*), and the rest is a number scaled to a percentage.
			String bg = prefs.getStringValue("widget"+id);
			if(bg!=null && !TextUtils.isEmpty(bg)){
				String bac = bg.substring(0, 1);
				String bcolor = "";
				if(bg.length() > 1){
					bcolor = bg.substring(1, bg.length());
				}
				int alpha = 0;
				try{
					// Integer division, e.g. "0128" gives 128*100/255 = 50, which selects
					// widget_w_5; an empty or non-numeric rest throws, is caught and leaves alpha
					// 0.
					alpha = Integer.valueOf(bcolor) * 100 / 255;
				}catch(Exception e){}
				if(bac.equals("0")){
					// Level 1 covers 1 to 14 and each next level ten more (15 to 24, and so on up
					// to 85 to 94); any other value, including 95 and above or a negative one,
					// falls to level 10.
					if(alpha == 0){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
					}else if(alpha > 0 && alpha < 15){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_1);
					}else if(14 < alpha && alpha < 25){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_2);
					}else if(24 < alpha && alpha < 35){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_3);
					}else if(34 < alpha && alpha < 45){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_4);
					}else if(44 < alpha && alpha < 55){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_5);
					}else if(54 < alpha && alpha < 65){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_6);
					}else if(64 < alpha && alpha < 75){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_7);
					}else if(74 < alpha && alpha < 85){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_8);
					}else if(84 < alpha && alpha < 95){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_9);
					}else{
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_w_10);
					}
				}else if(bac.equals("1")){
					if(alpha == 0){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
					}else if(alpha > 0 && alpha < 15){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_1);
					}else if(14 < alpha && alpha < 25){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_2);
					}else if(24 < alpha && alpha < 35){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_3);
					}else if(34 < alpha && alpha < 45){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_4);
					}else if(44 < alpha && alpha < 55){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_5);
					}else if(54 < alpha && alpha < 65){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_6);
					}else if(64 < alpha && alpha < 75){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_7);
					}else if(74 < alpha && alpha < 85){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_8);
					}else if(84 < alpha && alpha < 95){
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_9);
					}else{
						remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_b_10);
					}
				}
			}else{
				remoteViews.setImageViewResource(R.id.imageView_widget_day_bg, R.drawable.widget_0);
				// A missing setting shows widget_0 and stores "00", palette 0 with alpha 0.
				prefs.putStringValue("widget"+id, "00");
			}
			remoteViews.setTextViewText(R.id.tv_date, solarYear+"/"+CommonUtils.formatTwoDigits(solarMonth));
			// The day is drawn as digit images, e.g. day 7 uses digitIcons[7] and hides
			// imageView2, while day 23 uses digitIcons[2] and digitIcons[3].
			if(solarDay < 10){
				remoteViews.setImageViewResource(R.id.imageView1, WeatherIconUtil.digitIcons[solarDay]);
				remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
			}else{
				remoteViews.setImageViewResource(R.id.imageView1, WeatherIconUtil.digitIcons[solarDay/10]);
				remoteViews.setImageViewResource(R.id.imageView2, WeatherIconUtil.digitIcons[solarDay%10]);
				remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
			}
			remoteViews.setTextViewText(R.id.tv_week, weekDayName);
			remoteViews.setTextViewText(R.id.tv_nl_month, lunarMonthName);
			remoteViews.setTextViewText(R.id.tv_nl_date, lunarDayName);
			remoteViews.setTextViewText(R.id.tv_week_num, weekOfYear+appContext.getResources().getString(R.string.week));
			remoteViews.setTextViewText(R.id.tv_task, taskText);
			Intent intent = new Intent(context, ECalendar.class);  
			intent.setFlags(intent.FLAG_ACTIVITY_NEW_TASK); 
			// A timestamped action keeps this intent from matching an earlier PendingIntent that
			// has request code 0 and no flags, so the current extras are used.
			intent.setAction("mywidget"+System.currentTimeMillis());
			intent.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.rl_root, pendingIntent);
			manager.updateAppWidget(ids[i], remoteViews);  
		}
	}

	/**
	 * Message 0 triggers updateWidgetViews with the stored appContext; other message codes only
	 * reach the superclass.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateWidgetViews(appContext);
				break;
			}
			super.handleMessage(msg);
		}
	};

}
