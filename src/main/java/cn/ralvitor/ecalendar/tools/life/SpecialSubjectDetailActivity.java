/*
 * Shows one subject page: a list header with the subject's detail and its own items, above a paged
 * list of related items fetched from the subjects API. onCreate reads the subject id and starts
 * loadData. loadData fetches one page on a worker thread, and parseResponse turns the JSON into
 * CardAdapterItems and posts MSG_FIRST_PAGE, MSG_NEXT_PAGE or MSG_LOAD_FAILED to messageHandler,
 * whose handlerMessage updates the views. currentPage, hasMore, isLoading, subjectDetail and
 * headItems are shared between the worker and the handler. Scrolling to the end requests the next
 * page, pull-to-refresh and the no-data button restart at page 1, and EventBus events remove
 * deleted rows and move a video view into and out of a full-screen frame.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.life.video.ETMediaPlayer;
import cn.ralvitor.ecalendar.life.video.ETMediaView;
import cn.ralvitor.ecalendar.life.video.MediaViewEvent;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialSubjectDetailActivity extends EFragmentActivity implements View.OnClickListener,HandlerHelper.MessageCallback{
	private LoadingViewBottom loadingFooter;
	private LinearLayout noDataLayout;
	private TextView noDataText;
	private TextView noDataButton;
	private LoadingView loadingView;
	private PullToRefreshRelativeLayout pullToRefreshLayout;
	private ETBaseListView listView;
	private ImageView backTopButton;
	private ETIconButtonTextView backButton;
	private Animation rotateAnimation;
	private View headView;
	private ETNetworkImageView headImage;
	private TextView headTitleText,headDescText;
	private LinearLayout detailLayout,headItemLayout,headTitleLayout,headNoDataLayout;
	private ETNetworkImageView titleImage;
	private TextView headNoDataText;
	private FrameLayout fullScreenLayout;
	/**
	 * Rows built from the response's "relations" array and handed to the adapter; MSG_FIRST_PAGE
	 * replaces them and MSG_NEXT_PAGE appends, with no check for duplicates.
	 */
	private ArrayList<CardAdapterItem> dataList = new ArrayList<CardAdapterItem>();
	private LifeListAdapter2 adapter;
	/**
	 * Set true before a worker thread starts and false by that worker after its message is posted,
	 * so loadData ignores calls that arrive while a page is in flight.
	 */
	private boolean isLoading=false;
	private AccountManager2 accountManager;
	private HandlerHelper.MessageHandler messageHandler;
	/**
	 * hasMore is copied from each response and must be 1 for the scroll listener to request
	 * another page and for the footer to show; currentPage is the page last requested, and
	 * parseResponse reads it to choose between first-page and next-page handling.
	 */
	private int hasMore = 1,currentPage = 1;
	/**
	 * Passed to the adapter and every header view, and compared in onEvent(ApiConfig) so only
	 * deletions aimed at this page remove rows.
	 */
	private String pageTag="SpecialSubjectDetailActivity";
	private boolean isTouchScrolling = false;
	private boolean isForeground;
	private Activity activity;
	/**
	 * what codes for handlerMessage; MSG_EXPOSURE is only sent with a delay after a first page is
	 * shown.
	 */
	private final int MSG_FIRST_PAGE=1,MSG_NEXT_PAGE=2,MSG_LOAD_FAILED=3,MSG_EXPOSURE=4;
	private String subjectId="";
	/**
	 * Updated by onScroll; they are ListView positions, so the two header views count as positions
	 * 0 and 1, and lastVisiblePosition is one past the last visible position.
	 */
	protected int firstVisiblePosition=0, lastVisiblePosition=0;
	/**
	 * Replaced only when a page-1 response carries a "detail" object; a page-1 response without it
	 * leaves the earlier value in place.
	 */
	private LifeItemBean subjectDetail;
	/**
	 * Rebuilt only from a page-1 response that has a "list" array; showHeadItems turns these into
	 * views inside the list header.
	 */
	private ArrayList<CardAdapterItem> headItems = new ArrayList<CardAdapterItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is appended into the items URL by loadData and passed to the adapter, so an empty
		// id leads to close().
		subjectId=getIntent().getStringExtra("id");
		if (TextUtils.isEmpty(subjectId)) close();
		activity=this;
		// Registration delivers both onEvent overloads; onDestroy unregisters, so the activity is
		// not held after it is destroyed.
		EventBus.getDefault().register(this);
		setContentView(R.layout.layout_special_subject_detail);
		initViews();
		// The first load runs straight after the views exist, because handlerMessage writes into
		// them.
		loadData(currentPage);
	}

	private void initViews(){
		rotateAnimation= AnimationUtils.loadAnimation(this, R.anim.rotate_cycle);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		// The rotation repeats until cleared.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		// Portrait is the normal state; onEvent(MediaViewEvent) and the back key switch to
		// landscape and back for full-screen video.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Messages posted from the loading thread come back through this handler to
		// handlerMessage.
		messageHandler=new HandlerHelper.MessageHandler(this);
		accountManager = AccountManager2.getInstance(this);
		setTheme((RelativeLayout)findViewById(R.id.rl_root));
		noDataLayout=(LinearLayout)findViewById(R.id.rl_no_data);
		noDataButton= (TextView) findViewById(R.id.tv_nodata_btn);
		CommonUtils.setThemeBackground(noDataButton,4);
		noDataText=(TextView)findViewById(R.id.tv_nodata);
		loadingView=(LoadingView)findViewById(R.id.loadingView);
		pullToRefreshLayout=(PullToRefreshRelativeLayout)findViewById(R.id.pull_to_refresh_layout);
		listView=(ETBaseListView)findViewById(R.id.listView);
		backButton=(ETIconButtonTextView)findViewById(R.id.btn_back);
		backTopButton=(ImageView)findViewById(R.id.imageView_backTop);
		backButton=(ETIconButtonTextView)findViewById(R.id.btn_back);
		headView=getLayoutInflater().inflate(R.layout.layout_special_subject_detail_headview,null);
		headImage=(ETNetworkImageView)headView.findViewById(R.id.img_head);
		headImage.setIsAnimationShow(true);
		detailLayout=(LinearLayout)headView.findViewById(R.id.ll_detail);
		headItemLayout=(LinearLayout)headView.findViewById(R.id.ll_head_item);
		headTitleLayout=(LinearLayout)headView.findViewById(R.id.ll_head_title);
		titleImage=(ETNetworkImageView)headView.findViewById(R.id.img_title);
		titleImage.setBackgroundColor(AppConfig.themeColor);
		headNoDataLayout=(LinearLayout)headView.findViewById(R.id.rl_head_no_data);
		headNoDataText=(TextView)headView.findViewById(R.id.tv_head_nodata);
		// Header image height is 7/16 of the screen width; a 1080 px wide screen gives 1080*7/16 =
		// 472 px after integer division.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(AppConfig.screenWidth, AppConfig.screenWidth *7/16);
		headImage.setLayoutParams(params);
		LinearLayout.LayoutParams body=(LinearLayout.LayoutParams)headNoDataLayout.getLayoutParams();

		// The head no-data area fills the height left under the image; with a 1920 px screen, the
		// 472 px image, 130 dp taken as 390 px and a 72 px status bar, it gets 1920-472-390-72 =
		// 986 px.
		body.height=AppConfig.screenHeight -params.height-CommonUtils.dip2px(activity,130.0F)- CommonUtils.getStatusBarHeight(activity);
		headTitleText=(TextView)headView.findViewById(R.id.tv_head);
		headDescText= (TextView) headView.findViewById(R.id.tv_des);
		fullScreenLayout = (FrameLayout) findViewById(R.id.fl_full_screen);
		fullScreenLayout.setVisibility(View.GONE);

		// A 1 px high TextView goes in as the first header, so headView sits at list position 1
		// and data rows start at position 2.
		TextView header = new TextView(activity);
		header.setHeight(1);

		listView.addHeaderView(header);
		listView.addHeaderView(headView);
		loadingFooter=new LoadingViewBottom(this);
		loadingFooter.setLoadingVisibility(View.GONE);
		// Headers and footer are added before setAdapter is called further down, which older
		// ListView versions require.
		listView.addFooterView(loadingFooter);

		backTopButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		noDataButton.setOnClickListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Work is done only when scrolling stops, so exposure tracking and page requests
				// are not repeated on every scroll frame.
				if (scrollState == SCROLL_STATE_IDLE) {
					checkExposure();
					// Because two headers come first, the next page starts before the last row
					// shows; with 10 rows, rows sit at positions 2 to 11, and when position 9 is
					// the last visible one, lastVisiblePosition is 10, which equals
					// dataList.size() and triggers page 2.
					if(lastVisiblePosition>=dataList.size()&&hasMore==1&&!isLoading){
						// currentPage is advanced before the request; MSG_LOAD_FAILED steps it
						// back when rows are already shown.
						currentPage++;
						loadData(currentPage);
					}
					// The back-to-top button appears only once the first visible list position is
					// above 5, headers included.
					if(firstVisiblePosition>5){
						backTopButton.setVisibility(View.VISIBLE);
					}else{
						backTopButton.setVisibility(View.GONE);
					}
					isTouchScrolling = false;
				} else if(scrollState==SCROLL_STATE_TOUCH_SCROLL){
					isTouchScrolling = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				firstVisiblePosition = firstVisibleItem;
				lastVisiblePosition = firstVisibleItem + visibleItemCount;
			}
		});
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onPullReset() {
			}
		});
		// The adapter gets the page tag and subject id; the row list itself is only given to it in
		// handlerMessage.
		adapter=new LifeListAdapter2(this,pageTag,subjectId);
		listView.setAdapter(adapter);
		// Pull-to-refresh is bound to the list after its adapter is set.
		pullToRefreshLayout.setListView(listView);
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.imageView_backTop){
			// From API level 21 the jump uses setSelectionFromTop with a zero offset; older
			// versions use setSelection.
			if ( AppConfig.sdkVersion >= 21)
				listView.setSelectionFromTop(0, 0);
			else
				listView.setSelection(0);
			isTouchScrolling = true;
			backTopButton.setVisibility(View.GONE);
		}else if (view.getId()==R.id.btn_back){
			// When the tracker counts no activities, MainActivity is started before close(), so
			// leaving this page still leads to the main screen.
			if (activityTracker.getActivityCount()==0)
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
			close();
		}else if (view.getId()==R.id.tv_nodata_btn) {
			refresh();
		}
	}

	/**
	 * Loads one page of the subject's items on a background thread.
	 */
	public void loadData(final int pageNum) {
		if (!isLoading) {
			// The full-screen spinner only shows for a first page with nothing on screen; later
			// pages and refreshes rely on the footer and pull header.
			if (pageNum == 1&&dataList.size()<=0) {
				loadingView.setVisibility(View.VISIBLE);
			}
			isLoading = true;
			new Thread() {
				public void run() {
					try {
						// lat and lon come from the location JSON, and a missing key becomes an
						// empty string rather than failing.
						JSONObject jsonObject = locationManager.getLocationJson();

						Hashtable<String, String> localHashtable = new Hashtable<String, String>();
						localHashtable.put("app_key", "YOUR_APP_KEY");
						localHashtable.put("app_ts", "" + System.currentTimeMillis());
						localHashtable.put("acctk", accountManager.getAccessToken());
						localHashtable.put("up", "android");
						localHashtable.put("auth_token", CommonUtils.getAuthToken());
						localHashtable.put("uid", accountManager.getUid());
						localHashtable.put("device", accountManager.getDevice());
						localHashtable.put("lat", jsonObject.optString("lat", ""));
						localHashtable.put("lon", jsonObject.optString("lon", ""));
						localHashtable.put("platform", "android");
						localHashtable.put("page", pageNum + "");
						localHashtable.put("timeline_version", "v3");

						localHashtable.put("local_svc_version",getPackageManager()
								.getPackageInfo(getPackageName(), 0).versionCode+"");

						// Common parameters are added before signing, and app_sign is put in last,
						// so the signature is computed over every other parameter; anything added
						// after it would not be covered.
						CommonParams.addCommonParams(ApplicationManager.sContext, localHashtable);

						localHashtable.put("app_sign", CommonUtils.createSign(localHashtable));
						// The request goes to subjectsUrl followed by the subject id and
						// "/items?", with the signed table as parameters.
						String str = CommonParams.getInstance().doGet(ApiUrls.subjectsUrl + subjectId + "/items?",localHashtable);
						parseResponse(str);
						// isLoading is cleared only after parseResponse has posted its message;
						// any exception, JSON errors included, posts MSG_LOAD_FAILED instead.
						isLoading = false;

					} catch (Exception localException) {
						localException.printStackTrace();
						messageHandler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
						isLoading = false;
					}
				}
			}.start();
		}
	}
	/**
	 * Resets currentPage to 1, so parseResponse rebuilds detail and head items and handlerMessage
	 * replaces dataList instead of appending; if a load is already running, loadData drops the
	 * call.
	 */
	public void refresh() {
		currentPage=1;
		loadData(currentPage);
	}
	private void parseResponse(String str) throws Exception{
			// An empty body, a status other than 1000, or a missing "data" object each end in
			// MSG_LOAD_FAILED.
			if (!TextUtils.isEmpty(str)) {
				JSONObject obj=new JSONObject(str);
				if (obj.optInt("status")==1000) {
					JSONObject data=obj.optJSONObject("data");
					if (data!=null) {
						// optInt gives 0 when "hasMore" is absent, which stops further paging.
						hasMore=data.optInt("hasMore");
						JSONObject details=data.optJSONObject("detail");
						// Detail and head items are read only for page 1, so later pages leave the
						// header unchanged.
						if (details!=null&&currentPage==1) {
							subjectDetail=new LifeItemBean();
							subjectDetail.parseJson(details);
						}
						JSONArray list = data.optJSONArray("list");
						if(list != null && currentPage == 1) {
							headItems.clear();
							LifeItemBean Lb = null;
							for (int i = 0; i < list.length(); ++i) {
								Lb = new LifeItemBean();
								Lb.parseJson(list.optJSONObject(i));
								Lb.state = 0;

								CardAdapterItem localItem = new CardAdapterItem();
								localItem.data = Lb;
								// Maps the server item type to the view type used by showHeadItems
								// and the adapter; 100 and 112 both become 11, and any type not
								// listed hits continue, so it is dropped and never shown.
								switch (Lb.type) {
									case 100:
									case 112:
										localItem.type = 11;
										break;
									case 101:
										localItem.type = 7;
										break;
									case 102:
										localItem.type = 8;
										break;
									case 111:
										localItem.type = 6;
										break;
									case 114:
										localItem.type = 17;
										break;
									case 115:
										localItem.type = 15;
										break;
									case 116:
										localItem.type = 10;
										break;
									default:
										continue;
								}

								// Calls equals on source, so a bean whose parseJson left source
								// null throws, and loadData reports the whole page as
								// MSG_LOAD_FAILED.
								if (Lb.source.equals("gdt")) {
									headItems.add(localItem);
								} else {
									headItems.add(localItem);
								}
							}
						}
						// Rows from "relations" are collected on every page with the same type
						// mapping and become the message payload.
						ArrayList<CardAdapterItem> temp=new ArrayList<>();
						JSONArray array=data.optJSONArray("relations");
						if (array!=null) {
							LifeItemBean Lb = null;
							for (int i = 0; i < array.length(); ++i) {
								Lb=new LifeItemBean();
								Lb.parseJson(array.optJSONObject(i));
								Lb.state=0;
								CardAdapterItem localItem = new CardAdapterItem();
								localItem.data = Lb;
								switch (Lb.type) {
									case 100:
									case 112:
										localItem.type = 11;
										break;
									case 101:
										localItem.type = 7;
										break;
									case 102:
										localItem.type = 8;
										break;
									case 111:
										localItem.type = 6;
										break;
									case 114:
										localItem.type = 17;
										break;
									case 115:
										localItem.type = 15;
										break;
									case 116:
										localItem.type = 10;
										break;
									default:
										continue;
								}
								if (Lb.source.equals("gdt")) {
									temp.add(localItem);
								} else {
									temp.add(localItem);
								}

							}
						}
						// The message is chosen from currentPage at parse time, and the new rows
						// travel in msg.obj.
						if (currentPage==1) messageHandler.obtainMessage(MSG_FIRST_PAGE,temp).sendToTarget();
						else messageHandler.obtainMessage(MSG_NEXT_PAGE,temp).sendToTarget();
					}else messageHandler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
				}else messageHandler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
			}else messageHandler.obtainMessage(MSG_LOAD_FAILED).sendToTarget();
	}
	
	/**
	 * greenrobot EventBus calls onEvent on the posting thread; a position outside dataList, or a
	 * different tag, is ignored.
	 */
	public void onEvent(ApiConfig apiConfig){
		if (apiConfig.tag.equals(pageTag)) {
			if (apiConfig.position>-1&&dataList.size()>apiConfig.position) {
				dataList.remove(apiConfig.position);
				adapter.notifyDataSetChanged();
				CommonUtils.showToast(this,R.string.str_del_item_toast);
			}
		} 
	}

	@Override
	public void handlerMessage(Message msg) {
		switch (msg.what) {
			case MSG_FIRST_PAGE:
				// Ends the pull-to-refresh animation whether the load came from a pull or not.
				pullToRefreshLayout.resetHeader();
				// The header is redrawn from subjectDetail and headItems before the rows are
				// replaced, so both parts come from the same response.
				showSubjectDetail();
				showHeadItems();

				@SuppressWarnings("unchecked")
				ArrayList<CardAdapterItem> array=(ArrayList<CardAdapterItem>) msg.obj;
				dataList.clear();
				dataList.addAll(array);
				loadingView.setVisibility(View.GONE);
				// On an empty first page, the three branches cover a missing detail and header, a
				// detail without header items, and header items with or without a detail.
				if (dataList.size() > 0) {
					headTitleLayout.setVisibility(View.VISIBLE);
					pullToRefreshLayout.setVisibility(View.VISIBLE);
					headNoDataLayout.setVisibility(View.GONE);
					noDataLayout.setVisibility(View.GONE);
					adapter.setItems(dataList);
					adapter.notifyDataSetChanged();
					// The footer stays visible only while the server reports more pages.
					if (hasMore == 1) {
						loadingFooter.setLoadingVisibility(View.VISIBLE);
					} else {
						loadingFooter.setLoadingVisibility(View.GONE);
					}
				}else{
					headTitleLayout.setVisibility(View.GONE);
					if (subjectDetail==null&&headItems.size()==0) {
						noDataText.setText(R.string.noData);
						noDataLayout.setVisibility(View.VISIBLE);
						pullToRefreshLayout.setVisibility(View.GONE);
					}else if (subjectDetail!=null&&headItems.size()==0) {
						noDataLayout.setVisibility(View.GONE);
						headNoDataLayout.setVisibility(View.VISIBLE);
						headNoDataText.setText(R.string.noData);
						pullToRefreshLayout.setVisibility(View.VISIBLE);
						adapter.setItems(dataList);
						adapter.notifyDataSetChanged();
						loadingFooter.setLoadingVisibility(View.GONE);
					}else {
						noDataLayout.setVisibility(View.GONE);
						headNoDataLayout.setVisibility(View.GONE);
						pullToRefreshLayout.setVisibility(View.VISIBLE);
						adapter.setItems(dataList);
						adapter.notifyDataSetChanged();
						loadingFooter.setLoadingVisibility(View.GONE);
					}
				}
				// MSG_EXPOSURE runs checkExposure 500 ms after the adapter was
				// notified, so the new rows are counted once the list has redrawn.
				messageHandler.sendEmptyMessageDelayed(MSG_EXPOSURE, 500);
				break;
			case MSG_NEXT_PAGE:
				@SuppressWarnings("unchecked")
				ArrayList<CardAdapterItem> temp=(ArrayList<CardAdapterItem>) msg.obj;
				// Next-page rows are appended after existing ones; the header is not touched.
				dataList.addAll(temp);
				adapter.setItems(dataList);
				adapter.notifyDataSetChanged();
				if (hasMore == 1) {
					loadingFooter.setLoadingVisibility(View.VISIBLE);
				} else {
					loadingFooter.setLoadingVisibility(View.GONE);
				}
				break;
			case MSG_LOAD_FAILED:
				pullToRefreshLayout.resetHeader();
				loadingView.setVisibility(View.GONE);
				// With rows already on screen a failure only shows a toast; stepping currentPage
				// back means that if page 3 fails, currentPage returns to 2 and the next idle
				// scroll at the end requests 3 again.
				if (dataList.size() > 0) {
					CommonUtils.showToast(this,ApplicationManager.sContext.getString(R.string.load_failed));
					noDataLayout.setVisibility(View.GONE);
					pullToRefreshLayout.setVisibility(View.VISIBLE);
					if (currentPage>1) currentPage--;
				}else{
					// With no rows, the message depends on what the header can still show; when
					// both a detail and head items exist, none of the branches applies and the
					// views keep their current state.
					headTitleLayout.setVisibility(View.GONE);
					if (subjectDetail==null&&headItems.size()==0) {
						noDataText.setText(R.string.getDataFailed2);
						noDataLayout.setVisibility(View.VISIBLE);
						pullToRefreshLayout.setVisibility(View.GONE);
					}else if (subjectDetail!=null&&headItems.size()==0) {
						noDataLayout.setVisibility(View.GONE);
						pullToRefreshLayout.setVisibility(View.VISIBLE);
						adapter.setItems(dataList);
						adapter.notifyDataSetChanged();
						loadingFooter.setLoadingVisibility(View.GONE);
						headNoDataLayout.setVisibility(View.VISIBLE);
						headNoDataText.setText(R.string.getDataFailed2);
					}else if (subjectDetail==null&&headItems.size()>0) {
						noDataLayout.setVisibility(View.GONE);
						headNoDataLayout.setVisibility(View.GONE);
						pullToRefreshLayout.setVisibility(View.VISIBLE);
						adapter.setItems(dataList);
						adapter.notifyDataSetChanged();
						loadingFooter.setLoadingVisibility(View.GONE);
					}
				}
				break;
			case MSG_EXPOSURE:
				checkExposure();
				break;
		}
	}

	/**
	 * A plain view in a fixed grey; showHeadItems gives it a 1 px height and 15 dp side margins
	 * through its layout params.
	 */
	private View createDivider(){
		ImageView imageView = new ImageView(activity);
		imageView.setBackgroundColor(Color.parseColor("#efefef"));
		return imageView;
	}
	/**
	 * Each part of the detail hides when its field is empty; a missing image uses INVISIBLE, which
	 * keeps the 7/16 header height, while a null detail hides the whole block.
	 */
	private void showSubjectDetail() {
		if (subjectDetail!=null) {
			detailLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(subjectDetail.title)) {
				headTitleText.setVisibility(View.GONE);
			}else{
				headTitleText.setVisibility(View.VISIBLE);
				headTitleText.setText(subjectDetail.title);
			}
			if (TextUtils.isEmpty(subjectDetail.description)) {
				headDescText.setVisibility(View.GONE);
			}else{
				headDescText.setVisibility(View.VISIBLE);
				headDescText.setText(subjectDetail.description);
			}
			if (subjectDetail.imageUrls!=null&&subjectDetail.imageUrls.size()>0) {
				headImage.setVisibility(View.VISIBLE);
				// Only the first image URL is shown.
				headImage.loadImage(subjectDetail.imageUrls.get(0), -1);
			}else headImage.setVisibility(View.INVISIBLE);
		}else detailLayout.setVisibility(View.GONE);
	}


	/**
	 * Fills the header with the subject's own items, separated by dividers.
	 */
	private void showHeadItems() {
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
		params.leftMargin= CommonUtils.dip2px(activity,15.0F);
		params.rightMargin= CommonUtils.dip2px(activity,15.0F);

		// Visibility follows the item count, but old views are removed and rebuilt only when there
		// are items; an empty list just hides the layout.
		headItemLayout.setVisibility(headItems.size()>0?View.VISIBLE:View.GONE);
		if (headItems.size()>0) {
			headItemLayout.removeAllViews();
			// The same subject_id JSON is passed as a string to every header view's tracking call.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("subject_id", subjectId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < headItems.size(); ++i) {
				// A divider goes before each item except the first.
				if (i!=0) headItemLayout.addView(createDivider(),params);
				CardAdapterItem item = headItems.get(i);
				switch (item.type) {
					case 11: {
						LifeItemBean Lb = (LifeItemBean) item.data;
						LifeArticleView p1 = new LifeArticleView(activity, 1);
						p1.setPageTag(pageTag);
						p1.bindData(Lb,  i, 25);
						// The position string is "-2." followed by the 1-based index, so the third
						// head item gets "-2.3".
						p1.setAdInfo(Lb.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(p1.getView());

						break;
					}
					case 6: {
						LifeItemBean Lb = (LifeItemBean) item.data;
						LifeArticleView p1 = new LifeArticleView(activity, 0);
						p1.setPageTag(pageTag);
						p1.bindData(Lb, i, 25);
						p1.setAdInfo(Lb.contentId, "-2." + (i + 1),jsonObject + "");
						headItemLayout.addView(p1.getView());
						break;
					}
					case 7: {
						LifeItemBean data = (LifeItemBean) item.data;
						final LifeBrandAdView p2 = new LifeBrandAdView(activity);
						p2.setPageTag(pageTag);
						p2.bindData(data, i, 25);
						p2.bindAd(data.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(p2.getRoot());
						break;
					}
					case 8: {
						LifeItemBean data = (LifeItemBean) item.data;
						final LifeActivityAdView p3 = new LifeActivityAdView(activity);
						p3.setPageTag(pageTag);
						p3.bindData(data, i, 25);
						p3.setTrackParams(data.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(p3.getRootView());
						break;
					}
					case 9: {
						LifeItemBean data = (LifeItemBean) item.data;
						LifeGroupAdView g1 = new LifeGroupAdView(activity);
						g1.setPageTag(pageTag);
						g1.bindData(data,  i, 25);
						g1.setStatisticsInfo(data.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(g1.getView());
						break;
					}
					case 15: {
						LifeItemBean data = (LifeItemBean) item.data;
						LifeVpaiView vpaiView = new LifeVpaiView(activity);
						vpaiView.setPageTag(pageTag);
						vpaiView.bindItem(data, i, 25);
						vpaiView.setAdParams(data.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(vpaiView.getRootView());
						break;
					}
					case 17: {
						LifeItemBean data = (LifeItemBean) item.data;
						LifeWeatherView weatherView = new LifeWeatherView(activity);
						weatherView.setPageTag(pageTag);
						weatherView.bindItem(data, i, 25);
						weatherView.showAd(data.contentId, "-2." + (i + 1), jsonObject + "");
						headItemLayout.addView(weatherView.getRootView());
						break;
					}
					case 10: {
						LifeItemBean data = (LifeItemBean) item.data;
						LifePersonView personView =new LifePersonView(activity);
						personView.setPageTag(pageTag);
						personView.bindData(data, i, 25);
						personView.setTongjiParams(data.contentId, "-2." + (i + 1),jsonObject + "");
						headItemLayout.addView(personView.getView());
						break;
					}
					default:
						break;
				}
			}
		}
	}

	protected void checkExposure() {
		try {
			// The visible band runs from below the status bar plus 48 dp down to the screen
			// height, and the tracker checks the list against it; any exception is only logged.
			int centerT = CommonUtils.getStatusBarHeight(this)+CommonUtils.dip2px(this, 48.0F);
			int centerB = AppConfig.screenHeight;
			ExposureTracker.trackExposure(listView,centerT,centerB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isForeground gates onEvent(MediaViewEvent), so video events are ignored while the page
		// is paused.
		isForeground=true;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("subject_id",subjectId);
			// A page_view event with the subject id is logged on every resume, not just the first.
			StatisticsUtils.logEvent("page_view", -2,25, 0,"", jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground=false;
	}

	/**
	 * Where the video view sat before going full screen: its parent, index and layout params, so
	 * it can be put back in the same slot.
	 */
	private View mediaView;
	private ViewGroup mediaParent;
	private int mediaIndex;
	private ViewGroup.LayoutParams mediaLayoutParams;

	public void onEvent(MediaViewEvent event) {
		try {
			// mediaView is stored before the checks, so even an ignored event replaces it.
			mediaView = event.mediaView;
			if (mediaView == null || !isForeground)
				return;
			// State 0 restores the view into the parent saved by an earlier state 1; without one,
			// mediaParent is null and the exception is caught and logged.
			if (event.state == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				fullScreenLayout.removeAllViews();
				fullScreenLayout.setVisibility(View.GONE);
				mediaParent.addView(mediaView, mediaIndex, mediaLayoutParams);
			} else if (event.state == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// The parent, layout params and index are read before removeView, since the view
				// has no parent afterwards.
				mediaParent = (ViewGroup) mediaView.getParent();
				mediaLayoutParams = mediaView.getLayoutParams();
				mediaIndex = mediaParent.indexOfChild(mediaView);
				mediaParent.removeView(mediaView);
				fullScreenLayout.removeAllViews();
				fullScreenLayout.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				fullScreenLayout.addView(mediaView, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down action is intercepted; other keys go straight to the
		// superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			try {
				// Back leaves full-screen playback instead of closing the page
				if (ETMediaPlayer.getInstance().getSourceType() == 1) {
					// With no stored media view the key is consumed and the page stays open.
					if (mediaView == null)
						return true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					fullScreenLayout.removeAllViews();
					fullScreenLayout.setVisibility(View.GONE);
					mediaParent.addView(mediaView, mediaIndex, mediaLayoutParams);
					// The player's source type is reset to 0 and the media view redraws its
					// controls, so the next back press closes the page normally.
					ETMediaPlayer.getInstance().setSourceType(0);
					ETMediaView meidaView = (ETMediaView) mediaView;
					meidaView.updateFullScreenUi();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
