/*
 * Feeds a category's articles to a list as KnowArticleItemView rows with listType 1. The
 * constructor builds a JSON string holding category_id once and passes it as the extra event
 * params on every bind. setArticles only swaps the list reference, so the caller must notify the
 * adapter afterwards. The list must not be null, because getCount reads its size directly.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百科栏目文章/课程列表适配器
 */
public class KnowCategoryArticleAdapter extends BaseAdapter {
    private List<ArticleBean> articles;
    private Activity activity;
    private int listType;
    private String sectionParams;

    public KnowCategoryArticleAdapter(Activity activity, long categoryId) {
        articles = new ArrayList<ArticleBean>();
        this.activity = activity;
        // listType 1 makes each row's position string "-2.cat_id.pos", using the article's own
        // cat_id.
        listType = 1;
        sectionParams = "";
        // If put fails, the params stay an empty string.
        try {
            JSONObject json = new JSONObject();
            json.put("category_id", categoryId);
            sectionParams = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setArticles(List<ArticleBean> articles) {
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return getArticle(position);
    }

    public ArticleBean getArticle(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        KnowArticleItemView itemView;
        // A recycled view without a KnowArticleItemView tag is replaced by a new row rather than
        // cast.
        if (convertView == null || convertView.getTag() == null) {
            itemView = new KnowArticleItemView(activity, listType);
            convertView = itemView.getItemView();
            convertView.setTag(itemView);
        } else {
            itemView = (KnowArticleItemView) convertView.getTag();
        }
        // The entryPos defaults to 0 through the shorter bindArticle overload.
        itemView.bindArticle(articles.get(pos), pos, articles.size(), sectionParams);
        return convertView;
    }
}
