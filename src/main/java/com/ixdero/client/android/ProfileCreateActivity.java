/*
 * Runs the credential screen in one of two modes picked from the launching intent's action.
 * First-run mode may seed a mobile location and offers continue and skip buttons, while plain mode
 * adds a host button below the passcode field. Both buttons call host(), which checks the fields
 * and starts a ValidateCredentialsTask. The task reports back through onProcessFinish, which saves
 * and then either opens dialing or clears the first-run flag.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ProfileCreateActivity extends ProfileActivity {
	protected boolean mCreateProfile;
	protected String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogbackConfiguration.configureLogging(this, ProfileCreateActivity.class.getName());
		
		action = getIntent().getAction();
		// Only the exact action "firstrun" selects create mode; a null or any other action gives
		// false.
		mCreateProfile = getIntent().getAction() != null && "firstrun".equals(action);
		// Seeding runs before super.onCreate, so the location row is stored before the base class
		// sets up the screen.
		if(mCreateProfile)
			setupPhone();
			
		super.onCreate(savedInstanceState);

		if (mCreateProfile) {
			this.setTitle(R.string.app_name);

			View ok = findViewById(R.id.ok_continue);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host();
				}
			});
			View skip = findViewById(R.id.skip);
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skipping clears the first-run flag without checking or saving any
					// credentials.
					ProfileHelper.setFirstRun(ProfileCreateActivity.this, false);
					postFinish();
				}
			});
		} else {
			// The host button is inflated into the passcode field's parent, so it shows in the
			// same container.
			getLayoutInflater().inflate(R.layout.host_audio_button, (ViewGroup) passCode.getParent());
			final Button hostConf = (Button) findViewById(R.id.buttonHost);
			hostConf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host();
				}
			});
		}
	}
	
	/**
	 * Stores one location, named with the mobile string and holding the device number, only when
	 * the number is non-empty and the table has no rows at all; any existing location, even one
	 * without a phone, stops it.
	 */
	private void setupPhone()
	{
		// Grab the device phone number if no existing locations in the DB
		String mobilePhone = DeviceInformationUtil.getMyPhoneNumber(this);
		if (!Strings.isNullOrEmpty(mobilePhone))
		{
			DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			try {
				List<LocationsDao> locationsDaos = db.getLocationsDao().queryForAll();
				if (locationsDaos.size() == 0) {
					LocationsDao location = new LocationsDao();
					location.setName(getString(R.string.mobile));
					location.setPhone(mobilePhone);
					db.getLocationsDao().create(location);
				}
			} finally {
				// Releasing in finally pairs with getHelper even when the query or insert throws.
				OpenHelperManager.releaseHelper();
			}
		}
	}

	@Override
	protected int getProfileViewToUse() {
		return mCreateProfile ? R.layout.profile_create : super.getProfileViewToUse();
	}

	private void host() {
		if (validate(true)) {
			new ValidateCredentialsTask(this, getString(R.string.ValidatingCredentials)).execute(
					accessNumber.getText().toString(), accessCode.getText().toString(), passCode.getText()
							.toString());
		}
	}

	@Override
	public void onProcessFinish(String output) {
		// Only "success" saves; "fail" and "error" both fall through, showing a network error when
		// offline and a validation error otherwise.
		if ("success".equals(output)) {
			save();
			if ("com.ixdero.ACTION.PROFILE.START_CONFERENCE".equals(action)
					|| "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(action))
			{
				Intent i = new Intent(this, DialingActivity.class);
				i.putExtras(getIntent()); // Put all extras that came with the intent into the new intent.
				i.setAction("com.ixdero.dial.chair");
				startActivity(i);
			} else
			{
				// Other actions, including "firstrun", end the first-run state once the
				// credentials are accepted.
				ProfileHelper.setFirstRun(this, false);
			}			
			postFinish();
		} else if (!DeviceInformationUtil.isOnline(this)) {
			showNetworkError();
		} else {
			showValidationError();
		}
	}
}
