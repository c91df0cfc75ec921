/*
 * Drives the profile screens through the server check of access number, access code and pass code,
 * and asserts that codes are stored only after the check passes. Each test types values with
 * ProfileTest's static helpers, presses the screen's continue or save control, then blocks in
 * waitFor until a dialog, a toast or the activity's finish shows the outcome. The alert helper
 * ties these steps together: a ProgressDialog shows while the check runs, and the next alert's
 * title names the result. The network state and the server are changed mid-test, so the steps must
 * run in the order written.
 */
package com.ixdero.client.android;

import static com.ixdero.client.android.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ProfileHelper;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class CredentialsTest extends AppTestCase {
	Application app = RuntimeEnvironment.getApplication();

	/** Waits for the alert that follows the progress dialog and returns its title. */
	static String alert() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so the latest alert must first stop being the
		// progress dialog; without this wait the progress dialog's title would be returned.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		return shadowOf(alert).getTitle().toString();
	}

	@Test
	public void createProfileChecksCodesWithServer() throws Exception {
		ProfileCreateActivity create = start(ProfileCreateActivity.class, new Intent("firstrun"));
		create.findViewById(R.id.add_location).performClick();
		fill(rows(create).getChildAt(0), "Home", HOME);
		type(create, "Ann", "8005550100", "123456", "0000");
		// Pass code 0000 makes this first check fail: the validation-error alert shows and no name
		// is saved.
		create.findViewById(R.id.ok_continue).performClick();
		assertEquals(app.getString(R.string.validation_error_title), alert());
		assertEquals("", ProfileHelper.getName(app));

		// The live network info is kept here so it can be put back for the final, passing attempt.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With a disconnected Wi-Fi network active, continue shows the no-network alert, and the
		// profile stays in first run.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		create.findViewById(R.id.ok_continue).performClick();
		assertEquals(app.getString(R.string.no_network), alert());
		assertTrue(ProfileHelper.isFirstRun(app));

		shadowOf(cm).setActiveNetworkInfo(online);
		// Only the pass code changes to 4321; with the network restored, the same access number
		// and access code now pass.
		text(create, R.id.profilePassCode).setText("4321");
		create.findViewById(R.id.ok_continue).performClick();
		// The progress dialog must be caught right after the click, before the task ends and hides
		// it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitFor(create::isFinishing);
		assertFalse(progress.isShowing());
		assertFalse(ProfileHelper.isFirstRun(app));
		// Name, pass code and default location phone are joined into one string, so a failure
		// shows all three at once.
		assertEquals("Ann 4321 " + HOME, ProfileHelper.getName(app) + " " + ProfileHelper.getPassCode(app) + " "
				+ ProfileHelper.getDefaultLocation(app).getPhone());
		assertEquals(new HashSet<String>(Arrays.asList("18005550100", "442079460000", "61255501234")),
				app.getSharedPreferences("profile", 0).getStringSet("allAccessNumbers", null));
	}

	@Test
	public void editorChecksChangedCodes() throws Exception {
		// Stored codes are 8005550100/123456/4321; the access code and pass code typed below
		// differ from them, so save waits for a check before the editor finishes.
		codes("8005550100", "123456", "4321");
		ProfileEditActivity edit = editor();
		type(edit, "Ann", "8005550100", "654321", "8765");
		bar(edit, R.id.saveButton);
		waitFor(edit::isFinishing);
		assertEquals(app.getString(R.string.ValidateCredentialsSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("654321", ProfileHelper.getAccessCode(app));
		edit = editor();
		// In the second attempt the typed codes fail the check: the alert shows, and all three
		// stored codes stay as the first save left them.
		type(edit, "Ann", "8885550199", "111222", "0000");
		bar(edit, R.id.saveButton);
		assertEquals(app.getString(R.string.validation_error_title), alert());
		assertEquals("8005550100 654321 8765", ProfileHelper.getAccessNumber(app) + " "
				+ ProfileHelper.getAccessCode(app) + " " + ProfileHelper.getPassCode(app));
	}

	@Test
	public void unreachableServerEndsInError() throws Exception {
		// With stubs.StandInServer stopped the task gets no answer; it must still finish, return
		// "error" and show the same alert as rejected codes.
		stubs.StandInServer.stop();
		// The task is run directly, with the editor as its activity and an empty second argument,
		// so no form input is involved.
		ValidateCredentialsTask task = new ValidateCredentialsTask(editor(), "");
		task.execute("8005550100", "123456", "4321");
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("error", task.get());
		assertEquals(app.getString(R.string.validation_error_title), alert());
	}
}
