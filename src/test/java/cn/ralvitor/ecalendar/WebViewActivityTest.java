package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.testutil.Views;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.customviews.ETWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C20: a page in WebViewFragment loads its URL under its title; a link on it opens WebViewActivity, which loads
 * the link, takes the page's title, goes back in the page on Back and closes on Back from the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean back(WebViewActivity page) {
        return page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void fragmentPageLinkOpensTheWebScreenWithTitleAndBack() {
        String pageUrl = "http://www.example/help/index.html";
        String link = "http://www.example/help/sync.html";

        // the page inside a screen of the app
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WebViewFragment.newInstance(pageUrl, "帮助")).commitNow();
        assertEquals("帮助", ((TextView) host.findViewById(R.id.tv_title)).getText().toString());
        ETWebView embedded = (ETWebView) host.findViewById(R.id.webview);
        ShadowWebView embeddedShadow = shadowOf((WebView) embedded);
        assertEquals(pageUrl, embeddedShadow.getLastLoadedUrl());

        // a link tapped on it opens in a web screen of its own
        assertTrue(embeddedShadow.getWebViewClient().shouldOverrideUrlLoading(embedded, link));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        ETWebView webView = Views.find(page.getWindow().getDecorView(), ETWebView.class);
        ShadowWebView shadow = shadowOf((WebView) webView);
        assertEquals(link, shadow.getLastLoadedUrl());
        // no title was given: the page's own title shows
        shadow.performSuccessfulPageLoadClientCallbacks();
        shadow.getWebChromeClient().onReceivedTitle(webView, "数据同步说明");
        assertTrue(shows(page.getWindow().getDecorView(), "数据同步说明"));

        // a further link stays in this page; Back returns to the first page, then closes the screen
        String further = "http://www.example/help/sync-faq.html";
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, further));
        // (the browser's history of this screen: the page, then the link followed on it)
        shadow.pushEntryToHistory(link);
        shadow.pushEntryToHistory(further);
        assertTrue(back(page));
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertTrue(back(page));
        assertTrue(page.isFinishing());
    }
}
