/*
 * Shows one reminder ExtraEvent as a list row. The constructor inflates the row and caches its
 * views, and bindItem fills them from date fields already computed on the event (solar date, next
 * date, daysLeft, dateText). A tap copies the next occurrence into the event's selected date and
 * passes the event to ItemActionHandler; a long press shows its options. The holder keeps the last
 * bound event, so bindItem must come before any click.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;

public class FestivalNoticeHolder implements View.OnClickListener, View.OnLongClickListener {
	private Activity activity;
	private ExtraEvent item;
	private View rootView;
	private TextView dateView;
	private TextView monthView;
	private TextView nameView;
	private TextView flagView;
	private TextView nextTimeView;
	private TextView detailDateView;
	private ImageView lineView;
	
	public FestivalNoticeHolder(Activity activity) {
		this.activity = activity;
		// The asset font is loaded on every construction and applied only to the countdown view.
		Typeface typeFace = Typeface.createFromAsset(this.activity.getAssets(), "etouch_cg.ttf");
		LayoutInflater inflater = this.activity.getLayoutInflater();
		this.rootView = inflater.inflate(R.layout.notice_festival_item, null);
		this.dateView = (TextView)rootView.findViewById(R.id.tv_date);
		this.monthView = (TextView)rootView.findViewById(R.id.tv_month);
		this.nameView = (TextView)rootView.findViewById(R.id.tv_name);
		this.flagView = (TextView)rootView.findViewById(R.id.tv_flag);
		this.nextTimeView = (TextView)rootView.findViewById(R.id.tv_next_time);
		this.nextTimeView.setTypeface(typeFace);
		this.detailDateView = (TextView)rootView.findViewById(R.id.tv_detail_date);
		this.lineView = (ImageView)rootView.findViewById(R.id.image_line);
		rootView.setOnClickListener(this);
		rootView.setOnLongClickListener(this);
	}
	
	public View getView() {
		return rootView;
	}
	
	public void bindItem(ExtraEvent item, boolean showLine, int position) {
		this.item = item;
		dateView.setText(CommonUtils.formatTwoDigits(item.gongliDate));
		monthView.setText(CommonUtils.formatTwoDigits(item.gongliMonth)+activity.getString(R.string.str_month));
		detailDateView.setText(new StringBuilder().append(item.dateText).append("  ").append(CommonUtils.formatDate(activity, item.nextYear, item.nextMonth, item.nextDate, item.isNormal == 1)).toString());
		// A showLine of true hides the divider and false shows it.
		lineView.setVisibility(showLine?View.GONE:View.VISIBLE);
		
		// Names use gray4 when daysLeft is negative or the event is marked expired, and gray5
		// otherwise.
		if (item.daysLeft >= 0) {
			if (item.isExpired) {
				nameView.setTextColor(activity.getResources().getColor(R.color.gray4));
			}else {
				nameView.setTextColor(activity.getResources().getColor(R.color.gray5));
			}
		}else {
			nameView.setTextColor(activity.getResources().getColor(R.color.gray4));
		}
		String flagStr = "";
		// For sub-categories 1003 and 1004 with a known start year, the flag is an age text from
		// the year difference; e.g. a next year 35 after syear passes 35. Sub-category 5019 gets a
		// fixed label, and any other sub-category gets an empty flag.
		if (item.subCatId == 1003) {
			if (item.syear > 0) {
				flagStr = CommonUtils.getAgeText(item.nextYear - item.syear, item.subCatId);
			}
		}else if (item.subCatId == 1004) {
			if (item.syear > 0) {
				flagStr = CommonUtils.getAgeText(item.nextYear - item.syear, item.subCatId);
			}
		}else if (item.subCatId == 5019)
			flagStr = "起飞";
		// An empty title falls back to the category name, which fillItemDates sets from the
		// sub-category.
		if (!TextUtils.isEmpty(item.title)) {
			nameView.setText(item.title);
		}else {
			nameView.setText(item.categoryName);
		}
		flagView.setText(flagStr);
		// 0 and 1 use the today and tomorrow strings, larger counts append the day unit, and
		// negative counts show the absolute value with the tianqian string; e.g. -3 shows 3
		// followed by that string.
		if (item.daysLeft == 0) {
			nextTimeView.setText(R.string.today);
		}else if (item.daysLeft == 1) {
			nextTimeView.setText(R.string.tomorrow);
		}else if (item.daysLeft > 0) {
			nextTimeView.setText(item.daysLeft+activity.getString(R.string.day));
		}else if (item.daysLeft < 0) {
			nextTimeView.setText(Math.abs(item.daysLeft)+activity.getString(R.string.tianqian));
		}
	}
	
	@Override
	public void onClick(View v) {
		// The next occurrence is copied into the selected date so the handler works on that
		// occurrence.
		item.selectedYear = item.nextYear;
		item.selectedMonth = item.nextMonth;
		item.selectedDate = item.nextDate;
		new ItemActionHandler(activity).onItemClick(item);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click follows it.
		new ItemActionHandler(activity).showOptions(item, null, "");
		return true;
	}

}
