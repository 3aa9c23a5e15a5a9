/*
 * Runs a single editing form for either one of the app's own records or an existing system
 * calendar event, chosen by the "isSysCalendar" intent extra. onCreateView reads the intent
 * extras, binds the views, then loads the data in one of three ways. A new record is started from
 * defaults, an existing record is read through UGCDataUtils, and a system event is loaded through
 * a TaskLoader callback chain (calendars, then the event) that posts message 2011 to fill the
 * form. Dialogs, EventBus events and activity results write into recordBean and dataRecord, then
 * post message codes that handlerMessage turns into view refreshes. save() calls collectData to
 * copy the form into recordBean, compares its JSON with originalSnapshot, and then inserts,
 * updates or writes the system event before closing the host EFragmentActivity.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.CalendarContract.Calendars;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DateTimeInfo;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.AutoStartManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;
import cn.ralvitor.ecalendar.tools.notebook.AddressSelectActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.notebook.RecordAttachmentView;
import cn.ralvitor.ecalendar.tools.notebook.ImageDownloader;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoticeSelectedDialog;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.RepeatNoticeDialog;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.ralvitor.ecalendar.tools.task.dialog.DateTimePickerDialog;
import cn.ralvitor.ecalendar.tools.task.util.QueryCallback;
import cn.ralvitor.ecalendar.tools.task.util.CalendarInfo;
import cn.ralvitor.ecalendar.tools.task.util.TaskBean;
import cn.ralvitor.ecalendar.tools.task.util.TaskLoader;
import cn.ralvitor.ecalendar.tools.task.util.TaskEventParser;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every form row and as the MessageCallback of its handler, so
 * every message posted to handler is handled in handlerMessage.
 */
public class AddRecordFragment extends Fragment implements View.OnClickListener, HandlerHelper.MessageCallback {
	private Context appContext;
	private Activity activity;
	private View rootView;

	private EditText contentEdit;

	private LinearLayout groupLayout;
	private TextView groupText;
	private RelativeLayout startTimeLayout;
	private TextView startTimeText;

	private RelativeLayout endTimeLayout;
	private TextView endTimeText;
	private RelativeLayout noticeLayout;
	private TextView noticeText;
	private RelativeLayout cycleLayout;
	private TextView cycleText;
	private RelativeLayout moreLayout;
	private LinearLayout moreContentLayout;
	private RelativeLayout addressLayout;
	private TextView addressText;
	private RelativeLayout peopleLayout;
	private TextView peopleText;
	private LinearLayout attachmentLayout;
	private RecordAttachmentView attachmentView;

	/**
	 * The record being edited; loadRecord may replace it with the stored one. The s-prefixed
	 * fields hold the start, and collectData derives the n-prefixed notice fields from them.
	 */
	private CalendarEventBean recordBean = new CalendarEventBean();
	/**
	 * Holds the end date, advances, repetition stop date, media, people and place; fillViews swaps
	 * in recordBean.recordData when present, and collectData attaches this object back to
	 * recordBean.
	 */
	private DataRecordBean dataRecord = new DataRecordBean();

	private DBManager dbManager;
	private CnNongLiManager nongLiManager;
	private TaskLoader taskLoader;
	private AppPreferences2 appPrefs;

	/**
	 * Messages and runnables posted here come back to handlerMessage; addImages uses it to return
	 * from its background thread before touching imageList.
	 */
	private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

	private UGCDataAddActivity.RecordCallback recordCallback;

	private TaskBean taskBean;
	/**
	 * Read from the intent in initManagers; when true, save() goes to saveToCalendar instead of
	 * the local database.
	 */
	private boolean isSysCalendar = false;
	private long eventId;
	private long startMillis;
	/**
	 * Controls whether the end time row is shown and whether collectData keeps dataRecord.end_date
	 * or writes 0.
	 */
	private boolean hasEndDate = false;
	/**
	 * JSON of the record as it was loaded, taken after loading; save paths compare it with
	 * recordBean.toJson() to detect edits.
	 */
	private String originalSnapshot = "";
	/**
	 * Filled by onCalendarsQueried and searched by message 2011 to resolve the event's calendar id
	 * and account name.
	 */
	private ArrayList<CalendarInfo> calendarList = new ArrayList<CalendarInfo>();

	/**
	 * Images are type 1 and audio is type 2; showAddMediaDialog allows at most 12 images and one
	 * audio item, and collectData merges both lists into dataRecord.medias.
	 */
	private ArrayList<MediaItem> imageList = new ArrayList<MediaItem>();
	private ArrayList<MediaItem> audioList = new ArrayList<MediaItem>();

	public static AddRecordFragment newInstance() {
		return new AddRecordFragment();
	}

	public void setCallback(UGCDataAddActivity.RecordCallback callback) {
		this.recordCallback = callback;
	}

	/**
	 * The inflated view is kept in rootView and reused; on a second call it is removed from its
	 * old parent first, because Android throws IllegalStateException when a view with a parent is
	 * added again. Managers must be created before loadRecordData, which needs taskLoader,
	 * appPrefs and the intent values.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			activity = this.getActivity();
			appContext = this.getActivity().getApplicationContext();
			rootView = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_add_record, null);

			initManagers();
			initViews();
			loadRecordData();
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets onEvent(RecordTag) receive group changes; onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	/**
	 * Missing intent extras fall back to false and -1; eventId and startMillis are used only by
	 * the system calendar query and reminder calls.
	 */
	private void initManagers() {
		dbManager = DBManager.getInstance(activity);
		appPrefs = AppPreferences2.getInstance(appContext);
		nongLiManager = new CnNongLiManager();
		taskLoader = new TaskLoader(activity);

		isSysCalendar = activity.getIntent().getBooleanExtra("isSysCalendar", false);
		eventId = activity.getIntent().getLongExtra("eventId", -1);
		startMillis = activity.getIntent().getLongExtra("startMillis", -1);
	}

	private void initViews() {
		contentEdit = (EditText) rootView.findViewById(R.id.editText_content);

		groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
		groupLayout.setOnClickListener(this);
		groupText = (TextView) rootView.findViewById(R.id.text_group);

		startTimeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_start_time);
		startTimeLayout.setOnClickListener(this);
		startTimeText = (TextView) rootView.findViewById(R.id.text_start_time);

		endTimeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_end_time);
		endTimeLayout.setOnClickListener(this);
		endTimeText = (TextView) rootView.findViewById(R.id.text_end_time);

		noticeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_notice);
		noticeLayout.setOnClickListener(this);
		noticeText = (TextView) rootView.findViewById(R.id.text_notice);

		cycleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cycle);
		cycleLayout.setOnClickListener(this);
		cycleText = (TextView) rootView.findViewById(R.id.text_cycle);

		addressLayout = (RelativeLayout) rootView.findViewById(R.id.rl_address);
		addressLayout.setOnClickListener(this);
		addressText = (TextView) rootView.findViewById(R.id.text_address);

		peopleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_people);
		peopleLayout.setOnClickListener(this);
		peopleText = (TextView) rootView.findViewById(R.id.text_people);

		moreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_more);
		moreLayout.setOnClickListener(this);
		moreContentLayout = (LinearLayout) rootView.findViewById(R.id.ll_more_content);

		attachmentLayout = (LinearLayout) rootView.findViewById(R.id.ll_record_attachment);
		attachmentView = (RecordAttachmentView) rootView.findViewById(R.id.record_attach);
		// Editable mode; the listener routes preview, delete and add taps back into this fragment.
		attachmentView.setModifiabled(true);
		attachmentView.setListener(new RecordAttachmentView.AttachmentListener() {
			@Override
			public void onPreview(MediaItem mediaItem) {
				previewMedia(mediaItem);
			}

			@Override
			public void onDelete(MediaItem mediaItem) {
				// Audio is searched before images, and an item matches when its stored path
				// contains the tapped item's path. Only the first match is removed, message 2001
				// redraws the attachments, and only an audio deletion is reported to
				// recordCallback.
				for (int i = 0; i < audioList.size(); i++) {
					if (audioList.get(i).path.contains(mediaItem.path)) {
						audioList.remove(i);
						handler.sendEmptyMessage(2001);
						if (recordCallback != null) {
							recordCallback.onAudioDeleted(mediaItem.path);
						}
						return;
					}
				}

				for (int i = 0; i < imageList.size(); i++) {
					if (imageList.get(i).path.contains(mediaItem.path)) {
						imageList.remove(i);
						handler.sendEmptyMessage(2001);
						return;
					}
				}
			}

			@Override
			public void onAddClick() {
				showAddMediaDialog();
			}
		});
	}

	/**
	 * 加载需要编辑的数据
	 */
	private void loadRecordData() {
		// System events hide notice, repetition, people, attachment and "more" rows and are loaded
		// asynchronously only on API 14 or later. Otherwise the "data_id" extra picks between a
		// new record (-1) and loading a stored one.
		if (isSysCalendar) {
			moreLayout.setVisibility(View.GONE);
			noticeLayout.setVisibility(View.GONE);
			cycleLayout.setVisibility(View.GONE);
			peopleLayout.setVisibility(View.GONE);
			attachmentLayout.setVisibility(View.GONE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				taskLoader.queryCalendars(queryCallback);
			}
		} else {
			int dataId = activity.getIntent().getIntExtra("data_id", -1);
			if (dataId == -1) {
				initNewRecord();
			} else {
				loadRecord(dataId);
				fillViews();
			}

			// The keyboard is opened only for app records; system events are filled later by
			// message 2011.
			CommonUtils.showKeyboard(contentEdit);
		}
	}

	/**
	 * Puts the cursor at the length of the trimmed text and opens the keyboard through a runnable
	 * posted to handler 100 ms later; does nothing before the view exists.
	 */
	public void showInput() {
		if (null != contentEdit) {
			contentEdit.requestFocus();
			contentEdit.setSelection(contentEdit.getText().toString().trim().length());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CommonUtils.showKeyboard(contentEdit);
				}
			}, 100);
		}
	}

	/**
	 * 初始化新纪录
	 */
	private void initNewRecord() {
		// A catId of -1 in the intent means use the stored default group; an explicit catId
		// becomes the new stored default.
		recordBean.catId = activity.getIntent().getIntExtra("catId", -1);
		if (recordBean.catId == -1) {
			recordBean.catId = appPrefs.getDefaultCatId();
		} else {
			appPrefs.setDefaultCatId(recordBean.catId);
		}

		fillGroup();

		Calendar calendar = Calendar.getInstance();
		// 传入了日期则使用该日期加当前时刻，之后再推后一小时
		int year = activity.getIntent().getIntExtra("year", 0);
		// Month is 1-based in the intent and 0-based in Calendar, hence month - 1. The current
		// hour and minute are kept, then one hour is added, so 23:30 becomes 00:30 of the next
		// day; with no date given the start is simply now plus one hour.
		int month = activity.getIntent().getIntExtra("month", 0);
		int date = activity.getIntent().getIntExtra("date", 0);
		if (year != 0 && month != 0 && date != 0) {
			calendar.set(year, month - 1, date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		}
		calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);

		recordBean.syear = calendar.get(Calendar.YEAR);
		recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
		recordBean.sdate = calendar.get(Calendar.DAY_OF_MONTH);
		recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
		recordBean.sminute = calendar.get(Calendar.MINUTE);

		// Passing 0 makes the end start plus one hour with the end row hidden; the display update
		// must follow because it reads those values.
		updateEndDate(0);
		updateTimeViews(false);

		cycleText.setText(R.string.norepeat);
		// Notice on (isRing 2) with advance 0, which matches the "on time" text set next.
		recordBean.isRing = 2;
		noticeText.setText(R.string.notice_on_time);
	}

	/**
	 * 加载数据库数据
	 */
	private void loadRecord(int dataId) {
		// A null result leaves the default bean and an empty snapshot; otherwise the snapshot is
		// taken at once so that later edits can be detected.
		CalendarEventBean bean = UGCDataUtils.loadRecord(appContext, dataId);
		if (bean != null) {
			recordBean = bean;
			originalSnapshot = recordBean.toJson();
		}
	}

	/**
	 * 填充视图
	 */
	private void fillViews() {
		// For system events the group row shows the calendar account, or the default group text
		// when the account is empty.
		if (isSysCalendar) {
			if (!TextUtils.isEmpty(recordBean.sysCalendarData.calendarAccount)) {
				groupText.setText(recordBean.sysCalendarData.calendarAccount);
			} else {
				groupText.setText(R.string.defaultgroup);
			}
		} else {
			fillGroup();
		}

		// 加载tag等数据
		if (recordBean.recordData != null) {
			dataRecord = recordBean.recordData;
			cycleText.setText(AdvanceFormatter
					.formatCycle(recordBean.cycle, recordBean.cycleWeek, dataRecord.stop_date, recordBean.isNormal));

			if (recordBean.isRing == 0) {
				noticeText.setText(R.string.noNotice);
			} else {
				noticeText.setText(dataRecord.is_allday == 1 ? AdvanceFormatter.formatAllDayAdvance(recordBean.advance)
						: AdvanceFormatter.formatAdvances(dataRecord.advances));
			}

			// A stored end_date above 0 turns the end row on.
			updateEndDate(dataRecord.end_date);
			updateTimeViews(hasEndDate);

			// 加载多媒体数据
			if (dataRecord.medias != null && dataRecord.medias.size() > 0) {
				toggleMoreLayout(true);

				// Media are split by type into the two working lists; items of any other type are
				// not put in either list, and collectData rebuilds medias from these lists only.
				int size = dataRecord.medias.size();
				imageList.clear();
				audioList.clear();
				for (int i = 0; i < size; i++) {
					if (dataRecord.medias.get(i).type == 1) {
						imageList.add(dataRecord.medias.get(i));
					} else if (dataRecord.medias.get(i).type == 2) {
						audioList.add(dataRecord.medias.get(i));
					}
				}
				handler.sendEmptyMessage(2001);
			}

			// 加载联系人数据
			if (dataRecord.peoples != null && dataRecord.peoples.size() > 0) {
				toggleMoreLayout(true);

				peopleText.setText(AdvanceFormatter.formatPeoples(dataRecord.peoples));
			}
			// 加载地址数据
			if (dataRecord.place != null
					&& (!TextUtils.isEmpty(dataRecord.place.address) || !TextUtils.isEmpty(dataRecord.place.name))) {
				toggleMoreLayout(true);

				fillAddress();
			}
		} else {
			// Without recordData, dataRecord is still the default bean, so the end is start plus
			// one hour and the notice text comes from the single advance value.
			updateEndDate(0);
			updateTimeViews(false);

			if (recordBean.isRing == 0) {
				noticeText.setText(R.string.noNotice);
			} else {
				noticeText.setText(dataRecord.is_allday == 1 ? AdvanceFormatter.formatAllDayAdvance(recordBean.advance)
						: AdvanceFormatter.formatAdvance(recordBean.advance));
			}
			cycleText.setText(CommonUtils.getRepeatText(recordBean));
		}

		// Runs last so the text cursor ends up at the end of the loaded content.
		fillContent();
	}

	/**
	 * 加载内容文字
	 */
	private void fillContent() {
		// The title is preferred and the note is the fallback; collectData later stores the text
		// as title and clears note.
		if (!TextUtils.isEmpty(recordBean.title)) {
			contentEdit.setText(recordBean.title);
			contentEdit.setSelection(recordBean.title.length());
		} else if (!TextUtils.isEmpty(recordBean.note)) {
			contentEdit.setText(recordBean.note);
			contentEdit.setSelection(recordBean.note.length());
		}
	}

	private void fillGroup() {
		// A catId of -1 means the default group.
		if (recordBean.catId == -1) {
			groupText.setText(R.string.defaultgroup);
		} else {
			groupText.setText(AdvanceFormatter.getGroupName(appContext, recordBean.catId));
		}
	}

	private void fillAddress() {
		// The address is preferred and the place name is the fallback.
		if (!TextUtils.isEmpty(dataRecord.place.address)) {
			addressText.setText(dataRecord.place.address);
		} else {
			addressText.setText(dataRecord.place.name);
		}
	}

	/**
	 * 提醒选择
	 */
	private void showRemindDialog() {
		hideKeyboard();

		NoticeSelectedDialog dialog = new NoticeSelectedDialog(activity);
		dialog.setListener(noticeListener);
		// With the notice off, -1 and a one-element array of -1 are passed so that no advance is
		// pre-selected.
		if (recordBean.isRing != 0) {
			dialog.setData(dataRecord.is_allday == 1 ? true : false, recordBean.advance, dataRecord.advances, 1);
		} else {
			dialog.setData(dataRecord.is_allday == 1 ? true : false, -1, new long[] { -1 }, 1);
		}
		dialog.show();
	}

	/**
	 * 重复提醒设置
	 */
	private void showCycleDialog() {
		hideKeyboard();

		RepeatNoticeDialog dialog = new RepeatNoticeDialog(activity);
		dialog.setListener(repeatListener);
		dialog.setData(recordBean, dataRecord);
		dialog.show();
	}

	private NoticeSelectedDialog.OnNoticeSelectListener noticeListener = new NoticeSelectedDialog.OnNoticeSelectListener() {
		@Override
		public void onAdvancesSelected(long[] selectedAdvance) {
			// An empty multi-selection turns the notice off and resets advances to {0}. In both
			// cases the single advance is reset to 0, so display and save rely on the advances
			// array.
			if (selectedAdvance.length > 0) {
				dataRecord.advances = selectedAdvance;
				recordBean.isRing = 2;
			} else {
				dataRecord.advances = new long[] { 0 };
				recordBean.isRing = 0;
			}
			recordBean.advance = 0;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onAdvanceSelected(long selectedAdvance) {
			// A negative single advance means no notice. The array is reset to {0} so only the
			// single value counts, and message 2008 redraws the notice text.
			if (selectedAdvance < 0) {
				recordBean.isRing = 0;
			} else {
				recordBean.isRing = 2;
			}
			dataRecord.advances = new long[] { 0 };
			recordBean.advance = selectedAdvance;
			handler.sendEmptyMessage(2008);
		}

		@Override
		public void onCancel() {
		}
	};

	private RepeatNoticeDialog.RepeatListener repeatListener = new RepeatNoticeDialog.RepeatListener() {
		@Override
		public void onRepeatSelected(long stopDate, int rpt, int deleteRpt) {
			// The cycle, the cycleWeek value (from deleteRpt) and the stop date are stored
			// together; message 2009 redraws the cycle text.
			recordBean.cycle = rpt;
			recordBean.cycleWeek = deleteRpt;
			dataRecord.stop_date = stopDate;

			handler.sendEmptyMessage(2009);
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * 更新结束日期
	 */
	private void updateEndDate(long endDate) {
		// With endDate above 0 the end row is turned on. When isNormal is not 1, the value is
		// passed through calGongliToNongli and rebuilt with its hour and minute, and collectData
		// applies nongliToGongli before saving. With 0 the end is start plus one hour, so a 23:30
		// start gives 00:30 of the next day.
		Calendar c = Calendar.getInstance();
		if (endDate > 0) {
			hasEndDate = true;
			if (recordBean.isNormal != 1) {
				c.setTimeInMillis(endDate);
				long[] date = nongLiManager.calGongliToNongli(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH));
				c.set((int) date[0], (int) date[1] - 1, (int) date[2], c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				dataRecord.end_date = c.getTimeInMillis();
			}
		} else {
			hasEndDate = false;
			c.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
			c.setTimeInMillis(c.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
			dataRecord.end_date = c.getTimeInMillis();
		}
	}

	/**
	 * 更新开始结束日期的显示
	 */
	private void updateTimeViews(boolean hasEndDate) {
		// The parameter shadows the field. The start is always shown. When the end row is visible
		// and the end falls on the start's year, month and day, it reads "当日" plus the time
		// instead of a full date and weekday.
		Calendar c = Calendar.getInstance();
		if (hasEndDate) {
			endTimeLayout.setVisibility(View.VISIBLE);

			c.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
			String startDate = AdvanceFormatter.formatDate(recordBean.syear, recordBean.smonth, recordBean.sdate,
					recordBean.isNormal == 1) + " "
					+ AdvanceFormatter.formatWeek(recordBean.syear, recordBean.smonth, recordBean.sdate,
							recordBean.isNormal == 1);
			String startTime = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
			startTimeText.setText(startDate + " " + startTime);

			c.setTimeInMillis(dataRecord.end_date);
			// 结束时间点
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int date = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			String endDay = (year == recordBean.syear && month == recordBean.smonth && date == recordBean.sdate) ? "当日"
					: (AdvanceFormatter.formatDate(year, month, date, recordBean.isNormal == 1) + " "
							+ AdvanceFormatter.formatWeek(year, month, date, recordBean.isNormal == 1));
			String endTime = CommonUtils.formatTime(hour, minute);
			endTimeText.setText(endDay + " " + endTime);
		} else {
			endTimeLayout.setVisibility(View.GONE);

			String startDate = AdvanceFormatter.formatDate(recordBean.syear, recordBean.smonth, recordBean.sdate,
					recordBean.isNormal == 1) + " "
					+ AdvanceFormatter.formatWeek(recordBean.syear, recordBean.smonth, recordBean.sdate,
							recordBean.isNormal == 1);
			String startTime = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
			startTimeText.setText(startDate + " " + startTime);
		}
	}

	/**
	 * 切换更多布局
	 */
	private void toggleMoreLayout(boolean showMore) {
		// true hides the "more" row and shows the extra rows (address, people, attachments); false
		// does the opposite.
		if (showMore) {
			moreLayout.setVisibility(View.GONE);
			moreContentLayout.setVisibility(View.VISIBLE);
		} else {
			moreLayout.setVisibility(View.VISIBLE);
			moreContentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Confirms before leaving only when hasContent finds something that would be lost.
	 */
	public void handleBack() {
		hideKeyboard();
		if (hasContent()) {
			showExitDialog();
		} else {
			((EFragmentActivity) activity).close();
		}
	}

	private void showExitDialog() {
		ConfirmDialog2 dialog = new ConfirmDialog2(activity);
		dialog.setTitle(getResources().getString(R.string.wenxintishi));
		dialog.setMessage(getResources().getString(R.string.is_exit_edit));
		dialog.setPositiveButton(getResources().getString(R.string.menu_exit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFragmentActivity) activity).close();
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.manager_continue), null);
		dialog.show();
	}

	/**
	 * For app records: a positive id means saved, -1 is what saveRecord returns when an existing
	 * record is unchanged, and any other value shows a retry toast. A form with no content is not
	 * saved at all.
	 */
	public void save() {
		hideKeyboard();

		if (isSysCalendar) {
			saveToCalendar();
		} else {
			// 保存处理
			if (hasContent()) {
				long saveId = saveRecord();
				if (saveId > 0) {
					RefreshManager.getInstance(appContext).notifyDataChanged(recordBean.id,
							recordBean.flag, recordBean.lineType, recordBean.subCatId);

					CommonUtils.showToast(activity, recordBean.id == -1 ? "添加成功" : "编辑成功");
					activity.setResult(Activity.RESULT_OK);
					((EFragmentActivity) activity).close();

					AutoStartManager.start(activity, 2);
				} else if (saveId == -1) {
					CommonUtils.showToast(activity, "内容未修改");
					activity.setResult(Activity.RESULT_CANCELED);
					((EFragmentActivity) activity).close();
				} else {
					CommonUtils.showToast(appContext, "未保存成功，请重试");
				}
			} else {
				CommonUtils.showToast(appContext, "请添加内容后进行保存");
			}
		}
	}

	/**
	 * Always returns true, so the back press is consumed whether or not the exit dialog is shown.
	 */
	public boolean handleBackPressed() {
		if (hasContent()) {
			showExitDialog();
		} else {
			((EFragmentActivity) activity).close();
		}
		return true;
	}

	/**
	 * 保存记录
	 */
	public long saveRecord() {
		// collectData runs first so the snapshot is compared against the current form. New records
		// (id -1) are always inserted with flag 5; existing ones are updated with flag 6 only when
		// their JSON differs. updateTime is set after the comparison so it never counts as an
		// edit.
		collectData();

		long saveId = -1;
		if (recordBean.id == -1 || !originalSnapshot.equals(recordBean.toJson())) {
			recordBean.updateTime = System.currentTimeMillis();

			Calendar c = Calendar.getInstance();
			// Calendar.set leaves the seconds and milliseconds of the current moment in place, so
			// time carries them.
			c.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
			recordBean.time = c.getTimeInMillis();
			if (recordBean.id == -1) {
				recordBean.isSyn = 0;
				recordBean.flag = 5;
				saveId = dbManager.insertRecord(recordBean);
			} else {
				recordBean.isSyn = 0;
				recordBean.flag = 6;
				saveId = dbManager.updateRecord(recordBean);
			}
		}

		return saveId;
	}

	/**
	 * 收集数据
	 */
	private void collectData() {
		// Fixes lineType 8 and subCatId 8001 and stores the trimmed text as title. The notice time
		// is the start minus advance seconds: a 09:00 start with advance 900 gives 08:45, and
		// advance 0 copies the start.
		Calendar c = Calendar.getInstance();

		String content = contentEdit.getText().toString().trim();

		recordBean.lineType = 8;
		recordBean.subCatId = 8001;
		recordBean.title = content;
		recordBean.note = "";

		if (recordBean.advance == 0) {
			recordBean.nyear = recordBean.syear;
			recordBean.nmonth = recordBean.smonth;
			recordBean.ndate = recordBean.sdate;
			recordBean.nhour = recordBean.shour;
			recordBean.nminute = recordBean.sminute;
		} else {
			c.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
			c.setTimeInMillis(c.getTimeInMillis() - recordBean.advance * 1000);

			recordBean.nyear = c.get(Calendar.YEAR);
			recordBean.nmonth = c.get(Calendar.MONTH) + 1;
			recordBean.ndate = c.get(Calendar.DAY_OF_MONTH);
			recordBean.nhour = c.get(Calendar.HOUR_OF_DAY);
			recordBean.nminute = c.get(Calendar.MINUTE);
		}

		// A stop date earlier than the start is cleared. For a start with isNormal not 1, the
		// start is first converted with nongliToGongli so both times are compared on the same
		// scale.
		if (dataRecord.stop_date != 0) {
			if (recordBean.isNormal == 1) {
				c.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
				if (c.getTimeInMillis() > dataRecord.stop_date) {
					dataRecord.stop_date = 0;
				}
			} else {
				if (nongLiManager == null) {
					nongLiManager = new CnNongLiManager();
				}
				long[] result = nongLiManager.nongliToGongli(recordBean.syear, recordBean.smonth, recordBean.sdate, false);
				c.set((int) result[0], (int) result[1] - 1, (int) result[2], recordBean.shour, recordBean.sminute);
				if (c.getTimeInMillis() > dataRecord.stop_date) {
					dataRecord.stop_date = 0;
				}
			}
		}

		// A shown end with isNormal not 1 is converted back with nongliToGongli, keeping hour and
		// minute; an end row that is not shown stores 0.
		if (hasEndDate) {
			if (recordBean.isNormal != 1) {
				if (nongLiManager == null) {
					nongLiManager = new CnNongLiManager();
				}
				c.setTimeInMillis(dataRecord.end_date);

				long[] gl = nongLiManager.nongliToGongli(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH), false);
				c.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

				dataRecord.end_date = c.getTimeInMillis();
			}
		} else {
			dataRecord.end_date = 0;
		}

		// 收集多媒体数据
		dataRecord.medias.clear();
		// Audio goes before images, the same order message 2001 uses for display.
		dataRecord.medias.addAll(audioList);
		dataRecord.medias.addAll(imageList);

		recordBean.recordData = dataRecord;
		// last_happen_date is computed only when a stop date is set. data is serialized last
		// because it reads the recordData assigned just before.
		if (dataRecord.stop_date != 0) {
			recordBean.recordData.last_happen_date = CalendarBeanFactory.getLastHappenDate(recordBean);
		}

		recordBean.data = recordBean.getRecordDataStr();
	}

	/**
	 * 是否包含内容
	 */
	private boolean hasContent() {
		// Time, notice and repetition settings alone do not count as content.
		return !TextUtils.isEmpty(contentEdit.getText().toString().trim()) || imageList.size() > 0
				|| !TextUtils.isEmpty(dataRecord.place.name) || !TextUtils.isEmpty(dataRecord.place.address)
				|| dataRecord.peoples.size() > 0 || audioList.size() > 0;
	}

	/**
	 * 添加录音后设置给界面
	 */
	public void addAudio(String path, int length) { setRecordAudio(path, length); }

	/**
	 * Replaces any existing audio, so at most one is kept. The size is the file length, which
	 * java.io.File reports as 0 for a missing file, and action "A" marks the item as added.
	 */
	public void setRecordAudio(String path, int length) {
		audioList.clear();

		MediaItem item = new MediaItem();
		item.path = path;
		item.name = AdvanceFormatter.getFileName(path);
		item.size = String.valueOf(new File(path).length());
		item.type = 2;
		item.action = "A";
		item.length = length;
		audioList.add(item);

		handler.sendEmptyMessage(2001);
	}

	/**
	 * Request codes pair with onActivityResult: 1000 group, 1002 contacts, 1003 address, and
	 * elsewhere 1001 image picker and 1004 image viewer. System events cannot change group and get
	 * a toast instead.
	 */
	@Override
	public void onClick(View view) {
		if (view == groupLayout) {
			if (isSysCalendar) {
				CommonUtils.showToast(activity, R.string.add_record_system_cat_tips);
			} else {
				hideKeyboard();
				Intent groupIntent = new Intent(activity, NoteBookGroupActivity.class);
				groupIntent.putExtra("type", "TASK");
				groupIntent.putExtra("isAdd", true);
				startActivityForResult(groupIntent, 1000);
			}
		} else if (view == startTimeLayout) {
			showDateTimePicker(false);
		} else if (view == endTimeLayout) {
			showDateTimePicker(true);
		} else if (view == noticeLayout) {
			showRemindDialog();
		} else if (view == cycleLayout) {
			showCycleDialog();
		} else if (view == moreLayout) {
			hideKeyboard();
			toggleMoreLayout(true);
		} else if (view == addressLayout) {
			hideKeyboard();
			Intent intent = new Intent(activity, AddressSelectActivity.class);
			startActivityForResult(intent, 1003);
		} else if (view == peopleLayout) {
			selectContacts();
		}
	}

	/**
	 * 日期时间选择器
	 */
	private void showDateTimePicker(boolean isEndDate) {
		// The dialog gets the current start, the end millis, the calendar type and the all-day
		// flag; isEndDate picks which part it edits.
		hideKeyboard();

		DateTimeInfo dateTime = new DateTimeInfo(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.shour,
				recordBean.sminute, dataRecord.end_date, recordBean.isNormal, dataRecord.is_allday == 1 ? true : false);

		DateTimePickerDialog dialog = new DateTimePickerDialog(activity);
		dialog.setData(dateTime, isEndDate);
		dialog.setListener(dateTimeListener);
		dialog.show();
	}

	/**
	 * 日期时间选择监听
	 */
	private DateTimePickerDialog.OnDateTimeSelectedListener dateTimeListener = new DateTimePickerDialog.OnDateTimeSelectedListener() {
		@Override
		public void onSelected(int type, DateTimeInfo dateTime, boolean hasEndDate) {
			// Only type 1 is acted on; other types are ignored.
			if (type == 1) {
				onDateTimeSelected(dateTime, hasEndDate);
			}
		}
	};

	private void onDateTimeSelected(DateTimeInfo dateTime, boolean updateEndDate) {
		// The start and end are always overwritten from the dialog. A change of calendar type
		// clears the stop date and cycle, and a change of all-day resets both advance values and
		// refreshes the notice text. The end row can be turned on here but never off.
		recordBean.syear = dateTime.year;
		recordBean.smonth = dateTime.month;
		recordBean.sdate = dateTime.date;
		recordBean.shour = dateTime.hour;
		recordBean.sminute = dateTime.minute;

		Calendar calendar = Calendar.getInstance();
		calendar.set(dateTime.endYear, dateTime.endMonth - 1, dateTime.endDate, dateTime.endHour, dateTime.endMinute);
		dataRecord.end_date = calendar.getTimeInMillis();

		if (recordBean.isNormal != dateTime.calendarType) {
			recordBean.isNormal = dateTime.calendarType;
			dataRecord.stop_date = 0;
			recordBean.cycle = 0;
			recordBean.cycleWeek = 0;

			cycleText.setText(AdvanceFormatter
					.formatCycle(recordBean.cycle, recordBean.cycleWeek, dataRecord.stop_date, recordBean.isNormal));
		}

		if ((dataRecord.is_allday == 1) != dateTime.isAllDay) {
			dataRecord.is_allday = dateTime.isAllDay ? 1 : 0;
			recordBean.advance = 0;
			dataRecord.advances = new long[] { 0 };

			if (recordBean.isRing == 0) {
				noticeText.setText(R.string.noNotice);
			} else {
				noticeText.setText(dataRecord.is_allday == 1 ? AdvanceFormatter.formatAllDayAdvance(recordBean.advance)
						: AdvanceFormatter.formatAdvances(dataRecord.advances));
			}
		}

		if (updateEndDate) {
			hasEndDate = true;
		}

		updateTimeViews(hasEndDate);
	}

	/**
	 * 选择联系人
	 */
	private void selectContacts() {
		// Current people are sent as a JSON array string, or an empty string when there are none.
		// An item whose serialization throws is skipped.
		hideKeyboard();

		Intent intent = new Intent(activity, SelectContactActivity.class);

		int size = dataRecord.peoples.size();
		JSONArray jsonArray = new JSONArray();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				try {
					jsonArray.put(dataRecord.peoples.get(i).getDataJSONObject());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			intent.putExtra("contacts", jsonArray.toString());
		} else {
			intent.putExtra("contacts", "");
		}

		startActivityForResult(intent, 1002);
	}

	/**
	 * 显示添加媒体录音的对话框
	 */
	private void showAddMediaDialog() {
		// Type 1 records audio through recordCallback only when no audio exists yet; type 2 opens
		// the picker only below 12 images.
		AddVoicePicDialog typeDialog = new AddVoicePicDialog(activity);
		typeDialog.setListener(new AddVoicePicDialog.OnTypeSelectedListener() {
			@Override
			public void onTypeSelected(int type) {
				if (type == 1) {
					if (audioList.size() > 0) {
						CommonUtils.showToast(activity, "您已经添加了一条录音，请求删除后再进行添加！");
					} else {
						if (recordCallback != null) {
							recordCallback.onRecordAudio();
						}
					}
				} else if (type == 2) {
					if (imageList.size() >= 12) {
						CommonUtils.showToast(activity, activity.getResources().getString(R.string.select_picture_full, 12));
					} else {
						openImagePicker();
					}
				}
			}
		});
		typeDialog.show();
	}

	/**
	 * 打开图库选择
	 */
	private void openImagePicker() {
		// Sends the 12-image limit, the current count when it is above zero, and action type 2;
		// the result arrives as request 1001.
		hideKeyboard();

		Intent intent = new Intent(activity, DealImageActivity.class);
		intent.putExtra("canselectPicNums", 12);
		int size = imageList.size();
		if (size > 0) {
			intent.putExtra("imagesNum", size);
		}
		intent.putExtra("actionType", 2);
		startActivityForResult(intent, 1001);
	}

	/**
	 * 预览媒体文件
	 */
	private void previewMedia(MediaItem mediaItem) {
		// Images open the viewer at the index whose path contains the tapped path; the last such
		// index wins, and with no match nothing opens. The viewer's deletions come back as request
		// 1004. Audio is handed to recordCallback to play.
		if (mediaItem.type == 1) {
			hideKeyboard();

			// 预览大图
			int size = imageList.size();
			String[] cloudPaths = new String[size];
			int selection = -1;
			for (int i = 0; i < size; i++) {
				cloudPaths[i] = imageList.get(i).path;
				if (cloudPaths[i].contains(mediaItem.path)) {
					selection = i;
				}
			}

			if (selection != -1) {
				Intent intent = new Intent(activity, ImageViewer.class);
				intent.putExtra("pic_paths", cloudPaths);
				intent.putExtra("isAddData", true);
				intent.putExtra("position", selection);

				startActivityForResult(intent, 1004);
			}
		} else if (mediaItem.type == 2) {
			// 播放录音
			if (recordCallback != null) {
				recordCallback.onPlayAudio(mediaItem.path);
			}
		}
	}

	/**
	 * 添加图片
	 */
	private void addImages(final ArrayList<String> paths, final ArrayList<Integer> orientations) {
		// Runs off the main thread. Orientation values follow the path index, and when the list is
		// shorter the last value read (starting at 0) is reused. URLs starting with "http" are
		// downloaded at size 320 into imageCacheDir, keeping the URL if the download path is
		// empty. Local files are compressed, and a file whose compression returns an empty path is
		// skipped. The results are appended on the handler's thread and then redrawn.
		if (paths != null && paths.size() > 0) {
			ApplicationManager.getInstance().executeInBackground(new Runnable() {
				@Override
				public void run() {
					int path = 0;
					BitmapLoader loader = new BitmapLoader();
					final ArrayList<MediaItem> added = new ArrayList<MediaItem>();
					for (int j = 0; j < paths.size(); j++) {
						if (orientations != null && j < orientations.size()) {
							path = orientations.get(j);
						}
						String oldPath = paths.get(j);
						if (!TextUtils.isEmpty(oldPath)) {
							if (oldPath.startsWith("http")) {
								String[] download = ImageDownloader.getInstance().download(oldPath,
										AppConfig.imageCacheDir, 320);
								if (!TextUtils.isEmpty(download[0])) {
									oldPath = download[0];
								}

								MediaItem item = new MediaItem();
								item.path = oldPath;
								item.name = AdvanceFormatter.getFileName(oldPath);
								item.size = String.valueOf(new File(oldPath).length());
								item.type = 1;
								item.action = "A";
								added.add(item);
							} else if (!TextUtils.isEmpty(loader.compressImage(oldPath, path, false))) {
								String newPath = loader.compressImage(oldPath, path, false);
								MediaItem item = new MediaItem();
								item.path = newPath;
								item.name = AdvanceFormatter.getFileName(newPath);
								item.size = String.valueOf(new File(newPath).length());
								item.type = 1;
								item.action = "A";
								added.add(item);
							}
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageList.addAll(added);
							handler.sendEmptyMessage(2001);
						}
					});
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1001) {
				addImages(data.getStringArrayListExtra("pictures"), data.getIntegerArrayListExtra("orientation"));
			} else if (requestCode == 1002) {
				try {
					String tempContacts = data.getStringExtra("contacts");

					// People are cleared before parsing. On a JSONException, the items parsed
					// before the error stay and the rest are dropped. A missing key leaves that
					// field at its default.
					dataRecord.peoples.clear();

					JSONArray jsonArray = new JSONArray(tempContacts);
					if (jsonArray.length() > 0) {
						PeopleItem peopleItem = null;
						for (int j = 0; j < jsonArray.length(); j++) {
							peopleItem = new PeopleItem();
							JSONObject contact = jsonArray.getJSONObject(j);
							if (contact.has("icon")) {
								peopleItem.icon = contact.getString("icon");
							}
							if (contact.has("phone")) {
								peopleItem.phone = contact.getString("phone");
							}
							if (contact.has("name")) {
								peopleItem.name = contact.getString("name");
							}

							dataRecord.peoples.add(peopleItem);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(2004);
			} else if (requestCode == 1003) {
				// lat is stored in place.x and lon in place.y.
				dataRecord.place.address = data.getStringExtra("address");
				dataRecord.place.name = data.getStringExtra("name");
				dataRecord.place.x = data.getStringExtra("lat");
				dataRecord.place.y = data.getStringExtra("lon");
				handler.sendEmptyMessage(2007);
			} else if (requestCode == 1000) {
				// A missing "catid" gives -1, the default group, and the chosen group also becomes
				// the stored default.
				recordBean.catId = data.getIntExtra("catid", -1);
				appPrefs.setDefaultCatId(recordBean.catId);
				handler.sendEmptyMessage(2006);
			} else if (requestCode == 1004) { // 删除图片返回
				// The positions returned by the viewer are removed one after another in the order
				// given.
				ArrayList<Integer> deleteArray = data.getIntegerArrayListExtra("DelPositionArray");
				if (deleteArray != null && deleteArray.size() > 0) {
					for (int k = 0, size = deleteArray.size(); k < size; k++) {
						imageList.remove(deleteArray.get(k).intValue());
					}

					handler.sendEmptyMessage(2001);
				}
			}
		}
	}

	public void hideKeyboard() {
		// The check lets this be called before onCreateView has bound the field.
		if (contentEdit != null) {
			CommonUtils.hideKeyboard(contentEdit);
		}
	}

	/**
	 * Only events for the record's current group matter. Action 2 moves the record to the default
	 * group (-1) and stores that as default; any matching event redraws the group text.
	 */
	public void onEvent(RecordTag tag) {
		if (tag == null) {
			return;
		}

		if (tag.catId == recordBean.catId) {
			if (tag.action == 2) {
				recordBean.catId = -1;
				appPrefs.setDefaultCatId(recordBean.catId);
			}

			handler.sendEmptyMessage(2006);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Each code refreshes one part of the form from the current bean state; 2011 fills the whole
	 * form for system events.
	 */
	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
		case 2001: // 刷新音频和图片列表
		{
			// Audio is listed before images, matching collectData.
			ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
			mediaList.addAll(audioList);
			mediaList.addAll(imageList);
			attachmentView.setAttachments(mediaList);

			break;
		}
		case 2004: // 刷新人员列表
			peopleText.setText(AdvanceFormatter.formatPeoples(dataRecord.peoples));
			break;
		case 2006: // 刷新Group
			fillGroup();
			break;

		case 2007: // 刷新位置
			fillAddress();
			break;
		case 2008: // 提醒
			if (recordBean.isRing == 0) {
				noticeText.setText(R.string.noNotice);
			} else {
				noticeText.setText(dataRecord.is_allday == 1 ? AdvanceFormatter.formatAllDayAdvance(recordBean.advance)
						: AdvanceFormatter.formatAdvances(dataRecord.advances));
			}
			break;
		case 2009: // 重复
			cycleText.setText(AdvanceFormatter
					.formatCycle(recordBean.cycle, recordBean.cycleWeek, dataRecord.stop_date, recordBean.isNormal));
			break;
		case 2011: // 填充系统日历数据
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isSysCalendar) {
				// An unknown calendar id falls back to index 0. taskBean keeps the loaded event's
				// state, and saveToCalendar reads its original event id and start from it.
				int index = findCalendarIndex(calendarList, recordBean.sysCalendarData.calendarId);
				recordBean.sysCalendarData.calendarId = calendarList.get(index).id;
				recordBean.sysCalendarData.calendarAccount = calendarList.get(index).accountName;

				taskBean = new TaskBean(activity);
				UGCDataUtils.fillTaskBean(activity, taskBean, recordBean);
			}
			fillViews();
			break;
		}
	}

	/**
	 * Call order for system events: queryCalendars ends in onCalendarsQueried, which starts
	 * queryEvent; onEventQueried and onRemindersQueried each post 2011.
	 */
	private QueryCallback queryCallback = new QueryCallback() {
		@Override
		public void onAttendeesQueried(Cursor cursor) {
		}

		@Override
		public void onRemindersQueried(ArrayList<TaskBean.AlarmItem> alarms) {
			if (alarms != null && alarms.size() > 0) {
				// Minutes become seconds, for example 15 gives 900; isRing is left as it is. With
				// no reminders, the notice is turned off.
				recordBean.advance = alarms.get(0).getMinutes() * 60;
			} else {
				recordBean.isRing = 0;
				recordBean.advance = 0;
			}

			handler.sendEmptyMessage(2011);
		}

		@Override
		public void onEventQueried(Cursor cursor, Uri uri, long instanceStart, long instanceEnd, boolean isSuccess) {
			if (isSuccess) {
				// The parser's return value is replaced by toJson after mUri is set, so the
				// snapshot includes the uri. A failed query closes the screen.
				originalSnapshot = TaskEventParser
						.parseEvent(activity, recordBean, cursor, instanceStart, instanceEnd);
				recordBean.sysCalendarData.mUri = uri;
				originalSnapshot = recordBean.toJson();

				handler.sendEmptyMessage(2011);
			} else {
				((EFragmentActivity) activity).close();
			}
		}

		@Override
		public void onCalendarsQueried(Cursor cursor) {
			if (cursor != null) {
				try {
					// Null strings become "". OWNER_ACCOUNT fills ownerAccount and ACCOUNT_NAME
					// fills accountName, which the group row displays. The cursor is closed in
					// finally, and the event query starts whether or not any calendars were read.
					if (cursor.getCount() >= 1) {
						int idColumn = cursor.getColumnIndexOrThrow(Calendars._ID);
						int displayNameColumn = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
						int colorColumn = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_COLOR);
						int showMeColumn = cursor.getColumnIndexOrThrow(Calendars.VISIBLE);
						int accountNameColumn = cursor.getColumnIndexOrThrow(Calendars.OWNER_ACCOUNT);
						int uiAccountNameColumn = cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_NAME);

						cursor.moveToPosition(-1);

						while (cursor.moveToNext()) {
							CalendarInfo calendar = new CalendarInfo();
							calendar.id = cursor.getLong(idColumn);
							calendar.displayName = cursor.getString(displayNameColumn) == null ? "" : cursor
									.getString(displayNameColumn);
							calendar.color = cursor.getInt(colorColumn);
							calendar.visible = cursor.getInt(showMeColumn) != 0 ? true : false;
							calendar.ownerAccount = cursor.getString(accountNameColumn) == null ? "" : cursor
									.getString(accountNameColumn);
							calendar.accountName = cursor.getString(uiAccountNameColumn) == null ? "" : cursor
									.getString(uiAccountNameColumn);

							calendarList.add(calendar);
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}

			taskLoader.queryEvent(queryCallback, eventId, startMillis);
		}

		@Override
		public void onBatchApplied(int token, Object cookie, ContentProviderResult[] results) {
		}

		@Override
		public void onEventsQueried(Cursor cursor, boolean isSuccess) {
		}
	};

	private int findCalendarIndex(ArrayList<CalendarInfo> array, long calendarId) {
		// Returns the first index with a matching id, or 0 when none matches.
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).id == calendarId) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 保存系统日历的记录
	 */
	private void saveToCalendar() {
		// 如果没有提醒或仅有活动当时提醒
		if (recordBean.isRing == 0) {
			// Reminders are written before the change check, so they are updated even when the
			// rest is unchanged. Notice off clears them all, and an on-time notice writes a single
			// alarm of 0. A non-zero advance causes no reminder call here.
			taskLoader.clearReminders(eventId, queryCallback);
		} else if (recordBean.advance == 0) {
			ArrayList<TaskBean.AlarmItem> alarmList = new ArrayList<TaskBean.AlarmItem>();
			alarmList.add(TaskBean.AlarmItem.create(0, 1));
			taskLoader.updateReminders(eventId, alarmList, queryCallback);
		}

		// 保存最新的数据
		collectData();
		// An unchanged event closes with RESULT_CANCELED. Otherwise a fresh TaskBean takes the
		// original event id and start from the loaded taskBean when it exists, updateEvent runs,
		// and the cached month data is cleared before closing.
		if (originalSnapshot.equals(recordBean.toJson())) {
			CommonUtils.showToast(activity, "内容未进行修改");

			activity.setResult(Activity.RESULT_CANCELED);
			((EFragmentActivity) activity).close();
		} else {
			recordBean.updateTime = System.currentTimeMillis();

			final TaskBean updateBean = new TaskBean(activity);
			UGCDataUtils.fillTaskBean(activity, updateBean, recordBean);

			if (taskBean != null) {
				updateBean.originalEventId = taskBean.originalEventId;
				updateBean.originalStartMillis = taskBean.originalStartMillis;
			}
			taskLoader.updateEvent(updateBean, taskBean, 0);

			RefreshManager.getInstance(appContext).notifyDataChanged(recordBean.id,
					recordBean.flag, recordBean.lineType, recordBean.subCatId);
			MonthDataLoader.clear();

			CommonUtils.showToast(activity, "编辑成功");
			activity.setResult(Activity.RESULT_OK);
			((EFragmentActivity) activity).close();
		}
	}
}
