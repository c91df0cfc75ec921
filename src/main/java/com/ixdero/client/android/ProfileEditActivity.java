/*
 * Edits the stored credentials and the notification and audio-only switches, with save and cancel
 * buttons in a custom action bar. Save first validates the fields and then picks one of three
 * outcomes. All fields empty is treated as "success" at once, fields equal to the stored ones
 * count as "nochange", and anything else is checked by a ValidateCredentialsTask. Every outcome
 * arrives at onProcessFinish, where the two good results save the profile and switches, close the
 * screen and may start dialing.
 */
package com.ixdero.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;

public class ProfileEditActivity extends ProfileActivity {
	private Switch mNotifications;
	private Switch audioOnlySwitch;
	protected ViewGroup mSettings;		

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogbackConfiguration.configureLogging(this, ProfileEditActivity.class.getName());
		// With attachToRoot true, inflate returns the root it was given, so mSettings refers to
		// mProfile itself, which now holds the settings views.
		mSettings = (ViewGroup) getLayoutInflater().inflate(R.layout.settings, mProfile, true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);

		mNotifications = (Switch) findViewById(R.id.notificationSwitch);
		// Both switches start from the stored values and are written back only by save(), so
		// cancelling discards changes to them.
		mNotifications.setChecked(ProfileHelper.getNotificationSetting(this));

		audioOnlySwitch = (Switch) this.findViewById(R.id.audioOnlySwitch);
		audioOnlySwitch.setChecked(ProfileHelper.getAudioOnlySettings(this));
		// Action bar for saving of credentials in this activity
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_save_profile, null);
		View saveProfile = actionBarLayout.findViewById(R.id.saveButton);
		saveProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate(false)) {
					// reauthorize the credentials and test only if they have changed
					// With all three fields empty, nothing is sent to the server. It saves as
					// "success", which also shows the success toast.
					if (accessNumber.getText().toString().isEmpty()
							&& accessCode.getText().toString().isEmpty()
							&& passCode.getText().toString().isEmpty()) {
						onProcessFinish("success");
					} else {
						// Compares with case-sensitive equals against the stored values: typing
						// "1234" where "1234" is stored, and likewise for the other two fields,
						// gives "nochange", which saves with no network call and no toast.
						if (ProfileHelper.getAccessNumber(v.getContext()).equals(
								accessNumber.getText().toString())
								&& ProfileHelper.getAccessCode(v.getContext()).equals(
										accessCode.getText().toString())
								&& ProfileHelper.getPassCode(v.getContext()).equals(
										passCode.getText().toString())) {
							onProcessFinish("nochange");
						} else {
							// Any difference, even in one field, sends all three values for
							// checking.
							new ValidateCredentialsTask(ProfileEditActivity.this,
									getResources().getString(R.string.ValidatingCredentials)).execute(
									accessNumber.getText().toString(),
									accessCode.getText().toString(), passCode.getText().toString());
						}
					}
				}
			}
		});

		View cancelProfile = actionBarLayout.findViewById(R.id.cancelButton);
		cancelProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close without saving, with the slide-away transition.
				setResult(RESULT_CANCELED);
				finish();
				// The transition is set right after finish() so it applies to this closing
				// activity.
				overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
			}
		});

		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(actionBarLayout);

	}

	// Saves the profile, then the notification and audio-only switch settings.
	@Override
	protected void save() {
		super.save();
		ProfileHelper.setNotificationSetting(this, mNotifications.isChecked());
		ProfileHelper.setAudioOnly(this, audioOnlySwitch.isChecked());
	}

	@Override
	public void onProcessFinish(String output) {
		// Both good results save; only "success" shows the toast, so an unchanged save stays
		// silent.
		if ("success".equals(output) || "nochange".equals(output)) {
			save();
			overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
			postFinish();
			if ("success".equals(output))
				Toast.makeText(this, getString(R.string.ValidateCredentialsSuccess), Toast.LENGTH_LONG).show();

			// Unlike the create screen, the dialing intent here carries no extras from the
			// launching intent.
			if ("com.ixdero.ACTION.PROFILE.START_CONFERENCE".equals(getIntent().getAction())|| "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(getIntent().getAction())) {

				Intent i = new Intent(this, DialingActivity.class);
				i.setAction("com.ixdero.dial.chair");
				startActivity(i);

			}
		} else if (!DeviceInformationUtil.isOnline(this)) {
			showNetworkError();
		} else {
			showValidationError();
		}
	}
}
