/*
 * Builds a vertical related-reading block from the first LifeRelatedGroup of a list: one row view
 * per item chosen by itemType, thin dividers, a LifeToolsView and a "more" footer when the group
 * has more. Stats values from the group and its first item are gathered into a JSON object that
 * the footer click sends to LifeRelatedReadActivity and StatisticsUtils. Callers call show with
 * the data and place getView's container in their layout; each show with a non-empty list clears
 * and rebuilds it.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.LifeRelatedGroup;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相关阅读
 * 
 *
 */
public class RelatedReadBuilder {

	private Activity activity;
	private LinearLayout container;
	/**
	 * Chooses 5 on the home page and 6 elsewhere as the argument passed to most row views.
	 */
	private boolean isHomePage;
	
	public RelatedReadBuilder(Activity activity ,boolean isHomePage) {
		this.isHomePage = isHomePage;
		this.activity = activity;
		initContainer();
	}

	private void initContainer(){
		// Created once, so getView returns the same object across show calls.
		container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
	}
	
	public void show(final ArrayList<LifeRelatedGroup> relativeList, final String tid, final int adItemId){
		bindRelatedItems(relativeList, tid, adItemId);
	}
	
	private void bindRelatedItems(final ArrayList<LifeRelatedGroup> relativeList, final String tid, final int adItemId){
		// An empty list leaves the container untouched with its earlier rows; only the first group
		// is ever used.
		if(relativeList.size()>0){
			container.removeAllViews();
			final LifeRelatedGroup data = relativeList.get(0);
			// Collects mold_id, md 12 and the first item's project and table; the footer's click
			// handler reads it later.
			final JSONObject params = new JSONObject();
			if(data.items.size() >0){
				View view = LayoutInflater.from(activity).inflate(R.layout.layout_more_read, null);
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_related);
				try {
					params.put("mold_id", data.moldId);
					params.put("md", 12);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				for(int i = 0 ; i < data.items.size() ; i++){
					// Example: the third item gets "1.1.3".
					String sub = "1.1." + (i+1);
					LifeItemBean item = data.items.get(i);
					String di = "";
					try {
						// Each item's stats JSON gets the group's mold_id if it lacks one; if
						// parsing fails, di stays "" and the row is still built.
						JSONObject jsonObject = new JSONObject(item.statsJson);
						if(!jsonObject.has("mold_id")){
							jsonObject.put("mold_id", data.moldId);
						}
						// project and table are copied from the first item only.
						if(i == 0){
							if(jsonObject.has("project")){
								params.put("project", jsonObject.optString("project"));
							}
							if(jsonObject.has("table")){
								params.put("table", jsonObject.optString("table"));
							}
						}
						di = jsonObject.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
					item.displayState = 0;
					// Types 100, 111 and 112 use LifeAdItemView, with 0 as the second argument for
					// 111 and 1 for the others; types not handled by any branch add no row but
					// still get a divider.
					if (item.itemType == 100 || item.itemType == 112
							|| item.itemType == 111) {
						LifeAdItemView adItemView;
						if (item.itemType == 111) {
							adItemView = new LifeAdItemView(activity, 0 ,isHomePage ? 5 : 6);
						} else {
							adItemView = new LifeAdItemView(activity, 1 ,isHomePage ? 5 : 6);
						}
						adItemView.bindItem(item, i, 12);
						adItemView.setAdInfo(di ,sub ,"");
						layout.addView(adItemView.getView());
					} else if (item.itemType == 101) {
						boolean typeFlag = false;
						// adSource and adChannel are read without a null check; the ad card is
						// used only when the source is "gdt" and the channel contains "kuaima",
						// otherwise a plain LifeCardView.
						if (item.adSource.equals("gdt")) {
							if (item.adChannel.contains("kuaima")) {
								LifeAdCardView view2 = new LifeAdCardView(activity, isHomePage ? 5 : 6);
								view2.bindItem(item, i, 12);
								view2.setAdText(di, sub, "");
								view2.setNeedTongji(item.statsFlag > 0);
								layout.addView(view2.getRootView());
								typeFlag = true;
							} 
						} 
						if(!typeFlag) {
							LifeCardView cardView = new LifeCardView(activity, isHomePage ? 5 : 6);
							cardView.bindItem(item, i, 12);
							cardView.bindAd(di, sub,"");
							cardView.setNeedTongji(item.statsFlag > 0);
							layout.addView(cardView.getRoot());
						}
					} else if(item.itemType == 114){
						LifeItemView adView = new LifeItemView(activity, isHomePage ? 5 : 6);
						adView.bindItem(item, i, 12);
						adView.showAd(di,sub,"");
						adView.setNeedTongji(item.statsFlag > 0);
						layout.addView(adView.getRootView());
					} else if(item.itemType == 102){
						LifeMorePictureHolder lifeView = new LifeMorePictureHolder(activity);
						lifeView.bindItem(item, i, 12);
						lifeView.setTrackParams(di,sub,"");
						lifeView.setNeedTongji(item.statsFlag > 0);
						layout.addView(lifeView.getRootView());
					} else if (item.itemType == 105) {
						LifeListItemView v = new LifeListItemView(activity);
						v.bindItem(item, i, 12);
						v.setTrackParams(di, sub, "");
						v.setNeedTongji(item.statsFlag > 0);
						layout.addView(v.getRootView());
					} else if(item.itemType == 113){
						if(item.adSource.equals("gdt")){
							// This branch passes 5 whatever isHomePage is.
							LifeCardView view2 = new LifeCardView(activity, 5);
							view2.bindItem(item, i, 12);
							view2.bindAd(di, sub,"");
							view2.setNeedTongji(item.statsFlag > 0);
							layout.addView(view2.getRoot());
						}else{
							LifeUserReadItemHolder holder = new LifeUserReadItemHolder(activity);
							holder.bindData(item, 12);
							holder.setTongjiParams(di, sub, "");
							holder.setNeedTongji(item.statsFlag > 0);
							layout.addView(holder.getView());
						}
					}
					// A 1-pixel divider follows every item, including the last.
					TextView line = new TextView(activity);
					line.setBackgroundColor(activity.getResources().getColor(R.color.color_efefef));
					line.setHeight(1);
					layout.addView(line);
					if(i != data.items.size()-1){
						// Read after addView because the LinearLayout has then given the line
						// LinearLayout.LayoutParams; every divider but the last is inset 15dp on
						// each side, and the last spans the full width.
						LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) line.getLayoutParams();
						params2.leftMargin = CommonUtils.dip2px(activity, 15.0f);
						params2.rightMargin = CommonUtils.dip2px(activity, 15.0f);
					}
				}
				container.addView(layout);
				LifeToolsView toolsView = new LifeToolsView(activity, 0);
				container.addView(toolsView.getView());
				// The footer is added only when the group reports more items.
				if(data.hasMore){
					View fullView = LayoutInflater.from(activity).inflate(R.layout.view_related_read_more, null);
					LinearLayout more = (LinearLayout) fullView.findViewById(R.id.ll_more);
					CommonUtils.setStrokeBackground(more, CommonUtils.dip2px(activity, 1.0f), activity.getResources().getColor(R.color.color_EAEAEA), activity.getResources().getColor(R.color.color_EAEAEA), activity.getResources().getColor(R.color.trans),activity.getResources().getColor(R.color.light_grey), CommonUtils.dip2px(activity, 35.0f));
					fullView.findViewById(R.id.ll_more).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, LifeRelatedReadActivity.class);
							intent.putExtra("tid", tid);
							intent.putExtra("mold_id", data.moldId);
							intent.putExtra("mold_name", data.moldName);
							intent.putExtra("index", 0);
							intent.putExtra("ad_item_id", adItemId);
							// Concatenation sends params as JSON text.
							intent.putExtra("c_m",params+"");
							activity.startActivity(intent);
							StatisticsUtils.onEvent("get_more", -1201, 12, 0, "", "",params+"");
						}
					});

					container.addView(fullView);
				}
			}
		}
	}
	
	public LinearLayout getView(){
		return this.container;
	}
	
}
