/*
 * Shows one URL in an ETWebView under a title bar, with a progress bar driven by an animation.
 * newInstance stores the url and title in the arguments, onCreate reads them back, and
 * onCreateView builds the views, installs a WebViewClient, loads the url and starts the progress
 * animation. The animation pushes the bar toward 90 until the client reports that the page
 * finished or failed, which hides the bar and resets it. Links clicked inside the page that start
 * with http, ftp, javascript or file are opened in a new WebViewActivity instead of this view.
 * canGoBack and goBack let the host route back presses into page history, and onDestroyView tears
 * the WebView down and stops the animator.
 */
package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * 用于显示网页
 */
public class WebViewFragment extends Fragment {

    private String url;
    private String title;

    private TextView titleView;
    private ProgressBar progressBar;
    private ETWebView webView;

    private ValueAnimator progressAnimator;

    public static WebViewFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString("webview_url", url);
        args.putString("webview_title", title);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("webview_url");
            title = args.getString("webview_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes and destroys any WebView still held from an earlier view before the field is
        // replaced by the newly inflated one.
        destroyWebView();
        View rootView = inflater.inflate(R.layout.layout_webview, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Must run after titleView is looked up, because it edits the title's layout params.
        applyTopMargin();
        webView = (ETWebView) rootView.findViewById(R.id.webview);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        webView.init(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret;
                // Because "https" also starts with "http", the test reduces to the http, ftp,
                // javascript and file prefixes; any other scheme falls through to the default
                // client behaviour, and a matching link opens WebViewActivity and returns true so
                // this WebView does not navigate.
                if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")
                        && !url.startsWith("javascript") && !url.startsWith("file")) {
                    ret = super.shouldOverrideUrlLoading(view, url);
                } else {
                    Intent it = new Intent();
                    it.setClass(getContext(), WebViewActivity.class);
                    it.putExtra("webUrl", url);
                    startActivity(it);
                    ret = true;
                }
                return ret;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                // Cancel followed by start restarts the animation from zero for each new page, but
                // the bar only climbs from whatever value it already shows.
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                    progressAnimator.start();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressAnimator != null)
                    progressAnimator.cancel();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    // The bar is reset to 0 because the update listener only ever raises progress;
                    // without the reset the next page would start from the old value.
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed load hides and resets the bar the same way a finished page does, but
                // the animator is not cancelled here.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }
        });
        webView.loadUrl(url);
        // Over 3000 ms the value goes from 0 to 1 and is scaled to at most 90, so the bar never
        // reaches 100 from the animation alone.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(3000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // For example an animated value of 0.5 gives 45; it is applied only when larger
                // than the current progress, so the bar never moves backwards.
                int animateValue = (int) ((Float) animation.getAnimatedValue() * 90);
                if (animateValue > progressBar.getProgress())
                    progressBar.setProgress(animateValue);
            }
        });
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();

        return rootView;
    }

    public boolean canGoBack() {
        // Returns false when the view has not been created or has already been destroyed.
        return webView != null ? webView.canGoBack() : false;
    }

    public void goBack() {
        if (webView != null)
            webView.goBack();
    }

    private void applyTopMargin() {
        // The margin is applied when the arguments lack margin_top or set it true; newInstance
        // never sets it, so its fragments get the margin, while a fragment with no arguments gets
        // none.
        if (getArguments() != null && getArguments().getBoolean("margin_top", true)) {
            ViewGroup.LayoutParams lp = titleView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = CommonUtils.getStatusBarHeight(getActivity());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyWebView();
        // The animator is cancelled so it does not keep updating the progress bar after the view
        // is gone.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    private void destroyWebView() {
        // The view is detached from its parent before it is destroyed, and its clients are cleared
        // so no further callbacks reach this fragment. Setting the field to null makes repeated
        // calls do nothing.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }
}
