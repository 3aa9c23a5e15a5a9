/*
 * Cells are built in code rather than inflated. Each is a vertical LinearLayout holding a cover
 * image and a title of at most two lines. setArticles swaps in the whole list and redraws the
 * grid. onBindViewHolder fills a cell from the article's content and attaches a click listener.
 * The listener picks the target page from level_type and passes the article id, a category id
 * where needed, and tongjiIndex as extras.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.know.home.KnowClassDetailActivity;
import cn.ralvitor.ecalendar.know.home.KnowTopicDetailsActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

import java.util.ArrayList;

/**
 * The three-column grid of a recommended module on the knowledge home: each cell shows the cover
 * and title of a topic or lesson and opens it (topics, level_type 0, on their topic page; lessons
 * on the lesson page with their category).
 */
public class KnowTopicRcmdAdapter extends RecyclerView.Adapter<KnowTopicRcmdAdapter.CellHolder> {

    private final Activity activity;
    private final long catId;
    private final int tongjiIndex;
    /**
     * Starts empty so getItemCount returns 0 before any setArticles call.
     */
    private ArrayList<ArticleBean> articles = new ArrayList<>();

    public KnowTopicRcmdAdapter(Activity activity, long catId, int tongjiIndex) {
        this.activity = activity;
        this.catId = catId;
        this.tongjiIndex = tongjiIndex;
    }

    public void setArticles(ArrayList<ArticleBean> articles) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null. A
        // non-null list is kept by reference and not copied.
        this.articles = articles != null ? articles : new ArrayList<ArticleBean>();
        notifyDataSetChanged();
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        // 100dp in pixels sets only the cover height, because the cover's width follows the
        // parent. At density 3 that is 300px, so the cover is 300 * 3 / 4 = 225px tall (integer
        // division).
        int width = CommonUtils.dip2px(activity, 100);
        ETNetworkImageView cover = new ETNetworkImageView(activity);
        cell.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 3 / 4));
        TextView title = new TextView(activity);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title takes the full cell width and wraps its height, so two-line titles make that
        // cell taller.
        cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The cell is a direct child of the RecyclerView, so it needs RecyclerView.LayoutParams.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CellHolder(cell, cover, title);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        final ArticleBean article = articles.get(position);
        // Cover and title are only set when the article has content; otherwise this bind leaves
        // them as they are.
        if (article.content != null) {
            holder.cover.loadImage(article.content.cover, -1);
            holder.title.setText(article.content.title);
        }
        // The listener is set again on every bind, so it captures the article now at this position
        // rather than one from an earlier binding of the recycled holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // level_type 0 opens the topic page with the item id only; every other value opens
                // the lesson page, which also gets a category.
                if (article.level_type == 0) {
                    intent = new Intent(activity, KnowTopicDetailsActivity.class);
                    intent.putExtra("item_id", article.id);
                } else {
                    intent = new Intent(activity, KnowClassDetailActivity.class);
                    intent.putExtra("item_id", article.id);
                    // The article's own cat_id wins when positive. For example, cat_id 0 with an
                    // adapter catId of 12 sends 12.
                    intent.putExtra("cat_id", article.cat_id > 0 ? article.cat_id : catId);
                }
                // Both kinds of page receive tongjiIndex under the same key.
                intent.putExtra("EXTRA_KNOW_ENTRY_POS", tongjiIndex);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * The holder keeps the cover and title views it was built with, so binding needs no view
     * lookup.
     */
    static class CellHolder extends RecyclerView.ViewHolder {
        final ETNetworkImageView cover;
        final TextView title;

        CellHolder(View itemView, ETNetworkImageView cover, TextView title) {
            super(itemView);
            this.cover = cover;
            this.title = title;
        }
    }
}
