/*
 * Stand-in for the analytics service's tracker, which no registry here serves and whose service
 * can't be reached: hits are queued, and dispatch() writes them to the log instead of sending them.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> hits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		hits.add("pageview " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
		for (String hit : hits) {
			Log.i(TAG, accountId + " " + hit);
		}
		hits.clear();
	}

	public void stop() {
		accountId = null;
	}
}
