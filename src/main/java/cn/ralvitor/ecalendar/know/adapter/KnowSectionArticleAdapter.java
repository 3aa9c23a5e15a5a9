/*
 * Feeds a section's articles to a list as KnowArticleItemView rows, with listType and entryPos
 * supplied by the constructor. The constructor stores section_id in a JSONObject, which is turned
 * into a string on each bind and passed as the extra event params. setArticles swaps the list
 * without notifying. A null list is read as empty, and positions past the end get no view.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百科课程文章列表适配器
 */
public class KnowSectionArticleAdapter extends BaseAdapter {
    private ArrayList<ArticleBean> articles;
    private Activity activity;
    private JSONObject sectionParams;
    private int listType;
    private int entryPos;

    public KnowSectionArticleAdapter(Activity activity, long id, int listType, int pos) {
        articles = new ArrayList<ArticleBean>();
        sectionParams = new JSONObject();
        this.activity = activity;
        this.listType = listType;
        this.entryPos = pos;

        try {
            // If put fails, the object stays empty and "{}" is sent.
            sectionParams.put("section_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setArticles(ArrayList<ArticleBean> articles) {
        this.articles = articles;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so setArticles(null) empties the list instead of
        // failing here.
        return articles != null ? articles.size() : 0;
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
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A position at or beyond the count returns null instead of reading past the list.
        if (pos >= getCount()) {
            return null;
        }
        KnowArticleItemView itemView;
        // A recycled view without a KnowArticleItemView tag gets a new row rather than a cast.
        if (convertView == null || convertView.getTag() == null) {
            itemView = new KnowArticleItemView(activity, listType);
            convertView = itemView.getItemView();
            convertView.setTag(itemView);
        } else {
            itemView = (KnowArticleItemView) convertView.getTag();
        }
        // entryPos matters only for listType 4 and 5, where it becomes the middle part of the
        // position string.
        itemView.bindArticle(articles.get(pos), pos, articles.size(), sectionParams.toString(), entryPos);
        return convertView;
    }
}
