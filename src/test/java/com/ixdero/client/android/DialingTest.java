/*
 * Exercises the dial-out path from the Join page or a dial intent to DialingActivity, which
 * follows a CallState from AudioDialOutService until the call connects, is canceled or fails.
 * Before each test the service's binder is handed to Robolectric, so activities that bind to it
 * reach the same singleton the test reads through getInstance(). Helpers store locations in the
 * ORMLite database, fill the Join page, and open DialingActivity with participant extras; waitFor
 * then polls until the activity finishes or a dialog or notification appears. Tests also check the
 * notification that tracks a running call, and the host path that dials with codes kept by
 * ProfileHelper.
 */
package com.ixdero.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialingTest extends AppTestCase {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Notifications posted for a running call are read back through this manager's shadow.
	 */
	NotificationManager nm = app.getSystemService(NotificationManager.class);
	/**
	 * Host action: DialingActivity started with it takes its codes from the stored profile rather
	 * than from extras.
	 */
	Intent chair = new Intent("com.ixdero.dial.chair");

	@Before
	public void handBinder() {
		Intent intent = new Intent(app, AudioDialOutService.class);
		// Robolectric performs no real service bind, so the bind intent is mapped to the service's
		// own onBind result; without it the activities would not reach the calls the test creates.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AudioDialOutService.class), AudioDialOutService.getInstance().onBind(intent));
		// First run is cleared so MainActivity shows the requested page instead of starting
		// profile creation.
		ProfileHelper.setFirstRun(app, false);
	}

	LocationsDao location(String name, String phone) {
		LocationsDao l = new LocationsDao(name, phone);
		// The row is created through the shared ORMLite helper, which sets its id; callers use
		// that id to make it the default.
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getLocationsDao().create(l);
		return l;
	}

	/**
	 * Opens MainActivity on the Join page (navPositionn 1), types the access number and code,
	 * picks the join mode with the given button, then presses join; callers read the next started
	 * activity.
	 */
	MainActivity join(String code, int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent("com.ixdero.ACTION.NAVIGATE").putExtra("navPositionn", 1)).setup().get();
		((TextView) main.findViewById(R.id.profileAccessNumber)).setText("8005550100");
		((TextView) main.findViewById(R.id.profileAccessCode)).setText(code);
		main.findViewById(button).performClick();
		main.findViewById(R.id.buttonJoin).performClick();
		return main;
	}

	DialingActivity dial(String code, String pass) {
		return Robolectric.buildActivity(DialingActivity.class, new Intent("com.ixdero.dial.part")
				.putExtra("accessNumber", "8005550100").putExtra("accessCode", code).putExtra("passCode", pass)).setup().get();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so the test can check finishing
		// right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(DialingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void audioOnlyJoinFollowsCallToConnected() throws Exception {
		// A host call on the same access number and code is placed and brought to CONNECTED first;
		// the participant join below then also runs to CONNECTED.
		CallState host = AudioDialOutService.getInstance().newCall(app, "8005550100", "123456", "4321", "Host", "6505550199");
		waitFor(() -> host.getAudioSessionState() == DialOutState.CONNECTED);
		location("Office", "6505550100");
		Intent intent = shadowOf(join("123456", R.id.audioonlybtn)).getNextStartedActivity();
		assertEquals("com.ixdero.dial.part", intent.getAction());
		DialingActivity a = Robolectric.buildActivity(DialingActivity.class, intent).setup().get();
		ProgressBar bar = (ProgressBar) a.findViewById(R.id.progressBar);
		List<Integer> progress = new ArrayList<>();
		boolean[] notified = { false };
		waitFor(() -> {
			// A progress value is recorded only when it differs from the last one, so the list is
			// the sequence of distinct values seen while polling.
			if (progress.isEmpty() || progress.get(progress.size() - 1) != bar.getProgress()) {
				progress.add(bar.getProgress());
			}
			CallState call = AudioDialOutService.getInstance().getCall();
			// The call's notification id is its audio session id parsed as an int; the flag
			// latches once seen, because the notification is gone by the end.
			notified[0] |= call != null && call.hasId()
					&& shadowOf(nm).getNotification(Integer.parseInt(call.getAudioSessionId())) != null;
			return a.isFinishing();
		});
		// Only the last three distinct values are compared, since earlier values depend on when
		// each poll happened.
		assertEquals(Arrays.asList(3, 4, 8), progress.subList(progress.size() - 3, progress.size()));
		assertEquals(app.getString(R.string.dialoutstate_CONNECTED), text(a, R.id.progress_message));
		assertTrue(notified[0]);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void cancelEndsInCanceled() throws Exception {
		location("Office", "6505550100");
		// Tapped before any call is attached: the screen just closes.
		DialingActivity early = Robolectric.buildActivity(DialingActivity.class, new Intent("com.ixdero.dial.part")
				.putExtra("accessNumber", "8005550100").putExtra("accessCode", "654321")).create().get();
		early.findViewById(R.id.cancel_button).performClick();
		assertTrue(early.isFinishing());
		// Left by Back while the call waits: the Meetings page clears the notification, and the
		// next state report posts it again.
		ActivityController<DialingActivity> left = Robolectric.buildActivity(DialingActivity.class, early.getIntent()).setup();
		waitFor(() -> text(left.get(), R.id.progress_message).equals(app.getString(R.string.dialoutstate_WAITING)));
		left.get().onBackPressed();
		// The screen is fully destroyed, so the MainActivity below starts with no dialing screen
		// open.
		left.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		DialingActivity a = dial("654321", null);
		// With a call running, cancel does not finish at once: the button reads canceling until
		// the call reports CANCELED.
		a.findViewById(R.id.cancel_button).performClick();
		assertEquals(app.getString(R.string.canceling), text(a, R.id.cancel_button));
		waitFor(a::isFinishing);
		assertEquals(app.getString(R.string.dialoutstate_CANCELED), text(a, R.id.progress_message));
	}

	@Test
	public void wrongCodesShowInvalidLogin() throws Exception {
		location("Office", "6505550100");
		// Access code 999999 is rejected, so the invalid-login dialog appears; its neutral button
		// closes the screen.
		DialingActivity a = dial("999999", null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.validation_invalid_title), shadowOf(d).getTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		// A closed screen that still follows a call, as one left by Up does, shows no dialog.
		ShadowAlertDialog.reset();
		// A new call with the same rejected code is run until it stops, then its INVALID_LOGIN
		// state is fed to the finished screen's update.
		CallState call = AudioDialOutService.getInstance().newCall(app, "8005550100", "999999", null, "Ann", "6505550100");
		waitFor(() -> !call.isRunning());
		a.update(call, DialOutState.INVALID_LOGIN);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void internationalPhoneFallsBackToDialIn() throws Exception {
		// With a location number starting +44, the screen offers dialing in instead; the positive
		// button accepts it.
		location("London", "+44 20 7946 0958");
		DialingActivity a = dial("654321", "8765");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getScheme());
		// The tel data joins access number, access code and pass code with comma pauses and #
		// endings: 8005550100, then 654321#, then *8765#.
		assertEquals("8005550100,,654321#,,*8765#", call.getData().getSchemeSpecificPart());
		assertTrue(a.isFinishing());
	}

	@Test
	public void noLocationShowsNoPhoneDialog() {
		// No location is stored, so join shows the no-phone dialog; its neutral button leads to
		// the add-location action, which reaches an editor with one blank row.
		MainActivity main = join("654321", R.id.audioonlybtn);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.no_phone_error_title), shadowOf(d).getTitle());
		click(AlertDialog.BUTTON_NEUTRAL);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.ixdero.ACTION.NAV.ADD.LOCATION", intent.getAction());
		MainActivity add = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class,
				shadowOf(add).getNextStartedActivity()).setup().get();
		TextView row = (TextView) edit.findViewById(R.id.locationPhoneNumber);
		assertEquals("", row.getText().toString());
	}

	@Test
	public void webAndAudioPlacesCallAndOpensLobby() throws Exception {
		location("Office", "6505550100");
		Intent intent = shadowOf(join("654321", R.id.webandaudiobtn)).getNextStartedActivity();
		assertEquals(LobbyActivity.class.getName(), intent.getComponent().getClassName());
		CallState call = AudioDialOutService.getInstance().getCall();
		// In web and audio mode the call starts at once, with the only stored location's number,
		// while the lobby opens.
		assertEquals("654321", call.accessCode);
		assertEquals("6505550100", call.number);
		// The test waits until the call has an id before it ends.
		waitFor(call::hasId);
	}

	@Test
	public void notificationResumesRunningCall() throws Exception {
		location("Office", "6505550100");
		dial("123456", "4321");
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
		// Of the saved intents, only the last one is checked; it carries the resume action.
		Intent resume = intents[intents.length - 1];
		assertEquals("com.ixdero.dial.resume", resume.getAction());
		DialingActivity a = Robolectric.buildActivity(DialingActivity.class, resume).setup().get();
		// The resumed screen attaches to the running call and shows its access code.
		assertEquals("123456", text(a, R.id.ac_text));
		waitFor(a::isFinishing);
		assertEquals(app.getString(R.string.dialoutstate_CONNECTED), text(a, R.id.progress_message));
		// After the call has connected, the same resume intent opens a screen that finishes at
		// once.
		assertTrue(Robolectric.buildActivity(DialingActivity.class, resume).setup().get().isFinishing());
	}

	@Test
	public void hostDialsWithStoredCodes() throws Exception {
		location("Office", "6505550100");
		// Home is stored second but made default, so the dialed number 6505550111 shows that the
		// default wins over the first row.
		ProfileHelper.setDefaultLocation(app, location("Home", "6505550111").getId());
		ProfileHelper.setAccessNumber(app, "8885550199");
		ProfileHelper.setAccessCode(app, "333444");
		ProfileHelper.setPassCode(app, "5555");
		DialingActivity a = Robolectric.buildActivity(DialingActivity.class, chair).setup().get();
		CallState call = AudioDialOutService.getInstance().getCall();
		assertEquals("333444", call.accessCode);
		assertEquals("6505550111", call.number);
		waitFor(a::isFinishing);
		assertEquals(DialOutState.CONNECTED, call.getAudioSessionState());
	}

	@Test
	public void hostWithoutCodesOpensProfileCreate() throws Exception {
		// finish() in onCreate: Android runs no further lifecycle step.
		DialingActivity a = Robolectric.buildActivity(DialingActivity.class, chair).create().get();
		// With no stored location, the host action first asks for a location through this combined
		// action.
		assertEquals("com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE", shadowOf(a).getNextStartedActivity().getAction());
		location("Office", "6505550100");
		// With a location stored but no codes, the host action sends the user to
		// ProfileCreateActivity to start a conference.
		a = Robolectric.buildActivity(DialingActivity.class, chair).create().get();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileCreateActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.ixdero.ACTION.PROFILE.START_CONFERENCE", intent.getAction());
		assertTrue(a.isFinishing());
		ProfileCreateActivity create = ProfileTest.start(ProfileCreateActivity.class, intent);
		ProfileTest.type(create, "Ann", "8005550100", "123456", "4321");
		// After codes are typed, buttonHost finishes the create screen and starts the host dial
		// action again.
		create.findViewById(R.id.buttonHost).performClick();
		waitFor(create::isFinishing);
		assertEquals("com.ixdero.dial.chair", shadowOf(create).getNextStartedActivity().getAction());
	}
}
