/*
 * Shows a URL in an ETWebView header and sizes the view to the page's content height. When a page
 * finishes and the user has not touched the view, MSG_LOAD_SCRIPT makes the handler run
 * heightScript. That script reports document.body.scrollHeight as a "webh:" link click, which
 * shouldOverrideUrlLoading catches to set a fixed height or restore wrap-content. Other links load
 * in place until the user touches the view; after that they open through the scheme handler or
 * WebViewActivity. Pause, resume and destroy reach the web view through reflection.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;

public class TopicWebHeadHolder implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    private View rootView;
    private ETWebView webView;
    private TextView noDetailsText;
    private int minHeight;
    private String currentUrl;
    /**
     * -1 means no short height is pending; otherwise it holds the last pixel height that was below
     * minHeight.
     */
    private int lastHeight = -1;
    private HandlerHelper.MessageHandler messageHandler = new HandlerHelper.MessageHandler(this);
    private boolean resumed = false;

    public TopicWebHeadHolder(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_know_topic_detail_web_head, null);
        initWebView();
    }

    private void initWebView() {
        try {
            // minHeight is 200dp in pixels, 600px at density 3.
            minHeight = CommonUtils.dip2px(activity, 200);
            webView = (ETWebView) rootView.findViewById(R.id.webView);
            webView.setIsNeedReceive(true);
            webView.initSettings(activity, true);
            noDetailsText = (TextView) rootView.findViewById(R.id.text_no_details);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    if (!TextUtils.isEmpty(url)) {
                        if (url.startsWith("webh:")) {//js回调的是document.scrollHeight
                            try {
                                // Once the user has touched the page, height reports are consumed
                                // and ignored so the layout no longer changes.
                                if (webView == null || webView.userTouched) {
                                    return true;
                                }
                                // A report that is not numeric throws, and the empty catch below
                                // swallows it.
                                int webViewHeight = Integer.valueOf(url.trim().replace
                                        ("webh:", ""));
                                // The reported CSS height is converted with dip2px, so at density
                                // 3 "webh:120" becomes 360px.
                                int dpHeight = CommonUtils.dip2px(activity, webViewHeight);
                                if (dpHeight < minHeight) {
                                    //高度小于最小值时，首次先延迟再获取一遍
                                    if (lastHeight == -1) {
                                        // Any pending recheck is dropped first so that only one
                                        // delayed script run is queued.
                                        if (messageHandler.hasMessages(MSG_LOAD_SCRIPT)) {
                                            messageHandler.removeMessages(MSG_LOAD_SCRIPT);
                                        }
                                        messageHandler.sendEmptyMessageDelayed(MSG_LOAD_SCRIPT, 500);
                                    } else {
                                        // A second short report applies a fixed height: 360px
                                        // stays 360, while anything under 150px such as 120 is
                                        // raised to minHeight.
                                        if (dpHeight < 150) {
                                            dpHeight = minHeight;
                                        }
                                        RelativeLayout.LayoutParams wParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                                        wParams.height = dpHeight;
                                        webView.setLayoutParams(wParams);
                                        webView.requestLayout();
                                    }
                                    // Storing the short height sends the next short report into
                                    // the fixed-height branch instead of another recheck.
                                    lastHeight = dpHeight;
                                } else {
                                    // For example, with lastHeight 360 a report of 1200px is over
                                    // 390, so the fixed height is dropped; either way lastHeight
                                    // goes back to -1.
                                    if (lastHeight != -1 && dpHeight > (lastHeight + 30)) {//高度明显增大时恢复为自适应高度
                                        RelativeLayout.LayoutParams wParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                                        wParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        webView.setLayoutParams(wParams);
                                        webView.requestLayout();
                                    }
                                    lastHeight = -1;
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            // Once touched, a link opens outside this view if handleSchemeUrl
                            // declines it; before a touch, links load inside the header.
                            if (webView.userTouched) {
                                if (!CommonUtils.handleSchemeUrl(activity, url)) {
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    intent.putExtra("webUrl", url);
                                    activity.startActivity(intent);
                                }
                            } else {
                                webview.loadUrl(url);
                            }
                        }
                    }
                    // Always returning true means the WebView never navigates by itself; every
                    // in-place load goes through the explicit loadUrl calls.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each finished page starts one immediate height measurement, replacing any
                    // recheck still waiting.
                    if (webView != null && !webView.userTouched) {
                        if (messageHandler.hasMessages(MSG_LOAD_SCRIPT)) {
                            messageHandler.removeMessages(MSG_LOAD_SCRIPT);
                        }
                        messageHandler.sendEmptyMessage(MSG_LOAD_SCRIPT);
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getView() {
        return rootView;
    }

    private final int MSG_LOAD_SCRIPT = 100;
    /**
     * Builds an anchor whose href is "webh:" plus the body's scrollHeight and clicks it after 100
     * ms, so the height comes back through shouldOverrideUrlLoading.
     */
    private String heightScript = "javascript:var a=document.createElement('a');a.href='webh:'+document.body.scrollHeight;setTimeout(function() {var e = document.createEvent('MouseEvents');e.initEvent('click', true, true);a.dispatchEvent(e);}, 100);";

    /**
     * An empty URL shows the no-details text instead of the page. A URL equal to currentUrl is not
     * loaded again, so repeated calls do not reset the page.
     */
    public void setContent(String url) {
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            noDetailsText.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            noDetailsText.setVisibility(View.GONE);
            if (!TextUtils.equals(url, currentUrl)) {
                currentUrl = url;
                webView.loadUrl(currentUrl);
            }
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            // Runs the height script on the current page, provided the web view has not been
            // destroyed.
            case MSG_LOAD_SCRIPT:
                if (webView != null) {
                    webView.loadUrl(heightScript);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Calls the web view's public onResume by reflection, but only once pauseWebView has set
     * resumed, so a resume before any pause is skipped.
     */
    public void resumeWebView() {
        try {
            if (webView != null && resumed) {
                java.lang.reflect.Method method = webView.getClass().getMethod("onResume");
                method.invoke(webView, (Object[]) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseWebView() {
        try {
            if (webView != null) {
                // Calls onPause by reflection and then sets resumed, which lets the next
                // resumeWebView call go through.
                java.lang.reflect.Method method = webView.getClass().getMethod("onPause");
                method.invoke(webView, (Object[]) null);
                resumed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyWebView() {
        try {
            if (webView != null) {
                // The view is removed from its RelativeLayout parent first, then stopped, has its
                // clients cleared and is destroyed. The field is set to null, which the null
                // checks above test.
                RelativeLayout container = (RelativeLayout) webView.getParent();
                container.removeView(webView);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
