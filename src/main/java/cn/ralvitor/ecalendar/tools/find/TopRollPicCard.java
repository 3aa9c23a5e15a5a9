/*
 * Shows up to four ad tiles in a row, each an ETADLayout holding an icon and an optional red-dot
 * image. The constructor looks up the four slots into parallel arrays and sizes them from the
 * screen width. bindData fills the first slots from a new FindAdGroup and hides the rest. onClick
 * maps the clicked layout back to its slot index, opens that item's ad and clears its red point.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class TopRollPicCard extends FindCard implements View.OnClickListener {

    /**
     * Slot i of each of the three arrays belongs to item i of the group, and all three are indexed
     * together.
     */
    private ETNetworkImageView[] iconViews = new ETNetworkImageView[4];
    private ETADLayout[] adLayouts = new ETADLayout[4];
    private ETNetworkCustomView[] redDotViews = new ETNetworkCustomView[4];
    private View rootView;
    private FindAdGroup feed;
    private AppPreferences2 statManager;

    public TopRollPicCard(Activity activity) {
        super(activity);

        statManager = AppPreferences2.getInstance(activity);
        rootView = LayoutInflater.from(activity).inflate(R.layout.find_item_top_native_roll_pic_new, null);
        // Tile height keeps a 74:375 ratio to the screen width; e.g. a 1080px-wide screen gives
        // 1080*74/375 = 213px after integer division.
        int imgHeight = AppConfig.screenWidth * 74 / 375;
        //自动适应
        iconViews[0] = (ETNetworkImageView) rootView.findViewById(R.id.image_icon);
        iconViews[1] = (ETNetworkImageView) rootView.findViewById(R.id.image_icon_1);
        iconViews[2] = (ETNetworkImageView) rootView.findViewById(R.id.image_icon_2);
        iconViews[3] = (ETNetworkImageView) rootView.findViewById(R.id.image_icon_3);
        adLayouts[0] = (ETADLayout) rootView.findViewById(R.id.et_ad_0);
        adLayouts[1] = (ETADLayout) rootView.findViewById(R.id.et_ad_1);
        adLayouts[2] = (ETADLayout) rootView.findViewById(R.id.et_ad_2);
        adLayouts[3] = (ETADLayout) rootView.findViewById(R.id.et_ad_3);
        redDotViews[0] = (ETNetworkCustomView) rootView.findViewById(R.id.image_red_0);
        redDotViews[1] = (ETNetworkCustomView) rootView.findViewById(R.id.image_red_1);
        redDotViews[2] = (ETNetworkCustomView) rootView.findViewById(R.id.image_red_2);
        redDotViews[3] = (ETNetworkCustomView) rootView.findViewById(R.id.image_red_3);
        // The cast requires each tile's parent to be a LinearLayout.
        for (int i = 0; i < adLayouts.length; i++) {
            ((LinearLayout.LayoutParams) adLayouts[i].getLayoutParams()).height = imgHeight;
            adLayouts[i].setOnClickListener(this);
        }
    }


    @Override
    public void bindData(FindAdGroup feed, int pos) {
        // Rebinding the same group object is skipped, so changes made inside it do not show until
        // a different group is passed.
        if (feed == null) return;
        if (this.feed != feed) {
            this.feed = feed;
            int feedCount = this.feed.items.size();
            if (feedCount <= 0) {
                // An empty group hides the whole card.
                rootView.setVisibility(View.GONE);
            } else {
                rootView.setVisibility(View.VISIBLE);
                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.put("key", feed.key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Slots past the item count are hidden and made unclickable; e.g. with 2 items,
                // slots 2 and 3 are hidden.
                for (int i = feedCount; i < 4; i++) {
                    adLayouts[i].setClickable(false);
                    adLayouts[i].setVisibility(View.GONE);
                }
                // At most four items are shown, even if the group holds more.
                for (int i = 0; i < feedCount && i < 4; i++) {
                    adLayouts[i].setVisibility(View.VISIBLE);
                    adLayouts[i].setClickable(true);
                    FindAdItem item = feed.items.get(i);
                    adLayouts[i].setAdInfo(item.ad.id, 2, item.ad.trackParams);
                    // The position string is -1.<card pos>.<slot+1>; e.g. card 0, slot 2 gives
                    // "-1.0.3".
                    adLayouts[i].setPosInfo("", "-1." + pos + "." + (i + 1), extraJson.toString());
                    adLayouts[i].setTongjiInfo("", 1, 0);
                    iconViews[i].loadImage(item.imageUrl, -1);
                    // The red-dot image is shown only when the flag is set and the ad has a
                    // red-point icon URL.
                    if (item.showRedPoint && item.ad != null && !TextUtils.isEmpty(item.ad.redPointIconUrl)) {
                        redDotViews[i].setVisibility(View.VISIBLE);
                        redDotViews[i].loadImage(item.ad.redPointIconUrl, R.drawable.blank);
                    } else {
                        redDotViews[i].setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public View getCardView() {
        rootView.setTag(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < adLayouts.length; i++) {
            if (v == adLayouts[i]) {
                // The slot index is used as the item index; only slots that hold an item are
                // clickable.
                FindAdItem item = feed.items.get(i);
                UmengStats.logLifeStart(activity, item.ad.statKey, i + "");
                AdReporter.onAdClicked(item.ad);
                adLayouts[i].openAd(item.ad, true);
                // Hides the dot, clears the flag on the shared item, stores the ad's updateTime
                // under its id, and then casts the host to MainActivity, which it must be.
                if (item.showRedPoint) {
                    redDotViews[i].setVisibility(View.GONE);
                    feed.items.get(i).showRedPoint = false;
                    statManager.setHeadlineReadGuideTime(item.ad.id, item.ad.updateTime);
                    ((MainActivity) activity).refreshRedPoint();
                }
                break;
            }
        }
    }

}
