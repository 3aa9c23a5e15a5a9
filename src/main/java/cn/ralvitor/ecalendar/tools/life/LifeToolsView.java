/*
 * Builds a row of up to five tool shortcuts from ad data. The constructor inflates the layout,
 * parses the "tool" ad JSON from PeacockManager into an AdList and binds the first entries to five
 * ETADLayout slots found by fixed ids. Each slot gets its ad title, ad info and a position string,
 * and opens its ad when tapped. When there are no ads, the whole view is hidden.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeToolsView {
    private Activity activity;
    private View view;
    /**
     * Index of this row in its host, used only to build each slot's position string.
     */
    private int position;
    /**
     * Stays null when parsing returns null; bindTools treats that the same as an empty list.
     */
    public ArrayList<AdBean> items;

    public LifeToolsView(Activity activity, int position) {
        super();
        this.activity = activity;
        this.position=position;
        loadTools();
    }

    private void loadTools() {
        view = LayoutInflater.from(activity).inflate(R.layout.layout_life_tool, null);
        AdList adList = AdList.parse(PeacockManager.getInstance(activity.getApplicationContext(),
                AppConfig.peacockKey).getCommonADJSONData(activity, 45, "tool"), AppPreferences2.getInstance(activity));
        if (adList != null) {
            items=adList.ads;
        }
        bindTools();
    }

    private void bindTools() {
        try {
            if (items != null && items.size() > 0) {
                view.setVisibility(View.VISIBLE);
                // Only five slots are looked up, so loopTime caps the loop at five. Ads after the
                // fifth are not shown, and slots beyond the ad count keep their layout defaults.
                ETADLayout[] moudleLayouts=new ETADLayout[5];
                TextView[] titles=new TextView[5];
                moudleLayouts[0]=(ETADLayout) view.findViewById(R.id.layout0);
                moudleLayouts[1]=(ETADLayout) view.findViewById(R.id.layout1);
                moudleLayouts[2]=(ETADLayout) view.findViewById(R.id.layout2);
                moudleLayouts[3]=(ETADLayout) view.findViewById(R.id.layout3);
                moudleLayouts[4]=(ETADLayout) view.findViewById(R.id.layout4);
                JSONObject mJsonPosId=new JSONObject();
                try {
                    mJsonPosId.put("mold_id", 3);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                int loopTime=items.size()>5 ? 5 : items.size();
                // A single drawable is shared as the background of every title.
                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(1, activity.getResources().getColor(R.color.color_e3e3e3));
                gd.setCornerRadius(CommonUtils.dip2px(
                        activity, 2.0F));
                gd.setColor(activity.getResources()
                        .getColor(R.color.color_f9f9f9));
                for(int i=0; i<loopTime; i++) {
                    final AdBean ad=items.get(i);
                    // Position string of the form "1.<row+1>.<slot+1>"; for example, position 2
                    // and the third slot give "1.3.3".
                    String posIdStr=1+"."+(position+1)+"."+(i+1);
                    titles[i]=(TextView) moudleLayouts[i].findViewById(R.id.tv_name);
                    // setBackground is used only above JELLY_BEAN; JELLY_BEAN and older use
                    // setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        titles[i].setBackground(gd);
                    }else{
                        titles[i].setBackgroundDrawable(gd);
                    }
                    titles[i].setText(ad.title);
                    moudleLayouts[i].setAdInfo(ad.id, 12, ad.adType);
                    // The JSON object with mold_id 3 is turned into a string by concatenation.
                    moudleLayouts[i].setPosInfo(mJsonPosId+"", posIdStr, "");
                    // ad is a new final variable in each pass of the loop, so each listener opens
                    // the ad of its own slot.
                    moudleLayouts[i].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((ETADLayout) v).openAd(ad);
                        }
                    });
                }
            } else {
                view.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            // Any failure during binding is printed, and slots bound before the failure stay as
            // they are.
            e.printStackTrace();
        }
    }

    public View getView() {
        return view;
    }

}
