/*
 * Loads the page named by the intent's data, which LobbyActivity sets to the meeting URL. Back is
 * routed through a ConfirmationDialog whose listener callbacks decide: the affirmative one
 * finishes the screen, and the negative one only closes the dialog.
 */
package com.ixdero.client.android.webmeeting;

import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdero.client.android.ConfirmationDialog;
import com.ixdero.client.android.library.R;

/**
 * Shows the meeting's page (the intent's data) in a WebView; leaving asks first.
 */
public class WebMeetingActivity extends MeetingActivity implements ConfirmationDialog.ConfirmationDialogListener {

	/** The running meeting screen, null when there is none. */
	public static WebMeetingActivity runningActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runningActivity = this;
		setContentView(R.layout.web_meeting);
		WebView webView = (WebView) findViewById(R.id.web_meeting_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside this WebView instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getDataString());
	}

	@Override
	public void onBackPressed() {
		// Up also lands here, because MeetingActivity forwards it to onBackPressed; super is never
		// called, so Back alone never finishes the screen.
		ConfirmationDialog.newInstance(getString(R.string.meetings_leave_title), getString(R.string.meetings_leave_message))
				.show(getFragmentManager(), "leave");
	}

	@Override
	public void onDialogAffClick(DialogFragment dialog) {
		finish();
	}

	@Override
	public void onDialogNegClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainActivity resumes before a finishing screen is destroyed; it must not bring this one back.
		// A screen destroyed without finishing is created again and sets itself anew.
		if (isFinishing() && runningActivity == this) {
			runningActivity = null;
		}
	}
}
