/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). There is no
 * analytics service here: page starts and ends are accepted and nothing is sent.
 */
package com.umeng.analytics;

public final class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
