/*
 * Turns calendar meetings into timed reminders. refresh reads the coming day's instances through
 * UpcomingCalendarFragment.queryMeetings. For each instance whose reminder moment is still ahead,
 * it schedules a wake-up alarm whose broadcast returns here with the event id, title and any dial
 * codes. onReceive then posts a notification that opens MainActivity on the scheduled-join action
 * with those same extras. The event id, cast to int, is both the PendingIntent request code and
 * the notification id, so each meeting has one alarm and one notification at a time.
 */
package com.ixdero.client.android.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reminds of the coming day's meetings: refresh sets an alarm shortly before each one, and the
 * alarm, received here, posts a notification that opens the Join page for that meeting.
 */
public class CalendarNotification extends BroadcastReceiver {

	static Logger log = LoggerFactory.getLogger(CalendarNotification.class);

	/**
	 * A meeting beginning at 10:00 gets its alarm at 9:55.
	 */
	static final long LEAD_TIME = 5 * DateUtils.MINUTE_IN_MILLIS;

	/** Sets one alarm per meeting starting within the next 24 hours, when notifications are on. */
	public static void refresh(Context context) {
		// With notifications off nothing is scheduled; alarms set earlier are not cancelled, but
		// onReceive checks the setting again.
		if (!ProfileHelper.getNotificationSetting(context)) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			Cursor cursor = UpcomingCalendarFragment.queryMeetings(context, DateUtils.DAY_IN_MILLIS);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						// Column indexes follow PROJECTION in UpcomingCalendarFragment: 0 is the
						// event id, 1 the title, 2 the begin time.
						long eventId = cursor.getLong(0);
						long begin = cursor.getLong(2);
						// Only reminders still to come: an alarm set in the past would fire at once.
						if (begin - LEAD_TIME > System.currentTimeMillis()) {
							Intent intent = new Intent(context, CalendarNotification.class)
									.putExtra("selectedMeeting", eventId).putExtra("title", cursor.getString(1))
									.putExtras(UpcomingCalendarFragment.meetingCodes(cursor));
							// set() is inexact on newer Android versions, so the reminder may
							// arrive somewhat late.
							alarmManager.set(AlarmManager.RTC_WAKEUP, begin - LEAD_TIME, PendingIntent.getBroadcast(context, (int) eventId,
									intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SecurityException e) {
			// Without READ_CALENDAR the query throws; the refresh is then skipped and only logged.
			log.warn("No permission to read the calendar", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ProfileHelper.getNotificationSetting(context)) {
			return;
		}
		long eventId = intent.getLongExtra("selectedMeeting", -100);
		// NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP hands
		// the intent to a MainActivity already on top.
		Intent join = new Intent(context, MainActivity.class).setAction("com.ixdero.ACTION.NAV.JOIN.SCHEDULED")
				.putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_stat_icon_notification)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(context.getString(R.string.meetings_starting_soon))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, (int) eventId, join,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notificationManager.notify((int) eventId, builder.build());
	}
}
