/*
 * Shows a titled block of article rows for one ArticleModuleBean, with a "more" link to the full
 * list. bindData rebuilds every row on each call: it creates a new KnowArticleItemView with
 * listType 4 per article and passes module.tongji_index as the entry position. A module without
 * articles hides the content layout. The more link opens KnowArtsListActivity, but only while the
 * bound module reports more than one page.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.know.home.KnowArtsListActivity;

/**
 * 百科 最新活动文章列表 自定义栏目 模块
 */
public class KnowArtsModuleView implements View.OnClickListener {
    private Activity activity;
    private View rootView;

    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView moreView;
    private LinearLayout titleListLayout;
    /**
     * Set only when bindData receives a module with articles. A later empty bind hides the view
     * but keeps this reference.
     */
    private ArticleModuleBean module = null;

    public KnowArtsModuleView(Activity context) {
        activity = context;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_arts_list, null);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);

        titleView = (TextView) rootView.findViewById(R.id.text_topic_name);
        moreView = (TextView) rootView.findViewById(R.id.tv_more);
        moreView.setOnClickListener(this);
        titleListLayout = (LinearLayout) rootView.findViewById(R.id.ll_title_list);

    }

    public View getRootView() {
        return rootView;
    }

    public void bindData(ArticleModuleBean articleModule) {
        // Requires a non-null module, arts and content list with at least one entry. Otherwise the
        // whole block is hidden.
        if (articleModule != null && articleModule.arts != null && articleModule.arts.content != null && articleModule.arts.content.size() > 0) {
            this.module = articleModule;

            contentLayout.setVisibility(View.VISIBLE);
            // An empty name leaves the title from any earlier bind in place.
            if (!TextUtils.isEmpty(module.name)) {
                titleView.setText(module.name);
            }
            if (module.arts.total_page > 1) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

            // Old rows are removed before the new ones are added, so repeated binds do not stack
            // rows. Row views are created fresh each time and are not reused.
            titleListLayout.removeAllViews();
            for (int i = 0; i < module.arts.content.size(); i++) {
                ArticleBean bean = module.arts.content.get(i);
                KnowArticleItemView itemView = new KnowArticleItemView(activity, 4);
                // totalCount is passed as 0, and bindArticle does not read it. tongji_index
                // becomes the entryPos in the "-1.3.entry.pos" position string.
                itemView.bindArticle(bean, i, 0, "", module.tongji_index);
                titleListLayout.addView(itemView.getItemView());
            }
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override public void onClick(View v) {
        // Uses the same more-than-one-page test as bindData, so the link does nothing for a
        // single-page module.
        if (v == moreView && module != null && module.arts != null && module.arts.total_page > 1) {
            StatisticsUtils.logEvent("click", -103, 27, 0, "", "");

            Intent intent = new Intent(activity, KnowArtsListActivity.class);
            intent.putExtra("cat_id", module.cat_id);
            intent.putExtra("cat_name", module.name);
            intent.putExtra("EXTRA_KNOW_ENTRY_POS", module.tongji_index);
            intent.putExtra("EXTRA_FROM", 4);
            activity.startActivity(intent);
        }
    }
}
