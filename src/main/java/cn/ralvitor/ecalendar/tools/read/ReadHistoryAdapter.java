/*
 * Binds rows of the collect or history page, using two row kinds: items of type 8 get a
 * multi-picture holder, and every other item gets a card view. The constructor picks a source tag
 * and a statistics prefix from the page type, and each row reports the prefix followed by its
 * 1-based position. The item list is held by reference, so the owner's changes appear after
 * notifyDataSetChanged.
 */
package cn.ralvitor.ecalendar.tools.read;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.LifeCardView;
import cn.ralvitor.ecalendar.tools.life.LifeMorePictureHolder;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

public class ReadHistoryAdapter extends BaseAdapter {
    protected ArrayList<CardAdapterItem> items = new ArrayList<>();
    protected Activity activity;
    protected String tag;
    /**
     * Type 0 uses "-11." and type 1 uses "-12."; any other type leaves prefix and tag null.
     */
    private String prefix;
    private int itemLimit;

    public ReadHistoryAdapter(Activity activity, int type) {
        this.activity = activity;
        if (type == 0) {
            this.prefix = "-11.";
            this.tag = ApiConfig.COLLECT_TAG;
        } else if (type == 1) {
            this.prefix = "-12.";
            this.tag = ApiConfig.HISTORY_TAG;
        }
        itemLimit = 26;
    }

    public void setItems(ArrayList<CardAdapterItem> items) {
        // The caller's list is kept as is, not copied, unlike ReadItemAdapter.setItems.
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
        // Only two view types exist, matching getViewTypeCount. Recycled views therefore always
        // come from the same branch, which keeps the tag casts below valid.
        return items.get(position).type == 8 ? 1 : 0;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception, such as data that is not a LifeItemBean, is printed and convertView is
        // returned as it stands at that point.
        try {
            switch (getItemViewType(position)) {
                case 0:
                    LifeItemBean listItemBean = (LifeItemBean) items.get(position).data;
                    LifeCardView cardView;
                    if (convertView == null) {
                        cardView = new LifeCardView(activity, 3);
                        convertView = cardView.getRoot();
                        convertView.setTag(cardView);
                    } else {
                        cardView = (LifeCardView) convertView.getTag();
                    }
                    cardView.setSourceTag(tag);
                    cardView.bindItem(listItemBean, position, itemLimit);
                    // Example: on the collect page, position 0 reports "-11.1" and position 4
                    // reports "-11.5".
                    cardView.bindAd(listItemBean.trackId, prefix + (position+1) + "", "");
                    break;
                case 1:
                    LifeItemBean lifeMuBean = (LifeItemBean) items.get(position).data;
                    LifeMorePictureHolder morePictureHolder;
                    if (convertView == null) {
                        morePictureHolder = new LifeMorePictureHolder(activity, 3);
                        convertView = morePictureHolder.getRootView();
                        convertView.setTag(morePictureHolder);
                    } else {
                        morePictureHolder = (LifeMorePictureHolder) convertView.getTag();
                    }
                    morePictureHolder.setSourceTag(tag);
                    morePictureHolder.bindData(lifeMuBean, position, itemLimit);
                    morePictureHolder.setTrackParams(lifeMuBean.trackId, prefix + (position+1)+"","");

                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
}
