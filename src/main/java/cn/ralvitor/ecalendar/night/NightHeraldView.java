/*
 * Shows a RadioItemBean with author, topic and a live countdown in a list header, above a history
 * list whose rows reflect the current playing state. bindRadioItem fills the header and starts
 * countdownRunnable, which re-posts itself every second on handler until the remaining seconds
 * reach zero and then notifies the NightHeraldActionListener. A broadcast receiver turns playback
 * status actions into updatePlaying calls, which push the flag into the history adapter. Clicks on
 * back, share, history rows and the topic row go to the listener, a share dialog or
 * NightDiscussActivity.
 */
package cn.ralvitor.ecalendar.night;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.life.BitmapBlurUtils;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.eloader.image.ETImageView;
import cn.ralvitor.eloader.image.ETNetImageView;

import java.util.ArrayList;

public class NightHeraldView extends FrameLayout implements AbsListView.OnScrollListener{
	@BindView(R.id.tv_banner) TextView mTvBanner;
	@BindView(R.id.img_author) ETNetworkImageView mImgAuthor;
	@BindView(R.id.tv_author) TextView mTvAuthor;
	@BindView(R.id.tv_author_decs) TextView mTvAuthorDecs;
	@BindView(R.id.tv_subject) TextView mTvSubject;
	@BindView(R.id.tv_subject_decs) TextView mTvSubjectDecs;
	@BindView(R.id.ll_author) LinearLayout mLlAuthor;
	@BindView(R.id.layout) LinearLayout mLayout;
	@BindView(R.id.tv_night_topic) TextView mTvNightTopic;
	@BindView(R.id.rl_night_topic) RelativeLayout mRlNightTopic;
	@BindView(R.id.tv_hour_1) TextView mTvHour1;
	@BindView(R.id.tv_hour_2) TextView mTvHour2;
	@BindView(R.id.tv_min_1) TextView mTvMin1;
	@BindView(R.id.tv_min_2) TextView mTvMin2;
	@BindView(R.id.tv_second_1) TextView mTvSecond1;
	@BindView(R.id.tv_second_2) TextView mTvSecond2;
	@BindView(R.id.ll_time) LinearLayout mLlTime;
	@BindView(R.id.tv_space) TextView mTvSpace;
	@BindView(R.id.tv_past) TextView mTvPast;
	@BindView(R.id.view_line) View mViewLine;
	@BindView(R.id.ll_head) LinearLayout mLlHead;

	//adapter
	private NightTalkHistoryAdapter historyAdapter;

	private ListView historyList;
	private RadioItemBean radioItem;
	/**
	 * Last state from the receiver, copied into the adapter when it is first created, so rows
	 * built after a broadcast still show it.
	 */
	private boolean playing = false;
	private NightHeraldActionListener actionListener;
	/**
	 * Posts countdownRunnable, and is also used to cancel it on rebind and on detach.
	 */
	private Handler handler;
	private Context context;

	/**
	 * Seconds left before the item starts, decremented once per countdown tick.
	 */
	private long remainingSeconds;
	private ImageView blurBgView;
	private IntentFilter intentFilter;
	/**
	 * Guards register and unregister so each happens once per attach cycle, since unregistering a
	 * receiver that is not registered throws.
	 */
	private boolean receiverRegistered = false;

	public NightHeraldView(Context context) {
		this(context,null);
	}

