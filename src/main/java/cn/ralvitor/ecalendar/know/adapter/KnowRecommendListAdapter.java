/*
 * Renders a mixed recommend feed. Each KnowRcmdBaseBean's lineType picks the row kind, and its
 * object field holds that row's data. Type 0 is a zero-height TextView, 1 a today-hot holder, 2 a
 * title list, 3 a section header named by a String, 4 a single article, 5 an articles module and 6
 * a topic recommend. Each kind except the empty row keeps its holder in the view's tag and rebinds
 * it on reuse. lineType must stay within 0 to 6, since ListView expects item view types below
 * getViewTypeCount, which returns 7.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowRcmdBaseBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowTodayHotBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 知识库 发现 推荐首页adapter
 */
public class KnowRecommendListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<KnowRcmdBaseBean> items = new ArrayList<>();
	private String sectionJson = "";
	private int sectionType;

	public KnowRecommendListAdapter(Activity activity) {
		this.activity = activity;
		// Section type 0 is passed to every article item view this adapter creates.
		sectionType = 0;
		try {
			JSONObject object = new JSONObject();
			// sectionJson holds section_id -3 and is passed as the extra string to article rows.
			object.put("section_id", -3);
			sectionJson = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setItems(ArrayList<KnowRcmdBaseBean> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getBean(position);
	}

	public KnowRcmdBaseBean getBean(int position) {
		// Indexes the list directly, so it needs a non-null list and a valid position.
		// getItemViewType has the same requirement.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable across setItems calls.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).lineType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Past the end, the given convertView is returned unchanged, which may be null.
		if (position >= items.size()) {
			return convertView;
		}
		// Any exception during binding, such as an object that does not match its lineType, is
		// printed. The convertView is then returned as it stands at that point.
		try {
			int type = getItemViewType(position);
			KnowRcmdBaseBean bean = items.get(position);
			switch (type) {
				case 0:
					// Reused type-0 views keep their zero height and have nothing to bind.
					if (convertView == null) {
						TextView textView = new TextView(activity);
						textView.setHeight(0);
						convertView = textView;
					}
					break;
				case 1:
					TodayHotHolder hotHolder;
					if (convertView == null || convertView.getTag() == null) {
						hotHolder = new TodayHotHolder(activity);
						convertView = hotHolder.getLayout();
						convertView.setTag(hotHolder);
					}else {
						hotHolder = (TodayHotHolder)convertView.getTag();
					}
					// For type 1, object must be a KnowTodayHotBean, or the cast throws into the
					// catch below.
					hotHolder.bindTodayHot((KnowTodayHotBean) bean.object);
					break;

				case 3:
					SectionHeaderHolder holder;
					if (convertView == null || convertView.getTag() == null) {
						holder = new SectionHeaderHolder(activity);
						convertView = holder.getLayout();
						convertView.setTag(holder);
					}else {
						holder = (SectionHeaderHolder)convertView.getTag();
					}
					holder.setSectionName((String)bean.object);
					break;
				case 2:
					TitleListHolder listHolder;
					if (convertView == null || convertView.getTag() == null) {
						listHolder = new TitleListHolder(activity);
						convertView = listHolder.getView();
						convertView.setTag(listHolder);
					}else {
						listHolder = (TitleListHolder)convertView.getTag();
					}
					listHolder.bindModule((ArticleModuleBean)bean.object);
					break;
				case 5:
					KnowArtsModuleView artsModuleView;
					if (convertView == null || convertView.getTag() == null) {
						artsModuleView = new KnowArtsModuleView(activity);
						convertView = artsModuleView.getRootView();
						convertView.setTag(artsModuleView);
					}else {
						artsModuleView = (KnowArtsModuleView)convertView.getTag();
					}
					artsModuleView.bindData((ArticleModuleBean)bean.object);
					break;
				case 4:
					KnowArticleItemView articleItemView;
					if (convertView == null || convertView.getTag() == null) {
						articleItemView = new KnowArticleItemView(activity, sectionType);
						convertView = articleItemView.getItemView();
						convertView.setTag(articleItemView);
					}else {
						articleItemView = (KnowArticleItemView)convertView.getTag();
					}
					// Uses the four-argument bindArticle with the position, 0 and sectionJson.
					articleItemView.bindArticle((ArticleBean)bean.object, position, 0, sectionJson);
					break;
				case 6:
					KnowTopicRcmdView topicRcmdView;
					if (convertView == null || convertView.getTag() == null) {
						topicRcmdView = new KnowTopicRcmdView(activity);
						convertView = topicRcmdView.getRootView();
						convertView.setTag(topicRcmdView);
					}else {
						topicRcmdView = (KnowTopicRcmdView)convertView.getTag();
					}
					topicRcmdView.bindData((ArticleModuleBean)bean.object);
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
}
