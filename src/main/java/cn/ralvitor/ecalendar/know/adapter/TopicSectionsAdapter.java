/*
 * Adapts a topic's articles into rows, each a KnowArticleItemView built with mode 2 and reused
 * through the convert view's tag. Alongside the rows it keeps a TransSectionsBean listing every
 * article's id and section_type. Before each row is bound, that bean is serialized into the row
 * with current_position set to the row's index.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsDataBean;

import java.util.ArrayList;

import org.json.JSONObject;

public class TopicSectionsAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<ArticleBean> articles = new ArrayList<>();
    private long topicId = -1;
    private TransSectionsBean sectionsBean = new TransSectionsBean();
    private JSONObject extraJson = new JSONObject();

    /**
     * extraJson holds the topic id under "topic_id"; it is built once here, and any failure is
     * ignored.
     */
    public TopicSectionsAdapter(Activity activity, long topicId) {
        this.activity = activity;
        this.topicId = topicId;
        try {
            extraJson.put("topic_id", topicId);
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the caller's list itself and rebuilds the sections, but does not call
     * notifyDataSetChanged.
     */
    public void setArticles(ArrayList<ArticleBean> articles) {
        this.articles = articles;
        buildSections();
    }

    private void buildSections() {
        // Rebuilds only for a non-empty list; null or empty input leaves dataList as it was.
        if (articles != null && articles.size() > 0) {
            sectionsBean.dataList.clear();
            for (int i = 0; i < articles.size(); i++) {
                ArticleBean item = articles.get(i);
                TransSectionsDataBean data = new TransSectionsDataBean(item.id, item.section_type);
                sectionsBean.dataList.add(data);
            }
        }
    }

    public TransSectionsBean getSectionsBean() {
        return sectionsBean;
    }

    @Override
    public int getCount() {
        return articles != null ? articles.size() : 0;
    }

    /**
     * Rows are addressed by position alone: getItem returns null and getItemId returns 0.
     */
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
        KnowArticleItemView acticleView;
        // A position past the end returns null instead of a row.
        if (position >= getCount()) {
            return null;
        }
        if (convertView == null || convertView.getTag() == null) {
            acticleView = new KnowArticleItemView(activity, 2);
            convertView = acticleView.getItemView();
            convertView.setTag(acticleView);
        } else {
            acticleView = (KnowArticleItemView) convertView.getTag();
        }

        ArticleBean article = articles.get(position);
        acticleView.bindArticle(article, position, articles.size(), extraJson.toString());
        try {
            // One bean is shared by all rows and its position is changed just before serializing,
            // so the row at position 3 carries current_position 3 in its JSON.
            sectionsBean.current_position = position;
            acticleView.setContentInfo(TransSectionsBean.toJson(sectionsBean), topicId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return convertView;
    }
}
