/*
 * Shows one page of ad items in a four-column grid that does not scroll, with at most twelve
 * cells. The caller passes a slice of items to setData, which stores the list and the page
 * coordinates and refreshes the adapter. The inner adapter reads the shared ads list, themeName,
 * groupKey and page fields each time it binds a cell. A click on a cell logs stats, reports the
 * click and opens the ad, and clears the cell's red point if it was showing. onThemeChanged
 * rereads the skin name so the red-point colour follows the current theme.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FindGridCard extends LinearLayout {

    private Activity activity;
    private RecyclerView recyclerView;
    private ArrayList<FindAdItem> ads;
    /**
     * position is the card's slot in the feed; pageSize and pageIndex turn a cell's index within
     * this page into its rank across the whole group.
     */
    int position, pageSize, pageIndex;
    /**
     * Lower-cased skin name, compared with "bg_yanzhi_default" to pick the red-point colour.
     */
    String themeName;
    String groupKey;
    private AppPreferences2 statManager;
    LayoutInflater inflater;
    GridCardAdapter adapter;
    Random random;

    public FindGridCard(Activity activity) {
        super(activity);
        this.activity = activity;
        random = new Random();
        statManager = AppPreferences2.getInstance(activity);
        inflater = LayoutInflater.from(activity);
        View itemView = inflater.inflate(R.layout.find_card_item, this);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_ads);
        // Four columns with vertical scrolling turned off, so the grid lays out at its full height
        // inside its scrolling parent.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4) {

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        adapter = new GridCardAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void onThemeChanged() {
        themeName = AppSettings.getInstance(activity).getSkinName().toLowerCase();
        adapter.notifyDataSetChanged();
    }

    public void setData(ArrayList<FindAdItem> items, int position, int pageSize, String groupKey, int pageIndex) {
        // Ignores a null list, an empty list and the very same list instance, so rebinding the
        // same object does nothing; a new list with equal contents is still rebound.
        if (null != items && items.size() > 0 && this.ads != items) {
            this.ads = items;
            this.position = position;
            themeName = AppSettings.getInstance(activity).getSkinName().toLowerCase();
            this.pageSize = pageSize;
            this.groupKey = groupKey;
            this.pageIndex = pageIndex;
            if (items.size() != 0) {
                // Gives the grid 9dp of top and bottom margin, converted to pixels for the screen
                // density.
                LayoutParams lpRrecyclerView = (LayoutParams) recyclerView.getLayoutParams();
                lpRrecyclerView.topMargin = CommonUtils.dip2px(activity, 9.0F);
                lpRrecyclerView.bottomMargin = CommonUtils.dip2px(activity, 9.0F);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public View getCardView() {
        return this;
    }

    private class GridCardAdapter extends RecyclerView.Adapter {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((GridItemHolder) holder, position);
        }

        public GridItemHolder createItemHolder(ViewGroup parent, int viewType) {
            ETADLayout itemView = (ETADLayout) inflater.inflate(R.layout.find_life_more_item_view, parent, false);
            return new GridItemHolder(itemView);
        }

        public void bindItemHolder(GridItemHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Caps the grid at twelve cells, three rows of four; a page of 15 items shows only the
            // first 12.
            int count = ads.size();
            if (count >= 12)
                return 12;
            else
                return count;
        }

        class GridItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ETADLayout itemLayout;
            private ETNetworkImageView iconView;
            private TextView titleView;
            private CustomCircleView redPoint;


            public GridItemHolder(ETADLayout itemView) {
                super(itemView);
                this.itemLayout = itemView;
                iconView = (ETNetworkImageView) itemView.findViewById(R.id.iv_icon);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                redPoint = (CustomCircleView) itemView.findViewById(R.id.ccv_red_point);
                itemView.setOnClickListener(this);
            }

            public void bind(int position) {
                // position is the cell's index within this page's list, not within the whole
                // group.
                FindAdItem item = ads.get(position);
                if (item != null) {
                    iconView.loadImage(item.ad.iconUrl, item.defaultIcon);
                    titleView.setText(item.ad.title);
                    // The default "yanzhi" skin uses a fixed blue for the dot; every other skin
                    // uses the app's configured red-point colour.
                    if ("bg_yanzhi_default".equals(themeName)) {
                        redPoint.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
                    } else {
                        redPoint.setRoundColor(AppConfig.redPointColor);
                    }
                    redPoint.setVisibility(item.showRedPoint ? View.VISIBLE : View.GONE);
                    // An id of -1 marks an item with no ad tracking, so tracking and position info
                    // are set only for real ids.
                    if (item.ad.id != -1) {
                        // The extra JSON carries the group key alongside the position string.
                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.put("key", groupKey);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        itemLayout.setAdInfo(item.ad.id, 2, item.ad.trackParams);
                        // The position string is -1.<card position>.<overall rank>; e.g. pageIndex
                        // 1, pageSize 8 and cell 2 give rank 1*8+2+1 = 11, so card 3 yields
                        // "-1.3.11".
                        itemLayout.setPosInfo("", "-1." + FindGridCard.this.position + "." + (pageIndex * pageSize + position + 1), extraJson.toString());
                        itemLayout.setTongjiInfo("", 1, 0);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time and returns early if it is negative
                // (no position) or outside the list.
                int position = getAdapterPosition();
                if (null == ads || position < 0 || position >= ads.size())
                    return;
                FindAdItem item = ads.get(position);

                UmengStats.logLifeStart(activity, item.ad.statKey, position + "");
                AdReporter.onAdClicked(item.ad);
                itemLayout.openAd(item.ad, true);
                // Only an item whose red point is showing takes this branch: it hides the dot,
                // clears the flag on the shared item so a later rebind keeps it hidden, stores the
                // ad's updateTime under its id, and then casts the host to MainActivity, which it
                // must be.
                if (item.showRedPoint) {
                    redPoint.setVisibility(View.GONE);
                    ads.get(position).showRedPoint = false;
                    statManager.setHeadlineReadGuideTime(item.ad.id, item.ad.updateTime);
                    ((MainActivity) activity).refreshRedPoint();
                }
            }
        }
    }

}
