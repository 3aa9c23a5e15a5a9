/*
 * Binds a reading feed whose items each carry a numeric type that is used directly as the ListView
 * view type. Types 7, 8, 10, 15, 18 and 19 each map to their own card or holder class, bound with
 * ApiConfig.READ_TAG, the number 25 and a 1-based position string for tracking. setItems copies
 * the caller's list, so the adapter shows a snapshot until setItems is called again.
 */
package cn.ralvitor.ecalendar.tools.read;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.LifeCardView;
import cn.ralvitor.ecalendar.tools.life.LifeMorePictureHolder;
import cn.ralvitor.ecalendar.tools.life.LifeStandardItemHolder;
import cn.ralvitor.ecalendar.tools.life.LifeVideoItemHolder;
import cn.ralvitor.ecalendar.tools.life.LifeWebViewItemHolder;
import cn.ralvitor.ecalendar.tools.life.TimelineVideoView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

public class ReadItemAdapter extends BaseAdapter {
    private ArrayList<CardAdapterItem> items = new ArrayList<>();
    private final Activity activity;

    public ReadItemAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<CardAdapterItem> items) {
        // Because of the copy, later changes to the caller's list do not show up through
        // notifyDataSetChanged alone; setItems must be called again. A null list makes addAll
        // throw.
        ArrayList<CardAdapterItem> tempItems = new ArrayList<>();
        tempItems.addAll(items);
        this.items = tempItems;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no null or range check here, unlike getCount.
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns the raw item type, so every item type must lie in 0 to 21 or the
        // ListView's recycler rejects it.
        return 22;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position beyond the list returns the recycled view unchanged, which may be null.
        if (position >= items.size()) {
            return convertView;
        }
        // This cast sits outside the try, so data that is not a LifeItemBean throws out of
        // getView.
        LifeItemBean lifeItemBean = (LifeItemBean) (items.get(position).data);
        try {
            // Types without a case here return convertView unbound, or null when no view was
            // recycled.
            switch (getItemViewType(position)) {
                case 7:
                    LifeCardView lifeCardView;
                    // Only this branch also rebuilds the card when a recycled view has no tag.
                    if (convertView == null||convertView.getTag()==null) {
                        lifeCardView = new LifeCardView(activity);
                        convertView = lifeCardView.getRoot();
                        convertView.setTag(lifeCardView);
                    } else {
                        lifeCardView = (LifeCardView) convertView.getTag();
                    }
                    lifeCardView.setSourceTag(ApiConfig.READ_TAG);
                    lifeCardView.bindItem(lifeItemBean, position, 25);
                    // The tracking position has no prefix: position 4 reports "5".
                    lifeCardView.bindAd(lifeItemBean.trackId, (position+1)+"","");
                    break;
                case 8:
                    LifeMorePictureHolder morePictureHolder;
                    if (convertView == null) {
                        morePictureHolder = new LifeMorePictureHolder(activity);
                        convertView = morePictureHolder.getRootView();
                        convertView.setTag(morePictureHolder);
                    } else {
                        morePictureHolder = (LifeMorePictureHolder) convertView.getTag();
                    }
                    morePictureHolder.setSourceTag(ApiConfig.READ_TAG);
                    morePictureHolder.bindData(lifeItemBean, position, 25);
                    morePictureHolder.setTrackParams(lifeItemBean.trackId, (position+1)+"","");
                    break;

                case 10:
                    LifeVideoItemHolder lifeVideoItemHolder;
                    if (convertView == null) {
                        lifeVideoItemHolder = new LifeVideoItemHolder(activity);
                        convertView = lifeVideoItemHolder.getView();
                        convertView.setTag(lifeVideoItemHolder);
                    } else {
                        lifeVideoItemHolder = (LifeVideoItemHolder) convertView.getTag();
                    }
                    lifeVideoItemHolder.setSourceTag(ApiConfig.READ_TAG);
                    lifeVideoItemHolder.bindData(lifeItemBean, position, 25);
                    lifeVideoItemHolder.setTongjiParams(lifeItemBean.trackId, (position+1)+"","");
                    break;
                case 15:
                    TimelineVideoView timelineVideoView;
                    if (convertView == null) {
                        timelineVideoView = new TimelineVideoView(activity);
                        convertView = timelineVideoView.getRootView();
                        convertView.setTag(timelineVideoView);
                    } else {
                        timelineVideoView = (TimelineVideoView) convertView.getTag();
                    }
                    timelineVideoView.setSourceTag(ApiConfig.READ_TAG);
                    timelineVideoView.bindItem(lifeItemBean, position, 25);
                    timelineVideoView.setAdParams(lifeItemBean.trackId, (position+1)+"","");
                    break;

                case 18:
                    LifeStandardItemHolder lifeStandardItemHolder;
                    if (convertView == null) {
                        lifeStandardItemHolder = new LifeStandardItemHolder(activity);
                        convertView = lifeStandardItemHolder.getRootView();
                        convertView.setTag(lifeStandardItemHolder);
                    } else {
                        lifeStandardItemHolder = (LifeStandardItemHolder) convertView.getTag();
                    }
                    lifeStandardItemHolder.setSourceTag(ApiConfig.READ_TAG);
                    lifeStandardItemHolder.bindData(lifeItemBean, position, 25);
                    lifeStandardItemHolder.setTrackParams(lifeItemBean.trackId, (position+1)+"","");
                    break;

                case 19:
                    LifeWebViewItemHolder lifeWebViewItemHolder;
                    if (convertView==null){
                        lifeWebViewItemHolder=new LifeWebViewItemHolder(activity);
                        convertView=lifeWebViewItemHolder.getRootView();
                        convertView.setTag(lifeWebViewItemHolder);
                    }else{
                        lifeWebViewItemHolder= (LifeWebViewItemHolder) convertView.getTag();
                    }
                    // Unlike the other branches, this holder gets no source tag.
                    lifeWebViewItemHolder.bindData(lifeItemBean,position,25);
                    lifeWebViewItemHolder.setTongjiParams(lifeItemBean.trackId, (position+1)+"","");
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
