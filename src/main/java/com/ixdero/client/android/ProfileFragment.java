/*
 * Shows the stored profile read-only: name, access number, access code and passcode. It also shows
 * two switches that write their setting as soon as they are toggled, and the phone locations from
 * the database with a checkmark on the default one. Tapping a location row makes it the default
 * and rebuilds the list. A database helper is held from onCreate to onDestroy, and the fragment
 * listens to the "profile" preferences between onCreateView and onDestroyView, reloading every
 * field on any change. An edit button in the action bar opens ProfileEditActivity, and onResume
 * rebuilds the list so locations changed elsewhere appear.
 */
package com.ixdero.client.android;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ProfileFragment extends AnimatorFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected TextView accessNumber;
	protected TextView accessCode;
	protected TextView passCode;
	protected TextView name;
	protected DatabaseHelper mDb;
	/**
	 * Kept so onDestroyView can unregister from the same preferences object it registered with.
	 */
	private SharedPreferences storedPrefs;
	protected ViewGroup phoneLocations;
	protected View noLocations;
	Switch mNotifications;
	Switch audioOnlySwitch;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One helper per fragment instance, released in onDestroy so each getHelper has a matching
		// release.
		mDb = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
	}
	
	@Override
	public void onDestroy() {
		OpenHelperManager.releaseHelper();

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.profile, container, false);
		name = (TextView) view.findViewById(R.id.profileName);
		phoneLocations = (ViewGroup) view.findViewById(R.id.location_list);
		noLocations = view.findViewById(R.id.no_locations);
		accessNumber = (TextView) view.findViewById(R.id.profileAccessNumber);
		accessCode = (TextView) view.findViewById(R.id.profileAccessCode);
		passCode = (TextView) view.findViewById(R.id.profilePassCode);

		// Get profile shared preferences
		storedPrefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
		// From here until onDestroyView, changes to these preferences call
		// onSharedPreferenceChanged, which reloads every field.
		storedPrefs.registerOnSharedPreferenceChangeListener(this);
		// Notifications Switch
		mNotifications = (Switch) view.findViewById(R.id.notificationSwitch);
		mNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean switchValue) {
				ProfileHelper.setNotificationSetting(getActivity().getApplicationContext(), switchValue);
			}
		});

		// audio only switch
		audioOnlySwitch = (Switch) view.findViewById(R.id.audioOnlySwitch);
		audioOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean switchValue) {
				ProfileHelper.setAudioOnly(getActivity().getApplicationContext(), switchValue);
			}
		});

		setupFields(storedPrefs);

		// The list is filled here and rebuilt again once the fragment resumes.
		reloadNumbers();

		ViewGroup actionBarLayout = (ViewGroup) inflater.inflate(R.layout.actionbar_edit_profile, null);
		View editProfile = actionBarLayout.findViewById(R.id.editButton);
		editProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editProfile = new Intent(getActivity(), ProfileEditActivity.class);
				startActivity(editProfile);
				getActivity().overridePendingTransition(R.anim.from_top_right, R.anim.down_bottom);

			}
		});
		// The custom view sits at the right edge, vertically centred; onDestroyView turns custom
		// display off again.
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getActivity().getActionBar().setCustomView(actionBarLayout, lp);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		reloadNumbers();
	}
	
	protected void reloadNumbers() {
		// Removes all earlier rows so that repeated calls, such as after a tap or on resume, do
		// not stack duplicates.
		phoneLocations.removeAllViewsInLayout();
		
		// The checkmark drawable's minimum height is read once per rebuild and applied to every
		// row.
		int checkMarkMinHeight = getResources().
				getDrawable(R.drawable.ic_action_icon_default_checkmark).getMinimumHeight();
		
		LocationsDao defaultLocation = ProfileHelper.getDefaultLocation(getActivity());

		List<LocationsDao> locations = LocationsDao.getLocations(mDb);
		for (final LocationsDao location: locations) {
			// Locations with a null or empty phone get no row, so they neither show nor count
			// toward the empty-state check below.
			if(!Strings.isNullOrEmpty(location.getPhone())) {
				View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.location_view, phoneLocations,
						false);
				inflate.setTag(location);
				
				// Prevents the line item from collapsing while it's text is changed.
				// We copy the checkmark asset minimum height here.
				inflate.setMinimumHeight(checkMarkMinHeight);

				TextView locationView = (TextView)inflate.findViewById(R.id.locationPhoneLocation);
				TextView phoneView = (TextView)inflate.findViewById(R.id.locationPhoneNumber);
				locationView.setText(location.getLocation());
				phoneView.setText(PhoneNumberUtils.formatNumber(location.getPhone()));
				
				// A row is the default when its id equals the id of the location from
				// getDefaultLocation; both ids are read here, so neither may be null.
				boolean isDefault = location.getId().equals(defaultLocation.getId());

				// NOTE: The checkmark is moved to the phone text view, dependent that it is the right
				// most text view to reach a neat UX.
				// Only the right-hand drawable is set. 0 means no checkmark, which clears it on
				// non-default rows.
				phoneView.setCompoundDrawablesWithIntrinsicBounds(
						0, 
						0, 
						isDefault ? R.drawable.ic_action_icon_default_checkmark : 0, 
						0);
				
				// Tapping a location makes it the default location.
				inflate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The location captured for this row becomes the default, and its id is
						// saved through ProfileHelper.
						ProfileHelper.setDefaultLocation(getActivity(), location.getId());
						
						// Invalidate static cached location adapter. This adapter can be displayed
						// in the buttons and lists.
						LocationAdapter.invalidateLocationAdapter();
						
						// Reload numbers with updated highlighted location.
						ProfileFragment.this.reloadNumbers();
					}
				});

				phoneLocations.addView(inflate);
			}
		}
		// The empty-state view shows only when no row was added; for example, three stored
		// locations that all lack a phone give zero children and make it visible.
		noLocations.setVisibility(phoneLocations.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		// Undoes the custom action bar display and the preference registration made in
		// onCreateView.
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		storedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();

	}

	/**
	 * Fills every field and both switches from the preferences given, which are the stored
	 * "profile" preferences at first and the changed ones on later calls.
	 */
	protected void setupFields(SharedPreferences prefsToLoad) {
		name.setText(ProfileHelper.getName(prefsToLoad));
		accessNumber.setText(ProfileHelper.getAccessNumber(prefsToLoad));
		accessCode.setText(ProfileHelper.getAccessCode(prefsToLoad));
		passCode.setText(ProfileHelper.getPassCode(prefsToLoad));
		// Notifications Switch
		mNotifications.setChecked(ProfileHelper.getNotificationSetting(prefsToLoad));
		audioOnlySwitch.setChecked(ProfileHelper.getAudioOnlySettings(prefsToLoad));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is ignored; any change reloads all fields.
		setupFields(sharedPreferences);
	}

}
