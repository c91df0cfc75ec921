/*
 * Polls the meeting service in a loop that switches threads. poll runs on the main thread and
 * hands check to the shared executor; check makes the HTTPS request and posts its result back
 * through handler. onMeetingStatus then either schedules the next poll POLL_DELAY later, or opens
 * WebMeetingActivity and finishes. At most one check is outstanding, because the next poll is
 * scheduled only after the previous answer has arrived. runningActivity is set on create and
 * cleared on a finishing pause, so other code can find the lobby that is running.
 */
package com.ixdero.client.android.webmeeting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.ExecutorUtil;
import com.ixdero.client.android.util.NetworkUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for the meeting of the intent's access number and code to start, asking the web meeting
 * service every few seconds, then opens it in WebMeetingActivity.
 */
public class LobbyActivity extends MeetingActivity {

	static Logger log = LoggerFactory.getLogger(LobbyActivity.class);

	/**
	 * Milliseconds between one answer and the next request, so the real period is 3 s plus the
	 * time the request takes.
	 */
	static final long POLL_DELAY = 3000;

	/** The running lobby, null when there is none. */
	public static LobbyActivity runningActivity;

	/**
	 * Bound to the main looper so that onMeetingStatus runs on the UI thread, and so that
	 * removeCallbacks in onDestroy reaches the same queue that postDelayed used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// Android forbids network calls on the main thread, so the request itself runs on the
			// executor.
			ExecutorUtil.getExecutor().execute(check);
		}
	};

	/** Runs off the main thread: the meeting's URL once it has started, else null. */
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			// Stays null on any status other than 200, on an IO or JSON failure, or when the url
			// key is missing; null means ask again later.
			String url = null;
			try {
				// With the codes 8005550100 and 123456 this asks the core server over https for
				// meetings?accessNumber=8005550100&accessCode=123456; encodedAuthority takes the
				// server string as it is given.
				Uri uri = new Uri.Builder().scheme("https").encodedAuthority(ProfileHelper.getCoreServer(LobbyActivity.this))
						.appendPath("meetings").appendQueryParameter("accessNumber", accessNumber)
						.appendQueryParameter("accessCode", accessCode).build();
				HttpsURLConnection connection = new NetworkUtil().getHttpsConnectionFrom(LobbyActivity.this, uri);
				try {
					int status = connection.getResponseCode();
					log.debug("Meeting status: " + status);
					if (status == HttpsURLConnection.HTTP_OK) {
						url = new JSONObject(CharStreams.toString(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8))).getString("url");
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException | JSONException e) {
				log.warn("Meeting status request failed", e);
			}
			// url is reassigned above, so the anonymous Runnable needs this final copy.
			final String meetingUrl = url;
			handler.post(new Runnable() {
				@Override
				public void run() {
					onMeetingStatus(meetingUrl);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runningActivity = this;
		setContentView(R.layout.lobby);
		// Runs the first check at once instead of waiting POLL_DELAY.
		poll.run();
	}

	private void onMeetingStatus(String url) {
		// A check may answer after the screen is gone; without this test a destroyed lobby would
		// reschedule polling or start the meeting.
		if (isDestroyed()) {
			return;
		}
		if (url == null) {
			handler.postDelayed(poll, POLL_DELAY);
		} else {
			// putExtras copies this intent's extras, so the meeting screen reads the same
			// accessNumber and accessCode in MeetingActivity.onCreate; finish keeps Back from
			// returning to the lobby.
			startActivity(new Intent(this, WebMeetingActivity.class).setData(Uri.parse(url)).putExtras(getIntent()));
			finish();
		}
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

	@Override
	protected void onDestroy() {
		// Removes a poll still waiting in the queue; a check that is already running stops at the
		// isDestroyed test.
		handler.removeCallbacks(poll);
		super.onDestroy();
	}
}
