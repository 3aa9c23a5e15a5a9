/*
 * Renders one article module as a title, an optional "more" link and a stack of title rows. The
 * stack is rebuilt from scratch on each bindModule call. bindModule keeps the module in a field,
 * and the "more" click handler reads that field to open the full article list. Each row is an
 * ETADLayout that reports its click and then opens a topic or class detail screen, depending on
 * the article's level_type.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleContentBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.know.home.KnowArtsListActivity;
import cn.ralvitor.ecalendar.know.home.KnowClassDetailActivity;
import cn.ralvitor.ecalendar.know.home.KnowTopicDetailsActivity;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标题列表控件
 *
 */
public class TitleListHolder implements View.OnClickListener {
	private Activity activity;
	private View rootView;
	private LinearLayout contentView;
	//名称
	private TextView topicNameView;
	//更多
	private TextView moreView;
	//文章列表
	private LinearLayout titleListView;
	/**
	 * The last module that had articles; onClick reads it, so "more" does nothing until a
	 * non-empty module has been bound.
	 */
	private ArticleModuleBean module;
	
	public TitleListHolder(Activity activity){
		this.activity = activity;
		initView();
	}
	
	private void initView(){
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_title_list, null);
		contentView = (LinearLayout) rootView.findViewById(R.id.ll_content);
		topicNameView = (TextView) rootView.findViewById(R.id.text_topic_name);
		moreView = (TextView) rootView.findViewById(R.id.tv_more);
		moreView.setOnClickListener(this);
		titleListView = (LinearLayout) rootView.findViewById(R.id.ll_title_list);
	}
	
	public View getView(){
		return rootView;
	}
	
	public void bindModule(ArticleModuleBean moduleBean){
		// A null module, missing arts or an empty content list hides the whole content area
		// instead of drawing an empty frame.
		if(null != moduleBean && null != moduleBean.arts && null != moduleBean.arts.content && moduleBean.arts.content.size() > 0){
			this.module = moduleBean;
			contentView.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(moduleBean.name)){
				topicNameView.setText(moduleBean.name);
			}
			// "More" appears only when the module spans several pages: total_page 1 hides it,
			// total_page 2 shows it.
			if(moduleBean.arts.total_page > 1){
				moreView.setVisibility(View.VISIBLE);
			} else {
				moreView.setVisibility(View.GONE);
			}
			
			// The holder can be rebound, so old rows are dropped before new ones are added.
			titleListView.removeAllViews();
			
			// Every row shares one JSON string {"section_id": cat_id}; if building it fails, the
			// rows get an empty string.
			String obj = "";
			JSONObject secObj = new JSONObject();
			try {
				secObj.put("section_id", moduleBean.cat_id);
				obj = secObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int i = 0; i < moduleBean.arts.content.size(); i++){
				final ArticleBean ab = moduleBean.arts.content.get(i);
				View view = LayoutInflater.from(activity).inflate(R.layout.view_know_title_item, null);
				ETADLayout llTitle = (ETADLayout) view.findViewById(R.id.et_layout);
				llTitle.setAdInfo((int)ab.id, 27, 0);
				llTitle.setAdInfo((int) ab.id, 27, 0);
				String contentModel = "";
				if(ab.content_model != null) {
					contentModel = ab.content_model.toString();
				}
				llTitle.setPosInfo(contentModel, -1 +"." + 3 +"." + moduleBean.tongji_index + "." + (i + 1), obj);
				// The ArticleBean is kept in the tag so the click handler can read it back from
				// the clicked view.
				llTitle.setTag(ab);
				llTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ETADLayout titleLayout = (ETADLayout) v;
						titleLayout.reportClick();
						ArticleBean bean = (ArticleBean) titleLayout.getTag();
						
						if(null != bean){
							// level_type 0 opens topic details with item_id, and 1 opens class
							// details with item_id and cat_id. Any other value only reports the
							// click.
							if(bean.level_type == 0){
								//跳到专题详情
								Intent intent = new Intent(activity,KnowTopicDetailsActivity.class);
								intent.putExtra("item_id",bean.id);
								activity.startActivity(intent);
								
							} else if (bean.level_type == 1){
								Intent intent = new Intent(activity, KnowClassDetailActivity.class);
								intent.putExtra("item_id", bean.id);
								intent.putExtra("cat_id", bean.cat_id);
								activity.startActivity(intent);
							}
						}
					}
				});
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_section_type);
				// section_type 1 shows the listen icon and 2 the video icon; every other value
				// falls back to the read icon.
				if(ab.section_type == 1){
					imageView.setImageResource(R.drawable.icon_listen_h);
				} else if( ab.section_type == 2){
					imageView.setImageResource(R.drawable.icon_video_h);
				} else {
					imageView.setImageResource(R.drawable.icon_read_h);
				}
				
				TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
				ArticleContentBean content = ab.content;
				// A missing content or title shows an empty row text; a present title is trimmed.
				tvTitle.setText(null != content && null != content.title ?content.title.trim() : "");
				titleListView.addView(view);
			}
		} else {
			contentView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The click is checked against the module again, since onClick can fire before any module
		// with several pages has been bound.
		if(v == moreView && null != module && module.arts != null && module.arts.total_page > 1){
			StatisticsUtils.reportEvent("click", -103, 27, 0, "", "");
			Intent intent = new Intent(activity,KnowArtsListActivity.class);
			intent.putExtra("cat_id", module.cat_id);
			intent.putExtra("cat_name", module.name);
			intent.putExtra("EXTRA_KNOW_ENTRY_POS", module.tongji_index);
			intent.putExtra("EXTRA_FROM", 4);
			activity.startActivity(intent);
		}
	}
}
