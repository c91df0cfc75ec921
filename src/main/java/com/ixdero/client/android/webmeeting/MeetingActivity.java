/*
 * Reads the meeting codes in onCreate, before subclasses use them, and passes them to the
 * AudioControl that each menu creation looks up for this activity. Menu clicks are routed here:
 * the audio item clicks the control, and Up calls onBackPressed, so a subclass's Back handling
 * also covers Up. onDestroy detaches the control from the activity.
 */
package com.ixdero.client.android.webmeeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdero.client.android.AudioControl;
import com.ixdero.client.android.library.R;

/**
 * Shared part of the lobby and meeting screens: the access codes from the intent extras, the
 * audio control menu item, and Up handled like Back.
 */
abstract class MeetingActivity extends Activity {

	/**
	 * Null when the intent has no such extra.
	 */
	protected String accessNumber, accessCode;
	private AudioControl audioControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accessNumber = getIntent().getStringExtra("accessNumber");
		accessCode = getIntent().getStringExtra("accessCode");
		// MainActivity restarts this intent to bring the running screen forward, not to open another.
		getIntent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_menu, menu);
		// Runs again whenever the menu is rebuilt, so the field holds whatever the latest lookup
		// returned.
		audioControl = AudioControl.getInstanceInContext(this, menu.findItem(R.id.audio_control));
		audioControl.setConferenceInformation(accessNumber, accessCode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.audio_control) {
			audioControl.performClick();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Null when the menu was never created, so there is nothing to detach.
		if (audioControl != null) {
			audioControl.detach(this);
		}
		super.onDestroy();
	}
}
