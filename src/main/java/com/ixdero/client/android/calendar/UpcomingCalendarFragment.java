/*
 * Lists the device calendar's meeting instances and routes taps; CalendarNotification also uses
 * queryMeetings and meetingCodes. Each onResume requeries a seven-day window and rebuilds the
 * adapter. It also rebuilds two lists kept parallel to the rows, event ids and dial codes, so a
 * row position maps to its meeting. A tap records that meeting and opens MainActivity on the
 * scheduled-join action; the host button opens DialingActivity on the chair action.
 * selectedMeeting persists across resumes and is re-checked in the list by showSelection.
 */
package com.ixdero.client.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdero.client.android.DialingActivity;
import com.ixdero.client.android.MainActivity;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meetings page: the device calendar's meetings of the coming week, soonest first, and a button
 * to start the user's own meeting as host.
 */
public class UpcomingCalendarFragment extends AnimatorFragment {

	static Logger log = LoggerFactory.getLogger(UpcomingCalendarFragment.class);

	/**
	 * Order fixes the column indexes read here and in CalendarNotification: 0 id, 1 title, 2
	 * begin, 3 location, 4 description.
	 */
	private static final String[] PROJECTION = { Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN,
			Instances.EVENT_LOCATION, Instances.DESCRIPTION };
	/** The dial string the app dials for a conference: access number, two pauses, access code and #. */
	private static final Pattern DIAL_STRING = Pattern.compile("(\\+?\\d[\\d.-]*),,(\\d+)#");

	/**
	 * -100 means no selection, the same value CalendarNotification uses when the extra is missing.
	 */
	private long selectedMeeting = -100;
	private final List<Long> eventIds = new ArrayList<Long>();
	private final List<Bundle> meetingCodes = new ArrayList<Bundle>();
	private ListView list;

	/**
	 * Meeting instances (event id, title, begin, location, description) of the device calendars
	 * from now to span ms ahead, soonest first; null when there is no calendar provider. Throws
	 * SecurityException without READ_CALENDAR.
	 */
	static Cursor queryMeetings(Context context, long span) {
		long now = System.currentTimeMillis();
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		// The Instances URI takes begin and end as path segments and returns instances overlapping
		// that window, with recurring events expanded.
		ContentUris.appendId(builder, now);
		ContentUris.appendId(builder, now + span);
		return context.getContentResolver().query(builder.build(), PROJECTION, null, null, Instances.BEGIN + " ASC");
	}

	/**
	 * "accessNumber" and "accessCode" of the cursor's meeting, read from the dial string in its
	 * location or description; empty when there is none.
	 */
	static Bundle meetingCodes(Cursor cursor) {
		Bundle codes = new Bundle();
		// A null column concatenates as "null", which cannot match, so missing fields are
		// harmless; only the first dial string found is used.
		Matcher dial = DIAL_STRING.matcher(cursor.getString(3) + "\n" + cursor.getString(4));
		if (dial.find()) {
			codes.putString("accessNumber", dial.group(1));
			codes.putString("accessCode", dial.group(2));
		}
		return codes;
	}

	/** The selected meeting's event id, -100 when none. */
	public long getSelectedMeeting() {
		return selectedMeeting;
	}

	public void setSelectedMeeting(long meeting) {
		selectedMeeting = meeting;
		showSelection();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upcoming_calendar, container, false);
		list = (ListView) view.findViewById(R.id.calendar_list);
		list.setEmptyView(view.findViewById(R.id.calendar_empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// Rows, eventIds and meetingCodes were filled in the same loop, so position
				// indexes all three.
				selectedMeeting = eventIds.get(position);
				// SINGLE_TOP delivers the intent to a MainActivity already on top instead of
				// stacking another.
				startActivity(new Intent(getActivity(), MainActivity.class).setAction("com.ixdero.ACTION.NAV.JOIN.SCHEDULED")
						.putExtra("selectedMeeting", selectedMeeting).putExtras(meetingCodes.get(position)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		view.findViewById(R.id.calendar_host_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DialingActivity.class).setAction("com.ixdero.dial.chair").putExtras(new Bundle()));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
		// Cleared together with the new adapter, so the parallel lists never hold rows from an
		// earlier query.
		eventIds.clear();
		meetingCodes.clear();
		try {
			Cursor cursor = queryMeetings(getActivity(), 7 * DateUtils.DAY_IN_MILLIS);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						eventIds.add(cursor.getLong(0));
						meetingCodes.add(meetingCodes(cursor));
						adapter.add(cursor.getString(1) + "\n" + DateUtils.formatDateTime(getActivity(), cursor.getLong(2),
								DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SecurityException e) {
			log.warn("No permission to read the calendar", e);
		}
		// showSelection must follow setAdapter, since checked items refer to the current adapter's
		// positions.
		list.setAdapter(adapter);
		showSelection();
	}

	/** Checks the selected meeting in the list, if the list exists and shows it. */
	private void showSelection() {
		// list is null before onCreateView; a selection stored then is applied at the next
		// onResume.
		if (list != null) {
			list.clearChoices();
			int position = eventIds.indexOf(selectedMeeting);
			if (position >= 0) {
				list.setItemChecked(position, true);
			}
		}
	}
}
