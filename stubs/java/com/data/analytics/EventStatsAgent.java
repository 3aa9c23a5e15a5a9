/*
 * Stand-in for an event statistics SDK (com.data.analytics.EventStatsAgent). There is no
 * analytics service here: events are accepted and nothing is sent.
 */
package com.data.analytics;

import android.content.Context;

import java.util.Map;

public final class EventStatsAgent {

    private EventStatsAgent() {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
    }
}
