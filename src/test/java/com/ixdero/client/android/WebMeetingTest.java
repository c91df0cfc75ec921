/*
 * Covers the web meeting screens: LobbyActivity polling until a host connects, WebMeetingActivity
 * loading the meeting page, the audio-control menu item, the confirm-before-leaving dialog, and
 * MainActivity bringing back an open lobby or meeting. start() builds either screen from an access
 * number, an access code and a meeting URL, then idles the main looper so posted setup work runs.
 * The host calls the lobby waits on are placed through AudioDialOutService's singleton.
 */
package com.ixdero.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.android.webmeeting.WebMeetingActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WebMeetingTest extends AppTestCase {

	static <T extends Activity> ActivityController<T> start(Class<T> type, String an, String ac) {
		// The data URI ends with the access code; it is the page the meeting screen is expected to
		// load.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("accessNumber", an).putExtra("accessCode", ac)
				.setData(Uri.parse("https://localhost/meetings/" + ac));
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	static MainActivity main() {
		ProfileHelper.setFirstRun(RuntimeEnvironment.getApplication(), false);
		// First run is cleared so navPositionn 1 opens the Join page rather than profile creation.
		return Robolectric.buildActivity(MainActivity.class, new Intent("com.ixdero.ACTION.NAVIGATE").putExtra("navPositionn", 1)).setup().get();
	}

	// Uses account 8885550199/111222: no other test connects a host on it.
	@Test
	public void webOnlyJoinWaitsInLobbyUntilHostConnects() throws Exception {
		MainActivity main = main();
		((TextView) main.findViewById(R.id.profileAccessNumber)).setText("8885550199");
		((TextView) main.findViewById(R.id.profileAccessCode)).setText("111222");
		main.findViewById(R.id.webonlybtn).performClick();
		main.findViewById(R.id.buttonJoin).performClick();
		Intent lobbyIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(LobbyActivity.class.getName(), lobbyIntent.getComponent().getClassName());
		LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, lobbyIntent).setup().get();
		assertTrue(lobby.findViewById(R.id.lobby_text).isShown());
		// The first answer (202) has come when the next poll is scheduled.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
		assertFalse(lobby.isFinishing());
		assertNull(shadowOf(lobby).getNextStartedActivity());

		// A host connects on the same number and code; the lobby then finishes and starts the
		// meeting with that access code.
		CallState call = AudioDialOutService.getInstance().newCall(lobby.getApplicationContext(), "8885550199", "111222", "9999", "Host", "8885550111");
		waitFor(() -> call.getAudioSessionState() == DialOutState.CONNECTED);
		waitFor(lobby::isFinishing);
		Intent meetingIntent = shadowOf(lobby).getNextStartedActivity();
		assertEquals("111222", meetingIntent.getStringExtra("accessCode"));
		WebMeetingActivity meeting = Robolectric.buildActivity(WebMeetingActivity.class, meetingIntent).setup().get();
		assertEquals("https://localhost/meetings/111222",
				shadowOf((WebView) meeting.findViewById(R.id.web_meeting_view)).getLastLoadedUrl());
	}

	@Test
	public void audioItemShownOnlyWithBothCodes() {
		ActivityController<LobbyActivity> lobby = start(LobbyActivity.class, "8885550199", null);
		// AudioControl.instance follows the latest screen, so the lobby is destroyed before the
		// meeting screen is built.
		assertFalse(AudioControl.instance.menuItem.isVisible());
		lobby.destroy();
		WebMeetingActivity meeting = start(WebMeetingActivity.class, "8885550199", "333444").get();
		assertTrue(AudioControl.instance.menuItem.isVisible());
		// The audio item opens the fragment tagged AudioControl.
		shadowOf(meeting).clickMenuItem(R.id.audio_control);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(meeting.getFragmentManager().findFragmentByTag("AudioControl"));
	}

	@Test
	public void leavingMeetingAsksFirst() {
		WebMeetingActivity meeting = start(WebMeetingActivity.class, "8885550199", "333444").get();
		// Back only asks: the negative button keeps the meeting open, Up asks again, and only the
		// positive button finishes.
		meeting.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(meeting.isFinishing());
		shadowOf(meeting).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(meeting.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(meeting.isFinishing());
	}

	@Test
	public void mainActivityBringsRunningScreenBack() {
		ActivityController<LobbyActivity> lobby = start(LobbyActivity.class, "8885550199", null);
		// assertSame shows MainActivity restarts the running screen with that screen's own intent
		// object.
		assertSame(lobby.get().getIntent(), shadowOf(main()).getNextStartedActivity());
		WebMeetingActivity meeting = start(WebMeetingActivity.class, "8885550199", "333444").get();
		assertSame(meeting.getIntent(), shadowOf(main()).getNextStartedActivity());
		lobby.destroy();
	}
}