	public NightHeraldView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public NightHeraldView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs,defStyleAttr);
		initView();
	}

	public NightHeraldView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context,attrs,defStyleAttr,defStyleRes);
		initView();
	}

	public void setOnActionListener(NightHeraldActionListener actionListener) {
		this.actionListener = actionListener;
	}


	private void initView(){
		this.context = getContext();
		inflate(getContext(), R.layout.include_night_herald,this);
		historyList = (ListView) findViewById(R.id.ls_history);
		blurBgView = (ImageView) findViewById(R.id.iv_blur_bg);
		ViewGroup llContent = (ViewGroup) findViewById(R.id.ll_content);
		// From KitKat on, top padding equal to the status bar height keeps the content below the
		// status bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			llContent.setPadding(0,CommonUtils.getStatusBarHeight(getContext()),0,0);
		}
		View backBtn = findViewById(R.id.btn_back);
		View rightBtn = findViewById(R.id.btn_right);

		historyList.setOnScrollListener(this);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header views take the first list positions: with one header, position 0 is the
				// header and gives -1, which is ignored, while position 1 becomes history item 0.
				int realPosition = position - historyList.getHeaderViewsCount();
				if(realPosition >= 0) {
					if(actionListener!=null) {
						actionListener.onHistoryItemClick(realPosition);
					}
					if(historyAdapter!=null) {
						historyAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if(actionListener !=null) {
					actionListener.onBackClick();
				}
			}
		});
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Sharing needs a bound item, and the dialog needs a FragmentActivity context, so
				// with any other context the button does nothing.
				if(radioItem ==null){
					return;
				}
				if(context instanceof FragmentActivity){
					if(actionListener !=null) {
						actionListener.onShareClick();
					}
					StatisticsUtils.logEvent("click", -4011, 10, 0, "", "");
					try{
						ShareDialog shareDialog = new ShareDialog((FragmentActivity) context);
						RadioItemBean p = radioItem;
						shareDialog.setShareContent(p.title,p.author, p.coverUrl, p.shareLink);
						shareDialog.setShareText(p.title +"—" + p.author);
						shareDialog.show();
					}catch (Throwable e){
						e.printStackTrace();
					}

				}
			}
		});
		View headView = inflate(getContext(),R.layout.layout_night_talk_forecast_head,null);
		// Bound against the header, not this view: the annotated fields all live in the forecast
		// head layout, so it must be bound before they are used below.
		ButterKnife.bind(this,headView);
		historyList.addHeaderView(headView);

		mImgAuthor.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
		mImgAuthor.setImageRoundedPixel(CommonUtils.dip2px(getContext(),4.0f));

		CommonUtils.setTextBackground(mTvHour1,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));
		CommonUtils.setTextBackground(mTvHour2,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));
		CommonUtils.setTextBackground(mTvMin1,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));
		CommonUtils.setTextBackground(mTvMin2,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));
		CommonUtils.setTextBackground(mTvSecond1,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));
		CommonUtils.setTextBackground(mTvSecond2,4,getResources().getColor(R.color.color_d03d3d),getResources().getColor(R.color.color_d03d3d));

		// A view not yet attached has no handler, so this falls back to a Handler on the
		// constructing thread's looper.
		handler = getHandler();
		if(handler==null){
			handler = new Handler();
		}
		intentFilter = new IntentFilter();
		intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS");
		intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI");
		intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
		intentFilter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN");
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// The receiver is registered here at construction, unregistered in
		// onDetachedFromWindow and registered again in onAttachedToWindow.
		context.registerReceiver(statusReceiver,intentFilter);
		receiverRegistered = true;

	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if(action==null){
					return;
				}
				boolean start = false;
				switch (action) {
					case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS":
						int statues = intent.getIntExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NOTIFY.STATUS",1);
						// A missing extra defaults to 1. Status 1 or 4 sets start, which passes
						// playing as false; any other value marks the item as playing.
						start = statues == 1 ||	statues == 4;
						updatePlaying(!start);
						break;
					case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE":
						updatePlaying(false);
						break;
					case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI":
						updatePlaying(true);
						break;
					// Countdown broadcasts are accepted but change nothing; the view counts down
					// on its own.
					case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN":

						break;
					case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
						updatePlaying(false);
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The flag is kept even with no adapter, so setListData can apply it later.
	 */
	private void updatePlaying(boolean playing){
		this.playing = playing;
		if(historyAdapter!=null){
			historyAdapter.setPlaying(this.playing);
			historyAdapter.notifyDataSetChanged();
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!receiverRegistered){
			context.registerReceiver(statusReceiver,intentFilter);
			receiverRegistered = true;
		}
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(receiverRegistered){
			context.unregisterReceiver(statusReceiver);
			receiverRegistered = false;
		}
		if(handler!=null){
			// Stops the countdown chain; attaching again does not restart it, and only a new
			// bindRadioItem does.
			handler.removeCallbacks(countdownRunnable);
		}
	}

	public void bindRadioItem(RadioItemBean item){
		this.radioItem = item;
		// A null item hides the author, time and topic rows but leaves the other texts and the
		// blurred background as they were.
		boolean hasData = radioItem != null;
		mLlAuthor.setVisibility(hasData ? View.VISIBLE : View.GONE);
		mLlTime.setVisibility(hasData ? View.VISIBLE : View.GONE);
		mRlNightTopic.setVisibility(hasData?View.VISIBLE:View.GONE);
		if(hasData ){
			if(!TextUtils.isEmpty(item.proclamation)){
				mTvBanner.setText(item.proclamation);
				mTvBanner.setSelected(true);
			}
			mImgAuthor.loadImage(item.coverUrl, -1, new ETNetImageView.OnImageLoadListener() {
				@Override
				public void onLoadSuccess(ETNetImageView view) {
					try{
						Bitmap src = view.getImageBitmap();
						// Keeps the lower two-thirds: for a 300-pixel-high cover, y starts at 100
						// with height 200. The result is then shrunk and blurred into the
						// background image.
						src = Bitmap.createBitmap(src,0,src.getHeight()/3, src.getWidth(), src.getHeight()*2/3);
						Bitmap dest = BitmapBlurUtils.scaleDown(src,10);
						Bitmap result = BitmapBlurUtils.blur(dest,8, true);
						Bitmap bg = result;
						blurBgView.setImageBitmap(bg);
					}catch (Throwable e){
						e.printStackTrace();
					}
				}

				@Override
				public void onLoadFailed(ETNetImageView view, String url) {

				}
			});
			// Each of these four fields must be non-null, since trim is called on it; the topic
			// text is shown untrimmed.
			mTvAuthor.setText(String.valueOf("本期主播： " + item.author.trim()));
			mTvAuthorDecs.setText(item.authorIntroduce.trim());
			mTvSubject.setText(item.readyProgram.trim());
			mTvSubjectDecs.setText(item.playTips.trim());
			mTvNightTopic.setText(item.readyTopic);
			remainingSeconds = item.surplusStartTime;
			// Cancels any pending tick first: each run re-posts itself, so without this a rebind
			// would start a second chain and count down twice per second.
			handler.removeCallbacks(countdownRunnable);
			if(remainingSeconds >0) {
				// Running at once shows the first value right away, already one less than the
				// item's value.
				countdownRunnable.run();
			}else{
				//gone
				mLlTime.setVisibility(View.GONE);
			}
		}
	}
	public void setHasHistory(boolean hasHistory){
		mTvSpace.setVisibility(hasHistory?View.VISIBLE:View.GONE);
		mTvPast.setVisibility(hasHistory?View.VISIBLE:View.GONE);
		mViewLine.setVisibility(hasHistory?View.VISIBLE:View.GONE);
	}

	/**
	 * The adapter is created once and then reused; a null or empty list only hides the history
	 * heading and leaves any items already in the adapter.
	 */
	public void setListData(ArrayList<RadioItemBean> mListData){
		if(mListData!=null && mListData.size()>0){
			if(historyAdapter == null) {
				historyAdapter = new NightTalkHistoryAdapter();
				// Seeds the new adapter with the playing state received so far.
				historyAdapter.setPlaying(playing);
				historyList.setAdapter(historyAdapter);
			}
			setHasHistory(true);
			historyAdapter.setItems(mListData);
		}else{
			setHasHistory(false);
		}
	}


	/**
	 * The binding wires this to the topic row; it does nothing until an item is bound, otherwise
	 * it logs the click and opens NightDiscussActivity with the item.
	 */
	@OnClick void clickNightTopic() {
		if(radioItem ==null){
			return;
		}
		StatisticsUtils.logEvent("click", -4012, 10, 0, "", "");
		NightDiscussActivity.start(getContext(), radioItem);
	}


	/**
	 * Each tick decrements first, posts the next tick a second later, then shows the split time.
	 * From 3725, the first tick leaves 3724, giving h 1, m (3724-3600)/60 = 2, s 124-120 = 4. The
	 * tick that reaches 0 still shows zeros and schedules one more, which sees zero, calls
	 * onCountdownEnd and hides the timer.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override public void run() {
			try {
				if(remainingSeconds <=0){
					if(actionListener!=null){
						actionListener.onCountdownEnd();
					}
					if(mLlTime !=null) {
						mLlTime.setVisibility(GONE);
					}
					handler.removeCallbacks(countdownRunnable);
					return;
				}
				remainingSeconds --;
				handler.postDelayed(countdownRunnable,1000);
				//assemble time
				//00:00:00
				int h = (int) (remainingSeconds /3600);
				int m = (int) ((remainingSeconds -h*3600)/60);
				int s = (int) (remainingSeconds -h*3600 - m *60);
				String t1 = CommonUtils.formatTwoDigits(h);
				// Each formatted value is split into its first character and the rest, one part
				// per digit view.
				mTvHour1.setText(t1.substring(0,1));
				mTvHour2.setText(t1.substring(1));
				t1 = CommonUtils.formatTwoDigits(m);
				mTvMin1.setText(t1.substring(0,1));
				mTvMin2.setText(t1.substring(1));
				t1 = CommonUtils.formatTwoDigits(s);
				mTvSecond1.setText(t1.substring(0,1));
				mTvSecond2.setText(t1.substring(1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Exposure is recomputed only when scrolling comes to rest, not on every scroll frame.
		if(scrollState == SCROLL_STATE_IDLE){
			adjustListOffset();
		}
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void adjustListOffset(){
		try{
			// The band runs from the status bar height plus 46 dp down to the stored screen
			// height, and is passed with the list to ExposureTracker.
			int top = CommonUtils.getStatusBarHeight(getContext()) + CommonUtils.dip2px(getContext(), 46.0f);
			int bottom = AppConfig.screenHeight;
			ExposureTracker.trackVisibleItems(historyList, top, bottom);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


}
