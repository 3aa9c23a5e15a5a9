/*
 * Stand-in for a page-view tracking SDK (com.tracking.analytics). There is no analytics
 * service here: page starts and ends are accepted and nothing is sent.
 */
package com.tracking.analytics;

public final class PageTracker {

    private PageTracker() {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
