/*
 * Shows one drawn lot (签) and lets the user share or save it. onCreate reads the lot id, share
 * flag, topic selections, time and title from the Intent, builds the views, fixes the date line,
 * then loads the lot's row on a single background thread. That thread fills the shared `qian`
 * object and sends MSG_CONTENT, so rendering in bindContent happens on the main thread after every
 * field is written. The share dialog and the record saver read the same `qian`. Scroll events
 * start a MSG_SCROLL poll that, once the position stops changing, recomputes the ad's visible
 * area.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.DaXianQianColumns;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.manager.HandlerHelper.MessageCallback;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.tools.dream.OneMoreView;
import cn.ralvitor.ecalendar.tools.dream.ShareQianView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.share.ShareTypeResources.OnShareItemClickListener;
import cn.ralvitor.ecalendar.view.ETScrollView;
import cn.ralvitor.eloader.image.ETImageView.DisplayMode;
import cn.psea.sdk.PeacockManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ResultActivity extends EFragmentActivity implements OnClickListener, MessageCallback
{
	private Context			context;
	private ETIconButtonTextView	backBtn;
	private ETIconButtonTextView	moreBtn;					// 顶部分享


	private ETScrollView		scrollView;
	private TextView			qianTV;
	private TextView			shengxiaoTV;
	private TextView			timeTV;
	private TextView			contentTV;

	private ETADLayout			adLayout;
	private ETNetworkImageView	adIcon;
	private TextView			adTitle;
	private TextView			adContent;
	private TextView			adLookTV;

	private RelativeLayout		moreQianLayout;
	private RelativeLayout		shareLayout;
	private TextView			moreQianTV;
	private TextView			shareTV;
	/**
	 * Only the value 1 counts: it picks the share label, shows rl_one_more_, makes tv_share_qian
	 * open the share dialog and enables its view event; any other value, including the default 0,
	 * makes tv_share_qian open WongTaiSinActivity instead.
	 */
	private int					needShare;					// 是否需要分享

	private ShareDialog			shareDialog;
	private final String		shareImageUrl = "http://static.fortune.example/imgs/futureshare.png";
	/**
	 * Zero means no scroll poll is running; the scroll listener starts a poll only while it is
	 * zero, and handlerMessage sets it back to zero once the position settles.
	 */
	private int					lastScrollY	= 0;

	private final int			MSG_CONTENT	= 100;
	private final int			MSG_SCROLL	= 200;
	private String				lunarDate;					// 显示时间
	private String				pageTitle;					// 标题
	/**
	 * Replaced in onCreate by the Intent's array, which may be null; when not null it needs at
	 * least four entries, because bindContent reads indices 0 to 3.
	 */
	private boolean[]			selectStatus = new boolean[4];	// 运势选项的选中状态

	/**
	 * Zero or negative means initLunarDate uses the current time.
	 */
	private long				timeMillis;

	private PeacockManager		mPManager;

	private RelativeLayout shareQianLayout;

	
	/**
	 * Eight digits: four-digit year, two-digit month, two-digit day; used only by buildShareUrl.
	 */
	private DateFormat		dateFormat	= new SimpleDateFormat("yyyyMMdd");
	/**
	 * Written by the background load and read on the main thread by bindContent, the share dialog
	 * and saveRecord; share and save read whatever the fields hold at the moment they run.
	 */
	private DaXianQianColumns		qian		       = new DaXianQianColumns();
	/**
	 * Falls back to -1 when the Intent has no "qianId"; used for the database query and the share
	 * URL.
	 */
	private int					qianId;								// 签的id

	private Executor			executor;
	/**
	 * Delivers messages to handlerMessage through MessageCallback and also runs the delayed share
	 * preparation.
	 */
	private HandlerHelper.MessageHandler	handler		= new HandlerHelper.MessageHandler(this);
	private boolean				firstResume	= true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wongtaisin_result);

		// The extras must be read before initViews, which uses needShare to choose the share label
		// and layout.
		qianId = getIntent().getIntExtra("qianId", -1);
		needShare = getIntent().getIntExtra("is_need_share", 0);
		selectStatus = getIntent().getBooleanArrayExtra("selectStatus");
		timeMillis = getIntent().getLongExtra("time", 0);
		pageTitle = getIntent().getStringExtra("title");

		context = this;
		// Created before loadQianFromDb, which submits its query to this executor.
		executor = Executors.newSingleThreadExecutor();
		initViews();
		// Runs before the load so lunarDate is already set when MSG_CONTENT triggers bindContent.
		initLunarDate();
		loadQianFromDb();
	}

	/** 配置分享面板的更多选项（保存到记录） */
	private void configureShareItems()
	{
		// Type 3 is the only extra item; tapping it calls saveRecord(-1), so the saved record's
		// catId is -1. The items are set again each time the dialog is shown.
		int[] oneMoreIcons = new int[] { 3 };
		shareDialog.setMoreItems(oneMoreIcons, new OnShareItemClickListener()
		{
			@Override
			public void onItemClick(View view,int type)
			{
				switch (type)
				{
					case 3:
						saveRecord(-1);
						break;

					default:
						break;
				}
			}
		});
	}

	private void showShareDialog()
	{
		// Built once on first use and reused on later taps, so the statistics source is set only
		// once.
		if (shareDialog == null)
		{
			shareDialog = new ShareDialog(this);
			shareDialog.setStatSource("share", -15121, 2);
		}
		// Runs on the main thread 100 ms later, after show() below has already been called.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ShareUtils.prepareShare(ResultActivity.this);
			}
		}, 100);

		// Uses the current `qian` fields, giving a heading line, a 签题 line and a 签词 line.
		StringBuilder sb = new StringBuilder();
		sb.append("黄大仙灵签  第" + qian.number + " " + qian.level + "签\n");
		sb.append("签题" + qian.title + "\n");
		sb.append("签词" + qian.poem);
		shareDialog.setShareContent(getString(R.string.huangdaxian_share_title), sb.toString(), shareImageUrl,
				buildShareUrl());
		shareDialog.setShareImageUrl(getString(R.string.huangdaxian_share_title));
		configureShareItems();
		shareDialog.show();
	}

	@Override
	public void handlerMessage(Message msg)
	{
		// MSG_CONTENT comes from the background load; MSG_SCROLL comes from the scroll listener
		// and from itself.
		switch (msg.what)
		{
			case MSG_CONTENT:
				bindContent();
				break;
			case MSG_SCROLL:
			{
				// Polls every 500 ms: if the position equals the last sample, scrolling has
				// stopped, so the poll ends and the ad area is recomputed; otherwise the sample is
				// kept and checked again. Example: 300 then 300 ends the poll; 300 then 420
				// schedules another check.
				int scrollY = scrollView.getScrollY();
				if (scrollY == lastScrollY)
				{
					lastScrollY = 0;
					updateAdSize();
				}
				else
				{
					lastScrollY = scrollY;
					handler.sendEmptyMessageDelayed(MSG_SCROLL, 500);
				}
			}
			default:
				break;
		}
	}

	public String buildShareUrl()
	{
		// Uses today's date, not timeMillis; with id 15 the result ends in "?gl=" plus eight
		// digits plus "&id=15".
		String first = "gl=" + dateFormat.format(Calendar.getInstance().getTime());
		String last = "&id=" + qianId;
		return "http://share.fortune.example/chouqian/index.html?" + first + last;
	}

	private void loadQianFromDb()
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the executor thread; only the first matching row is read.
				Cursor cursor = AlmanacDatabase.getInstance(context).getDaXianQianCursor("" + qianId);
				if (cursor != null && cursor.moveToFirst())
				{
					// Columns 2 to 6 hold number, level, title, poem and explanation; columns 7 to
					// 16 map in order to details[0] to details[9].
					qian.number = cursor.getString(2);
					qian.level = cursor.getString(3);
					qian.title = cursor.getString(4);
					qian.poem = cursor.getString(5);
					qian.explanation = cursor.getString(6);

					qian.details[0] = cursor.getString(7);
					qian.details[1] = cursor.getString(8);
					qian.details[2] = cursor.getString(9);
					qian.details[3] = cursor.getString(10);
					qian.details[4] = cursor.getString(11);
					qian.details[5] = cursor.getString(12);
					qian.details[6] = cursor.getString(13);
					qian.details[7] = cursor.getString(14);
					qian.details[8] = cursor.getString(15);
					qian.details[9] = cursor.getString(16);
					qian.id = qianId;
					// Sent after every field is written, so bindContent sees a complete lot; when
					// the cursor is null or empty no message is sent and the content stays empty.
					handler.sendEmptyMessage(MSG_CONTENT);
				}
				if (cursor != null)
				{
					cursor.close();
				}
			}
		});
	}

	private void initViews()
	{
		setTheme((RelativeLayout) findViewById(R.id.layout_wongtaisin_result));

		backBtn = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		moreBtn = (ETIconButtonTextView) findViewById(R.id.btn_more);
		moreBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showShareDialog();
			}
		});

		scrollView = (ETScrollView) findViewById(R.id.content);
		scrollView.setScrollViewListener(new ETScrollView.ScrollListener()
		{
			@Override
			public void onScrollChanged(int x,int y,int oldx,int oldy)
			{
				// Starts a poll only when none is running and the vertical position changed; while
				// a poll runs, lastScrollY is normally non-zero, so further scroll events add no
				// messages.
				if (lastScrollY == 0 && y != oldy)
				{
					handler.sendEmptyMessage(MSG_SCROLL);
				}
			}
		});

		qianTV = (TextView)findViewById(R.id.qian);
		shengxiaoTV = (TextView)findViewById(R.id.tv_qian_number);
		timeTV = (TextView)findViewById(R.id.qian_time);
		contentTV = (TextView)findViewById(R.id.tv_content);

		adLayout = (ETADLayout) findViewById(R.id.et_ad);
		adIcon = (ETNetworkImageView) findViewById(R.id.iv_ad_cover);
		adIcon.setDisplayMode(DisplayMode.CIRCLE);
		adTitle = (TextView) findViewById(R.id.tv_ad_title);
		adContent = (TextView) findViewById(R.id.tv_ad_desc);
		adLookTV = (TextView) findViewById(R.id.tv_ad_look);
		adLookTV.setTextColor(AppConfig.themeColor);
		CommonUtils.applyThemeBackground(adLookTV);

		moreQianLayout = (RelativeLayout)this.findViewById(R.id.rl_one_more);
		
		// The two views are added into their containers here, before the matching TextViews are
		// looked up below.
		moreQianLayout.addView(new OneMoreView(this).getView());

		shareQianLayout = (RelativeLayout) this.findViewById(R.id.rl_share_qian);
		shareQianLayout.addView(new ShareQianView(this).getView());

		moreQianTV = (TextView) this.findViewById(R.id.tv_one_more);
		moreQianTV.setOnClickListener(this);
		moreQianTV.setTextColor(AppConfig.themeColor);

		shareTV = (TextView) this.findViewById(R.id.tv_share_qian);
		shareTV.setOnClickListener(this);

		RelativeLayout littleLayout = (RelativeLayout) this.findViewById(R.id.rl_one_more_);
		if(needShare == 1 )
		{
			shareTV.setText(R.string.share_qian_think);
			littleLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			shareTV.setText(R.string.look_my_qian);
			littleLayout.setVisibility(View.GONE);
		}

		// Called after the ad views above are found, since it fills them and attaches their click
		// listeners.
		loadAd();

		// 设置主题颜色
		CommonUtils.applyThemeColor(backBtn, this);
		CommonUtils.applyThemeColor(moreBtn, this);

		CommonUtils.applyThemeColor((TextView) findViewById(R.id.title), this);
	}

	/**
	 * Each of the four selectable topics appears once: in red right after 签解 when selected,
	 * otherwise in brown at its usual place. Index 0 maps to details[1], 3 to details[2], 1 to
	 * details[5] and 2 to details[8]. Example: {true,false,false,true} shows 事业 and 财富 in red near
	 * the top and leaves them out of the lower list.
	 */
	private void bindContent()
	{
		qianTV.setText(qian.level + "签");
		shengxiaoTV.setText(getString(R.string.qian_num, qian.number));
		timeTV.setText(lunarDate);

		// Clearing first keeps a second bind from duplicating the text.
		contentTV.setText("");
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">签题：</font>"));
		contentTV.append("\n");
		// Title and poem go through Html.fromHtml, so any markup in the stored text is
		// interpreted; the plain appends below show detail text literally.
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">" + qian.title + " </font>"));
		contentTV.append("\n");

		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">签词：</font>"));
		contentTV.append("\n");
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">" + qian.poem + " </font>"));

		contentTV.append("\n");
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">签解：</font>"));
		contentTV.append("\n" + qian.explanation + "\n");

		if (selectStatus!= null && selectStatus[0])
		{
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">事业：</font>"));
			contentTV.append("\n");
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">" + qian.details[1] + " </font>"));
			contentTV.append("\n");
		}
		if (selectStatus!= null  && selectStatus[3])
		{
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">财富：</font>"));
			contentTV.append("\n");
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">" + qian.details[2] + " </font>"));
			contentTV.append("\n");
		}
		if (selectStatus!= null  && selectStatus[1])
		{
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">姻缘：</font>"));
			contentTV.append("\n");
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">" + qian.details[5] + " </font>"));
			contentTV.append("\n");
		}
		
		if (selectStatus!= null && selectStatus[2])
		{
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">健康：</font>"));
			contentTV.append("\n");
			contentTV.append(Html.fromHtml("<font color=\"#d22c2c\">" + qian.details[8] + " </font>"));
			contentTV.append("\n");
		}
		
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">流年：</font>"));
		contentTV.append("\n" + qian.details[0] + "\n");
		
		if (selectStatus == null || !selectStatus[0])
		{
			contentTV.append(Html.fromHtml("<font color=\"#a9692d\">事业：</font>"));
			contentTV.append("\n" + qian.details[1] + "\n");
		}
		if (selectStatus == null || !selectStatus[3])
		{
			contentTV.append(Html.fromHtml("<font color=\"#a9692d\">财富：</font>"));
			contentTV.append("\n" + qian.details[2] + "\n");
		}
		
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">自身：</font>"));
		contentTV.append("\n" + qian.details[3] + "\n");
		
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">家庭：</font>"));
		contentTV.append("\n" + qian.details[4] + "\n");
		
		if (selectStatus == null || !selectStatus[1])
		{
			contentTV.append(Html.fromHtml("<font color=\"#a9692d\">姻缘：</font>"));
			contentTV.append("\n" + qian.details[5] + "\n");
		}
		
		
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">移居：</font>"));
		contentTV.append("\n" + qian.details[6] + "\n");
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">命运：</font>"));
		contentTV.append("\n" + qian.details[7] + "\n");
		if (selectStatus == null || !selectStatus[2])
		{
			contentTV.append(Html.fromHtml("<font color=\"#a9692d\">健康：</font>"));
			contentTV.append("\n" + qian.details[8] + "\n");
		}
		
		contentTV.append(Html.fromHtml("<font color=\"#a9692d\">友谊：</font>"));
		contentTV.append("\n" + qian.details[9] + "\n");
	}

	private void saveRecord(int fx)
	{
		CalendarRecord record = new CalendarRecord();
		Calendar calendar = Calendar.getInstance();

		// fx is stored as the category; the only call in this class passes -1.
		record.catId = fx;
		record.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to store months 1 to 12.
		record.month = calendar.get(Calendar.MONTH) + 1;
		record.date = calendar.get(Calendar.DAY_OF_MONTH);
		record.hour = calendar.get(Calendar.HOUR_OF_DAY);
		record.minute = calendar.get(Calendar.MINUTE);

		// Start and end are the same minute, so the record has no duration.
		record.endYear = record.year;
		record.endMonth = record.month;
		record.endDate = record.date;
		record.endHour = record.hour;
		record.endMinute = record.minute;

		record.startTime = calendar.getTimeInMillis();
		record.updateTime = System.currentTimeMillis();

		record.status = 0;
		// A null or empty title is stored as an empty string.
		record.title = TextUtils.isEmpty(qian.title) ? "" : qian.title;
		// Stored as HTML with <br> breaks and holds every section, whatever selectStatus is.
		record.content = "黄大仙灵签  第" + qian.number + " " + lunarDate + "<br><br>" + "第" + qian.number + " "
				+ qian.level + "签<br><br>"
				+ "签题：" + qian.title + "<br>"
				+ "签词：" + qian.poem + "<br>"
				+ "签文背景：" + qian.explanation + "<br>"
				+ "流年：" + qian.details[0] + "<br>"
				+ "事业：" + qian.details[1] + "<br>"
				+ "财富：" + qian.details[2] + "<br>"
				+ "自身：" + qian.details[3] + "<br>"
				+ "家庭：" + qian.details[4] + "<br>"
				+ "姻缘：" + qian.details[5] + "<br>"
				+ "移居：" + qian.details[6] + "<br>"
				+ "命运：" + qian.details[7] + "<br>"
				+ "健康：" + qian.details[8] + "<br>"
				+ "友谊：" + qian.details[9];
		insertRecord(record);
	}

	private void insertRecord(CalendarRecord record)
	{
		DBManager dbManager = DBManager.getInstance(getApplicationContext());
		// dataType is set before buildExtraData so the extra data is built from the final field
		// values.
		record.dataType = 5;
		record.subType = 0;
		record.data = record.buildExtraData();
		record.dataSource = "huangdaxianqian";
		long code_id = dbManager.insert(record);
		// -1 means the insert failed; then the record gets no id, nothing is refreshed and no
		// toast is shown.
		if (code_id != -1L)
		{
			record.id = (int) code_id;
			RefreshManager.getInstance(getApplicationContext()).notifyRecordChanged(record.id, record.dataType, record.subCategory, record.extraFlag);
			CommonUtils.showToast(getApplicationContext(), "灵签保存到记录成功");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only for launches that set "isFromHome"; missing extras fall back to md 1, c_id -1 and
		// an empty pos.
		if (getIntent().getBooleanExtra("isFromHome", false))
		{
			int md = getIntent().getIntExtra("md", 1);
			int cId = getIntent().getIntExtra("c_id", -1);
			String pos = getIntent().getStringExtra("pos");
			StatisticsUtils.logEvent("return", cId, md, 0, TextUtils.isEmpty(pos) ? "" : pos, "");
		}
	}

	private void initLunarDate()
	{
		Calendar calendar = Calendar.getInstance();
		if(timeMillis > 0)
			calendar.setTimeInMillis(timeMillis);
		
		CalendarEvent calendarEvent = new CalendarEvent();
		calendarEvent.syear = calendar.get(Calendar.YEAR);
		calendarEvent.smonth = calendar.get(Calendar.MONTH) + 1;
		calendarEvent.sdate = calendar.get(Calendar.DAY_OF_MONTH);
		calendarEvent.isNormal = 1;
		// The result is the solar date text, then " 农历", then the lunar date text.
		lunarDate = calendarEvent.getSolarDateText() + " 农历" + calendarEvent.getLunarDateText();
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		// Opens a new draw page with fromType 1, passing the title only when not empty; this page
		// stays on the back stack.
		case R.id.tv_one_more:
			Intent intent = new Intent(context, WongTaiSinActivity.class);
			if(!TextUtils.isEmpty(this.pageTitle))
			{
				intent.putExtra("title", this.pageTitle);
			}
			intent.putExtra("fromType", 1);
			startActivity(intent);
			StatisticsUtils.logEvent("click", -15122, 2, 0, "", "");
			break;
		case R.id.tv_share_qian:
			if (needShare == 1)
			{
				showShareDialog();
			}
			else
			{
				// Same target without fromType, used when the share flag is not 1.
				Intent intentSMyelf = new Intent(context,WongTaiSinActivity.class);
				if(!TextUtils.isEmpty(this.pageTitle))
				{
					intentSMyelf.putExtra("title", this.pageTitle);
				}
				startActivity(intentSMyelf);
			}
			break;
		default:
			break;
		}
	}
	
