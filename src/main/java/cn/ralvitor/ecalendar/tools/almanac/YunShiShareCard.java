/*
 * Builds a shareable fortune card from one inflated layout and fills it from fortune data. The
 * constructor inflates the layout, caches every child view, sets the Monday-based highlighted
 * weekday and hides the trend charts and destined container. Callers then push data through
 * fillDetail, fillDestined and fillAdGrid, or fill placeholder values with fillSampleData, and
 * embed the root from getShareView. Both fill paths first call refreshHeader, which re-reads
 * stored profile data through refreshLoginState. That data decides between a personalised header
 * with name, avatar and solar plus lunar date, and a generic header with the example block.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.DestinedBean;
import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.tools.astro.wishing.RiseNumberTextView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.view.ETScrollView;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class YunShiShareCard {
	/**
	 * Reused on each header refresh; refreshLoginState parses the stored profile into this same
	 * instance every time.
	 */
	private AlmanacData userInfo = new AlmanacData();
	private Activity activity;
	/**
	 * Converts today's solar date into lunar month and day indices for the header text.
	 */
	private CnNongLiManager lunarHelper = new CnNongLiManager();
	private AppPreferences2 settingsManager;

	private boolean loggedIn = false; // 用户资料是否完整，影响头像和各组件的显示
	private int year, month, day; // 当天的年月日
	private RelativeLayout exampleLayout;
	private TextView loveDescribeView, careerDescribeView, wealthDescribeView;
	private TextView loveScoreView, careerScoreView, wealthScoreView;
	private YunShiProgressView loveProgress, careerProgress, wealthProgress;
	private AlmanacYunShiTrendView loveTrend, careerTrend, wealthTrend;
	private LinearLayout colorLayout;
	private ETNetworkImageView colorImageView;
	private TextView dateView, foodView, caiweiView, luckyFoodView, jiseView, luckyNumView;
	private RiseNumberTextView scoreNumberView;
	private AlmanacScoreView scoreView;
	private ETScrollView scrollView;
	private ETNetworkImageView avatarView;
	private TextView nameView;
	/**
	 * Root of the inflated layout; every other view field is found inside it, so it is the whole
	 * card a caller shows or captures.
	 */
	private View shareView;

	private LinearLayout destinedContainer; // 命定语容器
	private DestinedAdapter destinedAdapter; // 命定语适配器
	private LinearLayout topAdLayout; // 广告容器

	/**
	 * The Activity is used for inflation, resources, dp conversion and the preference and account
	 * singletons, so it must be alive when the card is built.
	 */
	public YunShiShareCard(Activity act) {
		activity = act;
		settingsManager = AppPreferences2.getInstance(activity);
		initViews();
	}

	/**
	 * Exposes the scroll container so a caller can measure or capture the full scrolling content
	 * rather than only the visible part.
	 */
	public ViewGroup getScrollView() {
		return scrollView;
	}

	public View getShareView() {
		return shareView;
	}

	/**
	 * Must run before any fill method, because those methods use the view fields without null
	 * checks.
	 */
	private void initViews() {
		Calendar mCalendar = Calendar.getInstance();
		year = mCalendar.get(Calendar.YEAR);
		month = mCalendar.get(Calendar.MONTH) + 1;
		day = mCalendar.get(Calendar.DAY_OF_MONTH);

		// Inflated without a parent, so layout_ attributes on the layout's root element are not
		// applied until the caller adds the view to a container.
		shareView = LayoutInflater.from(activity).inflate(R.layout.layout_yunshi_detail_share, null);
		scrollView = (ETScrollView) shareView.findViewById(R.id.scrollView);

		nameView = (TextView) shareView.findViewById(R.id.tv_share_header_name);
		avatarView = (ETNetworkImageView) shareView.findViewById(R.id.iv_share_header_avatar);
		// The avatar is clipped to a circle over a fixed background drawable.
		avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		ETNetworkImageView avatarBgView = (ETNetworkImageView) shareView.findViewById(R.id.iv_header_avatar_bg);
		avatarBgView.setImageResource(R.drawable.home_touxiang);
		exampleLayout = (RelativeLayout) shareView.findViewById(R.id.rl_example);

		dateView = (TextView) shareView.findViewById(R.id.tv_date);
		foodView = (TextView) shareView.findViewById(R.id.tx_food);
		caiweiView = (TextView) shareView.findViewById(R.id.tv_caiwei);
		jiseView = (TextView) shareView.findViewById(R.id.tv_jise);
		luckyFoodView = (TextView) shareView.findViewById(R.id.tv_lucky_food);
		luckyNumView = (TextView) shareView.findViewById(R.id.tv_lucky_num);
		colorImageView = (ETNetworkImageView) shareView.findViewById(R.id.iv_color_img);
		scoreNumberView = (RiseNumberTextView) shareView.findViewById(R.id.tv_fenshu);
		scoreView = (AlmanacScoreView) shareView.findViewById(R.id.score_view);
		colorLayout = (LinearLayout) shareView.findViewById(R.id.ll_color);
		topAdLayout = (LinearLayout) shareView.findViewById(R.id.ll_top_ad);

		RelativeLayout loveTrendLayout = (RelativeLayout) shareView.findViewById(R.id.rl_yunshi_trend_love);
		RelativeLayout careerTrendLayout = (RelativeLayout) shareView.findViewById(R.id.rl_yunshi_trend_career);
		RelativeLayout wealthTrendLayout = (RelativeLayout) shareView.findViewById(R.id.rl_yunshi_trend_wealth);

		loveScoreView = (TextView) shareView.findViewById(R.id.tv_love_score);
		loveDescribeView = (TextView) shareView.findViewById(R.id.tv_love_describe);
		careerScoreView = (TextView) shareView.findViewById(R.id.tv_career_score);
		careerDescribeView = (TextView) shareView.findViewById(R.id.tv_career_describe);
		wealthScoreView = (TextView) shareView.findViewById(R.id.tv_wealth_score);
		wealthDescribeView = (TextView) shareView.findViewById(R.id.tv_wealth_descrbe);

		loveProgress = (YunShiProgressView) shareView.findViewById(R.id.progress_love);
		// The progress bars and trend charts use type 0, 1 and 2 for love, career and wealth;
		// fillDetail matches trend types 1, 2 and 3 to the same three views.
		loveProgress.setType(0);
		loveProgress.setFilled(true);

		careerProgress = (YunShiProgressView) shareView.findViewById(R.id.progress_career);
		careerProgress.setType(1);
		careerProgress.setFilled(true);

		wealthProgress = (YunShiProgressView) shareView.findViewById(R.id.progress_wealth);
		wealthProgress.setType(2);
		wealthProgress.setFilled(true);

		loveTrend = (AlmanacYunShiTrendView) shareView.findViewById(R.id.trend_view_love);
		loveTrend.setType(0);
		careerTrend = (AlmanacYunShiTrendView) shareView.findViewById(R.id.trend_view_career);
		careerTrend.setType(1);
		wealthTrend = (AlmanacYunShiTrendView) shareView.findViewById(R.id.trend_view_wealth);
		wealthTrend.setType(2);

		// The charts stay hidden until fillDetail receives a trend of the matching type or
		// fillSampleData is called.
		loveTrend.setVisibility(View.GONE);
		careerTrend.setVisibility(View.GONE);
		wealthTrend.setVisibility(View.GONE);

		if (year != 0) {
			mCalendar.set(year, month - 1, day);
		}
		// Converts Calendar's Sunday=1 to Saturday=7 numbering into a Monday-based index: Monday
		// (2) becomes 0, Saturday (7) becomes 5 and Sunday (1) becomes 6.
		int todayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		if (todayOfWeek == 1) {
			todayOfWeek = 6;
		} else {
			todayOfWeek = todayOfWeek - 2;
		}

		loveTrend.setSelectItem(todayOfWeek);
		careerTrend.setSelectItem(todayOfWeek);
		wealthTrend.setSelectItem(todayOfWeek);

		// Each trend panel gets a rounded fill of 2dp radius with a transparent border, pink for
		// love, blue for career and yellow for wealth.
		CommonUtils.setRoundBackground(loveTrendLayout, CommonUtils.dip2px(activity, 2.0F), activity.getResources().getColor(R.color.color_ffe5e5),
				activity.getResources().getColor(R.color.color_ffe5e5),
				activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
		CommonUtils.setRoundBackground(careerTrendLayout, CommonUtils.dip2px(activity, 2.0F),
				activity.getResources().getColor(R.color.color_e5f0ff),
				activity.getResources().getColor(R.color.color_e5f0ff),
				activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);
		CommonUtils.setRoundBackground(wealthTrendLayout, CommonUtils.dip2px(activity, 2.0F),
				activity.getResources().getColor(R.color.color_fcf1d5),
				activity.getResources().getColor(R.color.color_fcf1d5),
				activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), 0);

		destinedContainer = (LinearLayout) shareView.findViewById(R.id.ll_destined);
		// Taps reported by the adapter are ignored on this card.
		destinedAdapter = new DestinedAdapter(activity, new DestinedAdapter.Callback() {
			@Override
			public void onCallback(int x) {
			}
		});
		destinedContainer.addView(destinedAdapter.getView());
		// Stays hidden until fillDestined receives at least one item.
		destinedContainer.setVisibility(View.GONE);
	}

	/**
	 * 详情接口更新了，更新界面
	 * @param bean FortuneBean
	 */

	public void fillDetail(FortuneBean bean) {
		// Any exception aborts the rest of the update, so views already set keep their new values
		// while later sections keep their old ones.
		try {
			if (bean != null) {
				refreshHeader();
				if (bean.scores != null) {
					// The total score is set as plain text here, without the rising animation used
					// by fillSampleData.
					scoreNumberView.setText(bean.scores.total + "");
					loveScoreView.setText(bean.scores.love.value + "分");
					careerScoreView.setText(bean.scores.career.value + "分");
					wealthScoreView.setText(bean.scores.wealth.value + "分");

					scoreView.setScore(bean.scores.total);
					loveProgress.setProgress(bean.scores.love.value);
					careerProgress.setProgress(bean.scores.career.value);
					wealthProgress.setProgress(bean.scores.wealth.value);
				}
				if (bean.luckyInfo != null) {
					caiweiView.setText(bean.luckyInfo.wealthDirection);
					// An empty list leaves the previous lucky-number text in place; for example
					// [3, 8] is joined as "3 8" with no trailing space.
					if (bean.luckyInfo.luckyNumbers.size() > 0) {
						String numString = "";
						for (int i = 0; i < bean.luckyInfo.luckyNumbers.size(); i++) {
							if (i == bean.luckyInfo.luckyNumbers.size() - 1) {
								numString = numString + bean.luckyInfo.luckyNumbers.get(i);
							} else {
								numString = numString + bean.luckyInfo.luckyNumbers.get(i) + " ";
							}
						}
						// A lone "无" entry is shown at 17sp in the normal face, and any real
						// numbers are shown at 19sp in bold.
						if (TextUtils.equals(numString, "无")) {
							setLuckyNumBold(false);
						} else {
							setLuckyNumBold(true);
						}
						luckyNumView.setText(numString);
					}

					// The params are changed in place; the -5dp left margin pulls the color row
					// toward the swatch image when one is shown.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) colorLayout.getLayoutParams();
					if (!TextUtils.isEmpty(bean.luckyInfo.luckyColorImage)) {
						lp.leftMargin = -CommonUtils.dip2px(activity, 5.0F);
						colorImageView.setVisibility(View.VISIBLE);
						colorImageView.loadImage(bean.luckyInfo.luckyColorImage, R.drawable.blank);
					} else {
						lp.leftMargin = 0;
						colorImageView.setVisibility(View.GONE);
					}
					jiseView.setText(bean.luckyInfo.luckyColor);

					if (!TextUtils.isEmpty(bean.luckyInfo.luckyFood)) {
						// Only the text before the first "、" is shown, so "鱼、虾" shows "鱼"; if the
						// separator is absent or is the first character, the whole string is
						// shown.
						int pos = bean.luckyInfo.luckyFood.indexOf("、");
						if (pos > 0) {
							String str = bean.luckyInfo.luckyFood.substring(0, pos);
							luckyFoodView.setText(str);
						} else {
							luckyFoodView.setText(bean.luckyInfo.luckyFood);
						}
					} else {
						luckyFoodView.setText("");
					}

					// When descriptions are missing only the summary view is hidden; the three
					// per-area descriptions keep whatever they showed before.
					if (bean.luckyInfo.descriptions != null) {
						if (!TextUtils.isEmpty(bean.luckyInfo.descriptions.summary)) {
							foodView.setVisibility(View.VISIBLE);
							foodView.setText(bean.luckyInfo.descriptions.summary);
						} else {
							foodView.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(bean.luckyInfo.descriptions.love)) {
							loveDescribeView.setVisibility(View.VISIBLE);
							loveDescribeView.setText(bean.luckyInfo.descriptions.love);
						} else {
							loveDescribeView.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(bean.luckyInfo.descriptions.career)) {
							careerDescribeView.setVisibility(View.VISIBLE);
							careerDescribeView.setText(bean.luckyInfo.descriptions.career);
						} else {
							careerDescribeView.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(bean.luckyInfo.descriptions.wealth)) {
							wealthDescribeView.setVisibility(View.VISIBLE);
							wealthDescribeView.setText(bean.luckyInfo.descriptions.wealth);
						} else {
							wealthDescribeView.setVisibility(View.GONE);
						}
					} else {
						foodView.setVisibility(View.GONE);
					}
				}

				// Trends can arrive in any order, and a later entry of the same type overwrites an
				// earlier one on the same chart.
				if (bean.trends != null) {
						for (int i = 0; i < bean.trends.size(); i++) {
							// Types 1, 2 and 3 feed love, career and wealth; the matching score,
							// or 0 when scores are absent, is passed along with the values.
							switch (bean.trends.get(i).type) {
							case 1:
								loveTrend.setVisibility(View.VISIBLE);
								if (bean.scores != null) {
									loveTrend.setTrendData(bean.trends.get(i).values, bean.scores.love.value);
								} else {
									loveTrend.setTrendData(bean.trends.get(i).values, 0);
								}
								break;
							case 2:
								careerTrend.setVisibility(View.VISIBLE);
								if (bean.scores != null) {
									careerTrend.setTrendData(bean.trends.get(i).values, bean.scores.career.value);
								} else {
									careerTrend.setTrendData(bean.trends.get(i).values, 0);
								}
								break;
							case 3:
								wealthTrend.setVisibility(View.VISIBLE);
								if (bean.scores != null) {
									wealthTrend.setTrendData(bean.trends.get(i).values, bean.scores.wealth.value);
								} else {
									wealthTrend.setTrendData(bean.trends.get(i).values, 0);
								}
								break;
							default:
								break;
							}
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 命定语接口数据返回更新界面
	 * @param bean DestinedBean
	 */
	public void fillDestined(DestinedBean bean) {
		// Null data, null items and an empty list all hide the container, and the adapter is left
		// holding its previous data.
		if (bean == null || bean.items == null || bean.items.size() <= 0) {
			destinedContainer.setVisibility(View.GONE);
		} else {
			destinedAdapter.setData(bean);
			destinedContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 幸运数字设置是否加粗
	 * @param bold 是否加粗
	 */
	private void setLuckyNumBold(boolean bold) {
		// Called only from fillDetail with the result of the "无" check.
		if (bold) {
			luckyNumView.setTextSize(19);
			luckyNumView.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			luckyNumView.setTextSize(17);
			luckyNumView.setTypeface(Typeface.DEFAULT);
		}
	}

	/**
	 * 存在样例中的假的、硬编码的数据
	 */
	public void fillSampleData() {
		refreshHeader();
		// Animates the headline number from 0 up to 80 with a duration of 800, matching the static
		// score of 80 set just below.
		scoreNumberView.setNumberRange(0, 80);
		scoreNumberView.setDuration(800);
		scoreNumberView.start();
		scoreView.setScore(80);
		loveProgress.setProgress(80);
		careerProgress.setProgress(70);
		wealthProgress.setProgress(90);
		loveScoreView.setText("80");
		careerScoreView.setText("70");
		wealthScoreView.setText("90");


		luckyFoodView.setText("鱼");
		caiweiView.setText("西南");
		jiseView.setText("红色");
		luckyNumView.setText("8");
		foodView.setText("今天的运势不错，神清气爽。奋斗吧骚年！");

		// Seven values, one per weekday index 0 to 6 as computed in initViews; the same list is
		// reused for all three charts.
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(3);
		list.add(4);
		list.add(2);
		list.add(5);
		list.add(3);
		list.add(1);
		list.add(4);
		wealthTrend.setVisibility(View.VISIBLE);
		wealthTrend.setTrendData(list, 0);
		loveTrend.setVisibility(View.VISIBLE);
		loveTrend.setTrendData(list, 0);
		careerTrend.setVisibility(View.VISIBLE);
		careerTrend.setTrendData(list, 0);
	}

	// 刷新头部日期和登录状态
	private void refreshHeader() {
		// Re-reads the profile on every refresh, so the header follows any profile change made
		// since the last fill.
		refreshLoginState();
		if (loggedIn) {
			nameView.setText(userInfo.nickName);
			// Avatar order is the stored URL, then the account's avatar resource unless it is -1,
			// then a random built-in drawable.
			if (TextUtils.isEmpty(userInfo.avatar)) {
				AccountManager instance = AccountManager.getInstance(activity);
				if (instance.getAvatarResId() != -1) {
					avatarView.setImageResource(instance.getAvatarResId());
				} else {
					avatarView.setImageResource(randomAvatarRes());
				}
			} else {
				avatarView.loadImage(userInfo.avatar, R.drawable.home_touxiang);
			}
			// The month and day come from the date captured when the card was built, not from the
			// time of this refresh.
			String dateStr = month + activity.getString(R.string.str_month) + day + activity.getString(R.string.str_day);
			long nongli[] = lunarHelper.calGongliToNongli(year, month, day);
			// The lunar month and day are 1-based, so subtracting 1 indexes the name arrays; for
			// example lunar month 1 and day 1 map to element 0 of each.
			String lunarStr = CnNongLiManager.lunarMonth[(int) nongli[1] - 1] + CnNongLiManager.lunarDate[(int) (nongli[2] - 1)];
			dateView.setText(dateStr + " " + lunarStr + "运势");
			dateView.setVisibility(View.VISIBLE);
			exampleLayout.setVisibility(View.GONE);
		} else {
			// Without a complete profile the header shows a fixed title, hides the date line and
			// shows the example block instead.
			nameView.setText(R.string.today_yunshi);
			avatarView.setImageResource(randomAvatarRes());

			dateView.setVisibility(View.GONE);
			exampleLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks uniformly among six drawables, so the avatar may change on each refresh; ic_random_1
	 * is returned if the selection throws.
	 */
	private int randomAvatarRes() {
		int result = R.drawable.ic_random_1;
		try {
			Random random = new Random();
			int resArray[] = {R.drawable.ic_random_1, R.drawable.ic_random_2, R.drawable.ic_random_3,
							  R.drawable.ic_random_4, R.drawable.ic_random_5, R.drawable.ic_random_6};
			int position = random.nextInt(resArray.length);
			result = resArray[position];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 添加四格推荐
	 * @param ads 广告数据
	 */
	public void fillAdGrid(ArrayList<AdBean> ads) {
		// Null or empty input hides the whole ad area and leaves any earlier rows in the
		// container.
		if (ads == null || ads.size() == 0) {
			topAdLayout.setVisibility(View.GONE);
			return;
		}
		topAdLayout.setVisibility(View.VISIBLE);
		// Clears earlier rows so that repeated calls replace the grid instead of appending to it.
		topAdLayout.removeAllViews();

		// 计算linear的个数，一个个添加
		int nums = ads.size() % 4 == 0 ? ads.size() / 4 : ads.size() / 4 + 1;

		// The row count rounds up, so 5 ads give 2 rows and 8 ads give 2 rows.
		for (int i = 0; i < nums; i++) {
			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int j = 0; j < 4; j++) {
				int index = i * 4 + j;
				// Each row always gets four cells of equal weight, so a partly filled last row
				// keeps the same column widths as full rows.
				View item = LayoutInflater.from(activity).inflate(R.layout.view_almanac_item_ad, null);
				ETADLayout layout = (ETADLayout) item.findViewById(R.id.layout);
				if (index < ads.size()) {
					AdBean bean = ads.get(index);
					ETNetworkImageView imageView = (ETNetworkImageView) layout.findViewById(R.id.etiv_ad_ic);
					TextView nameTv = (TextView) layout.findViewById(R.id.tv_ad_title);
					imageView.loadImage(bean.iconUrl, R.drawable.blank);
					if (TextUtils.isEmpty(bean.title)) {
						nameTv.setVisibility(View.GONE);
					} else {
						nameTv.setVisibility(View.VISIBLE);
						nameTv.setText(bean.title);
					}
				} else {
					// INVISIBLE rather than GONE keeps the empty cell's space; with 5 ads the
					// second row shows one ad and three blank cells.
					layout.setVisibility(View.INVISIBLE);
				}
				// Zero width with weight 1 splits the row width evenly across the four cells.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				linearLayout.addView(item, lp);
			}
			topAdLayout.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * If parsing throws, loggedIn keeps its previous value, which starts as false.
	 */
	private void refreshLoginState() {
		try {
			userInfo.parse(settingsManager.getHuangLiFeedInfoNew());
			// Any one missing field counts as incomplete: an empty nickname or birthday, sex equal
			// to -1, or birthTime equal to "-1".
			if (TextUtils.isEmpty(userInfo.nickName) || userInfo.sex == -1 || TextUtils.equals(userInfo.birthTime, "-1") || TextUtils.isEmpty(userInfo.birthday)) {
				// 需要所有数据都补全
				loggedIn = false;
			} else {
				loggedIn = true;
			}
		} catch (Exception e) {
		}
	}
}
