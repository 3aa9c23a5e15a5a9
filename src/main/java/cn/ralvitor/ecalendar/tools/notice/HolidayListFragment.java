/*
 * Shows the national holidays in a list. onCreate loads them from HolidayManager and inflates the
 * view once; onCreateView returns that same view, detaching it from any earlier parent first. When
 * the list is null or empty an empty-state layout replaces the list; otherwise the inner adapter
 * draws one row per holiday with an optional year header, date, weekday, name, vacation, total
 * days and adjustment text.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.BaseFragment2;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.refactoring.gson.bean.NationalHolidayBean;

import java.util.ArrayList;

/**
 * 假期列表
 */
public class HolidayListFragment extends BaseFragment2 {

	private ArrayList<NationalHolidayBean> holidays = new ArrayList<NationalHolidayBean>();
	
    private LinearLayout emptyLayout;
    private ListView listView;
	
	private View rootView;
	
	public static HolidayListFragment newInstance() {
		return new HolidayListFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading comes first because initView chooses between the list and the empty layout from
		// holidays.
		loadHolidays();
		initView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 视图已有父视图时先移除，避免被重复添加
		if (rootView != null) {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		// Returns the view built in onCreate instead of inflating a new one, so the same list is
		// shown each time the view is recreated.
		return rootView;
	}
	
	private void loadHolidays() {
		// Replaces the initial empty list and may yield null, which initView treats as empty.
		holidays = HolidayManager.getNationalHolidays(getActivity());
	}
	
	private void initView() {
		// Uses getActivity(), so onCreate relies on the fragment already being attached.
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_holiday_list, null);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_empty);
        listView = (ListView) rootView.findViewById(R.id.listview);
        // No adapter is set in the empty case, so getCount never runs on a null list.
        if(holidays == null || holidays.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
	        HolidayAdapter adapter = new HolidayAdapter();
	        listView.setAdapter(adapter);
        }
	}
	
	class HolidayAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return holidays.size();
		}

		@Override
		public Object getItem(int position) {
			return holidays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One holder field shared by all getView calls and reassigned on each, from the new row or
		 * the recycled row's tag.
		 */
		private HolidayViewHolder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.fragment_holiday_item, null);
				holder = new HolidayViewHolder();
				holder.headLayout = (LinearLayout) convertView.findViewById(R.id.ll_head);
				holder.yearView = (TextView) convertView.findViewById(R.id.tv_head_year);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.weekdayView = (TextView) convertView.findViewById(R.id.tv_weekday);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.vacationView = (TextView) convertView.findViewById(R.id.tv_fangjia);
				holder.totalDaysView = (TextView) convertView.findViewById(R.id.tv_total_days);
				holder.adjustView = (TextView) convertView.findViewById(R.id.tv_tiaoxiu);
				convertView.setTag(holder);
			} else {
				holder = (HolidayViewHolder) convertView.getTag();
			}
			NationalHolidayBean item = (NationalHolidayBean) getItem(position);
			// The year header shows only for items whose ifInSameYear is false; both branches set
			// visibility because a recycled row keeps its previous state.
			if(item.ifInSameYear){
				holder.headLayout.setVisibility(View.GONE);
			}else{
				holder.headLayout.setVisibility(View.VISIBLE);
				holder.yearView.setText(item.y + getString(R.string.str_year));
			}
			holder.dateView.setText(item.dateStr);
			holder.weekdayView.setText(item.weekStr);
			holder.nameView.setText(item.name);
			// An empty or null fangjiaStr shows "无" (none) instead of hiding the line.
			if(TextUtils.isEmpty(item.fangjiaStr)){
				holder.vacationView.setText("假期：无");
			}else{
				holder.vacationView.setText("假期：" + item.fangjiaStr);
			}
			// A totalDays of 0 hides the counter; 7 would show "共7天".
			if(item.totalDays == 0){
				holder.totalDaysView.setVisibility(View.GONE);
			}else{
				holder.totalDaysView.setVisibility(View.VISIBLE);
				holder.totalDaysView.setText("共" + item.totalDays + "天");
			}
			// The adjustment line is hidden when tiaoxiuStr is empty and shown with its prefix
			// otherwise.
			if(TextUtils.isEmpty(item.tiaoxiuStr)){
				holder.adjustView.setVisibility(View.GONE);
			}else{
				holder.adjustView.setVisibility(View.VISIBLE);
				holder.adjustView.setText("调休：" + item.tiaoxiuStr);
			}

			return convertView;
		}

		class HolidayViewHolder {
			LinearLayout headLayout;
			TextView yearView; // 年
			TextView dateView; // 日期
			TextView weekdayView; // 周几
			TextView nameView; // 节假日名称
			TextView vacationView; // 假期
			TextView totalDaysView; // 共xx天
			TextView adjustView; // 调休
		}
	}
	
}
