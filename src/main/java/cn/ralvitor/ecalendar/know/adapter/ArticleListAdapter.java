/*
 * Backs a list view with ArticleBean rows, each drawn by a KnowSearchItemView that is created once
 * per row view and then reused through the view's tag. setArticles only swaps the list reference,
 * so the caller has to call notifyDataSetChanged afterwards for the list to redraw.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter{
	private ArrayList<ArticleBean> articles = new ArrayList<ArticleBean>();
	
	private Activity activity;
	public ArticleListAdapter(Activity activity){
		this.activity = activity;
	}
	
	public void setArticles(ArrayList<ArticleBean> list){
		this.articles = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		return null != articles ? articles.size() : 0;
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
		// A position at or past the count gets no view at all.
		if(position >= getCount()){
			return null;
		}
		KnowSearchItemView holder = null;
		// Only a recycled view that carries a tag is reused; otherwise a new holder is built and
		// stored in the new view's tag, so the next recycle finds it.
		if (null != convertView && convertView.getTag() != null) {
			holder = (KnowSearchItemView) convertView.getTag();
		} else {
			holder = new KnowSearchItemView(activity);
			convertView = holder.getView();
			convertView.setTag(holder);
		}
		ArticleBean bean = articles.get(position);
		// The total size is passed along with the position so the item can tell where it sits in
		// the list.
		holder.bind(bean, position, articles.size());
		return convertView;
	}

}
