/*
 * Builds the header shown above a circle's post list: a paged banner with dot indicators, a column
 * of top posts and a horizontal strip of recommended topics, all inflated from one layout in the
 * constructor. setData first writes the circle id into circleParams and then fills the three
 * sections in order; each section hides its container when it has nothing to show. Every ad and
 * position record, and the hot-post click event, carries circleParams as a JSON string, so the id
 * must be stored before the sections are built. attachToListView binds the banner to the hosting
 * list, and checkTopicExposure runs each time the topic strip stops scrolling.
 */
package cn.ralvitor.ecalendar.tools.life.cycle;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.net.LifeCycleDetailBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.HoriScrollViewContainer4GestureActivity;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.life.bean.LifeTimePost;
import cn.ralvitor.ecalendar.tools.life.bean.pure.TopicItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeCycleHeaderView {
	private Context context;
	private ETBannerView banner;
	private ETADLayout bannerAd;
	private LinearLayout topPostContainer;
	private LinearLayout indicatorContainer;
	private View headView;
	private LinearLayout hotTopicContainer,bannerContainer,contentContainer;
	private HoriScrollViewContainer4GestureActivity horiScroll;
	private LinearLayout recommendTopicContainer;
	/**
	 * Pixel sizes converted once from dp in the constructor; addTopicItem reads them for every
	 * topic card's layout params.
	 */
	public int topMargin,firstLeftMargin,itemLeftMargin;
	private int topicItemWidth,topicItemHeight;
	/**
	 * Holds only circle_id. It is created once per header and overwritten by each setData call, so
	 * records built after a later call carry the newer id.
	 */
	private JSONObject circleParams = new JSONObject();

	public LifeCycleHeaderView(Context context) {
		this.context = context;
		headView = LayoutInflater.from(context).inflate(R.layout.view_life_cycle_details_head, null);
		bannerContainer = (LinearLayout) headView.findViewById(R.id.ll_banner);
		bannerAd = (ETADLayout)headView.findViewById(R.id.et_layout);
		banner = (ETBannerView) headView.findViewById(R.id.et_banner);
		// The banner height tracks screen width at a 3:1 ratio; for example, a 1080 px wide screen
		// gives a 360 px tall banner.
		banner.getLayoutParams().height = AppConfig.screenWidth / 3;
		indicatorContainer = (LinearLayout) headView.findViewById(R.id.ll_indicator);
		contentContainer = (LinearLayout) headView.findViewById(R.id.ll_content);
		topPostContainer = (LinearLayout) headView.findViewById(R.id.ll_top_post_container);
		hotTopicContainer = (LinearLayout) headView.findViewById(R.id.vg_hot_topic);
		horiScroll = ((HoriScrollViewContainer4GestureActivity) headView.findViewById(R.id.hori_sc));
		// Only onScrollStopped does any work. Exposure is checked once the strip settles, not on
		// every scroll step.
		horiScroll.setOnScrollChangedListener(new HoriScrollViewContainer4GestureActivity.OnScrollChangedListener() {

			@Override
			public void onScrollChanged(int x, int y, int oldx, int oldy) {
			}

			@Override
			public void onScrollStopped() {
				checkTopicExposure();
			}

			@Override
			public void onTouchChanged(boolean isTouchOutside) {
			}
		});
		recommendTopicContainer = (LinearLayout) headView.findViewById(R.id.ll_rcm_topic);
		topicItemWidth = CommonUtils.dip2px(context, 163.0f);
		topicItemHeight = CommonUtils.dip2px(context, 79.0f);
		topMargin = CommonUtils.dip2px(context, 10.0f);
		firstLeftMargin = CommonUtils.dip2px(context, 14.0f);
		itemLeftMargin = CommonUtils.dip2px(context, 5.0f);
	}
	
	public void setData(ArrayList<LifeCycleDetailBean.BannerBean> banners, ArrayList<LifeTimePost> topPosts, ArrayList<TopicItem> topics,String circleId) {
		// circle_id must be stored before the setup calls, because each of them serializes
		// circleParams into its position records. A JSONException is only logged, and the sections
		// are still built. A null circleId leaves no circle_id key, since org.json removes a key
		// when put receives null.
		try {
			circleParams.put("circle_id", circleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setupBanners(banners);
		setupHotPosts(topPosts);
		setupTopics(topics);
	}
	
	private void setupBanners(final ArrayList<LifeCycleDetailBean.BannerBean> banners) {
		// A null or empty list only hides the container; the pages and dots from an earlier call
		// stay in the banner but are not shown.
		if(banners == null || banners.size() == 0){
			bannerContainer.setVisibility(View.GONE);
			return;
		}
		bannerContainer.setVisibility(View.VISIBLE);
		// Old pages and dots are cleared so that a repeated setData does not stack a second set
		// next to the first.
		banner.removeAllViews();
		indicatorContainer.removeAllViews();
		int size = banners.size();
		View[] views = new View[size];
		int indicatorPadding = CommonUtils.dip2px(context, 2f);
		for (int i = 0; i < size; i++) {
			final LifeCycleDetailBean.BannerBean bean = banners.get(i);
			views[i] = LayoutInflater.from(context).inflate(R.layout.view_cycle_head_banner, null);
			ETNetworkImageView iv = (ETNetworkImageView) views[i].findViewById(R.id.iv_image);
			TextView desc = (TextView) views[i].findViewById(R.id.text_desc);
			if (TextUtils.isEmpty(bean.title)) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(bean.title);
			}
			iv.loadImage(bean.image, -1);
			// The ad record starts on the first page with position "-31.1.1"; onIndicatorChanged
			// rewrites it whenever the page changes.
			if (i == 0) {
				bannerAd.setAdInfo((int)bean.id, 7, 0);
				bannerAd.setPosInfo("", "-31.1.1",circleParams.toString());
			}
			// Dots are drawn only when there are at least two banners. With one banner,
			// indicatorContainer stays empty and the listener's getChildAt returns null, which the
			// null check below skips.
			if (size > 1) {
				ImageView ivDot = new ImageView(context);
				if (i == 0) {
					ivDot.setImageResource(R.drawable.banner_point_g_sel);
				} else {
					ivDot.setImageResource(R.drawable.banner_point_g_bg);
				}
				ivDot.setPadding(indicatorPadding, 0, indicatorPadding, 0);
				indicatorContainer.addView(ivDot);
			}
		}
		banner.setIndicatorListener(new ETBannerView.IndicatorListener() {
			@Override
			public void onIndicatorChanged(int i) {
				// Out-of-range page indexes from the banner are ignored, so banners.get cannot
				// throw here.
				if (i < 0 || i >= banners.size())
					return;
				for (int j = 0; j < banners.size(); j++) {
					ImageView ivDot = (ImageView) indicatorContainer.getChildAt(j);
					if (ivDot != null) {
						if (j == i) {
							ivDot.setImageResource(R.drawable.banner_point_g_sel);
						} else {
							ivDot.setImageResource(R.drawable.banner_point_g_bg);
						}
					}
				}
				LifeCycleDetailBean.BannerBean bean = banners.get(i);
				bannerAd.setAdInfo((int)bean.id, 7, 0);
				// The position suffix is 1-based: page index 2 gives "-31.1.3".
				bannerAd.setPosInfo("", "-31.1."+(i+1), circleParams.toString());
			}

			@Override
			public void onItemClick(int i) {
				if (i < 0 || i >= banners.size())
					return;
				LifeCycleDetailBean.BannerBean bean = banners.get(i);
				// The "post" type treats action_url as a post id. The "webview" type opens a web
				// page only when handleSpecialUrl returns false. Any other type opens nothing, but
				// the click is still reported below.
				if (TextUtils.equals(bean.action_type, "post")) {
					Intent intent = new Intent(context, LifeDetailsActivity.class);
					intent.putExtra("isFromLifeCircle", true);
					intent.putExtra("tid", bean.action_url);
					context.startActivity(intent);
				} else if (TextUtils.equals(bean.action_type, "webview") && !CommonUtils.handleSpecialUrl(context, bean.action_url)) {
					Intent webViewIntent = new Intent(context, WebViewActivity.class);
					webViewIntent.putExtra("webUrl", bean.action_url);
					context.startActivity(webViewIntent);
				}
				bannerAd.reportClick();
			}
		});
		// The pages are handed over after the listener is set, so the listener is already in place
		// before the banner has pages.
		banner.setADCustomView(views);
	}

	private void setupHotPosts(ArrayList<LifeTimePost> topPosts) {
		if(topPosts == null || topPosts.size() == 0){
			contentContainer.setVisibility(View.GONE);
			return;
		}
		contentContainer.setVisibility(View.VISIBLE);
		topPostContainer.removeAllViews();
		// Each post gets its own inflated row. The divider is hidden only on the last row, so rows
		// are separated but the list has no trailing line.
		for (int i = 0; i < topPosts.size(); i++) {
			LifeTimePost data = topPosts.get(i);
			View topItem = LayoutInflater.from(context).inflate(R.layout.view_life_hot_post, null);
			TextView tvTodayTopic = (TextView) topItem.findViewById(R.id.tv_today_topic);
			CommonUtils.styleTextView(tvTodayTopic, 1, 2);
			TextView tvDes = (TextView) topItem.findViewById(R.id.tv_des);
			// getDisplayTitle must return non-null here, or trim throws.
			tvDes.setText(data.getDisplayTitle().trim());
			if (i == topPosts.size() - 1)
				topItem.findViewById(R.id.post_divider).setVisibility(View.GONE);
			ETADLayout hotPostAD = (ETADLayout) topItem.findViewById(R.id.et_ad);
			hotPostAD.setOnClickListener(new HotPostClickListener(data, i));
			hotPostAD.setAdInfo(data.id, 7,data.isAnchor);
			// The position is "-31.2." plus the 1-based row, the same string that
			// HotPostClickListener reports on click.
			hotPostAD.setPosInfo(data.contentModel,"-31.2."+(i+1), circleParams.toString());
			topPostContainer.addView(topItem);
		}
	}
	
	/**
	 * The banner uses the list together with bannerAd, so call this only after the constructor has
	 * found both views.
	 */
	public void attachToListView(ListView lv){
		banner.bindListView(bannerAd, lv);
	}

	public View getHeadView() {
		return headView;
	}
	
	/**
	 * Each listener captures its post and row index. On click it opens the post details with the
	 * id, the raw JSON and the forbidden flag, then reports a click whose position matches the
	 * row's ad record.
	 */
	class HotPostClickListener implements View.OnClickListener{
		LifeTimePost post;
		int position;
		public HotPostClickListener(LifeTimePost post,int position){
			this.position = position;
			this.post = post;
		}
		@Override
		public void onClick(View v) {
			if(post!=null){
				Intent intent = new Intent(context, LifeDetailsActivity.class);
				intent.putExtra("tid", post.id + "");
				intent.putExtra("objstring", post.rawJson.toString());
				intent.putExtra("isForbiden", post.isForbidden);
				intent.putExtra("isFromLifeCircle", true);
				context.startActivity(intent);
				StatisticsUtils.reportEvent("click",post.id,7,post.isAnchor,"-31.2."+(position+1),""+circleParams);
			}
		}
		
	}
	
	private void setupTopics(ArrayList<TopicItem> topics){
		LayoutInflater inflater = LayoutInflater.from(context);
		// topics must not be null; unlike the banner and post lists, it is dereferenced before any
		// check.
		if (topics.size() > 0) {
			hotTopicContainer.setVisibility(View.VISIBLE);
			recommendTopicContainer.removeAllViews();
			int size = topics.size();
			for (int i = 0; i < size; i++) {
				addTopicItem(topics,inflater, i);
			}
		}else{
			hotTopicContainer.setVisibility(View.GONE);
		}
	}
	
	private void addTopicItem(ArrayList<TopicItem> topics,LayoutInflater inflater, int i) {
		final TopicItem tb = topics.get(i);
		View rItem = inflater.inflate(R.layout.view_life_hot_topic, null);
		View ivMore = rItem.findViewById(R.id.iv_more);
		ivMore.setVisibility(View.GONE);
		ETNetworkImageView ivItem = (ETNetworkImageView) rItem.findViewById(R.id.iv_avatar);
		ivItem.loadImage(tb.cover, R.drawable.blank);
		TextView tvName = (TextView) rItem.findViewById(R.id.tv_title);
		tvName.setText(tb.name);
		TextView tvDesc = (TextView) rItem.findViewById(R.id.tv_desc);
		tvDesc.setText(context.getString(R.string.join_count, tb.foucusNum));
		LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(topicItemWidth, topicItemHeight);
		// The first card gets a 14 dp left margin and later cards 5 dp, with 10 dp above and below
		// and no right margin.
		if (i == 0) {
			olp.setMargins(firstLeftMargin, topMargin, 0, topMargin);
		} else {
			olp.setMargins(itemLeftMargin, topMargin, 0, topMargin);
		}
		ETADLayout topicAD = (ETADLayout) rItem.findViewById(R.id.et_ad);
		topicAD.setAdInfo(tb.id, 7, 0);
		// Topic records use position "-31.4." plus the 1-based index and an empty extra string
		// instead of circleParams.
		topicAD.setPosInfo("", "-31.4."+(i+1), "");
		topicAD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		recommendTopicContainer.addView(rItem, olp);
	}
	
	/**
	 * 横向滚动停止后，按可见区域处理推荐话题
	 */
	public void checkTopicExposure() {
		try {
			// The offset is the status bar height plus 86 dp. It is passed to ExposureTracker
			// together with the screen height. Any exception is logged, so a failing check cannot
			// break the scroll callback.
			int deltaHeight = CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 86.0f);
			int count = AppConfig.screenHeight;
			ExposureTracker.reportVisibleItems(recommendTopicContainer, deltaHeight, count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/** The circle page's name for setData. */
	public void bindData(ArrayList<LifeCycleDetailBean.BannerBean> banners, ArrayList<LifeTimePost> topPosts, ArrayList<TopicItem> topics, String circleId) {
		setData(banners, topPosts, topics, circleId);
	}
}
