/*
 * Adapts the stored phone locations for spinners. getLocationAdapter loads all rows through
 * DatabaseHelper once into a static instance shared by every caller. invalidateLocationAdapter
 * drops that instance, so the next call reloads. Each row's text is rewritten as the location's
 * name and formatted phone number.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

/**
 * The stored locations, each shown as its name and formatted number. One instance is cached
 * until invalidateLocationAdapter() is called after the locations change.
 */
public class LocationAdapter extends ArrayAdapter<LocationsDao> {

	private static LocationAdapter cached;

	private LocationAdapter(Context context, List<LocationsDao> locations) {
		super(context, android.R.layout.simple_spinner_item, locations);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/** The cached adapter, read from the database when there is none. */
	static LocationAdapter getLocationAdapter(Context context) {
		if (cached == null) {
			// Each getHelper must be matched by exactly one releaseHelper, hence the finally, even
			// when loading throws.
			DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			try {
				// The application context, so the cache holds no activity.
				cached = new LocationAdapter(context.getApplicationContext(), LocationsDao.getLocations(db));
			} finally {
				OpenHelperManager.releaseHelper();
			}
		}
		return cached;
	}

	/** Drops the cache, so the next use reads the locations again. */
	public static void invalidateLocationAdapter() {
		cached = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The shown row takes the theme of the screen that shows it, not the application's.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		// super.getView fills the row from the item's toString; showLocation then overwrites that
		// text.
		return showLocation(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows come from simple_spinner_dropdown_item, set in the constructor.
		return showLocation(super.getDropDownView(position, convertView, parent), position);
	}

	private View showLocation(View row, int position) {
		LocationsDao location = getItem(position);
		((TextView) row).setText(location.getLocation() + "  " + PhoneNumberUtils.formatNumber(location.getPhone()));
		return row;
	}
}
