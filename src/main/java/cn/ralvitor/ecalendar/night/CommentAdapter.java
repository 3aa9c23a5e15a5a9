/*
 * Holds an ordered list of comment rows and turns each into one of four row kinds for a list view:
 * a hot-comments title (type 0), a new-comments title (type 1), a "more" button (type 2), and
 * comment rows for any other type. The add, insert, remove and clear methods change the list
 * without refreshing it. Callers then call notifyDataSetChanged, which rescans for a type-0 row so
 * the new-comments title can choose its top padding. Comment rows reuse the CommentItemView kept
 * in each row's tag.
 */
package cn.ralvitor.ecalendar.night;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.CommentBean;
import cn.ralvitor.ecalendar.bean.net.CommentType;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.CommentItemView;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
    /**
     * Row order is display order. getItemViewType returns each entry's getType, so every type must
     * lie in 0 to 3 to fit getViewTypeCount.
     */
    private ArrayList<CommentType> items = new ArrayList<>();
    /**
     * True when the list holds a type-0 row; the type-1 branch of getView reads it to pick its
     * padding.
     */
    private boolean hotShown;

    public void addItem(CommentType item) {
        items.add(item);
    }

    public void removeItem(CommentType item) {
        items.remove(item);
    }

    /**
     * index follows List.addAll rules: 0 up to the current size, otherwise
     * IndexOutOfBoundsException.
     */
    public void insertItems(int index, ArrayList<CommentType> comments) {
        items.addAll(index, comments);
    }

    public void addItems(ArrayList<CommentType> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        this.items.clear();
    }

    /**
     * Attached only when a comment row is first inflated, so rows built before setClickListener
     * was called keep no listener.
     */
    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Recomputed from the items on every refresh, so padding does not depend on visible rows.
        hotShown = false;
        for (CommentType item : items) {
            if (item.getType() == 0) {
                hotShown = true;
                break;
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id shifts whenever rows are inserted or removed before
        // it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // 热门评论标题，最新评论标题，更多，普通评论
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any error while building a row is printed, and the row is returned as it stood.
        try {
            int type = getItemViewType(position);
            final Context context = parent.getContext();
            if (type == 0) {
                if (convertView == null)
                    convertView = View.inflate(context, R.layout.include_hot_title, null);
                // The new-title row reads this flag; it is also set from the items on every
                // refresh.
                hotShown = true;
            } else if (type == 1) {
                if (convertView == null)
                    convertView = View.inflate(context, R.layout.include_new_title, null);
                View title = convertView.findViewById(R.id.tv_title);
                // padding/2 is integer division, so a 45px value gives 22px when no hot title is
                // shown.
                int padding = CommonUtils.dip2px(ApplicationManager.sContext, 30f);
                // With padding of 30dp: 30dp above the title after a hot title, 15dp when there is
                // none.
                title.setPadding(0, hotShown ? padding : padding / 2, 0, 0);
            } else if (type == 2) {
                // The styled background is set only on first inflation; a recycled view of this
                // type already carries it.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.include_more, null);

                    CommonUtils.setStateBackground(
                            convertView.findViewById(R.id.fl_button),
                            CommonUtils.dip2px(context, 1f),
                            context.getResources().getColor(R.color.color_EAEAEA),
                            context.getResources().getColor(R.color.color_EAEAEA),
                            context.getResources().getColor(R.color.trans),
                            context.getResources().getColor(R.color.light_grey),
                            CommonUtils.dip2px(context, 20f));
                }
            } else {
                CommentBean item = (CommentBean) items.get(position);
                CommentItemView helper;
                // ListView recycles views per view type, so a non-null convertView here came from
                // a comment row, and its tag holds that row's CommentItemView.
                if (convertView == null) {
                    // The cast needs the list's context to be an Activity.
                    helper = new CommentItemView((Activity)context, 2);
                    helper.setNightStyle(true);
                    convertView = helper.getRootView();
                    if (clickListener != null) {
                        convertView.findViewById(R.id.imageView_more).setOnClickListener(clickListener);
                        convertView.findViewById(R.id.ll_zan).setOnClickListener(clickListener);
                    }
                    helper.setSourceType(1000);
                    convertView.setTag(helper);
                } else {
                    helper = (CommentItemView) convertView.getTag();
                }
                helper.bindData(item, position, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return convertView;
    }
}
