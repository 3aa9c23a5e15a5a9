/*
 * Builds a foldable ad card from two lists: hot ads laid out two per row, and large image ads
 * stacked below them. setData rebuilds every row and stores each ad slot in the hotLayouts,
 * hotImages, hotNames and bigLayouts arrays. It also sizes the lower container to its full content
 * height. onClick then reads those arrays to open the tapped ad, or animates the lower container
 * between zero and that height when the title row is tapped. Ads are matched to slots through the
 * tags hot#N and big#N, so a tag's index must equal the ad's list index.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

public class AlmanacHotAdCard extends AlmanacBaseCard implements View.OnClickListener {

	private View rootView;
	private LinearLayout titleLayout, twoItemContainer, moreContainer;
	private ETADLayout titleAdLayout;
	private TextView titleText, seeMoreText;
	private ImageView arrowImage;
	private ETNetworkImageView titleImage;

	/**
	 * Indexed by slot: slots 2*row and 2*row+1 belong to one row. A slot past the end of the hot
	 * list stays in its row but is hidden.
	 */
	private ETNetworkImageView[] hotImages;
	private TextView[] hotNames;
	private ETADLayout[] hotLayouts, bigLayouts;
	private LinearLayout.LayoutParams dividerParams, moreParams;

	/**
	 * expandedHeight is the full pixel height of the foldable container: row and item heights plus
	 * one pixel for each divider in it.
	 */
	private int hotRowHeight, bigItemHeight, expandedHeight;// 行高度，以及展开后的高度

	/**
	 * expandable is set only when there are more than four hot ads. expanded tracks the current
	 * fold state, which drives the title text and the arrow.
	 */
	private boolean expanded, expandable;
	private AdList hotData, bigData;

	private com.nineoldandroids.animation.ValueAnimator expandAnimator, collapseAnimator;

	private final int hotColumns = 2;

	public AlmanacHotAdCard(Activity context) {
		super(context);
		rootView = inflater.inflate(R.layout.almanac_hot_big_ad_card, null);
		initViews();
	}

	public View getView() {
		return rootView;
	}

	private void initViews() {
		// Dividers are 1 px high, which expectHeight relies on.
		dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		dividerParams.leftMargin = CommonUtils.dip2px(context, 15);
		dividerParams.rightMargin = CommonUtils.dip2px(context, 15);

		hotRowHeight = CommonUtils.dip2px(context, 60);
		bigItemHeight = CommonUtils.dip2px(context, 160);

		titleAdLayout = (ETADLayout) rootView.findViewById(R.id.et_layout);
		titleLayout = (LinearLayout) rootView.findViewById(R.id.ll_title);
		titleText = (TextView) rootView.findViewById(R.id.tv_title);
		arrowImage = (ImageView) rootView.findViewById(R.id.img_arrow);
		titleImage = (ETNetworkImageView) rootView.findViewById(R.id.img_title);
		seeMoreText = (TextView) rootView.findViewById(R.id.tv_see_more);

		twoItemContainer = (LinearLayout) rootView.findViewById(R.id.ll_two_content);
		moreContainer = (LinearLayout) rootView.findViewById(R.id.ll_more_content);

		moreParams = (LinearLayout.LayoutParams) moreContainer.getLayoutParams();

		titleAdLayout.setAdInfo(-131, 4, 0);

		titleLayout.setOnClickListener(this);
	}

	public void setData(AdList hotAds, AdList bigAds) {
		try {
			// Both sizes are read before any field changes. A null argument therefore throws into
			// the catch, and the card keeps its previous content.
			int sizeOfHot = hotAds.list.size();
			int sizeOfBig = bigAds.list.size();
			if (sizeOfHot == 0 && sizeOfBig == 0) {// 没有内容则不展示
				return;
			}
			hotData = hotAds;
			bigData = bigAds;
			// Clearing the animators makes the next fold or unfold build new ones from the new
			// expandedHeight.
			expandable = false;
			expanded = false;
			expandedHeight = 0;
			expandAnimator = null;
			collapseAnimator = null;
			int expectHeight = 0;// 分隔线高度（每条1像素）
			twoItemContainer.removeAllViews();
			moreContainer.removeAllViews();

			if (sizeOfHot > 0) {
				titleText.setText(hotAds.list.get(0).groupTitle);
			} else if (sizeOfBig > 0) {
				titleText.setText(bigAds.list.get(0).groupTitle);
			}
			titleImage.setBackgroundColor(AppConfig.themeColor);

			/**(1)处理热点*/
			if (sizeOfHot > 0) {
				// Rounds up: 7 hot ads give 7/2 + 1 = 4 rows and arrays of 8 slots, the last of
				// which is hidden further down.
				int rowSize = sizeOfHot / hotColumns + (sizeOfHot % hotColumns == 0 ? 0 : 1);
				hotLayouts = new ETADLayout[rowSize * hotColumns];
				hotImages = new ETNetworkImageView[rowSize * hotColumns];
				hotNames = new TextView[rowSize * hotColumns];
				// With at most two rows, all hot ads are always on screen, so the see-more text
				// and the arrow are hidden.
				if (sizeOfHot <= 2) {// 一行（两项）
					twoItemContainer.addView(createHotRow(0));
					arrowImage.setVisibility(View.GONE);
					seeMoreText.setVisibility(View.GONE);

				} else if (sizeOfHot <= 4) {// 两行（四项）
					twoItemContainer.addView(createHotRow(0));
					twoItemContainer.addView(createDivider(), dividerParams);
					twoItemContainer.addView(createHotRow(1));
					arrowImage.setVisibility(View.GONE);
					seeMoreText.setVisibility(View.GONE);

				} else {// 多行
					// More than four ads: the first two rows stay in the fixed container, the rest
					// go into the foldable one, and the card starts unfolded.
					expandable = true;
					expanded = true;
					seeMoreText.setText(expanded ? R.string.str_fold : R.string.more);
					com.nineoldandroids.view.ViewHelper.setRotation(arrowImage, expanded ? 180f : 0f);
					arrowImage.setVisibility(View.VISIBLE);
					seeMoreText.setVisibility(View.VISIBLE);
					twoItemContainer.addView(createHotRow(0));
					twoItemContainer.addView(createDivider(), dividerParams);
					twoItemContainer.addView(createHotRow(1));

					// With 4 rows, the two extra rows of 60 dp each give 120 dp before dividers
					// are counted.
					expandedHeight = (rowSize - 2) * hotRowHeight;// 因为前两项一直展示

					for (int i = 2; i < rowSize; ++i) {
						moreContainer.addView(createDivider(), dividerParams);
						moreContainer.addView(createHotRow(i));
						expectHeight++;
					}
				}
			}
			/**(2)处理大图项*/
			if (sizeOfBig > 0) {
				// Large items always go into the foldable container, even when the hot rows cannot
				// fold. With four or fewer hot ads they are therefore shown at full height with no
				// toggle.
				expandedHeight += bigItemHeight * sizeOfBig;
				bigLayouts = new ETADLayout[sizeOfBig];
				for (int i = 0; i < sizeOfBig; ++i) {
					moreContainer.addView(createDivider(), dividerParams);
					moreContainer.addView(createBigItem(i, sizeOfHot));
					expectHeight++;
				}
			}
			// Example: 7 hot ads and 1 large ad give 2 rows of 60 dp, plus 160 dp, plus 3 divider
			// pixels (two between hot rows, one before the large item).
			expandedHeight = expectHeight + expandedHeight;
			moreParams.height = expandedHeight;
			moreContainer.setLayoutParams(moreParams);

			/**(3)绑定广告数据*/
			AdBean adBean;
			// Slots past the hot list size are made invisible rather than gone, so the empty cell
			// still takes its place in the row.
			for (int i = 0; i < hotLayouts.length; ++i) {
				if (i < sizeOfHot) {
					hotLayouts[i].setOnClickListener(this);
					hotLayouts[i].setVisibility(View.VISIBLE);
					adBean = hotAds.list.get(i);
					if (adBean != null) {
						hotLayouts[i].setAdInfo(adBean.adId, 4, adBean.adKey);
						// The position string ends with the 1-based slot, so slot 0 gets -1.3.1.1.
						hotLayouts[i].setPosInfo("", "-1.3.1." + (i + 1), "");
						hotImages[i].loadImage(adBean.imageUrl, -1);
						hotNames[i].setText(adBean.title);
					}

				} else {
					hotLayouts[i].setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one two-cell row and stores its views at slots 2*row and 2*row+1; row 2, for
	 * instance, fills slots 4 and 5, tagged hot#4 and hot#5. The arrays must already be large
	 * enough to hold that row.
	 */
	private View createHotRow(int row) {
		View rootView = inflater.inflate(R.layout.almanac_hot_ad_item, null);
		hotLayouts[row * hotColumns] = (ETADLayout) rootView.findViewById(R.id.rl_0);
		hotLayouts[row * hotColumns + 1] = (ETADLayout) rootView.findViewById(R.id.rl_1);
		hotLayouts[row * hotColumns].setTag("hot#" + row * hotColumns);
		hotLayouts[row * hotColumns + 1].setTag("hot#" + (row * hotColumns + 1));
		hotImages[row * hotColumns] = (ETNetworkImageView) rootView.findViewById(R.id.img_bg_0);
		hotImages[row * hotColumns + 1] = (ETNetworkImageView) rootView.findViewById(R.id.img_bg_1);
		hotNames[row * hotColumns] = (TextView) rootView.findViewById(R.id.tv_name_0);
		hotNames[row * hotColumns + 1] = (TextView) rootView.findViewById(R.id.tv_name_1);
		return rootView;
	}

	/**
	 * Builds one large item from bigData.list at index and binds it at once, whereas hot cells are
	 * bound only after every row exists. Its position number continues after the hot ads: with 5
	 * hot ads, the first large item gets -1.3.1.6.
	 */
	private View createBigItem(final int index, final int sizeOfHot) {
		View rootView = inflater.inflate(R.layout.almanac_big_item_card, null);
		bigLayouts[index] = (ETADLayout) rootView.findViewById(R.id.layout);
		ETNetworkImageView imageView = (ETNetworkImageView) rootView.findViewById(R.id.imageView);
		TextView titleText = (TextView) rootView.findViewById(R.id.tv_item_title);
		TextView countText = (TextView) rootView.findViewById(R.id.tv_count);
		TextView useText = (TextView) rootView.findViewById(R.id.tv_use);
		CommonUtils.setShapeBackground(useText, 2,
				context.getResources().getColor(R.color.color_e04d31),
				context.getResources().getColor(R.color.color_e04d31),
				context.getResources().getColor(R.color.white),
				context.getResources().getColor(R.color.white),
				CommonUtils.dip2px(context, 4));

		AdBean bean = bigData.list.get(index);
		bigLayouts[index].setAdInfo(bean.adId, 4, bean.adKey);
		bigLayouts[index].setPosInfo("", "-1.3.1." + (index + sizeOfHot + 1), "");

		imageView.loadImage(bean.imageUrl, -1);
		titleText.setText(bean.title);

		// Count and button texts are hidden when empty, leaving only the image and the title.
		if (!TextUtils.isEmpty(bean.countText)) {
			countText.setVisibility(View.VISIBLE);
			countText.setText(bean.countText);
		} else {
			countText.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(bean.buttonText)) {
			useText.setVisibility(View.VISIBLE);
			useText.setText(bean.buttonText);
		} else {
			useText.setVisibility(View.GONE);
		}

		bigLayouts[index].setOnClickListener(this);
		bigLayouts[index].setTag("big#" + index);

		return rootView;
	}

	/**
	 * A plain view filled with light gray; its 1-pixel height and side margins come from
	 * dividerParams.
	 */
	private View createDivider() {
		ImageView img = new ImageView(context);
		img.setBackgroundColor(Color.parseColor("#efefef"));
		return img;
	}

	@Override
	public void onClick(View v) {
		try {
			// Ad cells carry tags and the title row does not, so the tag decides between opening
			// an ad and folding. Example: tag big#2 splits to pos 2 and opens bigData.list.get(2)
			// through bigLayouts[2].
			Object tag = v.getTag();
			if (tag != null) {
				String[] arrays = ((String) tag).split("#");
				int pos = Integer.parseInt(arrays[1]);
				if (((String) tag).contains("big")) {
					bigLayouts[pos].openAd(bigData.list.get(pos));

				} else if (((String) tag).contains("hot")) {
					hotLayouts[pos].openAd(hotData.list.get(pos));
				}

			} else if (v == titleLayout && expandable) {// 点击折叠
				// The state flips before the animation starts, so the text and arrow below show
				// the new state at once.
				if (!expanded) {
					expanded = true;
					// Each animator is built once per setData, so its range is the expandedHeight
					// at the first fold or unfold after that data was set.
					if (expandAnimator == null) {
						expandAnimator = com.nineoldandroids.animation.ValueAnimator.ofInt(0, expandedHeight);
						expandAnimator.setDuration(200);
						expandAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator valueAnimator) {
								int value = (Integer) valueAnimator.getAnimatedValue();
								moreParams.height = value;
								moreContainer.setLayoutParams(moreParams);
							}
						});
					}
					expandAnimator.start();


				} else {
					expanded = false;
					if (collapseAnimator == null) {
						collapseAnimator = com.nineoldandroids.animation.ValueAnimator.ofInt(expandedHeight, 0);
						collapseAnimator.setDuration(200);
						collapseAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator valueAnimator) {
								int value = (Integer) valueAnimator.getAnimatedValue();
								moreParams.height = value;
								moreContainer.setLayoutParams(moreParams);
							}
						});
					}
					collapseAnimator.start();
				}
				// Each fold or unfold is reported as a click on the title ad layout.
				titleAdLayout.reportClick();

				seeMoreText.setText(expanded ?
						R.string.str_fold :
						R.string.more);
				// The arrow turns to 180 degrees while unfolded and back to 0 when folded.
				com.nineoldandroids.view.ViewHelper.setRotation(arrowImage, expanded ?
						180f :
						0f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
