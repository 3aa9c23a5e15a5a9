/*
 * Fragment whose list contains only a TopicWebHeadHolder header. It gives the list an empty
 * TextView of height 0 as the empty view. setContent forwards a URL to the holder, and onPause,
 * onResume and onDestroy forward to the holder's web view methods. Its message handler and click
 * listener have no cases.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.view.hvp.HvpListView;
import cn.ralvitor.ecalendar.common.view.hvp.InnerListView;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataBinder;
import cn.ralvitor.ecalendar.common.view.hvp.ListDataSource;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

public class TopicWebFragment extends Fragment implements View.OnClickListener, ListDataBinder, HandlerHelper.MessageCallback {

    protected InnerListView listView;

    protected Activity activity;
    protected View rootView;
    protected ListDataSource listData;
    protected int listPosition;
    private TopicWebHeadHolder webHolder;

    public static TopicWebFragment newInstance() {
        return new TopicWebFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // It reuses the topic detail layout only for its listView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_know_topic_detail, null);
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached root view is detached from any earlier parent before being returned, because
        // a View can have only one parent.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        return rootView;
    }

    protected void initViews() {
        listView = (InnerListView) rootView.findViewById(R.id.listView);
        listView.setListData(listData, listPosition);
        webHolder = new TopicWebHeadHolder(getActivity());
        listView.addHeaderView(webHolder.getView());

        if (getListView() != null) {
            getListView().setCustomEmptyView(new TextView(activity));//为了展示出空白
            // A zero height means the empty view adds no space under the web header.
            getListView().setEmptyViewHeight(0, 0);
        }
    }

    /**
     * Does nothing before onCreate, because webHolder is still null until then.
     */
    public void setContent(String url) {
        if (webHolder != null) {
            webHolder.getView().setVisibility(View.VISIBLE);
            webHolder.setContent(url);
        }
    }

    private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);
    @Override
    public void handlerMessage(Message msg) {
        if (isDetached()) {
            return;
        }
        switch (msg.what) {

        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setListData(ListDataSource parent, int position) {
        if (this.listData != parent || position != this.listPosition) {
            this.listData = parent;
            this.listPosition = position;
            if (getListView() != null) {
                getListView().setListData(this.listData, this.listPosition);
            }
        }
    }

    public HvpListView getListView() {
        return listView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the web view also clears its clients and nulls the holder's reference to it,
        // so later holder calls skip it.
        if (webHolder != null) {
            webHolder.destroyWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webHolder != null) {
            webHolder.resumeWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webHolder != null) {
            // pauseWebView also sets the holder's resumed flag, which resumeWebView needs before
            // it does anything.
            webHolder.pauseWebView();
        }
    }
}
