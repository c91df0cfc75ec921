/*
 * Tests the profile flows (first run, the Settings page, the profile editor, the Join page
 * spinner, the About page) and the FormValidator rules, and holds static helpers that
 * CredentialsTest and DialingTest import. The helpers store locations and codes directly through
 * ProfileHelper and the ORMLite helper, start activities through Robolectric, and read or fill
 * location rows by view id. names() turns the rows into one string such as "Home Work* ", so a
 * single assert checks both row order and the default. Each test presses a row, switch or
 * action-bar button, then reads the stored settings back through ProfileHelper.
 */
package com.ixdero.client.android;

import static android.os.Looper.getMainLooper;
import static com.ixdero.client.android.util.FormValidator.ValidationResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {
	/**
	 * Two location phone numbers, also used by CredentialsTest through its static import.
	 */
	static final String HOME = "+16505550123", WORK = "+16505550124";
	Application app = RuntimeEnvironment.getApplication();

	static LocationsDao store(String name, String phone) {
		LocationsDao l = new LocationsDao(name, phone);
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getLocationsDao().create(l);
		// OpenHelperManager counts its users; releaseHelper balances the getHelper call just
		// above.
		OpenHelperManager.releaseHelper();
		return l;
	}

	/**
	 * c must hold at least three values, in order access number, access code, pass code; fewer
	 * throw ArrayIndexOutOfBoundsException.
	 */
	static void codes(String... c) {
		Context ctx = RuntimeEnvironment.getApplication();
		ProfileHelper.setAccessNumber(ctx, c[0]);
		ProfileHelper.setAccessCode(ctx, c[1]);
		ProfileHelper.setPassCode(ctx, c[2]);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static ProfileEditActivity editor() {
		return start(ProfileEditActivity.class, null);
	}

	/**
	 * Positions follow the drawer order: 1 Join, 2 Settings, 3 About. A null view is enough for
	 * the click, and idling applies the fragment switch.
	 */
	static MainActivity page(Intent i, int position) {
		MainActivity main = start(MainActivity.class, i);
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		shadowOf(getMainLooper()).idle();
		return main;
	}

	static TextView text(View v, int id) {
		return (TextView) v.findViewById(id);
	}

	static TextView text(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	static ViewGroup rows(Activity a) {
		return (ViewGroup) a.findViewById(R.id.location_list);
	}

	static void fill(View row, String name, String phone) {
		text(row, R.id.locationPhoneLocation).setText(name);
		text(row, R.id.locationPhoneNumber).setText(phone);
	}

	/** Each row's name, and "*" after the checked one. */
	static String names(ViewGroup rows) {
		String s = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView phone = text(rows.getChildAt(i), R.id.locationPhoneNumber);
			s += text(rows.getChildAt(i), R.id.locationPhoneLocation).getText()
					+ (phone.getCompoundDrawables()[2] != null ? "* " : " ");
		}
		return s;
	}

	/** Types the name and the three codes into the editor. */
	static void type(Activity a, String name, String... c) {
		// As in codes(), c needs at least three entries.
		text(a, R.id.profileName).setText(name);
		text(a, R.id.profileAccessNumber).setText(c[0]);
		text(a, R.id.profileAccessCode).setText(c[1]);
		text(a, R.id.profilePassCode).setText(c[2]);
	}

	static void bar(Activity a, int id) {
		TextView button = text(a.getActionBar().getCustomView(), id);
		// Action-bar buttons live in the custom view; a button whose text is dark fails here
		// before it is clicked.
		assertFalse(dark(button.getCurrentTextColor()));
		button.performClick();
	}

	static boolean dark(int color) {
		// Luminance runs from 0.0 for black to 1.0 for white, so anything below 0.5 counts as
		// dark.
		return Color.luminance(color) < 0.5;
	}

	@Test
	public void firstStartCreatesProfileWithDeviceNumberAndSkipEndsFirstRun() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The permission and line-1 number let the create screen prefill its first row with HOME
		// under the R.string.mobile name.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(HOME);
		MainActivity main = start(MainActivity.class, null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("firstrun .ProfileCreateActivity", next.getAction() + " " + next.getComponent().getShortClassName());
		ProfileCreateActivity create = start(ProfileCreateActivity.class, next);
		assertEquals(app.getString(R.string.mobile) + " ", names(rows(create)));
		assertEquals(HOME, text(rows(create).getChildAt(0), R.id.locationPhoneNumber).getText().toString());
		// Skip finishes the screen and ends first run, so a new MainActivity starts nothing.
		create.findViewById(R.id.skip).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(create.isFinishing());
		assertNull(shadowOf(start(MainActivity.class, null)).getNextStartedActivity());
	}

	@Test
	public void settingsShowProfileMoveDefaultAndKeepSwitches() {
		ProfileHelper.setName(app, "Ann");
		codes("8005550100", "123456", "4321");
		LocationsDao home = store("Home", HOME);
		// Work is stored second but made default, so the star starts on Work.
		ProfileHelper.setDefaultLocation(app, store("Work", WORK).getId());
		MainActivity main = page(null, 2);
		assertEquals("Ann 8005550100 123456 4321", text(main, R.id.profileName).getText() + " "
				+ text(main, R.id.profileAccessNumber).getText() + " " + text(main, R.id.profileAccessCode).getText()
				+ " " + text(main, R.id.profilePassCode).getText());
		assertEquals("Home Work* ", names(rows(main)));
		// Tapping a row makes it the default at once in ProfileHelper, with no save.
		rows(main).getChildAt(0).performClick();
		assertEquals("Home* Work ", names(rows(main)));
		assertEquals(home.getId(), ProfileHelper.getDefaultLocation(app).getId());
		// One click each turns notifications off and audio-only on, as the asserts after them
		// show.
		main.findViewById(R.id.notificationSwitch).performClick();
		main.findViewById(R.id.audioOnlySwitch).performClick();
		assertFalse(ProfileHelper.getNotificationSetting(app));
		assertTrue(ProfileHelper.getAudioOnlySettings(app));
		bar(main, R.id.editButton);
		assertEquals(ProfileEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editorSavesLocationsAndBlankCodesWithoutRequest() {
		store("Home", HOME);
		codes("8005550100", "123456", "4321");
		ProfileEditActivity edit = editor();
		edit.findViewById(R.id.add_location).performClick();
		edit.findViewById(R.id.add_location).performClick();
		fill(rows(edit).getChildAt(1), "Work", WORK);
		fill(rows(edit).getChildAt(2), "Cabin", "+16505550125");
		// Removing row 0 drops the stored Home, leaving Work and Cabin; the star ends on Work.
		rows(edit).getChildAt(0).findViewById(R.id.locationRemove).performClick();
		// Blank codes leave nothing to check with the server, so save stores at once and no host
		// codes remain.
		type(edit, "Ann", "", "", "");
		bar(edit, R.id.saveButton);
		// saved at once: no request was made
		assertEquals("Ann", ProfileHelper.getName(app));
		assertFalse(ProfileHelper.hasHostCodes(app));
		assertEquals(app.getString(R.string.ValidateCredentialsSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("Work* Cabin ", names(rows(page(null, 2))));
	}

	@Test
	public void editorCancelBackBlankNameAndUnchangedCodes() {
		ProfileHelper.setName(app, "Ann");
		codes("8005550100", "123456", "4321");
		ProfileEditActivity edit = editor();
		text(edit, R.id.profileName).setText("Bob");
		// Cancel discards the typed name.
		bar(edit, R.id.cancelButton);
		assertTrue(edit.isFinishing());
		edit = editor();
		type(edit, "Bob", "1", "2", "3");
		edit.findViewById(R.id.add_location).performClick();
		fill(rows(edit).getChildAt(0), "Work", WORK);
		// Back also discards typed codes and the new location: no default location exists
		// afterwards.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertEquals("Ann 8005550100", ProfileHelper.getName(app) + " " + ProfileHelper.getAccessNumber(app));
		assertNull(ProfileHelper.getDefaultLocation(app));

		edit = editor();
		// A name of only a space counts as missing: the field gets the required error and the
		// editor stays open.
		text(edit, R.id.profileName).setText(" ");
		bar(edit, R.id.saveButton);
		assertEquals(app.getString(R.string.required), text(edit, R.id.profileName).getError().toString());
		shadowOf(getMainLooper()).idle();
		assertFalse(edit.isFinishing());
		assertEquals("Ann", ProfileHelper.getName(app));
		text(edit, R.id.profileName).setText("Bob");
		bar(edit, R.id.saveButton);
		assertEquals("Bob", ProfileHelper.getName(app));
		// Saving only a changed name, with codes unchanged, shows no toast, unlike the save with
		// blank codes above.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void sevenTapsShowDebugSettingsThatPersist() {
		ProfileEditActivity edit = editor();
		View debug = edit.findViewById(R.id.debugSettings);
		for (int i = 0; i < 7; i++) {
			assertEquals(View.GONE, debug.getVisibility());
			// Each ACTION_DOWN on the header counts as one tap; the panel stays hidden before each
			// of the seven taps and shows after the seventh.
			edit.findViewById(R.id.meeting_info_header).dispatchTouchEvent(
					MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		assertEquals(View.VISIBLE, debug.getVisibility());
		text(edit, R.id.profileCoreServer).setText("core.example.com");
		edit.findViewById(R.id.useRaw).performClick();
		type(edit, "Ann", "", "", "");
		bar(edit, R.id.saveButton);
		assertEquals("core.example.com", ProfileHelper.getCoreServer(app));
		// The useRaw click is what stores network preference 1.
		assertEquals(1, ProfileHelper.getNetworkPreference(app));
	}

	@Test
	public void joinSpinnerChoosesDefaultOrIntentLocation() {
		LocationsDao home = store("Home", HOME), work = store("Work", WORK);
		ProfileHelper.setDefaultLocation(app, work.getId());
		Spinner spinner = (Spinner) page(null, 1).findViewById(R.id.location_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals(work.getId(), ((LocationsDao) spinner.getSelectedItem()).getId());
		// The selected location's text must be dark.
		assertTrue(dark(((TextView) spinner.getSelectedView()).getCurrentTextColor()));
		// The defaultLocation extra overrides the stored default.
		spinner = (Spinner) page(new Intent().putExtra("defaultLocation", home.getId()), 1).findViewById(R.id.location_spinner);
		assertEquals(home.getId(), ((LocationsDao) spinner.getSelectedItem()).getId());
	}

	@Test
	public void addLocationActionOpensEditorWithBlankRow() {
		ProfileHelper.setFirstRun(app, false);
		// On MainActivity the add-location action forwards to the editor, which opens with one
		// blank row.
		MainActivity main = start(MainActivity.class, new Intent("com.ixdero.ACTION.NAV.ADD.LOCATION"));
		ProfileEditActivity edit = start(ProfileEditActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals(1, rows(edit).getChildCount());
		assertEquals("", text(rows(edit).getChildAt(0), R.id.locationPhoneNumber).getText().toString());
	}

	@Test
	public void aboutShowsVersionLinkSendsLogsAndOpenSource() throws Exception {
		MainActivity main = page(null, 3);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertNotNull(version);
		assertEquals("Version: " + version, text(main, R.id.version).getText().toString());
		assertEquals(app.getString(R.string.about_website), text(main, R.id.aboutWebsite).getUrls()[0].getURL());
		Menu menu = shadowOf(main).getOptionsMenu();
		menu.performIdentifierAction(R.id.send_logs, 0);
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> logs = new ArrayList<Uri>();
		// The attachments must equal every file LogbackConfiguration lists, in the same order.
		for (File f : LogbackConfiguration.getLogs())
			logs.add(Uri.fromFile(f));
		assertFalse(logs.isEmpty());
		assertEquals(logs, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		menu.performIdentifierAction(R.id.open_source_button, 0);
		shadowOf(getMainLooper()).idle();
		assertEquals(app.getString(R.string.open_source_libraries), text(main, R.id.openSourceLibraries).getText().toString());
	}

	@Test
	public void formRules() {
		// Phone rules: " " gives MISSING, "12" gives INVALID, HOME gives OK.
		assertEquals(Arrays.asList(MISSING, INVALID, OK), Arrays.asList(FormValidator.validatePhoneNumber(" "),
				FormValidator.validatePhoneNumber("12"), FormValidator.validatePhoneNumber(HOME)));
		// A location name already in the list gives INVALID; a new name gives OK.
		assertEquals(Arrays.asList(INVALID, OK), Arrays.asList(FormValidator.validatePhoneLocation("Home",
				Arrays.asList("Home")), FormValidator.validatePhoneLocation("Work", Arrays.asList("Home"))));
		ProfileEditActivity edit = editor();
		EditText name = new EditText(edit), number = new EditText(edit), code = new EditText(edit), pass = new EditText(edit);
		name.setText("Ann");
		assertTrue(FormValidator.validate(name, null, number, code, pass, false));
		// The last argument requires codes: with only a name, false passes and true fails, marking
		// the pass code field required.
		assertFalse(FormValidator.validate(name, null, number, code, pass, true));
		assertEquals(app.getString(R.string.required), pass.getError().toString());
		code.setText("123456");
		// An access code without its access number fails even when codes are not required, and no
		// error is placed on the code field.
		assertFalse(FormValidator.validate(name, null, number, code, pass, false));
		assertNull(code.getError());
		number.setText("8005550100");
		pass.setText("4321");
		assertTrue(FormValidator.validate(name, null, number, code, pass, true));
		edit.findViewById(R.id.add_location).performClick();
		edit.findViewById(R.id.add_location).performClick();
		fill(rows(edit).getChildAt(0), "Home", HOME);
		fill(rows(edit).getChildAt(1), "Home", WORK);
		// Two rows named Home fail validation; the error goes on the second row's name.
		assertFalse(FormValidator.validate(name, rows(edit), number, code, pass, true));
		assertEquals(app.getString(R.string.invalidDuplicateLocation),
				text(rows(edit).getChildAt(1), R.id.locationPhoneLocation).getError().toString());
		// validateChair needs a valid phone and a non-empty pass code: "12" or "" makes it fail.
		assertTrue(FormValidator.validateChair("Ann", HOME, "8005550100", "123456", "4321"));
		assertFalse(FormValidator.validateChair("Ann", "12", "8005550100", "123456", "4321"));
		assertFalse(FormValidator.validateChair("Ann", HOME, "8005550100", "123456", ""));
	}
}
