/*
 * Binds one search-result row. It shows an optional section header chosen by search_head_type,
 * followed by a newly built KnowArticleItemView for the article. A null bean hides the whole row.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;

/**
 * 知识库搜索列表item
 */
public class KnowSearchItemView {
	private Activity activity;
	private LinearLayout rootView,sectionLayout,contentLayout;
	private TextView sectionName;
	private ImageView imageLine;

	public KnowSearchItemView(Activity activity) {
		this.activity = activity;
		initViews();
	}

	private void initViews() {
		rootView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.view_know_search_item, null);
		sectionName = (TextView)rootView.findViewById(R.id.text_section_name);
		sectionLayout = (LinearLayout)rootView.findViewById(R.id.ll_section);
		contentLayout = (LinearLayout)rootView.findViewById(R.id.ll_content);
		imageLine = (ImageView)rootView.findViewById(R.id.image_line);
	}

	public View getView() {
		return rootView;
	}

	public void bind(ArticleBean bean, int pos, int sectionId) {
		if (bean != null) {
			rootView.setVisibility(View.VISIBLE);
			// Type 1 shows the header without the divider line, type 2 shows the header with the
			// line, and any other value hides the header.
			if (bean.search_head_type == 1) {
				sectionLayout.setVisibility(View.VISIBLE);
				imageLine.setVisibility(View.GONE);
				sectionName.setText("没有搜索到课程，小鲤为您推荐一些");
			} else if (bean.search_head_type == 2) {
				sectionLayout.setVisibility(View.VISIBLE);
				imageLine.setVisibility(View.VISIBLE);
				sectionName.setText("猜你喜欢");
			} else {
				sectionLayout.setVisibility(View.GONE);
			}
			// The old item view is removed and a new KnowArticleItemView is built on every bind,
			// so contentLayout holds exactly one and no article view is reused.
			contentLayout.removeAllViews();
			KnowArticleItemView itemView = new KnowArticleItemView(activity, 6);
			itemView.setContentInfo("", bean.topic_id);
			// Passes the caller's sectionId and an empty extra string. setContentInfo above has
			// already set the topic id.
			itemView.bindArticle(bean, pos, sectionId, "");
			contentLayout.addView(itemView.getItemView());
		}else {
			rootView.setVisibility(View.GONE);
		}
	}
}
