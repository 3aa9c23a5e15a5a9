/*
 * Binds a list of LifeItemBean entries to rows, choosing a row class from each bean's type field.
 * getView switches on that type and reuses the row object stored as the recycled view's tag, or
 * builds a new one. It then binds the bean with its position and passes tracking values derived
 * from that position. The list can be replaced through setItems, and a null list counts as empty;
 * rows of unhandled types get no view built.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.tools.life.LifeAdItemView;
import cn.ralvitor.ecalendar.tools.life.LifeCardView;
import cn.ralvitor.ecalendar.tools.life.LifeItemView;
import cn.ralvitor.ecalendar.tools.life.LifeMorePictureHolder;
import cn.ralvitor.ecalendar.tools.life.LifeVideoItemHolder;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

public class AstroItemAdapter extends BaseAdapter {
    protected Activity              activity;
    /**
     * Replaced wholesale by setItems; the adapter keeps the caller's list rather than copying it.
     */
    protected ArrayList<LifeItemBean> items = new ArrayList<>();

    public AstroItemAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<LifeItemBean> items) {
        // Does not call notifyDataSetChanged; the caller refreshes the list view.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The bean's type doubles as the Android view type, so it must lie between 0 and 21 to fit
        // getViewTypeCount.
        return items.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to be below this count, and the list
        // keeps one recycling pool per type.
        return 22;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LifeItemBean item = (LifeItemBean) getItem(position);
            // Each case assumes a non-null convertView came from the same view type, which holds
            // because the list view recycles per type, so the tag cast matches.
            switch (getItemViewType(position)) {
                case 17:
                    LifeItemView itemView;
                    if (convertView == null) {
                        itemView = new LifeItemView(activity,2);
                        convertView = itemView.getRootView();
                        convertView.setTag(itemView);
                    } else {
                        itemView = (LifeItemView) convertView.getTag();
                    }
                    // The tracking string is "-1.3." plus the 1-based row number, e.g. position 0
                    // gives "-1.3.1".
                    itemView.bindItem(item, position, 5);
                    itemView.showAd(item.eventSource, "-1.3." + (position + 1), "");
                    break;
                case 7:
                    LifeCardView cardView;
                    if (convertView == null) {
                        cardView = new LifeCardView(activity,2);
                        convertView = cardView.getRoot();
                        convertView.setTag(cardView);
                    } else {
                        cardView = (LifeCardView) convertView.getTag();
                    }
                    cardView.bindItem(item, position, 5);
                    cardView.bindAd(item.eventSource, "-1.3." + (position + 1), "");
                    break;
                case 8:
                    LifeMorePictureHolder morePictureHolder;
                    if (convertView == null) {
                        morePictureHolder = new LifeMorePictureHolder(activity,2);
                        convertView = morePictureHolder.getRootView();
                        convertView.setTag(morePictureHolder);
                    } else {
                        morePictureHolder = (LifeMorePictureHolder) convertView.getTag();
                    }
                    morePictureHolder.bindData(item, position, 5);
                    morePictureHolder.setTrackParams(item.eventSource, "-1.3." + (position + 1),"");
                    break;
                case 10:
                    LifeVideoItemHolder videoHolder;
                    if (convertView == null) {
                        videoHolder = new LifeVideoItemHolder(activity,2);
                        convertView = videoHolder.getView();
                        convertView.setTag(videoHolder);
                    } else {
                        videoHolder = (LifeVideoItemHolder) convertView.getTag();
                    }
                    // Video rows get only the 1-based row number, e.g. "3" for position 2, and
                    // receive their tracking values before bindData.
                    videoHolder.setTongjiParams(item.eventSource, "" + (position + 1),"");
                    videoHolder.bindData(item, position, 5);
                    break;
                case 11:
                    LifeAdItemView AdItemView;
                    if (convertView == null) {
                        AdItemView = new LifeAdItemView(activity, 1,2);
                        convertView = AdItemView.getView();
                        convertView.setTag(AdItemView);
                    } else {
                        AdItemView = (LifeAdItemView) convertView.getTag();
                    }
                    AdItemView.bindItem(item, position, 5);
                    AdItemView.setAdInfo(item.eventSource, "-1.3." + (position + 1), "");
                    break;
                // Unknown types leave convertView as it was passed in, which is null for a fresh
                // row.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure while building or binding is printed, and convertView is returned as it
            // stands, bound or not.
            e.printStackTrace();
        }
        return convertView;
    }

}
