/*
 * Keeps a use count in its own "usage" preferences, separate from the profile, and reports each
 * new total.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's uses.
 */
public class UsageTracker {

	private static final String PREFS = "usage";
	private static final String USE_COUNT = "useCount";

	/** Adds one use to the stored count and reports the new count through AppTracker. */
	public static void trackUsage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A missing count starts at 0, so the first call stores and reports 1.
		int count = prefs.getInt(USE_COUNT, 0) + 1;
		prefs.edit().putInt(USE_COUNT, count).apply();
		AppTracker.sendEvent(context, "Usage", "Use", "UseCount", count);
	}
}
