/*
 * Fragment that lists a topic's articles and loads further pages as the user scrolls. Its views
 * are inflated in onCreate and handed back by every onCreateView call. Data reaches handlerMessage
 * in two ways, both through messageHandler: setDetailBean posts the first page, which resets the
 * shared articles list, and the loader's onCache posts later pages, which are appended. The
 * articles list is shared by reference with the adapter, and refreshAdapter only re-sets it and
 * notifies. When scrolling stops at the footer, the next page is requested if totalPage is greater
 * than pageIndex and no load is running.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowTopicSectionsBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.view.hvp.HvpListView;
import cn.ralvitor.ecalendar.common.view.hvp.InnerListView;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataBinder;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataSource;
import cn.ralvitor.ecalendar.know.net.KnowTopicSectionsNetUnit;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.util.ArrayList;

public class TopicDetailFragment extends Fragment implements View.OnClickListener, ListDataBinder, HandlerHelper.MessageCallback{
	
	private static final int msgWhatDetail = 1;
	private static final int msgWhatExtra = 2;
	private static final int msgWhatSections = 3;

	protected Activity activity;
	private int statusBarHeight = 0;
	protected View rootView;
	protected InnerListView listView;
	private View emptyView;
	private LinearLayout noSectionsView;
	private LoadingViewBottom footerLoading;
	//先保存引用，再传递给adapter
	private ArrayList<ArticleBean> articles = new ArrayList<ArticleBean>();
	private KnowArtsItemDetailsBean detailBean;
	public TopicSectionsAdapter adapter;
	/**
	 * Stays -1 unless the arguments supply item_id.
	 */
	private long itemId = -1;
	private int firstVisible,lastVisible;
	/**
	 * Both are copied from the latest response; paging continues only while totalPage is greater
	 * than pageIndex.
	 */
	private int totalPage,pageIndex;
	/**
	 * Blocks a second page request while one is running; loadPage sets it and the loader callbacks
	 * reset it.
	 */
	private boolean loading = false;
	private KnowTopicSectionsNetUnit loader;
	protected ListDataSource sectionInfo;
	protected int sectionPos;
	private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);
	
	public TopicDetailFragment() {
	}
	
	/**
	 * The id goes into the arguments Bundle, so loadArguments reads it back whenever the fragment
	 * is created.
	 */
	public static TopicDetailFragment newInstance(long itemId) {
		TopicDetailFragment fragment = new TopicDetailFragment();
		Bundle args = new Bundle();
		args.putLong("item_id", itemId);
		fragment.setArguments(args);
		return fragment;
	}
	
	private void loadArguments() {
		Bundle bundle = getArguments();
		if (null != bundle) {
			itemId = bundle.getLong("item_id");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Inflating here rather than in onCreateView keeps one view tree for the fragment's
		// lifetime, including its list, adapter and footer.
		rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_know_topic_detail, null);
		statusBarHeight = CommonUtils.getStatusBarHeight(getActivity().getApplicationContext());
		// The order matters: itemId must be loaded before initViews, because refreshAdapter builds
		// the adapter with it. The loader is created only after the footer it toggles exists.
		loadArguments();
		initViews();
		initLoader();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(null != rootView){
			// A view can have only one parent, so the kept rootView is detached from its old
			// container before it is returned again.
			if(null != rootView.getParent()){
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}
	
	protected void initViews(){
		listView = (InnerListView)rootView.findViewById(R.id.listView);
		// sectionInfo may still be null here; bindDataSource applies it later once the list
		// exists.
		getListView().setDataSource(sectionInfo, sectionPos);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(!loading && null != adapter) {
						// lastVisible reaching the article count plus headers means the footer is
						// on screen. With 1 header and 10 articles, first 5 and 6 visible gives
						// 11, which is at least 11, so the next page loads.
						if(lastVisible >= adapter.getCount() + listView.getHeaderViewsCount()){
							if(totalPage > pageIndex){
								footerLoading.setDialogVisibility(View.VISIBLE);
								loadPage(pageIndex + 1);
							}
						}
					}
					// Exposure is tracked every time scrolling stops, whether or not a page was
					// requested.
					adjustListLayout();
				}
			}
			
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
				lastVisible = firstVisibleItem + visibleItemCount;
			}
		});
		footerLoading = new LoadingViewBottom(activity);
		footerLoading.setDialogVisibility(View.GONE);
		listView.addFooterView(footerLoading);
		
		emptyView = LayoutInflater.from(activity).inflate(R.layout.view_know_topic_no_sections, null);
		// The empty view starts at zero height; updateEmptyView resizes it once data arrives.
		emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,0));
		noSectionsView = (LinearLayout) emptyView.findViewById(R.id.ll_no_sections);
		noSectionsView.setVisibility(View.GONE);
		// Screen height minus 94dp minus the status bar; this value is handed to the list as its
		// empty view height.
		int height = AppConfig.screenHeight-CommonUtils.dip2px(activity, 94) - CommonUtils.getStatusBarHeight(activity);
		if(getListView() != null){
			getListView().setCustomEmptyView(emptyView);
			getListView().setEmptyViewHeight(height, 0);
		}
		refreshAdapter();
	}

	private void initLoader(){
		loader = new KnowTopicSectionsNetUnit();
		loader.setListener(new BaseApi.FullCallback() {
			@Override
			public void onCache(Object obj) {
				loading = false;
				KnowTopicSectionsBean bean = (KnowTopicSectionsBean) obj;
				// Cached section pages are not applied here but posted as msgWhatSections, so
				// handlerMessage does the list changes.
				messageHandler.obtainMessage(msgWhatSections,bean).sendToTarget();
			}
			
			@Override
			public void onRedirect(Object obj) {
				loading = false;
				footerLoading.setDialogVisibility(View.GONE);
			}

			@Override
			public void onRetry(Object obj) {
				loading = false;
				KnowTopicSectionsBean bean = (KnowTopicSectionsBean) obj;
				if(null != bean){
					// Only the paging state and footer are updated here; no articles are added.
					totalPage = bean.data.total_page;
					pageIndex = bean.data.page_index;
					footerLoading.setDialogVisibility(totalPage <= pageIndex ? View.GONE :  View.VISIBLE);
				}
			}

			@Override public void onStart() { loading = false; }
			@Override public void onProgress(Object obj) {}
			@Override public void onSuccess(Object obj) {}
			@Override public void onFailure(Object obj) {}
			@Override public void onCancel(Object obj) {}
			@Override public void onFinish(Object obj) {}
		});
	}
	
	public void setDetailBean(KnowArtsItemDetailsBean bean){
		this.detailBean = bean;
		// The bean is also posted, and handlerMessage stores it again only if it carries arts.
		messageHandler.obtainMessage(msgWhatDetail,bean).sendToTarget();
	}
	
	private void loadPage(int page){
		// Set before the request so that further idle scrolls do not start the same page twice.
		loading = true;
		loader.loadTopicSections(activity, page, itemId);
	}
	
	private void refreshAdapter(){
		if (null == adapter) {
			// The adapter receives the same list object that handlerMessage fills, so a later
			// notify is enough to show appended pages.
			adapter = new TopicSectionsAdapter(activity, itemId);	
			adapter.setArticles(articles);
			listView.setAdapter(adapter);
		} else {
			adapter.setArticles(articles);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void handlerMessage(Message msg) {
		// Messages that arrive after the fragment is detached are dropped, since they would touch
		// its views.
		if(isDetached()){
			return;
		}
		switch (msg.what) {
		case msgWhatDetail:
			// A detail message replaces everything: earlier pages are cleared even when the new
			// bean has no arts.
			articles.clear();
			KnowArtsItemDetailsBean detailBean = (KnowArtsItemDetailsBean) msg.obj;
			if(null != detailBean && null != detailBean.data.arts){
				this.detailBean = detailBean;
				totalPage = detailBean.data.arts.total_page;
				pageIndex = detailBean.data.arts.page_index;
				// The footer spinner stays visible while pages remain: totalPage 3 with pageIndex
				// 1 shows it, and 3 with 3 hides it.
				footerLoading.setDialogVisibility(totalPage <= pageIndex ? View.GONE :  View.VISIBLE);
				if (null != detailBean.data && detailBean.data.arts.content.size() > 0) {
					articles.addAll(detailBean.data.arts.content);
				}
			}
			updateEmptyView();
			refreshAdapter();
			// Exposure is tracked 500 ms later, giving the list time to lay out the new rows.
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adjustListLayout();
				}
			}, 500);
			
			break;
		case msgWhatSections:
			KnowTopicSectionsBean bean = (KnowTopicSectionsBean) msg.obj;
			if(null != bean){
				totalPage = bean.data.total_page;
				pageIndex = bean.data.page_index;
				footerLoading.setDialogVisibility(totalPage <= pageIndex ? View.GONE :  View.VISIBLE);
				if (null != bean.data && bean.data.content.size() > 0) {
					// Section pages are appended after the rows already shown, never replacing
					// them.
					articles.addAll(bean.data.content);
				}
			}
			updateEmptyView();
			refreshAdapter();
			break;
		default:
			break;
		}
	}
	
	private void updateEmptyView(){
		// Counts as bought only when trade exists and buy_status is 1; a null detailBean counts as
		// not bought.
		boolean vip = null != detailBean && null != detailBean.data.trade && detailBean.data.trade.buy_status == 1;
		// Estimated content height: the status bar, plus 126dp, plus 120dp per article, plus
		// another 53dp when not bought. Two articles not bought give the status bar plus 419dp.
		int height = statusBarHeight + CommonUtils.dip2px(activity, 126) + CommonUtils.dip2px(activity, 120) * articles.size();
		if(vip == false){
			height += CommonUtils.dip2px(activity, 53);
		}
		// When the content is shorter than the screen, the empty view takes up the rest. With no
		// articles it also turns white and shows the no-sections message.
		if(AppConfig.screenHeight > height){
			//空视图高度填充剩余空间
			emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppConfig.screenHeight-height));
			if(articles.size() <= 0){
				emptyView.setBackgroundColor(getResources().getColor(R.color.white));
				noSectionsView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setBackgroundColor(getResources().getColor(R.color.trans));
				noSectionsView.setVisibility(View.GONE);
			}
		} else{
			//不需要显示
			noSectionsView.setVisibility(View.GONE);
			emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void bindDataSource(ListDataSource sectionInfo, int sectionPos) {
		// Binding the same source and position again is ignored.
		if (sectionInfo == this.sectionInfo && sectionPos == this.sectionPos)
			return;
		this.sectionInfo = sectionInfo;
		this.sectionPos = sectionPos;
		if (null != getListView()) {
			// Skipped when the list is not created yet; initViews applies the stored values
			// instead.
			getListView().setDataSource(this.sectionInfo, this.sectionPos);
		}
	}

	public HvpListView getListView() {
		return listView;
	}
	
	protected void adjustListLayout(){
		try {
			// Exposure is counted between the status bar plus 86dp and the bottom of the screen;
			// any exception is printed and otherwise ignored.
			int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 86);
			int bottom = AppConfig.screenHeight;
			ExposureTracker.trackExposure(listView, top, bottom);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the host trigger the same 500 ms delayed exposure pass, for example after it changes
	 * the layout.
	 */
	public void scheduleAdjust(){
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adjustListLayout();
			}
		}, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
