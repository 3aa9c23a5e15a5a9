/*
 * Shows a module's articles as a three-column grid inside a titled block, with a more link that
 * opens KnowArtsListActivity when there is more than one page. initViews sets up the grid once: a
 * non-scrolling GridLayoutManager, a left offset that grows with each column, and a 1px line drawn
 * under each child. bindData creates a new KnowTopicRcmdAdapter on every call, with the module's
 * cat_id and tongji_index. A module without articles hides the content layout.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.know.home.KnowArtsListActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * 百科 知识专辑 相关推荐列表
 */
public class KnowTopicRcmdView implements View.OnClickListener {
    private Activity activity;
    private View rootView;

    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView moreView;
    private RecyclerView recyclerView;
    /**
     * Set only by a bindData call that has articles, and checked by onClick before opening the
     * full list.
     */
    private ArticleModuleBean module = null;

    public KnowTopicRcmdView(Activity context) {
        activity = context;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_topic_rcmd, null);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);

        titleView = (TextView) rootView.findViewById(R.id.text_topic_name);
        moreView = (TextView) rootView.findViewById(R.id.tv_more);
        moreView.setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // canScrollVertically returns false, so the grid never scrolls vertically on its own.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });
        // The over-scroll glow is turned off only when AppConfig.sdkVersion is 9 or higher.
        if (AppConfig.sdkVersion >= 9)
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // The left offset is the column index times 5dp: column 0 gets none, column 1 gets
                // 5dp and column 2 gets 10dp. Top, right and bottom stay 0.
                outRect.set(pos % 3 * CommonUtils.dip2px(activity, 5), 0, 0, 0);
            }
        });
        // The divider drawable is created once here and reused on every draw pass.
        final Drawable deviderDrawable = new ColorDrawable(activity.getResources().getColor(R.color.color_f3f3f3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Each line spans the grid's width inside its padding, not just the width of the
                // child.
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line sits just below the child's bottom margin and follows its
                    // translationY, so it moves with animating children. It is 1px tall.
                    int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
                    int bottom = top + 1;

                    deviderDrawable.setBounds(left, top, right, bottom);
                    deviderDrawable.draw(c);
                }
            }
        });
    }

    /**
     * Returns the same view as getView.
     */
    public View getRootView() {
        return getView();
    }

    public View getView() {
        return rootView;
    }

    public void bindData(ArticleModuleBean module) {
        if (module != null && module.arts != null && module.arts.content != null && module.arts.content.size() > 0) {
            this.module = module;
            contentLayout.setVisibility(View.VISIBLE);
            // An empty name keeps the title from an earlier bind.
            if (!TextUtils.isEmpty(module.name)) {
                titleView.setText(module.name);
            }
            if (module.arts.total_page > 1) {
                moreView.setVisibility(View.VISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

            // A new adapter is set on each bind, replacing the previous one instead of updating
            // it.
            KnowTopicRcmdAdapter adapter = new KnowTopicRcmdAdapter(activity, module.cat_id, module.tongji_index);
            adapter.setArticles(module.arts.content);
            recyclerView.setAdapter(adapter);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override public void onClick(View v) {
        // Uses the same more-than-one-page test as bindData before logging the click and opening
        // the full list for this category.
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
