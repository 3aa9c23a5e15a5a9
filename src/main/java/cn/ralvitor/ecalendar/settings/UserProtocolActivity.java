/*
 * Shows a page in an ETWebView: the address from the "url" extra, or a built-in default address
 * when that extra is empty or missing. Links tapped in the page are never followed in place; each
 * goes either to CommonUtils.handleSpecialUrl or to a separate WebViewActivity. A load error
 * reveals a no-data panel, and tapping that panel hides it and repeats the same choice of address.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class UserProtocolActivity extends EFragmentActivity implements View.OnClickListener {
    private ETIconButtonTextView backButton;
    private ETWebView webView;
    private LinearLayout noDataLayout, rootLayout;
    private String url;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_protocol);
		// May be null; both places that load the page treat null and empty alike through
		// TextUtils.isEmpty.
		url = getIntent().getStringExtra("url");
		initViews();
	}
	
	private void initViews() {
	    rootLayout = (LinearLayout) findViewById(R.id.ll_root);
	    setTheme(rootLayout);
	    backButton = (ETIconButtonTextView) findViewById(R.id.button_back);
	    backButton.setOnClickListener(this);
	    webView = (ETWebView) findViewById(R.id.etwebview_user);
        noDataLayout = (LinearLayout)findViewById(R.id.ll_nodata);
        noDataLayout.setOnClickListener(this);
	    webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If handleSpecialUrl returns false, it did not take the link, so the link opens
                // in WebViewActivity under the "webUrl" extra. Returning true in both cases keeps
                // this view on its own page.
                if(!CommonUtils.handleSpecialUrl(UserProtocolActivity.this, url)){
                    Intent intent = new Intent(UserProtocolActivity.this, WebViewActivity.class);
                    intent.putExtra("webUrl", url);
                    startActivity(intent);
                }
                return true; 
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The panel stays visible until it is tapped, because onPageFinished never hides
                // it.
                noDataLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, this runs a script that reads the content attribute of the
                // first element named description. It passes that text to dealString on the window
                // object the page exposes under that name.
                view.loadUrl("javascript:window.etouch_client.dealString(document.getElementsByName('description')[0].getAttribute('content'));");
                super.onPageFinished(view, url);
            }
        });
        if(TextUtils.isEmpty(url)){
		    webView.loadUrl("http://www.app.example/s_html/service.html");
		}else{
		    webView.loadUrl(url);
		}
	    CommonUtils.applyThemeColor(backButton, this);
	    CommonUtils.applyThemeColor((TextView) findViewById(R.id.tv_title), this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == backButton) {
			finish();
		}else if(v == noDataLayout){
		    // Hiding the panel uncovers the web view before the retry; if the retry fails,
		    // onReceivedError shows the panel again.
		    noDataLayout.setVisibility(View.GONE);
            if(TextUtils.isEmpty(url)){
                webView.loadUrl("http://www.app.example/s_html/service.html");
            }else{
                webView.loadUrl(url);
            }
        }
	}
}
