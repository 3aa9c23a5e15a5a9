/*
 * Shows reminder and countdown events as a list split into upcoming and expired sections, with a
 * countdown bar for the nearest upcoming event. loadNotices runs on the task thread pool. It reads
 * reminder rows from DBManager, computes each event's next occurrence in the solar or lunar
 * calendar, adds holidays in full-list mode, sorts the events and posts them as message 2 to
 * MessageHandler. On the handler's thread the list is split by days left and the current clock
 * into upcomingNotices and pastNotices, which NoticeAdapter renders with a collapsible expired
 * section. Taps and long presses map list positions back into those two lists to open, share, edit
 * or delete an event, while sync and login events start a reload. isLoadingData is set when a load
 * starts and cleared by the handler, so a second load cannot begin while one is pending.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.ActionDialog;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.BaseSelectableAdapter;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.event.busEvent.LoginStateEvent2;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.notebook.NoteListFragment;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment implements OnClickListener {
	/**
	 * Created in initView with no looper argument, so it runs on that thread's looper. Worker
	 * results reach the views through it: what 1 shows a loading dialog, 2 installs a freshly
	 * loaded list, and 4 redraws from the lists already held. Messages that arrive after the
	 * activity starts finishing are dropped.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (activity.isFinishing()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				progressDialog = new ProgressDialog(activity);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog
						.setMessage(getResources().getString(R.string.loading));
				progressDialog.show();
				break;
			// Items with days left go to upcoming and negative ones to past. An item due today
			// counts as past once its hour and minute are at or before now, except subCatId 1003,
			// which stays upcoming all day. For example, at 14:30 an item due today at 14:30 is
			// past and one due at 14:31 is upcoming.
			case 2:
				ArrayList<ExtraEvent> list = (ArrayList<ExtraEvent>) msg.obj;
				allNotices.clear();
				allNotices = list;
				// Both lists are cleared and refilled in place. The adapter is given these same
				// objects, so the adapter, removeItem and the click handlers all index the same
				// lists.
				upcomingNotices.clear();
				pastNotices.clear();
				Date date = new Date();
				int hour = date.getHours();
				int mins = date.getMinutes();
				for (int i = 0; i < allNotices.size(); i++) {
					if (allNotices.get(i).daysLeft > 0) {
						upcomingNotices.add(allNotices.get(i));
					} else if (allNotices.get(i).daysLeft == 0) {
						if (allNotices.get(i).nextHour < hour
								|| (allNotices.get(i).nextHour == hour && allNotices
										.get(i).nextMinute <= mins)) {
							if (allNotices.get(i).subCatId == 1003) {
								upcomingNotices.add(allNotices.get(i));
							} else {
								pastNotices.add(allNotices.get(i));
							}
						} else {
							upcomingNotices.add(allNotices.get(i));
						}
					} else {
						pastNotices.add(allNotices.get(i));
					}
				}
				// updateCountDownView runs first because it stores the first upcoming item's time
				// in countDownTime, which updateCountDown then hands to the view.
				updateCountDownView();
				updateCountDown();
				// The adapter is created and attached on the first load only; later loads just
				// replace its data and redraw.
				if (adapter == null) {
					adapter = new NoticeAdapter();
					adapter.setData(upcomingNotices, pastNotices);
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
				} else {
					adapter.setData(upcomingNotices, pastNotices);
					adapter.notifyDataSetChanged();
				}
				// Cleared here, after the list is installed, so the next loadNotices call is
				// allowed to proceed.
				isLoadingData = false;
				// The login bar is shown only when there is at least one event and no account uid
				// is stored.
				if ((pastNotices.size() > 0 || upcomingNotices.size() > 0)
						&& TextUtils.isEmpty(AccountManager2.getInstance(activity)
								.getUid())) {
					loginLayout.setVisibility(View.VISIBLE);
				} else {
					loginLayout.setVisibility(View.GONE);
				}

				break;
			// Redraws from the current lists without replacing them.
			case 4:
				updateCountDownView();
				if (adapter == null) {
					adapter = new NoticeAdapter();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				isLoadingData = false;
				break;
			}
		}
	}

	/**
	 * Rows are all upcoming items, then one toggle row at position upcomingItems.size(), then the
	 * past items when showPast is set. With 3 upcoming and 2 past, positions 0 to 2 are upcoming,
	 * 3 is the toggle and 4 to 5 are past, for a count of 6. With showPast off the count is 4, and
	 * with no past items the toggle row is left out and the count is 3.
	 */
	class NoticeAdapter extends BaseSelectableAdapter {

		private ArrayList<ExtraEvent> upcomingItems = new ArrayList<ExtraEvent>();
		public ArrayList<ExtraEvent> pastItems = new ArrayList<ExtraEvent>();

		public void setData(ArrayList<ExtraEvent> upcomingItems,
				ArrayList<ExtraEvent> pastItems) {
			this.upcomingItems = upcomingItems;
			this.pastItems = pastItems;
		}

		/**
		 * Maps a row position back to a list index: past positions skip the upcoming rows and the
		 * toggle row, so with 3 upcoming, position 5 removes past index 1. Upcoming removals go
		 * straight to upcomingNotices, the list this adapter was given in setData.
		 */
		public void removeItem(int position) {
			if (position > upcomingNotices.size()) {
				pastItems.remove(position - upcomingNotices.size() - 1);
			} else {
				upcomingNotices.remove(position);
			}
		}

		/**
		 * Holder of the row being bound, reassigned on each getView call.
		 */
		ViewHolder holder;

		@Override
		public void notifyDataSetChanged() {
			int lastYear = -1;
			for (ExtraEvent e : upcomingItems) {
				if (e.solarYear == lastYear) {
					e.sameYearAsPrev = true;
				} else {
					e.sameYearAsPrev = false;
				}
				lastYear = e.solarYear;
			}
			for (ExtraEvent e : pastItems) {
				if (e.solarYear == lastYear) {
					e.sameYearAsPrev = true;
				} else {
					e.sameYearAsPrev = false;
				}
				lastYear = e.solarYear;
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			if (showPast) {
				if (pastItems.size() == 0) {
					return upcomingItems.size();
				} else {
					return upcomingItems.size() + pastItems.size() + 1;
				}
			} else {
				if (pastItems.size() == 0) {
					return upcomingItems.size();
				} else {
					return upcomingItems.size() + 1;
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == upcomingItems.size()) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == upcomingItems.size()) {
				// A recycled item row carries its ViewHolder tag, so any tagged view is replaced
				// by a fresh toggle row. pastTitle and pastArrow are fragment fields, set only
				// when a toggle row is inflated.
				if (convertView == null || convertView.getTag() != null) {
					convertView = inflater.inflate(
							R.layout.adapter_notice_list_past, null);

					pastTitle = (TextView) convertView
							.findViewById(R.id.tv_title);
					pastArrow = (ImageView) convertView
							.findViewById(R.id.btn_isDoneShow);

				}
				pastTitle.setTextColor(AppConfig.titleColor);
				pastTitle.setText(showPast ? "隐藏已过期提醒" : "显示已过期提醒");

				if (showPast) {
					pastArrow.setImageResource(R.drawable.ic_arrow_up_grey);
				} else {
					pastArrow.setImageResource(R.drawable.ic_arrow_down_grey);
				}

			} else {

				// Item rows cache their child views in a ViewHolder stored as the view's tag.
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.fragment_festival_item, null);
					holder = new ViewHolder();
					holder = new ViewHolder();

					holder.headerLayout = (LinearLayout) convertView
							.findViewById(R.id.ll_head);
					holder.yearView = (TextView) convertView
							.findViewById(R.id.tv_head_year);
					holder.dateView = (TextView) convertView
							.findViewById(R.id.tv_date);
					holder.monthView = (TextView) convertView
							.findViewById(R.id.tv_month);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.flagView = (TextView) convertView
							.findViewById(R.id.tv_flag);
					holder.nextTimeView = (TextView) convertView
							.findViewById(R.id.tv_next_time);
					holder.nextTimeView.setTypeface(typeface);
					holder.detailView = (TextView) convertView
							.findViewById(R.id.tv_detail_date);
					holder.lineView = (ImageView) convertView
							.findViewById(R.id.image_line);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();

				}
				ExtraEvent item = null;
				// Positions after the toggle row index into pastItems after subtracting the
				// upcoming count and the toggle row itself.
				if (position > upcomingItems.size()) {
					item = pastItems.get(position - upcomingItems.size() - 1);
				} else {
					item = upcomingItems.get(position);
				}

				if (position == upcomingItems.size() - 1) {
					// the last upcoming item gets a full-width divider
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.lineView
							.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
				} else {
					// All other rows get a 15dp margin on both sides, converted to pixels.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.lineView
							.getLayoutParams();
					params.leftMargin = CommonUtils.dip2px(activity, 15.0f);
					params.rightMargin = CommonUtils.dip2px(activity, 15.0f);
				}

				// The year header is shown only on rows that start a new solar year, as marked in
				// notifyDataSetChanged.
				if (item.sameYearAsPrev) {
					holder.headerLayout.setVisibility(View.GONE);
				} else {
					holder.headerLayout.setVisibility(View.VISIBLE);
					holder.yearView.setText(item.solarYear
							+ getString(R.string.str_year));
				}

				holder.dateView.setText(CommonUtils.formatTwoDigits(item.solarDay));
				holder.monthView.setText(CommonUtils.formatTwoDigits(item.solarMonth)
						+ activity.getString(R.string.str_month));
				// Shows dateText followed by CommonUtils.getDateDesc for the next occurrence, with
				// isNormal 1 passed as the solar flag.
				holder.detailView.setText(item.dateText
						+ "  "
						+ CommonUtils.getDateDesc(NoticeFragment.this.getActivity(),
								item.nextYear, item.nextMonth, item.nextDay,
								item.isNormal == 1));

				// Upcoming names are gray5 unless isPassed was set when a passed time was moved to
				// tomorrow; expired names are gray4.
				if (item.daysLeft >= 0) {
					if (item.isPassed) {
						holder.nameView.setTextColor(getResources().getColor(
								R.color.gray4));
					} else {
						holder.nameView.setTextColor(getResources().getColor(
								R.color.gray5));
					}
				} else {
					holder.nameView.setTextColor(getResources().getColor(
							R.color.gray4));
				}

				String birth = "";
				// For 1003 and 1004 with a nonzero syear, the flag shows the number of years from
				// syear to the next occurrence: a syear 10 years before nextYear gives
				// formatYearCount(10, subCatId). 5019 gets a fixed label.
				if (item.subCatId == 1003) {
					if (item.syear > 0) {
						int yearN = item.nextYear - item.syear;
						birth = CommonUtils.formatYearCount(yearN, item.subCatId);
					}

				} else if (item.subCatId == 1004) {
					if (item.syear > 0) {
						int yearN = item.nextYear - item.syear;
						birth = CommonUtils.formatYearCount(yearN, item.subCatId);
					}
				} else if (item.subCatId == 5019) {
					birth = "起飞";
				}

				if (!TextUtils.isEmpty(item.title)) {
					holder.nameView.setText(item.title);
				} else {
					holder.nameView.setText(item.typeName);
				}

				holder.flagView.setText(birth);

				// 0 and 1 show the today and tomorrow strings. Larger counts show the number
				// followed by R.string.day, and negative counts show the absolute value followed
				// by R.string.tianqian, so -3 shows 3 and then that string.
				if (item.daysLeft == 0) {
					holder.nextTimeView.setText(R.string.today);
				} else if (item.daysLeft == 1) {
					holder.nextTimeView.setText(R.string.tomorrow);
				} else if (item.daysLeft > 0) {
					holder.nextTimeView
							.setText(item.daysLeft + getString(R.string.day));
				} else if (item.daysLeft < 0) {
					holder.nextTimeView
							.setText(Math.abs(item.daysLeft) + getString(R.string.tianqian));
				}

			}
			return convertView;
		}

	}

	/**
	 * Child views of one item row, found once per inflation.
	 */
	class ViewHolder {
		TextView yearView, dateView, monthView, nameView, flagView,
				nextTimeView, detailView;
		LinearLayout headerLayout;
		ImageView lineView;
	}

	private FragmentActivity activity;
	LayoutInflater inflater;
	private MyListView listView;
	private RelativeLayout rootView;
	private NoticeAdapter adapter;
	private Typeface typeface;
	private ImageView pastArrow;
	private TextView pastTitle;
	/**
	 * Set only through newInstance; it receives the list view at the end of initView.
	 */
	private ListViewCallback listener;
	private NoticeCountDownView countDownView;
	private LinearLayout tipLayout, loginLayout;
	private String yearText, monthText, dayText, timePrefix;
	ProgressDialog progressDialog;
	MessageHandler handler;
	AppSettings settings;
	ShareDialog shareDialog;
	/**
	 * Target time of the countdown bar, replaced by updateCountDownView and read by
	 * updateCountDown. It starts as the creation time.
	 */
	Calendar countDownTime = Calendar.getInstance();
	boolean loadingFlag = false;
	/**
	 * Full sorted list from the latest load; upcomingNotices and pastNotices split it by time.
	 */
	private ArrayList<ExtraEvent> allNotices = new ArrayList<ExtraEvent>();
	private ArrayList<ExtraEvent> pastNotices = new ArrayList<ExtraEvent>();
	private ArrayList<ExtraEvent> upcomingNotices = new ArrayList<ExtraEvent>();

	/**
	 * Today's solar and lunar date, refreshed by initLunarDate. It is the base for every
	 * next-occurrence calculation in a load.
	 */
	private boolean isLeapMonth = false;
	private int year = 0;
	private int month = 0;
	private int day = 0;

	private int lunarYear = 0;
	private int lunarMonth = 0;
	private int lunarDay = 0;
	/**
	 * Read from settings on each load and passed to the sort comparator.
	 */
	private int topFestivalId = 0;

	CnNongLiManager lunarManager = new CnNongLiManager();
	CalendarDataManager textParser = new CalendarDataManager();
	boolean isLoadingData = false;
	/**
	 * Counts events of subCatId 999 and below during a full load. buildNoticeList uses it to cap
	 * them and then resets it to 0.
	 */
	int reminderCount = 0;
	boolean notifyEnabled = true;
	/**
	 * Whether expired rows are expanded. Tapping the toggle row flips it, and it starts expanded.
	 */
	private boolean showPast = true;
	/**
	 * Data type passed to queryRemindSchedules. -2 selects full-list mode with holidays and the
	 * reminder cap, and -7 hides the countdown bar. It stays -8 until the arguments or
	 * setSelectType change it.
	 */
	private int selectType = -8;

	public interface ListViewCallback {
		public void onListViewReady(ListView listView);
	}

	public static NoticeFragment newInstance(boolean isSelect,
			int currenSelectDataType, ListViewCallback listViewCallback) {
		// The callback is stored on the instance itself, while isSelect and the data type go into
		// the arguments bundle that onCreate reads.
		final NoticeFragment fragment = new NoticeFragment();
		final Bundle args = new Bundle();
		args.putBoolean("isSelect", isSelect);
		args.putInt("currenSelectDataType", currenSelectDataType);
		fragment.setArguments(args);
		fragment.listener = listViewCallback;
		return fragment;
	}

	private void clearLoadingFlag() {
		if (loadingFlag) {
			loadingFlag = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (shareDialog != null) {
			shareDialog.dismissProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!TextUtils
				.isEmpty(AccountManager2.getInstance(activity).getUid())) {
			loginLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		if (visible) {
			updateCountDown();
		} else {
			clearLoadingFlag();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (null != getArguments()) {
			selectType = getArguments().getInt("currenSelectDataType");
		}
		super.onCreate(savedInstanceState);
		viewCreated = true;
		// A page created as the one on screen (isSelect) loads now: the pager's visibility hint
		// came before it was created.
		if (getArguments() != null && getArguments().getBoolean("isSelect")) {
			setVisibleToUser(true);
		}
		if (pendingSelect) {
			pendingSelect = false;
			setSelectType(-4);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		if (null != rootView && null != rootView.getParent()) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void initView() {
		activity = getActivity();
		settings = AppSettings.getInstance(activity);
		handler = new MessageHandler();
		typeface = Typeface.createFromAsset(activity.getAssets(),
				"etouch_cg.ttf");
		initLunarDate();

		yearText = getResources().getString(R.string.str_year);
		monthText = getResources().getString(R.string.str_month);
		dayText = getResources().getString(R.string.str_day);

		inflater = LayoutInflater.from(getActivity());
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.notice_all_view, null);
		timePrefix = getResources().getString(R.string.notice_time) + " ";
		listView = (MyListView) rootView
				.findViewById(R.id.lv_notice_all_list);
		listView.setFastScrollEnabled(false);
		// A 1px header that cannot be selected shifts list positions by one, which is why the
		// listeners subtract getHeaderViewsCount.
		TextView headView = new TextView(getActivity());
		headView.setHeight(1);
		listView.addHeaderView(headView, null, false);
		// If a load finished before these views existed, its list is replayed through message 2 to
		// fill them.
		if (allNotices.size() > 0) {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.obj = allNotices;
			handler.sendMessage(msg);
		}
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ExtraEvent e = null;
				int position = pos - listView.getHeaderViewsCount();
				// The toggle row flips showPast and redraws. An item row copies its next
				// occurrence into the select fields before ItemActionHandler opens it.
				if (adapter.getItemViewType(position) == 1) {
					showPast = !showPast;
					adapter.notifyDataSetChanged();
				} else {
					if (position > upcomingNotices.size()) {
						e = pastNotices.get(position - upcomingNotices.size()
								- 1);
					} else {
						e = upcomingNotices.get(position);
					}
					e.selectYear = e.nextYear;
					e.selectMonth = e.nextMonth;
					e.selectDay = e.nextDay;

					ItemActionHandler handler = new ItemActionHandler(activity);
					handler.onItemClick(e);
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (null == adapter) {
					return;
				}
				// removeItemsFlag is true only while the list flings. When scrolling stops or
				// follows a finger, the flag is cleared and the rows are redrawn.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					adapter.removeItemsFlag(false);
					adapter.notifyDataSetChanged();
				} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					adapter.removeItemsFlag(true);
				} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					adapter.removeItemsFlag(false);
					adapter.notifyDataSetChanged();
				}
			}
		});


		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				ExtraEvent e = null;
				final int index = pos - listView.getHeaderViewsCount();

				// The toggle row has no actions, so returning false leaves the long press
				// unhandled.
				if (adapter.getItemViewType(index) == 1) {
					return false;
				}
				final ActionDialog actionDialog = new ActionDialog(activity);
				if (index > upcomingNotices.size()) {
					e = pastNotices.get(index - upcomingNotices.size() - 1);
				} else {
					e = upcomingNotices.get(index);
				}

				final ExtraEvent selected = e;
				// Only subCatId values above 999 get both optional entries of the action dialog.
				if (selected.subCatId > 999) {
					actionDialog.setOptionsVisible(true, true);
				} else {
					actionDialog.setOptionsVisible(false, false);
				}
				actionDialog
						.setActionListener(new ActionDialog.ActionListener() {

							@Override
							public void onAction(int actionType) {
								// Action 1 shares, 2 edits, 3 deletes after confirmation and 4
								// opens the event as a tap would.
								switch (actionType) {
								case 1:
									shareDialog = new ShareDialog(activity);
									// Types 1003 and 1004 use the birthday share image; every
									// other type uses the countdown image.
									int imgid = (selected.subCatId == 1003 || selected.subCatId == 1004) ? R.drawable.share_birthday
											: R.drawable.share_count_down;
									shareDialog.setShareContentWithType(
											buildShareText(selected),
											getString(R.string.birthday_share_desc),
											imgid, "");
									shareDialog
											.setShareImageUrl(buildShareText(selected));
									shareDialog.setImagePath(selected.sid);
									shareDialog.show();
									actionDialog.cancel();
									break;
								case 2:
									// Only types 1003, 1004 and 1005 open the editor; for other
									// types this action just closes the dialog.
									switch (selected.subCatId) {
									case 1003:
									case 1004:
									case 1005:
										// 编辑
										Intent intent = new Intent(activity,
												UGCDataAddActivity.class);
										intent.putExtra("selectType", 3);
										intent.putExtra("data_id", selected.id);
										intent.putExtra("data_sub_catid", selected.subCatId);
										activity.startActivity(intent);
										break;
									}
									actionDialog.cancel();
									break;
								case 3:
									actionDialog.cancel();
									ConfirmDialog2 dialog = new ConfirmDialog2(
											activity);
									dialog.setTitle(R.string.notice);
									dialog.setContent(R.string.festival_delete);
									dialog.setPositiveButton(R.string.btn_ok,
											new OnClickListener() {

												@Override
												public void onClick(View v) {

													// Deletes from storage, then removes the row using
													// the position captured at long-press time. Index 0
													// is the first upcoming item, which drives the
													// countdown bar, so the bar is rebuilt.
													deleteNotice((CalendarEvent) selected);
													adapter.removeItem(index);
													adapter.notifyDataSetChanged();
													if (index == 0) {
														updateCountDownView();
														updateCountDown();
													}
													if ((pastNotices.size() > 0 || upcomingNotices
															.size() > 0)
															&& TextUtils
																	.isEmpty(AccountManager2
																			.getInstance(activity)
																			.getUid())) {
														loginLayout
																.setVisibility(View.VISIBLE);
													} else {
														loginLayout
																.setVisibility(View.GONE);

													}
												}
											});
									dialog.setNegativeButton(R.string.btn_cancel, null);
									dialog.show();
									break;
								case 4:
									selected.selectYear = selected.nextYear;
									selected.selectMonth = selected.nextMonth;
									selected.selectDay = selected.nextDay;
									ItemActionHandler handler = new ItemActionHandler(
											activity);
									handler.onItemClick(selected);
									actionDialog.cancel();
									break;
								}
							}
						});
				actionDialog.show();
				return true;
			}
		});
		countDownView = (NoticeCountDownView) rootView
				.findViewById(R.id.ncd_countdown);
		countDownView.setRootBackground(R.drawable.bg_timebar);
		updateCountDown();
		tipLayout = (LinearLayout) rootView.findViewById(R.id.img_notice_tip);
		tipLayout.setOnClickListener(this);

		// login layout
		int c_r = Color.red(AppConfig.themeColor);
		int c_b = Color.blue(AppConfig.themeColor);
		int c_g = Color.green(AppConfig.themeColor);
		loginLayout = (LinearLayout) rootView.findViewById(R.id.ll_login);
		LinearLayout rl_login = (LinearLayout) rootView
				.findViewById(R.id.rl_login);
		ImageView iv_top_border = (ImageView) rootView
				.findViewById(R.id.iv_bottom_line);
		TextView tv_tv_login = (TextView) rootView.findViewById(R.id.tv_login);

		iv_top_border.setBackgroundColor(Color.argb(128, c_r, c_g, c_b));
		rl_login.setBackgroundColor(Color.argb(26, c_r, c_g, c_b));
		CommonUtils.setButtonBackground(tv_tv_login, 25);
		OnClickListener loginClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(),
						RegistAndLoginActivity.class));
			}
		};
		tv_tv_login.setOnClickListener(loginClickListener);
		// The callback receives the list only after the header and all listeners are attached.
		if (listener != null) {
			listener.onListViewReady(listView);
		}
	}

	@Override
	public void loadData() {
		taskManager.ensureThreadPool();
		taskManager.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				loadNotices(activity, selectType,
						selectType == -2);
			}
		});
	}

	@Override
	public void onDataChanged(SyncStatusEvent status) {
		switch (status.type) {
		case 0:
			if (status.lineType == 2) {
				loadData();
			}
			break;
		case 1:
		case 3:
		case 5:
		case 6:
		case 8:
		case 9:
			loadData();
			break;
		}
	}

	@Override
	public boolean needsRefresh(SyncStatusEvent status) {
		boolean needRefresh = false;
		if (status.type == 0) {
			if (isShowing) {
				needRefresh = status.flag != 7;
			} else {
				needRefresh = status.lineType == 2;
			}
		} else if (status.type == 1
				|| status.type == 3
				|| status.type == 8
				|| status.type == 9
				|| status.type == 5
				|| status.type == 6) {
			needRefresh = true;
		}
		return needRefresh;
	}

	/**
	 * Rows without a sid are deleted outright. Rows with one are updated through
	 * updateScheduleFlagAndSync with 7 and 0. In both cases RefreshManager is then notified with
	 * the id, 7, the line type and the subCatId.
	 */
	private void deleteNotice(CalendarEvent calEvent) {
		DBManager dbManager = DBManager
				.getInstance(activity);
		if (TextUtils.isEmpty(calEvent.sid)) {
			dbManager.deleteScheduleById(calEvent.id);
		} else {
			dbManager.updateScheduleFlagAndSync(calEvent.id, 7, 0);
		}

		RefreshManager.getInstance(activity).notifyChange(
				calEvent.id, 7,
				calEvent.lineType, calEvent.subCatId, false, NoteListFragment.class.getName());
	}

	/**
	 * Once the fragment is created, the type is stored and the list reloads on the pool. Before
	 * creation only -4 is remembered, as pendingSelect, and onCreate applies it; other types are
	 * not kept.
	 */
	public void setSelectType(final int type) {
		if (viewCreated) {
			this.selectType = type;
			taskManager.ensureThreadPool();
			taskManager.threadPool.execute(new Runnable() {
				@Override
				public void run() {
					loadNotices(activity, type, selectType == -2);
				}
			});
		} else if (type == -4) {
			pendingSelect = true;
			selectType = -4;
		}
	}

	/**
	 * Set at the end of onCreate; setSelectType checks it to decide between loading now and
	 * deferring.
	 */
	private boolean viewCreated = false;
	private boolean pendingSelect = false;

	private void initLunarDate() {
		Date date = new Date();
		// Date.getYear counts from 1900 and getMonth from 0, so both are shifted. This runs in
		// initView and at the start of each load, so loads use the current date.
		year = date.getYear() + 1900;
		month = date.getMonth() + 1;
		day = date.getDate();
		// Index 6 of the converted lunar data is 1 for a leap month.
		long[] lunarData = lunarManager.calGongliToNongli(year, month, day);
		lunarYear = (int) lunarData[0];
		lunarMonth = (int) lunarData[1];
		lunarDay = (int) lunarData[2];
		isLeapMonth = (lunarData[6] == 1) ? true : false;
	}

	/**
	 * Runs off the main thread and returns at once while a load is pending, since only the handler
	 * clears isLoadingData. Each cursor row becomes an ExtraEvent by column index. buildNoticeList
	 * then fills in dates and the result goes to the handler as message 2.
	 */
	public void loadNotices(Context context, int dataType, boolean flag) {
		ArrayList<ExtraEvent> allList = new ArrayList<ExtraEvent>();
		if (isLoadingData) {
			return;
		}
		isLoadingData = true;
		initLunarDate();
		topFestivalId = AppSettings
				.getInstance(getActivity()).getTopFestivalId();
		notifyEnabled = settings.isSystemFestivalRemindOn();
		boolean reminderEnabled = settings.isAlwaysEnabled();
		Cursor eventCursor = DBManager
				.getInstance(context).queryRemindSchedules(dataType);
		if (null != eventCursor && eventCursor.moveToFirst()) {
			do {
				ExtraEvent event = new ExtraEvent();
				event.lineType = 2;
				event.id = eventCursor.getInt(0);
				event.sid = eventCursor.getString(1);
				event.title = eventCursor.getString(2);
				event.note = eventCursor.getString(3);
				event.status = eventCursor.getInt(4);
				event.isNormal = eventCursor.getInt(6); // solar = 1
				event.syear = eventCursor.getInt(7);
				event.smonth = eventCursor.getInt(8);
				event.sdate = eventCursor.getInt(9);
				event.shour = eventCursor.getInt(10);
				event.sminute = eventCursor.getInt(11);
				event.nyear = eventCursor.getInt(12);
				event.nmonth = eventCursor.getInt(13);
				event.ndate = eventCursor.getInt(14);
				event.nhour = eventCursor.getInt(15);
				event.nminute = eventCursor.getInt(16);
				event.cycle = eventCursor.getInt(17);
				event.cycleWeek = eventCursor.getInt(18);
				event.icon = eventCursor.getString(20);
				event.subCatId = eventCursor.getInt(21);
				event.formatVersionCode = eventCursor.getInt(22);
				event.updateTime = eventCursor.getLong(23);
				// Lunar months have at most 30 days, so a stored lunar day above 30 is capped.
				// formatDate applies the same cap.
				if (event.isNormal == 0 && event.sdate > 30) {
					event.sdate = 30;
				}
				event.extraData = eventCursor.getString(19);
				// For 1003, a zero month or day falls back to today's, and the icon is taken from
				// the peoples object in extraData. If that JSON is missing or malformed, the icon
				// read from the cursor stays.
				if (event.subCatId == 1003) {
					if (event.smonth == 0)
						event.smonth = month;
					if (event.sdate == 0)
						event.sdate = day;
					try {
						JSONObject jsonObject = new JSONObject(event.extraData);
						JSONObject peoples = jsonObject.getJSONObject("peoples");
						event.icon = peoples.getString("icon");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				event.isRing = eventCursor.getInt(5);
				// Titles longer than 12 characters are shortened: 1003 and 1004 keep 8 characters
				// and other types keep 12, each followed by an ellipsis. A 15-character birthday
				// title becomes 11 characters.
				if (event.title.length() > 12) {
					if (event.subCatId == 1003
							|| event.subCatId == 1004) {
						event.title = event.title.substring(0, 8) + "...";
					} else {
						event.title = event.title.substring(0, 12) + "...";
					}
				}
				// Ringing is turned off for 998 and 999 when system festival reminders are off,
				// and for every other type except 5001 when isAlwaysEnabled is false.
				if (event.subCatId == 998
						|| event.subCatId == 999) {
					if (!notifyEnabled) {
						event.isRing = 0;
					}
				} else {
					if (!reminderEnabled && event.subCatId != 5001) {
						event.isRing = 0;
					}
				}

				// In full-list mode, types 999 and below are counted here for the cap applied in
				// buildNoticeList.
				if (flag && event.subCatId <= 999) {
					reminderCount++;
				}
				allList.add(event);
			} while (eventCursor.moveToNext());
		}
		if (null != eventCursor) {
			eventCursor.close();
		}
		allList.trimToSize();
		buildNoticeList(allList, flag);
		// Posted as message 2, the case in which the handler splits the list and installs it.
		handler.obtainMessage(2, allList).sendToTarget();
	}

	/**
	 * Fills the next-occurrence fields of each event, adds holidays in full-list mode, moves times
	 * already passed today to their next occurrence, sorts the list, and sets the solar date and
	 * year-header flags. A failure on one event is logged and the rest continue.
	 */
	private void buildNoticeList(ArrayList<ExtraEvent> all, boolean isAllNotice) {
		Date date = new Date();
		int hour = date.getHours();
		int mins = date.getMinutes();

		for (int i = 0; i < all.size(); i++) {
			try {
				computeNoticeDate(all.get(i), year, month, day, lunarYear,
						lunarMonth, lunarDay, isLeapMonth, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Holidays come from the current month through December of the current year. Each gets its
		// category name, a date text built from its own start date, and a next occurrence.
		if (isAllNotice) {
			for (int m = month; m < 13; m++) {
				ArrayList<ExtraEvent> holList = HolidayManager
						.getHolidayEvents(activity, year, m);
				if (holList != null) {
					for (ExtraEvent holiday : holList) {
						holiday.typeName = CommonUtils.getCategoryName(
								activity, holiday.subCatId);
						holiday.dateText = formatDate(holiday.isNormal == 1,
								holiday.syear, holiday.smonth, holiday.sdate, holiday.isLeap);
						computeNoticeDate(holiday, year, month, day,
								lunarYear, lunarMonth, lunarDay, isLeapMonth,
								false);
					}
					all.addAll(holList);
				}
			}
		}
		// Events due today whose time is at or before now are recomputed from tomorrow's solar and
		// lunar date with hasTimed set. 1003 and 1004 are left on today.
		for (ExtraEvent ce : all) {
			if (ce.subCatId != 1003
					&& ce.subCatId != 1004) {
				if (ce.daysLeft == 0) { // check if time has expired
					if (ce.nextHour < hour || (ce.nextHour == hour && ce.nextMinute <= mins)) {
						int[] tomorrow = getTomorrowDate();
						long[] lunarData = lunarManager.calGongliToNongli(
								tomorrow[0], tomorrow[1], tomorrow[2]);
						try {
							computeNoticeDate(ce, tomorrow[0], tomorrow[1],
									tomorrow[2], (int) lunarData[0],
									(int) lunarData[1], (int) lunarData[2],
									(lunarData[6] == 1), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		Collections.sort(all, new EventOrderComparator(topFestivalId));

		int lastYear = -1;
		for (ExtraEvent e : all) {
			// Lunar next dates are converted to solar, so rows show a solar day and month and year
			// headers group by solar year.
			if (e.isNormal == 1) {
				e.solarYear = e.nextYear;
				e.solarMonth = e.nextMonth;
				e.solarDay = e.nextDay;
			} else {
				long[] solarData = lunarManager.nongliToGongli(e.nextYear,
						e.nextMonth, e.nextDay, e.isLeap);
				e.solarYear = (int) solarData[0];
				e.solarMonth = (int) solarData[1];
				e.solarDay = (int) solarData[2];
			}

			e.sameYearAsPrev = (e.solarYear == lastYear);
			lastYear = e.solarYear;
		}

		// keep at most four reminders of type 999 or lower in the full list
		if (isAllNotice) {
			if (reminderCount > 4) {
				reminderCount = 0;
				// Walks the sorted list and keeps the first four such events. i-- steps back after
				// each removal so the element shifted into slot i is not skipped; with six such
				// events, the fifth and sixth are removed.
				for (int i = 0; i < all.size(); i++) {
					if (all.get(i).subCatId <= 999) {
						if (reminderCount < 4) {
							reminderCount++;
						} else {
							all.remove(i);
							i--;
						}
					}

				}
			}
			// Reset on every full load, whether or not the cap applied, so the next load counts
			// from zero.
			reminderCount = 0;
		}
 	}

	/**
	 * Calendar.add rolls over month and year ends, and the month is shifted from 0-based to
	 * 1-based.
	 */
	public static int[] getTomorrowDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		return new int[] { calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH) };
	}

	/**
	 * Sets daysLeft, the next date and time, the leap flag, the type name and the date text of one
	 * event from a given base date in both calendars. The result of calcNextDate holds days left,
	 * then year, month and day, plus a leap flag at index 4 for lunar dates. hasTimed means the
	 * base date is tomorrow: daysLeft is raised by 1 to count from today, so 5 days from tomorrow
	 * is stored as 6, and events with cycle 0 are marked passed.
	 */
	private void computeNoticeDate(ExtraEvent ce, int gYear, int gMonth,
			int gDay, int lYear, int lMonth, int lDay, boolean isLeap,
			boolean hasTimed) {
		if (ce.isNormal == 1) {
			int[] gregorianData = CalendarBeanFactory.calcNextDate(true,
					gYear, gMonth, gDay, false, ce.syear, ce.smonth, ce.sdate,
					ce.cycle, ce.cycleWeek);
			// Cycle 6 events due today hold several times in extraData. The next later slot sets
			// today's hour and minute; if no slot is left, the first slot tomorrow is used with
			// daysLeft 1. Slots are minutes since midnight, so 570 becomes 9:30.
			if (ce.cycle == 6
					&& gregorianData[0] == 0) {
				int[] timeSlot = getNextTimeSlot(ce);
				if (timeSlot[0] == -1) {
					int[] tomorrow = getTomorrowDate();
					ce.daysLeft = 1;
					ce.nextYear = tomorrow[0];
					ce.nextMonth = tomorrow[1];
					ce.nextDay = tomorrow[2];
					ce.nextHour = timeSlot[1] / 60;
					ce.nextMinute = timeSlot[1] % 60;
				} else {
					ce.daysLeft = 0;
					ce.nextYear = gYear;
					ce.nextMonth = gMonth;
					ce.nextDay = gDay;
					ce.nextHour = timeSlot[1] / 60;
					ce.nextMinute = timeSlot[1] % 60;
				}
			} else {
				ce.daysLeft = gregorianData[0];
				ce.nextYear = gregorianData[1];
				ce.nextMonth = gregorianData[2];
				ce.nextDay = gregorianData[3];
				ce.nextHour = ce.shour;
				ce.nextMinute = ce.sminute;
			}
		} else {
			int[] lunarData = CalendarBeanFactory.calcNextDate(false,
					lYear, lMonth, lDay, isLeap, ce.syear, ce.smonth, ce.sdate,
					ce.cycle, ce.cycleWeek);
			ce.daysLeft = lunarData[0];
			ce.nextYear = lunarData[1];
			ce.nextMonth = lunarData[2];
			ce.nextDay = lunarData[3];
			ce.nextHour = ce.shour;
			ce.nextMinute = ce.sminute;
			ce.isLeap = lunarData[4] == 1;
			// A next year of 0 from the lunar calculation falls back to the base lunar year.
			if (ce.nextYear == 0) {
				ce.nextYear = lYear;
			}
		}

		ce.typeName = CommonUtils.getCategoryName(activity, ce.subCatId);
		// 5017 and 5018 show the time list from extraData instead of a date.
		switch (ce.subCatId) {
		case 5017:
		case 5018:
			ce.dateText = textParser.formatTimeList(ce.extraData);
			break;
		default:
			ce.dateText = formatDate(ce.isNormal == 1, ce.nextYear, ce.nextMonth, ce.nextDay,
					ce.isLeap);
			break;
		}
		if (hasTimed) {
			if (ce.cycle == 0) {
				ce.isPassed = true;
			} else {
				ce.isPassed = false;
			}
			ce.daysLeft += 1; // tomorrow
		}
	}

	/**
	 * Returns {0, m} for the first slot in the comma-separated times of extraData that is later
	 * than now, or {-1, first slot} when none is. With now at 10:30 (630) and times 480,720,1080
	 * it returns {0, 720}; at 19:00 (1140) it returns {-1, 480}. If the JSON has no times it stays
	 * {0, 0}.
	 */
	private int[] getNextTimeSlot(ExtraEvent ce) {
		int nowMinutes = 0;
		int[] timeSlot = new int[] { 0, 0 };
		Date date = Calendar.getInstance().getTime();
		int hour = date.getHours();
		int mins = date.getMinutes();

		nowMinutes = hour * 60 + mins;

		try {
			JSONObject jsonObject = new JSONObject(ce.extraData);
			String times = jsonObject.getString("times");
			String[] timeList = times.split(",");

			for (String ts : timeList) {
				int tsint = Integer.parseInt(ts);
				if (tsint > nowMinutes) {
					timeSlot[1] = tsint;
					return timeSlot;
				}
			}

			if (timeList != null) {
				timeSlot[0] = -1;
				timeSlot[1] = Integer.parseInt(timeList[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return timeSlot;
	}

	/**
	 * Does nothing until a load has produced events; otherwise passes the time set by
	 * updateCountDownView.
	 */
	private void updateCountDown() {
		if (allNotices.size() == 0) {
			return;
		}
		countDownView.setTime(countDownTime.getTimeInMillis());
	}

	/**
	 * The first upcoming event in sorted order drives the bar. With no upcoming event the bar
	 * hides, and the add tip shows only if there are no expired events either. Type -7 never shows
	 * the bar.
	 */
	public void updateCountDownView() {
		if (selectType == -7) {
			countDownView.setVisibility(View.GONE);
			return;
		}
		if (upcomingNotices != null && upcomingNotices.size() > 0) {
			tipLayout.setVisibility(View.GONE);
			countDownView.setVisibility(View.VISIBLE);
			ExtraEvent upcomingNotice = upcomingNotices.get(0);
			if (upcomingNotice != null) {
				// Lunar dates are converted to solar first, and Calendar months are 0-based, hence
				// the minus one. Seconds are set to zero, but milliseconds keep the value from
				// Calendar.getInstance.
				Calendar calendar = Calendar.getInstance();
				if (upcomingNotice.isNormal == 1) {
					calendar.set(upcomingNotice.nextYear, upcomingNotice.nextMonth - 1,
							upcomingNotice.nextDay, upcomingNotice.nextHour,
							upcomingNotice.nextMinute, 0);
				} else {
					long[] sloarData = lunarManager.nongliToGongli(
							upcomingNotice.nextYear, upcomingNotice.nextMonth, upcomingNotice.nextDay,
							upcomingNotice.isLeap);
					calendar.set((int) sloarData[0], (int) sloarData[1] - 1,
							(int) (sloarData[2]), upcomingNotice.nextHour,
							upcomingNotice.nextMinute, 0);
				}
				countDownTime = calendar;
				String birth = "";
				// The bar's title gets the same age or anniversary suffix as the list row.
				if (upcomingNotice.subCatId == 1003) {
					if (upcomingNotice.syear != 0) {
						int yearN = upcomingNotice.nextYear - upcomingNotice.syear;
						birth = CommonUtils.formatYearCount(yearN,
								upcomingNotice.subCatId);
					}
				} else if (upcomingNotice.subCatId == 1004) {
					if (upcomingNotice.syear != 0) {
						int yearN = upcomingNotice.nextYear - upcomingNotice.syear;
						birth = CommonUtils.formatYearCount(yearN,
								upcomingNotice.subCatId);
					}
				} else if (upcomingNotice.subCatId == 5019) {
					birth = "起飞";
				}
				if (!TextUtils.isEmpty(upcomingNotice.title)) {
					countDownView.setTitle(timePrefix + upcomingNotice.title + birth);
				} else {
					countDownView.setTitle(timePrefix + upcomingNotice.typeName);
				}
			} else {
				countDownView.setVisibility(View.GONE);
				if (pastNotices != null && pastNotices.size() > 0) {
					tipLayout.setVisibility(View.GONE);
				} else {
					tipLayout.setVisibility(View.VISIBLE);
				}
				countDownView.setTitle(getResources().getString(
						R.string.notice_time));
			}
		} else {
			countDownView.setVisibility(View.GONE);
			if (pastNotices != null && pastNotices.size() > 0) {
				tipLayout.setVisibility(View.GONE);
			} else {
				tipLayout.setVisibility(View.VISIBLE);
			}
			countDownView.setTitle(getResources().getString(
					R.string.notice_time));
		}
	}

	/**
	 * Solar dates become the year, two-digit month and two-digit day, each followed by its unit
	 * string. Lunar dates add the leap prefix when hasLeap and use the CnNongLiManager name tables
	 * indexed from 1, so month 1 reads lunarMonth[0]. A lunar day of 31 is capped to 30, matching
	 * the cap applied while loading.
	 */
	private String formatDate(boolean isSolar, int gYear, int gMonth, int gDay,
			boolean hasLeap) {
		if (!isSolar) {
			if (gDay == 31)
				gDay = 30;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(gYear).append(yearText);
		sb.append(isSolar ? (CommonUtils.formatTwoDigits(gMonth)
				+ monthText) : ((hasLeap ? getResources().getString(R.string.run)
				: "") + CnNongLiManager.lunarMonth[gMonth - 1]));
		sb.append(isSolar ? (CommonUtils.formatTwoDigits(gDay) + dayText)
				: CnNongLiManager.lunarDate[gDay - 1]);
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		// The empty-state tip opens the add screen with page_id -7 and selectType 3, then logs the
		// click.
		if (v == tipLayout) {
			Intent intent = new Intent(activity, UGCDataAddActivity.class);
			intent.putExtra("only_one_str", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("page_id", -7);
			intent.putExtra("selectType", 3);
			activity.startActivity(intent);
			StatisticsUtils.logEvent("click", -1106, 22,
					0, "-7", "");
		}
	}

	/**
	 * Builds the share header line, then the title or category name with a type-specific suffix,
	 * then the date line. The content line is cut to its first 19 characters when longer than 20,
	 * so 25 characters become 19. Cycle 6 events show only dateText; other events add the start
	 * hour and minute.
	 */
	private String buildShareText(ExtraEvent selectItem) {
		String birth = "";
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.records_detail_share_title));
		if (selectItem.subCatId == 1003) {
			if (selectItem.syear > 0) {
				int yearN = selectItem.nextYear - selectItem.syear;
				birth = CommonUtils.formatYearCount(yearN, selectItem.subCatId)
						+ "的生日";
			}

		} else if (selectItem.subCatId == 1004) {
			if (selectItem.syear > 0) {
				int yearN = selectItem.nextYear - selectItem.syear;
				birth = CommonUtils.formatYearCount(yearN, selectItem.subCatId)
						+ "纪念日";
			}
		} else if (selectItem.subCatId == 5019) {
			birth = "起飞";
		} else if (selectItem.subCatId == 1005) {
			birth = "" + "倒数日";
		}
		String content;
		if (!TextUtils.isEmpty(selectItem.title)) {
			content = selectItem.title + " " + birth;
		} else {
			content = CommonUtils.getCategoryName(activity, selectItem.subCatId)
					+ " " + birth;
		}
		if (content.length() > 20) {
			sb.append(content.substring(0, 19)).append("\n");
		} else {
			sb.append(content).append("\n");
		}
		sb.append(selectItem.cycle == 6 ? selectItem.dateText : (selectItem.dateText
				+ "  " + CommonUtils.formatTime(selectItem.shour, selectItem.sminute)));
		return sb.toString();
	}

	public void onEvent(LoginStateEvent2 event) {
		// A login change reloads at once when the page is showing; otherwise only pendingRefresh
		// is set.
		if (isShowing) {
			pendingRefresh = false;
			loadData();
		} else {
			pendingRefresh = true;
		}
	}

	public ListView getListView() {
		return listView;
	}
}
