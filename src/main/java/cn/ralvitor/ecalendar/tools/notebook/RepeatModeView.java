/*
 * Builds a repeat-rule picker: an inflated layout whose RecyclerView uses a four-span grid, with
 * row 0 a header of mode tabs and the rows below either one-span option cells or a single
 * full-width subtitle row. setRepeat chooses which set of modes to build from the type argument;
 * each builder fills modes, puts the header item in items, and calls refreshItems to restore the
 * selection and append the rows for the selected mode. Tab and cell clicks in RepeatAdapter update
 * selectedMode and selectedIndexes, the state that all parts share, then notifyCallback reports
 * the tab index and value to OnRepeatSelectedListener. setRepeat has to run before the list is
 * shown, because the adapter reads items and modes.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class RepeatModeView {
	private Context context;
	private View rootView;
	private ArrayList<RepeatMode> modes = new ArrayList<>();
	private ArrayList<RepeatItem> items = new ArrayList<>();
	private LayoutInflater inflater;
	private RepeatAdapter adapter;
	private RecyclerView recyclerView;
	private ImageView downArrow;
	/**
	 * Read at indexes 0 to 6 by the custom-mode builders, so the array resource needs at least
	 * seven entries.
	 */
	private String[] weekNames;
	private int selectedMode;
	private int selectedValue = 0;
	private OnRepeatSelectedListener callback;
	/**
	 * Holds option indexes, each being the list position minus 1, since position 0 is always the
	 * header.
	 */
	private ArrayList<Integer> selectedIndexes = new ArrayList<>();
	/**
	 * View types; TYPE_MODE and TYPE_NONE fill all four spans, while TYPE_TIME takes one.
	 */
	private static int TYPE_MODE = 0;
	private static int TYPE_TIME = 1;
	private static int TYPE_NONE = 2;
	private GridLayoutManager layoutManager;
	private int repeatType;
	/**
	 * Decoded from the incoming value and consulted only when the restored mode is the custom
	 * multi-select one.
	 */
	private boolean checked[];

	public RepeatModeView(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		rootView = inflater.inflate(R.layout.layout_repeat_mode, null);
		initViews();
	}

	public View getView() {
		return rootView;
	}

	private void initViews() {
		weekNames = context.getResources().getStringArray(R.array.zhouX2);
		downArrow = (ImageView) rootView.findViewById(R.id.img_down);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.mode_recyclerView);
		layoutManager = new GridLayoutManager(context, 4);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int type = adapter.getItemViewType(position);
				// The header and the empty-options row span the full width; option cells take one
				// span each, giving four cells per grid row.
				return (type == TYPE_MODE || type == TYPE_NONE) ? 4 : 1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		adapter = new RepeatAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The hint arrow hides as soon as the user starts scrolling and reappears only
				// through refreshItems.
				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					downArrow.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	public void setData(int type, int mode, int value) { setRepeat(type, mode, value); }

	public void setRepeat(int type, int mode, int value) {
		this.repeatType = type;
		this.selectedMode = mode;
		this.selectedValue = value;
		// The value is turned into a binary string and then into booleans, one per option
		// position, used to restore custom weekday picks.
		checked = CommonUtils.binaryStringToBooleans(CommonUtils.intToBinaryString(value));
		// Types 1 and 3 build identical mode lists; an unknown type builds nothing and leaves
		// items as it was.
		if (type == 0) {//按类型生成可选的重复方式
			buildAllModes();
		} else if (type == 1) {
			buildYearMonthModes();
		} else if (type == 2) {
			buildMonthDiyModes();
		} else if (type == 3) {
			buildMonthModes();
		} else if (type == 4) {
			buildDayModes();
		}
	}

	/**
	 * Six modes, the most any builder produces, matching the six tabs in ModeHolder; the tab
	 * position is what gets reported as the mode, so reordering these changes the meaning of saved
	 * values.
	 */
	private void buildAllModes() {//0全部
		items.clear();
		modes.clear();
		RepeatMode mode = new RepeatMode();
		mode.title = context.getString(R.string.norepeat);
		mode.subtitle = context.getString(R.string.str_once_no_repeat);
		modes.add(mode);
		RepeatMode modeType3 = new RepeatMode();
		modeType3.title = context.getString(R.string.str_year_repeat);
		modeType3.subtitle = context.getString(R.string.str_one_year_repeat);
		modes.add(modeType3);
		RepeatMode modeType1 = new RepeatMode();
		modeType1.title = context.getString(R.string.str_month_repeat);
		// Twelve month steps, then 53 week steps and 60 day steps below; a selected option index i
		// stands for every (i+1) units.
		for (int i = 1; i <= 12; i++) {
			String month = "每" + CommonUtils.numberToText(i) + "月";
			modeType1.options.add(month);
		}
		modes.add(modeType1);
		RepeatMode modeType0 = new RepeatMode();
		modeType0.title = context.getString(R.string.str_week_repeat);
		for (int i = 1; i <= 53; i++) {
			String week = "每" + CommonUtils.numberToText(i) + "周";
			modeType0.options.add(week);
		}
		modes.add(modeType0);
		RepeatMode modeType6 = new RepeatMode();
		modeType6.title = context.getString(R.string.str_day_repeat);
		for (int i = 1; i <= 60; i++) {
			String day = "每" + CommonUtils.numberToText(i) + "天";
			modeType6.options.add(day);
		}
		modes.add(modeType6);
		RepeatMode modeType2 = new RepeatMode();
		modeType2.title = context.getString(R.string.str_diy_repeat);
		// -1000 marks the multi-select custom mode; every other mode keeps the default type 0 and
		// is single-select.
		modeType2.type = -1000;
		for (int i = 0; i < 7; i++) {
			String weedk = weekNames[i];
			modeType2.options.add(weedk);
		}
		modes.add(modeType2);
		RepeatItem item = new RepeatItem();
		item.viewType = TYPE_MODE;
		item.modes = modes;
		items.add(item);
		refreshItems(true);
	}

	private void buildYearMonthModes() {//1 显示年、月
		items.clear();
		modes.clear();
		RepeatMode mode = new RepeatMode();
		mode.title = context.getString(R.string.norepeat);
		mode.subtitle = context.getString(R.string.str_once_no_repeat);
		modes.add(mode);
		RepeatMode modeType3 = new RepeatMode();
		modeType3.title = context.getString(R.string.str_year_repeat);
		modeType3.subtitle = context.getString(R.string.str_one_year_repeat);
		modes.add(modeType3);
		RepeatMode modeType1 = new RepeatMode();
		modeType1.title = context.getString(R.string.str_month_repeat);
		modeType1.subtitle = context.getString(R.string.str_one_month_repeat);
		modes.add(modeType1);
		RepeatItem item = new RepeatItem();
		item.viewType = TYPE_MODE;
		item.modes = modes;
		items.add(item);
		refreshItems(true);
	}

	private void buildMonthDiyModes() {//2 显示年、月、自定义
		items.clear();
		modes.clear();
		RepeatMode mode = new RepeatMode();
		mode.title = context.getString(R.string.norepeat);
		mode.subtitle = context.getString(R.string.str_once_no_repeat);
		modes.add(mode);
		RepeatMode modeType3 = new RepeatMode();
		modeType3.title = context.getString(R.string.str_year_repeat);
		modeType3.subtitle = context.getString(R.string.str_one_year_repeat);
		modes.add(modeType3);
		RepeatMode modeType1 = new RepeatMode();
		modeType1.title = context.getString(R.string.str_month_repeat);
		modeType1.subtitle = context.getString(R.string.str_one_month_repeat);
		modes.add(modeType1);
		RepeatMode modeType2 = new RepeatMode();
		modeType2.title = context.getString(R.string.str_diy_repeat);
		modeType2.type = -1000;
		for (int i = 0; i < 7; i++) {
			String weedk = weekNames[i];
			modeType2.options.add(weedk);
		}
		modes.add(modeType2);
		RepeatItem item = new RepeatItem();
		item.viewType = TYPE_MODE;
		item.modes = modes;
		items.add(item);
		refreshItems(true);
	}

	private void buildMonthModes() {//3 显示年、月
		items.clear();
		modes.clear();
		RepeatMode mode = new RepeatMode();
		mode.title = context.getString(R.string.norepeat);
		mode.subtitle = context.getString(R.string.str_once_no_repeat);
		modes.add(mode);
		RepeatMode modeType3 = new RepeatMode();
		modeType3.title = context.getString(R.string.str_year_repeat);
		modeType3.subtitle = context.getString(R.string.str_one_year_repeat);
		modes.add(modeType3);
		RepeatMode modeType1 = new RepeatMode();
		modeType1.title = context.getString(R.string.str_month_repeat);
		modeType1.subtitle = context.getString(R.string.str_one_month_repeat);
		modes.add(modeType1);
		RepeatItem item = new RepeatItem();
		item.viewType = TYPE_MODE;
		item.modes = modes;
		items.add(item);
		refreshItems(true);
	}

	/**
	 * The day-oriented set: no repeat, daily, Monday to Friday, working days and custom weekdays.
	 */
	private void buildDayModes() {//4 显示天、工作日、自定义
		items.clear();
		modes.clear();
		RepeatMode mode = new RepeatMode();
		mode.title = context.getString(R.string.norepeat);
		mode.subtitle = context.getString(R.string.str_once_no_repeat);
		modes.add(mode);
		RepeatMode modeType6 = new RepeatMode();
		modeType6.title = context.getString(R.string.str_day_repeat);
		modeType6.subtitle = context.getString(R.string.str_one_day_repeat);
		modes.add(modeType6);
		RepeatMode modeType7 = new RepeatMode();
		modeType7.title = context.getString(R.string.str_one_five_repeat);
		modeType7.subtitle = context.getString(R.string.str_one_five_repeat);
		modes.add(modeType7);
		RepeatMode modeType8 = new RepeatMode();
		modeType8.title = context.getString(R.string.str_work_day);
		modeType8.subtitle = context.getString(R.string.str_jump_holiday);
		modes.add(modeType8);
		RepeatMode modeType2 = new RepeatMode();
		modeType2.title = context.getString(R.string.str_diy_repeat);
		modeType2.type = -1000;
		for (int i = 0; i < 7; i++) {
			String weedk = weekNames[i];
			modeType2.options.add(weedk);
		}
		modes.add(modeType2);
		RepeatItem item = new RepeatItem();
		item.viewType = TYPE_MODE;
		item.modes = modes;
		items.add(item);
		refreshItems(true);
	}

	/**
	 * isInit true restores the selection from the stored mode, value and checked; false, used on a
	 * tab switch, starts the new mode with no saved selection.
	 */
	private void refreshItems(boolean isInit) {
		try {
			if (isInit) {
				selectedIndexes.clear();
				// An out-of-range stored mode falls back to tab 0.
				if (selectedMode < 0 || selectedMode >= modes.size()) {
					selectedMode = 0;
				}
				if (modes.get(selectedMode).type == -1000) {
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							selectedIndexes.add(i);
						}
					}
				} else {
					selectedIndexes.add(selectedValue);
				}
			} else {
				selectedIndexes.clear();
			}
			RepeatMode mode = modes.get(selectedMode);
			ArrayList<RepeatItem> subItems = new ArrayList<>();
			if (mode.options.size() > 0) {
				RepeatItem option;
				for (int i = 0; i < mode.options.size(); i++) {
					option = new RepeatItem();
					// With nothing selected, a single-select mode selects its first option (a
					// switch to the month tab selects index 0, every month), while custom mode
					// starts with no weekday chosen.
					if (selectedIndexes.size() <= 0) {
						if (i == 0 && mode.type != -1000) {
							option.selected = true;
							selectedIndexes.add(0);
						}
					} else {
						option.selected = selectedIndexes.contains(i);
					}
					option.viewType = TYPE_TIME;
					option.text = mode.options.get(i);
					subItems.add(option);
				}
			} else {
				// A mode with no options shows its subtitle in one full-width row instead.
				RepeatItem none = new RepeatItem();
				none.viewType = TYPE_NONE;
				none.text = mode.subtitle;
				subItems.add(none);
			}
			if (!isInit) {
				// On a tab switch everything after the header is dropped before the new rows are
				// appended; on init items already holds only the header.
				items.subList(1, items.size()).clear();
			}
			// The arrow shows when there are more than seven options, e.g. twelve months but not
			// seven weekdays.
			downArrow.setVisibility(subItems.size() > 7 ? View.VISIBLE : View.GONE);
			items.addAll(subItems);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyCallback() {//通知回调选择内容
		try {
			if (callback != null) {
				RepeatMode mode = modes.get(selectedMode);
				// The reported mode is the tab position within the current modes list, not a fixed
				// code.
				int type = selectedMode;
				int timeTxt;
				if (mode.type == -1000) {//自定义，传递选中项编码后的值
					timeTxt = encodeSelection(mode);
				} else {
					// Single-select modes report the option index, or 0 when none is selected.
					timeTxt = selectedIndexes.size() > 0 ? selectedIndexes.get(0) : 0;
				}
				callback.onRepeatSelected(type, timeTxt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one character per option in option order, '1' where selected; e.g. weekdays 0 and 2
	 * chosen give "1010000" before conversion.
	 */
	private int encodeSelection(RepeatMode mode) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mode.options.size(); i++) {
			if (selectedIndexes.contains(i)) {
				builder.append("1");
			} else {
				builder.append("0");
			}
		}
		return CommonUtils.binaryStringToInt(builder.toString());
	}

	public void setOnRepeatSelectedListener(OnRepeatSelectedListener listener) {
		this.callback = listener;
	}

	private class RepeatItem {
		public ArrayList<RepeatMode> modes = new ArrayList<>();
		public boolean selected;
		public String text;
		public int viewType = TYPE_MODE;
	}

	private class RepeatMode {
		public String title;
		public String subtitle;
		public ArrayList<String> options = new ArrayList<>();
		int type;
	}

	private class RepeatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private View.OnClickListener modeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The tab index was stored as the view tag in onBindViewHolder.
					int index = (int) v.getTag();
					// Clicking the current tab does nothing; a switch scrolls to the top, rebuilds
					// the rows with no saved selection and reports the new mode at once.
					if (selectedMode != index) {
						layoutManager.scrollToPosition(0);
						selectedMode = index;
						refreshItems(false);
						notifyCallback();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					TimeHolder holder = (TimeHolder) v.getTag();
					// The holder is stored as the view tag so the current adapter position can be
					// read at click time.
					int position = holder.getAdapterPosition();
					if (modes.get(selectedMode).type == -1000) {
						RepeatItem item = items.get(position);
						if (selectedIndexes.contains(position - 1)) {//取消选择
							item.selected = false;
							// Cast to Integer so the list removes the matching value, not the
							// element at that index.
							selectedIndexes.remove((Integer) (position - 1));
						} else {
							item.selected = true;
							selectedIndexes.add(position - 1);
						}
					} else {//单选
						// Tapping the already selected option leaves the state as it is and sends
						// no callback.
						if (selectedIndexes.contains(position - 1)) {
							return;
						}
						// E.g. option 3 selected and position 6 tapped: list position 4 is
						// cleared, position 6 is marked and index 5 is stored.
						int selected = selectedIndexes.remove(0) + 1;//选项下标加1即为列表位置
						items.get(selected).selected = false;
						items.get(position).selected = true;
						selectedIndexes.add(position - 1);
					}
					RepeatAdapter.this.notifyDataSetChanged();
					notifyCallback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			if (viewType == TYPE_MODE) {
				View view = inflater.inflate(R.layout.layout_repeat_mode_item, null);
				holder = new ModeHolder(view);
			} else if (viewType == TYPE_TIME) {
				View view = inflater.inflate(R.layout.layout_repeat_time_item, null);
				holder = new TimeHolder(view);
			} else if (viewType == TYPE_NONE) {
				View view = inflater.inflate(R.layout.layout_repeat_no_item, null);
				holder = new NoItemHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			RepeatItem item = items.get(position);
			if (holder instanceof ModeHolder) {
				ModeHolder modeHolder = (ModeHolder) holder;
				// Listener, tag and colours are reset on every bind because holders are reused;
				// tabs past the mode count stay INVISIBLE so the remaining tabs keep their
				// positions.
				for (int i = 0; i < modeHolder.tabs.length; i++) {
					modeHolder.tabs[i].setOnClickListener(modeClickListener);
					modeHolder.tabs[i].setTag(i);
					if (i < item.modes.size()) {
						modeHolder.tabs[i].setText(item.modes.get(i).title);
						modeHolder.tabs[i].setVisibility(View.VISIBLE);
						if (selectedMode == i) {
							CommonUtils.setRoundBorderBackground(modeHolder.tabs[i], 1, AppConfig.themeColor, AppConfig.themeColor, -1, -1, CommonUtils.dip2px(context, 2.0f));
							modeHolder.tabs[i].setTextColor(AppConfig.themeColor);
						} else {
							CommonUtils.setRoundBorderBackground(modeHolder.tabs[i], 1, context.getResources().getColor(R.color.color_d8d8d8), context.getResources().getColor(R.color.color_d8d8d8), -1, -1, CommonUtils.dip2px(context, 2.0f));
							modeHolder.tabs[i].setTextColor(context.getResources().getColor(R.color.color_999999));
						}
					} else {
						modeHolder.tabs[i].setVisibility(View.INVISIBLE);
						CommonUtils.setRoundBorderBackground(modeHolder.tabs[i], 1, context.getResources().getColor(R.color.color_d8d8d8), context.getResources().getColor(R.color.color_d8d8d8), -1, -1, CommonUtils.dip2px(context, 2.0f));
						modeHolder.tabs[i].setTextColor(context.getResources().getColor(R.color.color_999999));
					}
				}
			} else if (holder instanceof TimeHolder) {
				TimeHolder timeHolder = (TimeHolder) holder;
				timeHolder.textView.setText(item.text);
				timeHolder.textView.setTag(timeHolder);
				timeHolder.textView.setOnClickListener(itemClickListener);
				if (item.selected) {
					CommonUtils.setRoundBorderBackground(timeHolder.textView, 1, AppConfig.themeColor, AppConfig.themeColor, -1, -1, CommonUtils.dip2px(context, 2.0f));
					timeHolder.textView.setTextColor(AppConfig.themeColor);
				} else {
					CommonUtils.setRoundBorderBackground(timeHolder.textView, 1, context.getResources().getColor(R.color.color_d8d8d8), context.getResources().getColor(R.color.color_d8d8d8), -1, -1, CommonUtils.dip2px(context, 2.0f));
					timeHolder.textView.setTextColor(context.getResources().getColor(R.color.color_999999));
				}
			} else if (holder instanceof NoItemHolder) {
				NoItemHolder noItemHolder = (NoItemHolder) holder;
				noItemHolder.textView.setTextColor(AppConfig.themeColor);
				noItemHolder.textView.setText(item.text);
			}
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).viewType;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private class NoItemHolder extends RecyclerView.ViewHolder {
			public TextView textView;

			public NoItemHolder(View itemView) {
				super(itemView);
				textView = (TextView) itemView.findViewById(R.id.tv_title);
			}
		}

		private class TimeHolder extends RecyclerView.ViewHolder {
			public TextView textView;

			public TimeHolder(View itemView) {
				super(itemView);
				textView = (TextView) itemView.findViewById(R.id.tv_title);
			}
		}

		private class ModeHolder extends RecyclerView.ViewHolder {
			public View itemView;
			/**
			 * Six slots, matching the six modes in buildAllModes.
			 */
			public TextView[] tabs = new TextView[6];

			public ModeHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				tabs[0] = (TextView) this.itemView.findViewById(R.id.tv_0);
				tabs[1] = (TextView) this.itemView.findViewById(R.id.tv_1);
				tabs[2] = (TextView) this.itemView.findViewById(R.id.tv_2);
				tabs[3] = (TextView) this.itemView.findViewById(R.id.tv_3);
				tabs[4] = (TextView) this.itemView.findViewById(R.id.tv_4);
				tabs[5] = (TextView) this.itemView.findViewById(R.id.tv_5);
			}
		}
	}

	/**
	 * value is an option index for single-select modes, or the encoded weekday selection for the
	 * custom mode.
	 */
	public interface OnRepeatSelectedListener {
		void onRepeatSelected(int mode, int value);
	}
}
