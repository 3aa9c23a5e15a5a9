/*
 * Builds a header grid of eight fixed cells and fills them from either a list of ad items or a
 * list of notice entries, then routes taps on the cells. The constructor inflates the layout and
 * collects the cells in order. bindBannerItems or bindTopicEntries then tags each used cell with
 * its list index and registers this holder as its click listener. onClick reads that tag back as
 * the index and takes the ad branch while bannerItems is non-empty, otherwise the topic branch, so
 * whichever bind call ran last decides how taps behave.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.NoticeEntry;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.pubnotice.main.PublicNoticeMainActivity;

import java.util.ArrayList;

public class EntryGridHolder implements View.OnClickListener{
    private View rootView;
    private Activity activity;
    private LinearLayout upGroup;
    private LinearLayout downGroup;
    /**
     * Cells in grid order; item i of either bound list goes to entryLayouts.get(i), and i is also
     * stored as that cell's tag.
     */
    private ArrayList<ETADLayout> entryLayouts;
    private ArrayList<AdBean> bannerItems;

    public View getRootView() {
        return rootView;
    }

    public EntryGridHolder(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        rootView = activity.getLayoutInflater().inflate(R.layout.layout_notice_head_entry, null);
        upGroup = (LinearLayout) rootView.findViewById(R.id.ll_up);
        downGroup = (LinearLayout) rootView.findViewById(R.id.ll_down);
        entryLayouts = new ArrayList<>();
        // The order of these adds fixes the cell-to-index mapping, and with eight cells at most
        // eight items are shown while any further items are ignored.
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_0));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_1));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_2));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_3));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_4));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_5));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_6));
        entryLayouts.add((ETADLayout) rootView.findViewById(R.id.ll_7));
    }

    public void bindBannerItems(ArrayList<AdBean> items) {
        if(items==null||items.size()==0) return;
        bannerItems = items;
        // The lower row is only needed for more than four items, e.g. five items show both rows
        // while four items hide the lower one.
        downGroup.setVisibility(items.size()>4?View.VISIBLE:View.GONE);
        for(int i=0;i<entryLayouts.size();i++) {
            // Tag and listener are cleared first so a cell left over from a longer earlier list
            // keeps no stale index.
            entryLayouts.get(i).setTag(null);
            entryLayouts.get(i).setOnClickListener(null);
            if(i<items.size()) {
                entryLayouts.get(i).setVisibility(View.VISIBLE);
                entryLayouts.get(i).setTag(i);
                entryLayouts.get(i).setOnClickListener(this);
                AdBean item = items.get(i);
                ETADLayout gridItem = entryLayouts.get(i);
                gridItem.setAdEventData(item.id, 22, 0);
                ((TextView) gridItem.findViewById(R.id.text)).setText(item.title);
                ((ETNetworkImageView) gridItem.findViewById(R.id.image)).loadImage(item.iconUrl, -1);
            }else {
                // INVISIBLE rather than GONE keeps the empty cell's slot, so the filled cells keep
                // their places in the row.
                entryLayouts.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    private ArrayList<NoticeEntry> topicEntries;
    public void bindTopicEntries(ArrayList<NoticeEntry> items) {
        // bannerItems is cleared here, so onClick goes to the topic branch once topic entries are
        // bound.
        if(items==null||items.size()==0) return;
        topicEntries = items;
        bannerItems = null;
        // Same per-cell reset and tagging as bindBannerItems, but the lower row's visibility is
        // not touched here.
        for(int i=0;i<entryLayouts.size();i++) {
            entryLayouts.get(i).setTag(null);
            entryLayouts.get(i).setOnClickListener(null);
            if(i<items.size()) {
                entryLayouts.get(i).setVisibility(View.VISIBLE);
                entryLayouts.get(i).setTag(i);
                entryLayouts.get(i).setOnClickListener(this);
                NoticeEntry item = items.get(i);
                ETADLayout gridItem = entryLayouts.get(i);
                // Each type from 0 to 6 selects its own event id for the cell; any other type
                // makes no setAdEventData call.
                switch (item.type) {
                    case 0:
                        gridItem.setAdEventData(-1205, 22, 0);
                        break;
                    case 1:
                        gridItem.setAdEventData(-1202, 22, 0);
                        break;
                    case 2:
                        gridItem.setAdEventData(-1201, 22, 0);
                        break;
                    case 3:
                        gridItem.setAdEventData(-1206, 22, 0);
                        break;
                    case 4:
                        gridItem.setAdEventData(-1204, 22, 0);
                        break;
                    case 5:
                        gridItem.setAdEventData(-1203, 22, 0);
                        break;
                    case 6:
                        gridItem.setAdEventData(-1209, 22, 0);
                        break;
                    default:
                        break;
                }
                ((TextView) gridItem.findViewById(R.id.text)).setText(item.name);
                ((ETNetworkImageView) gridItem.findViewById(R.id.image)).setImageResource(item.iconRes);
            }else {
                entryLayouts.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if(obj!=null){
            // The tag is the list index written by the last bind call, so it also indexes the
            // bound list.
            int pos = (Integer) obj;
            // A non-empty bannerItems means bindBannerItems ran last, since bindTopicEntries sets
            // it to null.
            if(bannerItems!=null&&bannerItems.size()>0){
                entryLayouts.get(pos).openAd(bannerItems.get(pos));
            }else {
                entryLayouts.get(pos).reportClick();
                NoticeEntry item = topicEntries.get(pos);
                // Type 6 opens the public notice screen; every other type opens the list screen
                // with the entry type passed as intent_pos.
                if(item.type==6) {
                    activity.startActivity(new Intent(activity, PublicNoticeMainActivity.class));
                }else {
                    Intent intent = new Intent(activity, UGCDataListActivity.class);
                    intent.putExtra("intent_pos", item.type);
                    activity.startActivity(intent);
                }
            }
        }
    }
}
