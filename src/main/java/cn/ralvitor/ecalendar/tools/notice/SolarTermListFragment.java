/*
 * Shows the solar terms three per row. onCreate loads them from CalendarRepository, marks the
 * first term later than the start of today, splits the list into groups of three, and inflates a
 * list with an 8dp header and the adapter; onCreateView returns that same view, detaching it from
 * any earlier parent. The adapter fills the three cells of each group, showing the marked term's
 * date in orange and opening ItemActionHandler when a cell is tapped.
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
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.BaseFragment2;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 24节气
 */
public class SolarTermListFragment extends BaseFragment2 {

	private ArrayList<SolarTermGroup> groups = new ArrayList<SolarTermGroup>();
	private ListView listView;
	
	private View rootView;
	
	public static SolarTermListFragment newInstance() {
		return new SolarTermListFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// 视图已有父视图时先移除，避免被重复添加
		if (rootView != null) {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		// Returns the view built in onCreate instead of inflating a new one.
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Groups must exist before initView builds the adapter over them.
		loadGroups();
		initView();
	}

	private void initView() {
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_jieqi_list, null);
		listView = (ListView) rootView.findViewById(R.id.listView);
		TextView headView = new TextView(getActivity());
		headView.setHeight(CommonUtils.dip2px(getActivity(), 8));//加个头部偏移
		listView.addHeaderView(headView);
		SolarTermAdapter adapter = new SolarTermAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * 加载分组
	 */
	private void loadGroups(){
		ArrayList<CalendarEvent> items = CalendarRepository.getSolarTermList();
		SolarTermGroup group = new SolarTermGroup();
		// Today at 00:00:01; a term later today, say at 10:00, still counts as later and is
		// marked.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 1);
		long todayTimeMillis = c.getTimeInMillis();
		boolean isFirst = false;
		for (int i = 0; i < items.size(); i++) {
			if(!isFirst){
				CalendarEvent event = items.get(i);
				// Calendar months are zero-based, hence smonth - 1.
				c.set(event.syear, event.smonth - 1, event.sdate, event.shour, event.sminute);
				if(c.getTimeInMillis() > todayTimeMillis){//找到第一个下个节气，特殊标识
					isFirst = true;
					// Only the first later term gets data "1"; isFirst stops any further checks,
					// and the adapter colors by whether data is empty.
					event.data = "1";//用有无值作为标识
				}
			}
			group.items.add(items.get(i));
			// A group is closed at indexes 2, 5, 8 and so on, so 24 terms give 8 groups; a last
			// group with fewer than three items is never added.
			if(i % 3 == 2){
				groups.add(group);
				group = new SolarTermGroup();
			}
		}
	}
	
	class SolarTermAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Returns 0 when groups is null.
			return groups == null ? 0 : groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private SolarTermViewHolder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_jieqi_item, null);
				holder = new SolarTermViewHolder();
				holder.headLayouts[0] = (LinearLayout) convertView.findViewById(R.id.ll_item0);
				holder.headLayouts[1] = (LinearLayout) convertView.findViewById(R.id.ll_item1);
				holder.headLayouts[2] = (LinearLayout) convertView.findViewById(R.id.ll_item2);
				holder.nameViews[0] = (TextView) convertView.findViewById(R.id.tv_name0);
				holder.nameViews[1] = (TextView) convertView.findViewById(R.id.tv_name1);
				holder.nameViews[2] = (TextView) convertView.findViewById(R.id.tv_name2);
				holder.dateViews[0] = (TextView) convertView.findViewById(R.id.tv_date0);
				holder.dateViews[1] = (TextView) convertView.findViewById(R.id.tv_date1);
				holder.dateViews[2] = (TextView) convertView.findViewById(R.id.tv_date2);
				convertView.setTag(holder);
			} else {
				holder = (SolarTermViewHolder) convertView.getTag();
			}
			SolarTermGroup item = (SolarTermGroup) getItem(position);
			
			// Each added group holds three items, matching the three-slot arrays in the holder.
			for (int i = 0; i < item.items.size(); i++) {
				final CalendarEvent event = item.items.get(i);
				// The listener is set again on every bind, so a recycled row opens its current
				// event.
				holder.headLayouts[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ItemActionHandler ah = new ItemActionHandler(getActivity());
						ah.onItemClick(event);
					}
				});
				holder.nameViews[i].setText(event.title);
				// Both colors are set explicitly because a recycled cell keeps the color from its
				// previous term.
				if(!TextUtils.isEmpty(event.data)){
					holder.dateViews[i].setTextColor(getResources().getColor(R.color.color_ff8600));
				}else{
					holder.dateViews[i].setTextColor(getResources().getColor(R.color.color_7f7f7f));
				}
				// Month and day are padded to two digits, so month 3 shows as "03", each followed
				// by its unit string.
				holder.dateViews[i].setText(event.syear + getString(R.string.str_year) + CommonUtils.formatTwoDigits(event.smonth) + getString(R.string.str_month) + CommonUtils.formatTwoDigits(event.sdate) + getString(R.string.str_day));
			}

			return convertView;
		}


		class SolarTermViewHolder {
			LinearLayout[] headLayouts = new LinearLayout[3];
			TextView[] nameViews = new TextView[3];
			TextView[] dateViews = new TextView[3];
		}
	}
	
	/**
	 * 24节气的分组，每行代表3个节气
	 */
	class SolarTermGroup{
		/**
		 * Filled with exactly three terms by loadGroups before the group is added.
		 */
		public ArrayList<CalendarEvent> items = new ArrayList<CalendarEvent>();
	}
	
}
