package com.ixdero.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnMeetingsPageAndNavigates() throws Exception {
		stubs.StandInServer.start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(4, drawer.getAdapter().getCount());
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UpcomingCalendarFragment);
		assertEquals("Meetings", activity.getTitle().toString());
		System.out.println("Started: " + activity.getTitle());
	}
}
