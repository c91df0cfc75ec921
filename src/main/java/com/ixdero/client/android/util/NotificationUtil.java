/*
 * Wraps the system NotificationManager for a single app-wide clear.
 */
package com.ixdero.client.android.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationUtil {

	/** Removes every notification this app has posted. */
	public static void cancelAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This also removes CalendarNotification's reminders; alarms that have not fired yet still
		// post theirs.
		nm.cancelAll();
	}
}
