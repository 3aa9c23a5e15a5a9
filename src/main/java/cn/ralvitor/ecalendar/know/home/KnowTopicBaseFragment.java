/*
 * A reusable base for list-style topic fragments. It holds the state that subclasses share: the
 * pull-to-refresh layout, the list, the bottom and full-screen loading views, paging counters and
 * a loader. Subclasses are expected to build contentView and override the empty hooks.
 * onCreateView only hands back that cached view, and adjustListLayout passes the list's visible
 * screen band to ExposureTracker.
 */
package cn.ralvitor.ecalendar.know.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.know.net.KnowTopicLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

public class KnowTopicBaseFragment extends Fragment{
    protected View contentView;
    protected PullToRefreshRelativeLayout refreshLayout;
    protected ETBaseListView listView;
    protected LoadingViewBottom bottomLoading;
    protected LoadingView loadingView;
    /**
     * Subclass-managed paging state: lastVisible, pageIndex and totalPage are only declared here,
     * and nothing in this class reads or updates them.
     */
    protected int lastVisible;
    protected int pageIndex,totalPage;
    protected KnowTopicLoader loader;
    protected boolean loading;
    /**
     * -1 marks that no item id has been set yet.
     */
    protected long itemId=-1;
    protected ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached view is detached from its previous
        // container before it is returned again. If no subclass has set contentView, null is
        // returned and the fragment shows no UI.
        if(contentView != null){
            if(contentView.getParent()!=null) {
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            }
        }
        return contentView;
    }

    public void setContainer(ViewGroup container){
        this.container=container;
    }

    public void adjustListLayout(){
        // The top bound is the status bar plus 46dp plus 40dp, and the bottom bound is the screen
        // height minus 50dp. For example, at density 3 with a 72px status bar, top = 72+138+120 =
        // 330 and bot = 1920-150 = 1770.
        int top = CommonUtils.getStatusBarHeight(getContext())+CommonUtils.dip2px(getContext(),46f)+CommonUtils.dip2px(getContext(),40f);
        int bot = AppConfig.screenHeight-CommonUtils.dip2px(getContext(),50f);
        ExposureTracker.trackExposure(listView, top, bot);
    }

    /**
     * These lifecycle and refresh hooks do nothing here; subclasses override the ones they need.
     */
    public void onRefresh(){};
    public void loadData(){};
    public void onFragmentShow(){};
    public void onFragmentHide(){};
    public void pause(){};
}
