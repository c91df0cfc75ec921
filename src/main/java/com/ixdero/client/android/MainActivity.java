/*
 * Hosts the main screen: a navigation list, shown in a drawer when the layout has one, that swaps
 * four fixed fragments (meetings calendar, join selection, settings, about) into one content
 * frame. Positions 0 to 3 are the shared key. getFragment maps a position to a fragment and screen
 * name, selectItem performs the swap and records currentPosition, and the position is saved and
 * restored across recreation together with the calendar's selected meeting. Incoming intents with
 * custom actions can jump to a page, select a meeting, or start adding a location. Back and the
 * menu key act on the drawer first, then return to the meetings page.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdero.client.android.calendar.CalendarNotification;
import com.ixdero.client.android.calendar.UpcomingCalendarFragment;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.NotificationUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.UsageTracker;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.android.webmeeting.WebMeetingActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity
{
	static Logger log = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Each fragment is created once in onCreate and reused every time its position is selected.
	 */
	protected UpcomingCalendarFragment calendarFragment;
	protected ParticipantFragment participantFragment;
	protected ProfileFragment profileFragment;
	protected AboutFragment aboutFragment;

	// nav data
	private String[] mNavOptions;
	private LinearLayout mNavLayout;
	protected ListView mDrawerList;
	private FrameLayout mContent;

	/**
	 * The nav position, -1 if nothing is set
	 */
	protected int currentPosition = -1;

	// nav drawer
	protected boolean hasNavDrawer;
	/**
	 * Created only when the layout has a drawer; every use is guarded by hasNavDrawer.
	 */
	private ActionBarDrawerToggler mDrawerToggle;
	protected DrawerLayout mDrawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogbackConfiguration.configureLogging(this, MainActivity.class.getName());

		// Refreshed only on a fresh start, not when the activity is recreated from saved state.
		if (savedInstanceState == null)
		{
			CalendarNotification.refresh(this);
		}

		setContentView(R.layout.root_layout);

		mContent = (FrameLayout) findViewById(R.id.content_frame);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavLayout = (LinearLayout) findViewById(R.id.nav_layout);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mNavOptions = getResources().getStringArray(R.array.nav_options);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.nav_item, mNavOptions));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Layouts without drawer_layout give null here, so the toggle, the action bar home button
		// and all drawer calls stay off for them.
		hasNavDrawer = mDrawerLayout != null;
		if (hasNavDrawer)
		{
			mDrawerToggle = new ActionBarDrawerToggler(this, mDrawerLayout, R.drawable.ic_drawer, R.string.nav_open, R.string.nav_close);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		// The fragments must exist before checkIntentAction, which may select one and set its
		// meeting.
		calendarFragment = new UpcomingCalendarFragment();
		participantFragment = new ParticipantFragment();
		profileFragment = new ProfileFragment();
		aboutFragment = new AboutFragment();

		checkIntentAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		checkIntentAction(intent);
	}

	/**
	 * Dispatches on the intent's action. Intents with any other action, or none, are ignored, so a
	 * plain launch leaves page selection to onPostCreate.
	 */
	public void checkIntentAction(Intent intent)
	{
		if (intent != null)
		{
			if ("com.ixdero.ACTION.NAVIGATE".equals(intent.getAction()))
			{
				// Missing extras fall back to page 0 and the sentinel -100, which means there is
				// no meeting to select.
				int position = intent.getIntExtra("navPositionn", 0);
				long meeting = intent.getLongExtra("selectedMeeting", -100);
				selectItem(position, false);
				if (meeting != -100)
				{
					log.debug("meeting=" + meeting);
					calendarFragment.setSelectedMeeting(meeting);
				}
			}
			else if ("com.ixdero.ACTION.NAV.JOIN.ONDEMAND".equals(intent.getAction()) || "com.ixdero.ACTION.NAV.JOIN.SCHEDULED".equals(intent.getAction()))
			{
				long meetingId = intent.getLongExtra("selectedMeeting", -100L);
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The meeting id doubles as the notification id, truncated to int, so this
				// meeting's notification is dismissed. With no extra, this cancels id -100.
				nm.cancel((int) meetingId);

				// Position 1 is the join selection page.
				selectItem(1, false);

				Bundle b = intent.getExtras();
				if (b != null)
				{
					// Records the requested join kind as a MeetingType ordinal, then merges all
					// extras into the intent returned by getIntent(), so later readers of that
					// intent see them.
					b.putInt("meetingtypekey", "com.ixdero.ACTION.NAV.JOIN.ONDEMAND".equals(intent.getAction()) ? Constants.MeetingType.ONDEMAND.ordinal()
							: Constants.MeetingType.SCHEDULED.ordinal());
					getIntent().putExtras(b);
				}
			}
			else if ("com.ixdero.ACTION.NAV.ADD.LOCATION".equals(intent.getAction()))
			{
				Intent editProfile = new Intent(this, ProfileEditActivity.class);
				editProfile.setAction("com.ixdero.ACTION.PROFILE.ADD.LOCATION");
				startActivity(editProfile);
			}
		}
	}

	/**
	 * Returns the fragment shown. For a position outside 0 to 3 it returns null and changes
	 * nothing, including currentPosition.
	 */
	protected Fragment selectItem(int position, boolean animate)
	{
		Fragment fragment = getFragment(position);

		// we'll only update if it isn't null
		if (fragment != null)
		{
			currentPosition = position;

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Animations are skipped under test. A drawer tap slides the page in from the right.
			// Other moves use a top-down pair for the meetings page and a bottom-up pair for any
			// other page.
			if (!DeviceInformationUtil.isTesting())
			{
				if (animate)
				{
					fragmentTransaction.setCustomAnimations(R.animator.right_to_left, android.R.animator.fade_out);
				}
				else if (position == 0)
				{
					fragmentTransaction.setCustomAnimations(R.animator.top_down, R.animator.down_bottom);
				}
				else
				{
					fragmentTransaction.setCustomAnimations(R.animator.bottom_up, R.animator.up_top);
				}
			}
			// The position string becomes the fragment tag, for example "2" for settings.
			// commitAllowingStateLoss lets the swap go ahead even after onSaveInstanceState, at
			// the cost of losing it if state is restored.
			fragmentTransaction.replace(R.id.content_frame, fragment, position + "").commitAllowingStateLoss();

			// Highlight the selected item, update the title, and close the drawer
			mDrawerList.setItemChecked(position, true);
			// mNavOptions must list the pages in getFragment's order, since the title is looked up
			// by position.
			setTitle(mNavOptions[position]);
			setDrawerOpen(false);
			// Rebuilds the options menu for the newly shown page.
			this.invalidateOptionsMenu();
		}

		return fragment;
	}

	/**
	 * Reports the screen name to AppTracker as a side effect. Positions other than 0 to 3 return
	 * null with no tracking.
	 */
	private Fragment getFragment(int position)
	{
		Fragment fragment = null;

		switch (position)
		{
		case 0:
			AppTracker.setScreenName(this, "Meetings");
			fragment = calendarFragment;
			break;
		case 1:
			AppTracker.setScreenName(this, "JoinSelection");
			fragment = participantFragment;
			break;
		case 2:
			AppTracker.setScreenName(this, "Settings");
			fragment = profileFragment;
			break;
		case 3:
			AppTracker.setScreenName(this, "About");
			fragment = aboutFragment;
			break;
		}

		return fragment;
	}

	/**
	 * Does nothing when there is no drawer layout.
	 */
	private void setDrawerOpen(boolean open)
	{
		if (hasNavDrawer)
		{
			if (open)
			{
				mDrawerLayout.openDrawer(mDrawerList);
			}
			else
			{
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	}

	protected void toggleDrawer()
	{
		if (hasNavDrawer)
		{
			setDrawerOpen(!mDrawerLayout.isDrawerOpen(mDrawerList));
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			MainActivity.this.selectItem(position, true);
		}
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Sets both the activity title and the action bar title.
		super.setTitle(title);
		getActionBar().setTitle(title);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (hasNavDrawer)
		{
			mDrawerToggle.syncState();
		}

		// currentPosition is -1 on a fresh start, which gives page 0. After recreation it holds
		// the value from onRestoreInstanceState, which runs before onPostCreate.
		selectItem(Math.max(currentPosition, 0), false);

		// On first run with no host codes, the profile creation screen opens on top of this one.
		if (ProfileHelper.isFirstRun(this) && !ProfileHelper.hasHostCodes(this))
		{
			Intent i = new Intent(MainActivity.this, ProfileCreateActivity.class);
			i.setAction("firstrun");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainActivity.this.startActivity(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle consumes taps on the home/drawer icon; any other item goes to default
		// handling.
		boolean drawerToggleClicked = hasNavDrawer && mDrawerToggle.onOptionsItemSelected(item);
		return drawerToggleClicked ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (hasNavDrawer)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	// When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
	private class ActionBarDrawerToggler extends ActionBarDrawerToggle
	{
		/**
		 * Fetched once, when the toggler is built.
		 */
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		public ActionBarDrawerToggler(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes)
		{
			super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset)
		{
			// As soon as the drawer starts moving, this hides the soft keyboard and moves focus
			// into the drawer, so a keyboard opened by the page does not stay over it.
			View view = getCurrentFocus();
			if (view != null)
			{
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			drawerView.requestFocus();
			super.onDrawerSlide(drawerView, slideOffset);
		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e)
	{
		boolean retVal = false;
		// The menu key toggles the drawer only on a key-up that was not cancelled. Without a
		// drawer, the key goes to default handling.
		if (hasNavDrawer && keycode == KeyEvent.KEYCODE_MENU && !e.isCanceled())
		{
			toggleDrawer();
			retVal = true;
		}
		else
		{
			retVal = super.onKeyUp(keycode, e);
		}

		return retVal;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Uses the same keys as the navigate intent's extras, and onRestoreInstanceState reads
		// them back.
		outState.putInt("navPositionn", currentPosition);
		outState.putLong("selectedMeeting", calendarFragment.getSelectedMeeting());
	}

	@Override
	protected void onPause()
	{
		// make sure the drawer is closed
		setDrawerOpen(false);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		NotificationUtil.cancelAllNotifications(this);

		// If a web meeting or lobby screen is still running, its intent is relaunched to return
		// the user there, with the meeting screen taking priority over the lobby.
		if (WebMeetingActivity.runningActivity != null)
		{
			startActivity(WebMeetingActivity.runningActivity.getIntent());
		}
		else if (LobbyActivity.runningActivity != null)
		{
			startActivity(LobbyActivity.runningActivity.getIntent());
		}
		else
		{
			// we will update usage information whenever our activity is
			// resumed.
			UsageTracker.trackUsage(this);
			// The return value is unused. The call only reports the current screen name, and does
			// nothing when currentPosition is -1.
			getFragment(currentPosition);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The defaults mirror the intent extras: page 0 and the no-meeting sentinel -100.
		currentPosition = savedInstanceState.getInt("navPositionn", 0);
		calendarFragment.setSelectedMeeting(savedInstanceState.getLong("selectedMeeting", -100));
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer, then returns to the meetings page, and only from that
		// page leaves the activity.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList))
		{
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else if (currentPosition != 0)
		{
			selectItem(0, false);
		}
		else
		{
			super.onBackPressed();
		}
	}

}
