/*
 * Stand-in for the analytics service the app reports to. No analytics service is used here:
 * each call is only written to the log.
 */
package com.ixdero.client.android.util;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage and error reporting. This stand-in writes each call to the log.
 */
public class AppTracker {

	static Logger log = LoggerFactory.getLogger(AppTracker.class);

	public static void setScreenName(Context context, String screenName) {
		// Each method logs its arguments at info level, so these lines appear only when the
		// logger's level includes info.
		log.info("Screen: {}", screenName);
	}

	public static void sendEvent(Context context, String category, String action, String label) {
		log.info("Event: category={}, action={}, label={}", category, action, label);
	}

	public static void sendEvent(Context context, String category, String action, String label, long value) {
		// slf4j takes more than two placeholder values as an Object array; value is boxed into a
		// Long.
		log.info("Event: category={}, action={}, label={}, value={}", new Object[] { category, action, label, value });
	}

	public static void trackerSet(Context context, String key, String value) {
		log.info("Set: {}={}", key, value);
	}

	public static void trackException(Context context, Throwable throwable, boolean fatal) {
		// slf4j treats a trailing Throwable beyond the placeholders as the exception and logs its
		// stack trace, with fatal filling the one placeholder.
		log.warn("Exception (fatal={})", fatal, throwable);
	}
}