private AdBean adBean;
	
	private void loadAd()
	{
		mPManager = PeacockManager.getInstance(this, AppConfig.peacockAppKey);
		// Takes only the first ad of the parsed list; when the list is null or empty the method
		// returns before any ad view is filled or given a listener.
		String adData = mPManager.getCommonADJSONData(this, 54, "lingqian");
		AdList adList = AdList.parse(adData,adHelper);
		if(adList != null && adList.ads.size() > 0)
		{
			adBean = adList.ads.get(0);
		}
		else
		{
			return;
		}
		adLayout.setVisibility(View.VISIBLE);
		adLayout.setAdEventData(adBean.adId, 2, adBean.trackData);
		adLayout.setStatsParams("","-3.1","");
		adIcon.loadImage(adBean.iconUrl, R.drawable.blank);
		adTitle.setText(adBean.title);
		adContent.setText(adBean.desc);
		// The ad area and the "look" button act the same way: a deep link is tried first, a
		// WebView with the ad's URL and title is the fallback, and the click is reported only when
		// actionUrl is not empty.
		adLayout.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if (!TextUtils.isEmpty(adBean.actionUrl))
				{
					if (!CommonUtils.openDeepLink(context, adBean.actionUrl))
					{
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("webUrl", adBean.actionUrl);
						intent.putExtra("webTitle", adBean.title);
						startActivity(intent);
					}
					adLayout.onAdClicked();
				}
			}
		});
		adLookTV.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if (!TextUtils.isEmpty(adBean.actionUrl)) {
					if (!CommonUtils.openDeepLink(context, adBean.actionUrl)) {
						Intent intent = new Intent(context,WebViewActivity.class);
						intent.putExtra("webUrl", adBean.actionUrl);
						intent.putExtra("webTitle", adBean.title);
						startActivity(intent);
					}
					adLayout.onAdClicked();
				}
			}
		});
		updateAdSize();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatisticsUtils.logEvent("page_view", -1512, 2, 0, "", "");
		if(moreQianTV.getVisibility() ==View.VISIBLE)
		{
			StatisticsUtils.logEvent("view", -15122, 2, 0, "", "");
		}
		if (shareTV.getVisibility() == View.VISIBLE
				&& needShare == 1)
		{
			StatisticsUtils.logEvent("view", -15123, 2, 0, "", "");
		}
		if (firstResume)
		{
			firstResume = false;
		}
		else
		{
			updateAdSize();
		}
		// Recomputes the ad's visible area on every resume.
		updateAdSize();
	}
	
	private void updateAdSize()
	{
		// Width is screen width minus 46 dp and height is screen height minus 50 dp; at 3 px per
		// dp a 1080 px wide screen gives 1080 − 138 = 942 px.
		int w = CommonUtils.getScreenWidth(this) - CommonUtils.dip2px(this, 30 + 8 + 8);
		int h = AppConfig.screenHeight - CommonUtils.dip2px(this, 50);
		adLayout.setVisibleArea(w, h);
	}
}
