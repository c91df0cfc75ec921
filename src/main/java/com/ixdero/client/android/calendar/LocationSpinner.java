/*
 * Spinner over LocationAdapter's shared list. Setting a selection first fetches the current
 * adapter, installing it when the cache was rebuilt, then matches rows by database id;
 * getSelectedLocationID maps the pick back to an id.
 */
package com.ixdero.client.android.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.util.ProfileHelper;

/**
 * A Spinner of the stored locations (LocationAdapter). Each selection call first picks up a
 * new adapter if the cached one was invalidated.
 */
public class LocationSpinner extends Spinner {

	public LocationSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Selects the location with this id, if it is stored. */
	public void setSelectedLocationID(Integer id) {
		LocationAdapter adapter = LocationAdapter.getLocationAdapter(getContext());
		// Reference comparison: after invalidation getLocationAdapter returns a new instance,
		// which replaces the stale one here.
		if (getAdapter() != adapter) {
			setAdapter(adapter);
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			// Integer.equals compares values; a null id matches no row and leaves the selection
			// unchanged.
			if (adapter.getItem(i).getId().equals(id)) {
				setSelection(i);
				return;
			}
		}
	}

	/** Selects ProfileHelper's default location. */
	public void setDefaultSpinnerValue() {
		LocationsDao location = ProfileHelper.getDefaultLocation(getContext());
		setSelectedLocationID(location == null ? null : location.getId());
	}

	/** The selected location's id, -1 when there is no location. */
	public int getSelectedLocationID() {
		LocationsDao location = (LocationsDao) getSelectedItem();
		return location == null ? -1 : location.getId();
	}
}
