/*
 * Shows a single "today hot" article under a section title. The constructor fills a section JSON
 * with section_id -5 before inflating, and every bound article reuses that JSON. Each bindTodayHot
 * call replaces the content with a fresh KnowArticleItemView bound as item 0 of 1. A null bean or
 * a null article hides the root instead.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowTodayHotBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 今日热门
 *
 */
public class TodayHotHolder {
	private Activity activity;
	private LinearLayout layout;
	private LinearLayout rootView;
	private TextView titleView;
	private LinearLayout contentView;
	/**
	 * Built once in the constructor; if put fails it stays an empty object, and bindArticle
	 * receives "{}".
	 */
	private JSONObject sectionJson = new JSONObject();
	
	public TodayHotHolder(Activity activity){
		this.activity = activity;
		try {
			sectionJson.put("section_id", -5);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initView();
	}
	
	private void initView(){
		layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.view_know_today_hot,null);
		titleView = (TextView) layout.findViewById(R.id.text_section_name);
		rootView = (LinearLayout) layout.findViewById(R.id.ll_root);
		contentView = (LinearLayout) layout.findViewById(R.id.ll_content);
	}
	
	public View getLayout(){
		return layout;
	}

	public void bindTodayHot(KnowTodayHotBean todayHot){
		if(null != todayHot && null != todayHot.article){
			rootView.setVisibility(View.VISIBLE);
			// An empty name keeps the title text already in the layout.
			if(!TextUtils.isEmpty(todayHot.name)){
				titleView.setText(todayHot.name);
			}
			// Cleared first so that binding again does not stack a second article under the first.
			contentView.removeAllViews();
			KnowArticleItemView holder = new KnowArticleItemView(activity, 7);
			holder.bindArticle(todayHot.article, 0, 1, sectionJson.toString());
			contentView.addView(holder.getItemView());
		} else {
			rootView.setVisibility(View.GONE);
		}
	}
}
