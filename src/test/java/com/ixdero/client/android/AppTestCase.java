/*
 * Each test starts the server in stubs before it runs. After it, the test undoes what the app
 * keeps in static fields, stopping any running dial-out call first, because its background loop
 * would otherwise keep posting states into the next test. waitFor is how tests wait for background
 * work: it drives the main looper until a condition holds.
 */
package com.ixdero.client.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.android.webmeeting.WebMeetingActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the stand-in server of stubs/ runs, and what the app keeps in statics, which
 * outlive a test under Robolectric, is cleared after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startServer() throws Exception {
		stubs.StandInServer.start();
	}

	@After
	public void resetStatics() {
		CallState call = AudioDialOutService.getInstance().getCall();
		if (call != null) {
			call.setRunning(false);
		}
		AudioControl.instance = null;
		LocationAdapter.invalidateLocationAdapter();
		LobbyActivity.runningActivity = null;
		WebMeetingActivity.runningActivity = null;
		OpenHelperManager.setHelper(null);
	}

	/** Runs the main looper, its clock too, until the condition holds: background work reports there. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails the test after 20 seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// idleFor also moves the looper clock 100 ms, so delayed posts such as the lobby's
			// 3000 ms poll become due after 30 rounds; the sleep gives executor threads real time
			// to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
