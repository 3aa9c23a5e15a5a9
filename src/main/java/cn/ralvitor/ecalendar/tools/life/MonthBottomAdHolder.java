/*
 * Shows the ad at the bottom of the month view: one rounded picture and a description inside an
 * ETADLayout, with a close button and a divider line. bindData shows and fills the ad for a
 * non-null item and hides it for null. Closing logs a close event, saves the close time through
 * CacheManager under the "MonthBottomAd" key and hides the ad. setVisible toggles only the ad
 * layout and the divider, never the root view.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.eloader.image.ETImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MonthBottomAdHolder implements View.OnClickListener{

    private Activity activity;
    private View view;
    private ETADLayout adLayout;
    private LifeItemBean item;
    private ETNetworkImageView pictureView;
    private TextView descText;
    private ImageView deleteButton;
    private ImageView lineView;

    public MonthBottomAdHolder(Activity activity){
        this.activity = activity;
        initView();
    }

    private void initView(){
        view = LayoutInflater.from(activity).inflate(R.layout.view_main_month_bottom_ad, null);
        adLayout = (ETADLayout) view.findViewById(R.id.etAdLayout);
        adLayout.setOnClickListener(this);
        pictureView = (ETNetworkImageView) view.findViewById(R.id.image_pic);
        pictureView.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
        // Corners are rounded by 3dp converted to pixels.
        pictureView.setImageRoundedPixel(CommonUtils.dip2px(activity, 3.0F));
        descText = (TextView) view.findViewById(R.id.text_desc);
        deleteButton = (ImageView) view.findViewById(R.id.img_del);
        deleteButton.setOnClickListener(this);
        lineView = (ImageView) view.findViewById(R.id.image_line);
    }

    public void bindData(LifeItemBean item){
        if (item != null){
            setVisible(true);
            this.item = item;
            // Falls back to an empty URL when the list is null or empty.
            String picUrl = (item.imageUrls != null && item.imageUrls.size() > 0) ? item.imageUrls.get(0) : "";
            pictureView.loadImage(picUrl, -1);
            descText.setText(item.title);
            // The card position is passed as a JSON string, {"card_id":125}; a JSONException is
            // only printed and the object stays empty.
            JSONObject object = new JSONObject();
            try {
                object.put("card_id", 125);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The position is fixed at 1 because this slot holds a single ad.
            adLayout.setAdInfo(item.id, 1, item.adExtra);
            adLayout.setPosInfo(item.posId, "", object.toString());
            adLayout.setCardPos(125, "");
            adLayout.setThirdStats(item.thirdViewStats, item.thirdClickStats);
        }else {
            setVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == adLayout){
            if (item != null)
                adLayout.openLifeItem(item);
        }else if (v == deleteButton){
            if (item != null) {
                // Logs the close with the item id and a fixed position string of "-3.0".
                StatisticsUtils.logEvent("close", item.id, 1, 0, "-3.0", "");
                // The close time is stored in milliseconds, keyed by the item id as a string.
                CacheManager.getInstance(activity).saveCloseTime("" + item.id, "MonthBottomAd", System.currentTimeMillis());
                setVisible(false);
            }
        }
    }

    public void setVisible(boolean visible){
        // Root view stays visible, so callers that need the whole slot gone must hide getView()
        // themselves.
        adLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getView() {
        return view;
    }
}
