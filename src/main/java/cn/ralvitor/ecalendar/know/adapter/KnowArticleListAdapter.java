/*
 * Feeds a list of ArticleBean items to a ListView. Each row is a KnowArticleItemView bound with
 * the article, its position, the list size, a fixed JSON extra string and the favorite state read
 * from KnowDataManager. setArticles swaps the list by reference and does not notify, so a caller
 * refreshes the adapter itself.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.know.KnowDataManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答 文章列表 adapter
 */
public class KnowArticleListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<ArticleBean> articles = new ArrayList<>();
	private JSONObject extraJson = new JSONObject();
	private KnowDataManager favoriteManager;

	public KnowArticleListAdapter(Activity activity) {
		this.activity = activity;
		try {
			// extraJson holds only section_id -1. It is serialized again on every getView call and
			// passed to each row.
			extraJson.put("section_id", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		favoriteManager = KnowDataManager.getInstance(activity);
	}

	public void setArticles(ArrayList<ArticleBean> beans) {
		this.articles = beans;
	}

	@Override
	public int getCount() {
		// A null list passed to setArticles counts as an empty list.
		return articles != null ? articles.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (position >= getCount()) {
			return null;
		}
		KnowArticleItemView view;
		// A convertView without a tag was not built here, so a new item view is created for it.
		// Otherwise the KnowArticleItemView stored in the tag is reused and rebound.
		if (convertView == null || convertView.getTag() == null) {
			view = new KnowArticleItemView(activity, 3);
			convertView = view.getItemView();
			convertView.setTag(view);
		}else {
			view = (KnowArticleItemView)convertView.getTag();
		}
		ArticleBean bean = articles.get(position);
		// The article counts as a favorite only when the manager reports state 1 for its id. Any
		// other value means not a favorite.
		boolean isFavorite = favoriteManager.getFavoriteState(bean.id) == 1;
		view.bindArticle(bean, position, articles.size(), extraJson.toString(), 0,isFavorite);
		// The view is shown only when can_comment equals 1.
		view.setTongjiVisible(bean.can_comment == 1);
		return convertView;
	}
}
