package cn.ralvitor.ecalendar.common.customviews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's WebView: common settings, plus a little state the hosts read to tell the page's own
 * redirects from the user's taps.
 * <ul>
 * <li>loadFinished: the page has finished loading (set after the host's onPageFinished ran);</li>
 * <li>openInNewPage: links met after the first page finished are the user's, to be opened in a
 * page of their own;</li>
 * <li>userTouched: the user has touched the page (tracked after setIsNeedReceive(true));</li>
 * <li>loadHandled: a link of this page has been handed to the host's shouldOverrideUrlLoading.</li>
 * </ul>
 * resetState() clears them for a new page.
 */
public class ETWebView extends WebView {
    public boolean loadFinished = false;
    public boolean loadHandled = false;
    public boolean userTouched = false;
    public boolean openInNewPage = false;
    private boolean isNeedReceive = false;
    private Activity activity;

    public ETWebView(Context context) {
        super(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    public ETWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * JavaScript and DOM storage on, pages fitted to the width, downloads handed to another app.
     * embedded: the page sits inside the host's own scrolling layout at its full height (the host
     * sizes it from the page's reported height), so the view itself does not scroll or
     * over-scroll.
     */
    public void init(boolean embedded) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(!embedded);
        if (embedded) {
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    if (activity != null) {
                        activity.startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        super.setWebViewClient(new StateClient(null));
    }

    public void init(Activity activity, boolean embedded) {
        this.activity = activity;
        init(embedded);
    }

    public void initSettings(Activity activity, boolean embedded) {
        init(activity, embedded);
    }

    /** true: record the user's touches in userTouched. */
    public void setIsNeedReceive(boolean isNeedReceive) {
        this.isNeedReceive = isNeedReceive;
    }

    public void resetState() {
        loadFinished = false;
        loadHandled = false;
        userTouched = false;
        openInNewPage = false;
    }

    /** The host's client runs inside one that keeps the state fields. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client == null ? null : new StateClient(client));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isNeedReceive && event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouched = true;
        }
        return super.onTouchEvent(event);
    }

    private class StateClient extends WebViewClient {
        private final WebViewClient host;

        StateClient(WebViewClient host) {
            this.host = host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (host == null) {
                return false;
            }
            loadHandled = true;
            return host.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
            if (host == null) {
                return false;
            }
            loadHandled = true;
            return host.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (host != null) {
                host.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (host != null) {
                host.onPageFinished(view, url);
            }
            loadFinished = true;
            openInNewPage = true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (host != null) {
                host.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
            if (host != null) {
                host.onReceivedError(view, request, error);
            }
        }
    }
}
