/*
 * Drives the audio menu item of a lobby built from intent extras. Each test clicks the
 * AudioControl held in AudioControl.instance, idles the main looper so the dialog appears, and
 * then checks the dialog, the status bar view or the current call. One saved location, Office,
 * comes first in the dialog's list, so item 0 dials it and item 1 opens the dialog for a new
 * location.
 */
package com.ixdero.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;

public class AudioControlTest extends AppTestCase {

	LobbyActivity lobby;
	AudioControl control;

	@Before
	public void openLobby() {
		// setup takes the lobby through create and resume; control is read from
		// AudioControl.instance afterwards, which the lobby's options menu fills in.
		lobby = Robolectric.buildActivity(LobbyActivity.class, new Intent()
				.putExtra("accessNumber", "8005550100").putExtra("accessCode", "123456")).setup().get();
		OpenHelperManager.getHelper(lobby, DatabaseHelper.class).getLocationsDao().create(new LocationsDao("Office", "6505550100"));
		control = AudioControl.instance;
	}

	AlertDialog click() {
		control.performClick();
		// Idles the main looper so that anything the click posted has run before the latest dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	TextView status() {
		return (TextView) lobby.findViewById(R.id.status_bar_textview);
	}

	@Test
	public void pickingLocationDialsAndClickCancels() {
		// Item 0 is the Office location, so the call dials 6505550100.
		shadowOf(click()).clickOnItem(0);
		assertEquals(lobby.getString(R.string.audiocontrols_dialing) + " Office", status().getText().toString());
		// A rebuilt menu finds the running call again; its bar stays.
		lobby.invalidateOptionsMenu();
		// Runs the menu rebuild before the text is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lobby.getString(R.string.audiocontrols_dialing) + " Office", status().getText().toString());
		CallState call = AudioDialOutService.getInstance().getCall();
		assertEquals("6505550100", call.number);
		// A click while dialing cancels instead of opening the dialog: the flag is set and the
		// text changes.
		click();
		assertTrue(call.isCanceling());
		assertEquals(lobby.getString(R.string.audiocontrols_canceling), status().getText().toString());
	}

	@Test
	public void newLocationFromDialogIsListedOnJoinPage() {
		// The Join page's spinner starts with the one saved location.
		assertEquals(1, spinner().getCount());
		shadowOf(click()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) create.findViewById(R.id.locationName);
		EditText phone = (EditText) create.findViewById(R.id.locationNumber);
		// Three saves in turn: with both fields empty each is required; Office with 12 fails as a
		// duplicate name and a bad phone; Home with 6505550111 is stored.
		save(create);
		String required = lobby.getString(R.string.required);
		assertEquals(Arrays.asList(required, required), Arrays.asList(name.getError().toString(), phone.getError().toString()));
		name.setText("Office");
		phone.setText("12");
		save(create);
		assertEquals(lobby.getString(R.string.invalidDuplicateLocation), name.getError().toString());
		assertEquals(lobby.getString(R.string.invalidPhone), phone.getError().toString());
		name.setText("Home");
		phone.setText("6505550111");
		save(create);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// After a valid save the list dialog appears again as a new dialog with Home second, and
		// the Join page's spinner lists Home too.
		assertNotSame(create, list);
		assertEquals("Home", list.getListView().getAdapter().getItem(1));
		assertEquals("Home", ((LocationsDao) spinner().getItemAtPosition(1)).getLocation());
	}

	static Spinner spinner() {
		return (Spinner) ProfileTest.page(null, 1).findViewById(R.id.location_spinner);
	}

	void save(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamingClickOnlyInforms() {
		control.setStreamingAudio(true);
		assertEquals(lobby.getString(R.string.stream_to_device), shadowOf(click()).getMessage());
		// While audio streams to the device, a click only shows a message and opens no
		// AudioControl fragment.
		assertNull(lobby.getFragmentManager().findFragmentByTag("AudioControl"));
	}

	@Test
	public void connectedBringsAppForward() throws Exception {
		// Gives the activity manager one app task, so bringing the app forward when the call
		// connects has a task to use.
		ActivityManager.AppTask task = ShadowAppTask.newInstance();
		shadowOf(task).setTaskInfo(new ActivityManager.RecentTaskInfo());
		shadowOf(lobby.getSystemService(ActivityManager.class)).setAppTasks(Arrays.asList(task));
		// A host call with pass code 4321 connects first; the call placed from the dialog then
		// replaces it in the service.
		CallState host = AudioDialOutService.getInstance().newCall(lobby, "8005550100", "123456", "4321", "Host", "6505550199");
		waitFor(() -> host.getAudioSessionState() == DialOutState.CONNECTED);
		shadowOf(click()).clickOnItem(0);
		CallState call = AudioDialOutService.getInstance().getCall();
		// Done when the new call is CONNECTED and the lobby no longer has the status bar view.
		waitFor(() -> call.getAudioSessionState() == DialOutState.CONNECTED && status() == null);
	}
}
