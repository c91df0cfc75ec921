/*
 * Runs MainActivity against a calendar provider built from the static events list, which
 * calendar() seeds before each test and tests may edit before launching. Rows hold the event id,
 * title and begin, then an optional location and description, and the app reads meeting codes from
 * either column, as DIAL shows. Tests tap the meeting list and feed the started intents back into
 * the same controller with newIntent. They then check the Join page's codes, the checked list row,
 * the alarms and the notifications.
 */
package com.ixdero.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdero.client.android.calendar.CalendarNotification;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class CalendarTest extends AppTestCase {

	/**
	 * Milliseconds.
	 */
	static final long HOUR = 3600000, MINUTE = 60000;
	/**
	 * Codes come out of this text as 800-555-0100 and 123456, which is what codes() then shows.
	 */
	static final String DIAL = "Dial 800-555-0100,,123456#";
	/**
	 * Static because Robolectric creates the provider itself, and query reads the rows from here.
	 */
	static final List<Object[]> events = new ArrayList<Object[]>();
	Context app = RuntimeEnvironment.getApplication();
	long now = System.currentTimeMillis();

	/**
	 * Stands in for the device's calendar provider: instances (event id, title, begin, location,
	 * description) in the URI's time range.
	 */
	public static class Calendar extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// For an Instances URI the segments are instances, when, begin and end, so indexes 2
			// and 3 are the range bounds in milliseconds.
			List<String> path = uri.getPathSegments();
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Object[] e : events) {
				long begin = (Long) e[2];
				// Both bounds are inclusive.
				if (begin >= Long.parseLong(path.get(2)) && begin <= Long.parseLong(path.get(3))) {
					rows.add(e);
				}
			}
			// Any other order is left as inserted, so soonest-first listing depends on the app
			// asking for exactly this string.
			if ("begin ASC".equals(sortOrder)) {
				rows.sort((a, b) -> Long.compare((Long) a[2], (Long) b[2]));
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				// copyOf fills the columns a row lacks with null and drops extra values; the
				// projection is assumed to list id, title, begin, location and description in that
				// order.
				cursor.addRow(Arrays.copyOf(row, projection.length));
			}
			return cursor;
		}

		/**
		 * Only query is used; the other operations do nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void calendar() {
		// Soonest first the seed is Standup at +1 h, Planning at +20 h, Review at +30 h and Retro
		// at +9 days; list positions follow that order, not the order of this list.
		events.clear();
		events.add(new Object[] { 7L, "Review", now + 30 * HOUR });
		events.add(new Object[] { 8L, "Planning", now + 20 * HOUR });
		events.add(new Object[] { 9L, "Retro", now + 9 * 24 * HOUR });
		events.add(new Object[] { 5L, "Standup", now + HOUR });
		// Registers the provider under the calendar authority the app queries.
		Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		ProfileHelper.setFirstRun(app, false);
	}

	ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The Join page's access number and code. */
	static String codes(MainActivity main) {
		return ((TextView) main.findViewById(R.id.profileAccessNumber)).getText() + " "
				+ ((TextView) main.findViewById(R.id.profileAccessCode)).getText();
	}

	ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.calendar_list);
	}

	@Test
	public void listsTheWeeksMeetingsSoonestFirst() {
		// Removing Review leaves Standup and Planning within the week; Retro at nine days is
		// outside it, so the count is 2.
		events.remove(0);
		MainActivity main = launch(null).get();
		ListView list = list(main);
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("Standup\n"));
		assertTrue(list.getItemAtPosition(1).toString().startsWith("Planning\n"));
		assertEquals(View.GONE, main.findViewById(R.id.calendar_empty).getVisibility());

		// With no events, a new launch shows the empty view.
		events.clear();
		assertEquals(View.VISIBLE, launch(null).get().findViewById(R.id.calendar_empty).getVisibility());
	}

	@Test
	public void tappedMeetingOpensJoinPageWithItsCodesAndStaysSelectedAcrossRecreate() {
		// Planning gets codes in its description while the saved Join codes differ, so the page
		// shows where its codes came from.
		events.set(1, new Object[] { 8L, "Planning", now + 20 * HOUR, null, "Agenda\n" + DIAL });
		app.getSharedPreferences("join", Context.MODE_PRIVATE).edit().putString("accessNumber", "8885550199")
				.putString("accessCode", "111222").commit();
		ActivityController<MainActivity> c = launch(null);
		// Standup has no codes, so the Join page falls back to the saved 8885550199 and 111222.
		list(c.get()).performItemClick(null, 0, 0);
		c.newIntent(shadowOf(c.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8885550199 111222", codes(c.get()));
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Planning at position 1 starts a scheduled-join intent that carries its event id, 8.
		list(c.get()).performItemClick(null, 1, 0);
		Intent join = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("com.ixdero.ACTION.NAV.JOIN.SCHEDULED", join.getAction());
		assertEquals(8L, join.getLongExtra("selectedMeeting", 0));
		c.newIntent(join);
		shadowOf(Looper.getMainLooper()).idle();
		// The Join page is position 1, and its codes now come from Planning's description.
		assertEquals(1, c.get().currentPosition);
		assertEquals("800-555-0100 123456", codes(c.get()));
		c.get().findViewById(R.id.webonlybtn).performClick();
		c.get().findViewById(R.id.buttonJoin).performClick();
		assertEquals("123456", shadowOf(c.get()).getNextStartedActivity().getStringExtra("accessCode"));
		// Joining used the scheduled code, yet the saved code stays 111222.
		assertEquals("111222", app.getSharedPreferences("join", Context.MODE_PRIVATE).getString("accessCode", null));
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back returns to the list with Planning checked, and recreating the activity keeps the
		// check.
		assertEquals(1, list(c.get()).getCheckedItemPosition());
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list(c.get()).getCheckedItemPosition());
	}

	@Test
	public void navigateShowsMeetingChecked() {
		// Review, event 7, comes third when sorted soonest first, so position 2 is checked.
		MainActivity main = launch(new Intent("com.ixdero.ACTION.NAVIGATE").putExtra("navPositionn", 0).putExtra("selectedMeeting", 7L)).get();
		assertEquals(2, list(main).getCheckedItemPosition());
	}

	@Test
	public void notifiesOfTheDaysComingMeetingsWithTheirCodes() {
		events.set(3, new Object[] { 5L, "Standup", now + HOUR, DIAL });
		events.add(new Object[] { 4L, "Sync", now + 3 * MINUTE });
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// With notifications off, refresh schedules nothing.
		ProfileHelper.setNotificationSetting(app, false);
		CalendarNotification.refresh(app);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		ProfileHelper.setNotificationSetting(app, true);
		CalendarNotification.refresh(app);
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		// Two of the day's events get alarms; the first fires 5 minutes before Standup, at now
		// plus 55 minutes.
		assertEquals(2, scheduled.size());
		ScheduledAlarm first = scheduled.get(0);
		assertEquals(now + HOUR - 5 * MINUTE, first.triggerAtTime);
		shadowOf(alarms).fireAlarm(first);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the event id, 5 for Standup.
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("Standup", n.extras.getString(Notification.EXTRA_TITLE));
		Intent join = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(5L, join.getLongExtra("selectedMeeting", 0));
		// Opening the notification's intent shows the Join page with Standup's codes, read this
		// time from its location column, and clears the notification.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, join).setup().get();
		assertEquals(1, main.currentPosition);
		assertEquals("800-555-0100 123456", codes(main));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void hostButtonStartsOwnMeeting() {
		MainActivity main = launch(null).get();
		main.findViewById(R.id.calendar_host_button).performClick();
		// The host button starts DialingActivity with the chair action and with extras.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(DialingActivity.class.getName(), dial.getComponent().getClassName());
		assertEquals("com.ixdero.dial.chair", dial.getAction());
		assertNotNull(dial.getExtras());
	}
}
