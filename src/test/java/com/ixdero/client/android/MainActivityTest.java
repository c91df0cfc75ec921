/*
 * Checks MainActivity's navigation drawer: its four pages, the titles set on both the activity and
 * the action bar, the menu key toggling the drawer, and Back first closing the drawer, then
 * returning to the Meetings page, then finishing. Between polls, drawerOpen settles the drawer's
 * slide, and page reads the fragment shown in content_frame.
 */
package com.ixdero.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startsOnMeetingsPageAndNavigates() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertEquals(4, drawer.getAdapter().getCount());
		assertTrue(page(activity) instanceof UpcomingCalendarFragment);
		assertEquals("Meetings", activity.getTitle().toString());

		Class<?>[] pages = { UpcomingCalendarFragment.class, ParticipantFragment.class, ProfileFragment.class, AboutFragment.class };
		String[] titles = { "Meetings", "Join", "Settings", "About" };
		// Pages are visited in reverse, so every click changes the page and the loop ends back on
		// Meetings.
		for (int i = pages.length - 1; i >= 0; i--) {
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			// A drawer click posts the fragment change; idling the looper applies it before the
			// checks.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(pages[i].isInstance(page(activity)));
			assertEquals(titles[i], activity.getTitle().toString());
			assertEquals(titles[i], activity.getActionBar().getTitle().toString());
		}

		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		waitFor(() -> drawerOpen(drawerLayout, drawer));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		waitFor(() -> !drawerOpen(drawerLayout, drawer));

		// About is shown again through selectItem(3, false), so Back has a page to leave.
		activity.selectItem(3, false);
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		waitFor(() -> drawerOpen(drawerLayout, drawer));
		// Back with the drawer open only closes it; the next Back goes from About to Meetings, and
		// only Back on Meetings finishes the activity.
		activity.onBackPressed();
		waitFor(() -> !drawerOpen(drawerLayout, drawer));
		assertTrue(page(activity) instanceof AboutFragment);
		activity.onBackPressed();
		waitFor(() -> page(activity) instanceof UpcomingCalendarFragment);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Robolectric draws nothing, so the drawer's slide is settled by hand as drawing would. */
	private static boolean drawerOpen(DrawerLayout drawerLayout, ListView drawer) {
		drawerLayout.computeScroll();
		return drawerLayout.isDrawerOpen(drawer);
	}

	private static Fragment page(MainActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}
}
