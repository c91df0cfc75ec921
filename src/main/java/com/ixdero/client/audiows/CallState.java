/*
 * The loop in run and the UI share this object. run writes state, id, running and unreachable from
 * the executor thread, while the UI reads them through the getters and sets canceling or running,
 * so these fields are volatile. request addresses every request to the same collection URL, with
 * the id appended once the first answer has given one, and turns the HTTP answer into a
 * DialOutState. setState records that state, stops the loop on a final one and posts the report to
 * the main thread. Any exception ends the call as FAILED.
 */
package com.ixdero.client.audiows;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ixdero.client.android.util.NetworkUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One dial-out call. Run on a background thread, it places the call with the audio dial-out
 * service (POST /audiows/calls) and then asks for its state about once a second until the call
 * connects or ends. Observers get each reported state as notifyObservers' argument, on the main
 * thread.
 */
public class CallState extends Observable implements Runnable {

	static Logger log = LoggerFactory.getLogger(CallState.class);

	/** The states after which the call is no longer followed. */
	private static final EnumSet<DialOutState> ENDS = EnumSet.of(DialOutState.CONNECTED,
			DialOutState.HUNGUP, DialOutState.INVALID_LOGIN, DialOutState.INTL_DIALOUT_OFF,
			DialOutState.TIMED_OUT, DialOutState.LOCKED_CONF, DialOutState.FAILED,
			DialOutState.BRIDGE_FAILED, DialOutState.ALREADY_IN, DialOutState.CANCELED);

	public String accessNumber;
	public String accessCode;
	/** The phone dialled. */
	public String number;

	private final Context context;
	/**
	 * Read once here, so the whole call talks to the server that was configured when it was
	 * placed.
	 */
	private final String server;
	private final String passCode;
	private final String name;

	private volatile DialOutState state = DialOutState.READY;
	private volatile String id;
	private volatile boolean running = true;
	private volatile boolean canceling;
	private volatile boolean unreachable;

	CallState(Context context, String accessNumber, String accessCode, String passCode,
			String name, String number) {
		// Holds the application context rather than the activity passed in, which may finish while
		// the call is still running.
		this.context = context.getApplicationContext();
		this.server = ProfileHelper.getCoreServer(context);
		this.accessNumber = accessNumber;
		this.accessCode = accessCode;
		this.passCode = passCode;
		this.name = name;
		this.number = number;
	}

	public DialOutState getAudioSessionState() {
		return state;
	}

	public boolean hasId() {
		return id != null;
	}

	public String getAudioSessionId() {
		return id;
	}

	public boolean isRunning() {
		return running;
	}

	/** false stops following the call; the service is not told. */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/** Asks the service to cancel the call; the next state report says CANCELED. */
	public void cancelCall() {
		canceling = true;
	}

	public boolean isCanceling() {
		return canceling;
	}

	public boolean isFailed() {
		// A call that ended HUNGUP is failed; one still running, or one that reached CONNECTED, is
		// not.
		return !running && state != DialOutState.CONNECTED;
	}

	/** The phone could not be dialled out to, so the user has to dial in. */
	public boolean isDialIn() {
		// unreachable is set only when a request threw IOException.
		return state == DialOutState.INTL_DIALOUT_OFF || unreachable;
	}

	public boolean isGuest() {
		// An empty pass code counts as guest here, yet run still sends it, because run skips only
		// null.
		return Strings.isNullOrEmpty(passCode);
	}

	@Override
	public void run() {
		try {
			// Uri.Builder serves only to percent-encode the form; with the codes 8005550100 and
			// 123456, pass code 4321, name Host and phone 6505550199 the body is
			// accessNumber=8005550100&accessCode=123456&passCode=4321&name=Host&phone=6505550199.
			Uri.Builder form = new Uri.Builder()
					.appendQueryParameter("accessNumber", accessNumber)
					.appendQueryParameter("accessCode", accessCode);
			if (passCode != null) {
				form.appendQueryParameter("passCode", passCode);
			}
			form.appendQueryParameter("name", name).appendQueryParameter("phone", number);
			// If the POST already gives a final state, for example INVALID_LOGIN on a 401, running
			// is false and the loop below never runs.
			setState(request("POST", form.build().getEncodedQuery()));
			boolean deleteSent = false;
			while (running) {
				// About one request per second; an interrupt here lands in the Exception branch
				// and reports FAILED.
				Thread.sleep(1000);
				// DELETE is sent once and its answer is not recorded; the GET that follows is what
				// reports CANCELED.
				if (canceling && !deleteSent) {
					request("DELETE", null);
					deleteSent = true;
				}
				// Checked again because setRunning(false) may have come during the sleep; the loop
				// then ends without another GET.
				if (running) {
					setState(request("GET", null));
				}
			}
		} catch (IOException e) {
			log.error("Dial-out service unreachable", e);
			// IOException covers failed connections and failed reads alike, and either one makes
			// isDialIn true.
			unreachable = true;
			setState(DialOutState.FAILED);
		} catch (Exception e) {
			// Covers unparsable JSON, a missing state, an empty body and a state name that
			// DialOutState does not have.
			log.error("Bad answer from the dial-out service", e);
			setState(DialOutState.FAILED);
		}
	}

	/**
	 * Sends one request about this call (the collection for POST) and returns the state the
	 * answer reports, null for an answer without a body. The POST's answer also gives the id.
	 */
	private DialOutState request(String method, String form) throws Exception {
		// The POST goes to /audiows/calls, and later requests go to /audiows/calls/ followed by
		// the id.
		Uri.Builder uri = new Uri.Builder().scheme("https").authority(server).path("/audiows/calls");
		if (id != null) {
			uri.appendPath(id);
		}
		HttpsURLConnection conn = new NetworkUtil().getHttpsConnectionFrom(context, uri.build());
		try {
			conn.setRequestMethod(method);
			if (form != null) {
				// Only the POST carries a body; GET and DELETE pass null.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			log.debug(method + " " + uri + ": " + code);
			// 401 maps to INVALID_LOGIN and 204 to null; any other code of 300 or more, such as
			// 404 or 500, maps to FAILED. The remaining 2xx answers must carry a JSON body.
			if (code == 401) {
				return DialOutState.INVALID_LOGIN;
			} else if (code == 204) {
				return null;
			} else if (code >= 300) {
				return DialOutState.FAILED;
			}
			// The \A delimiter makes Scanner return the whole stream as one token; an empty body
			// throws NoSuchElementException.
			JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			// Any answer that carries an id replaces the stored one, and later requests go to that
			// id.
			if (json.has("id")) {
				id = json.getString("id");
			}
			// valueOf needs the exact constant name and throws IllegalArgumentException for
			// anything else.
			return DialOutState.valueOf(json.getString("state"));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Records the state, ends the call on a final one, and tells the observers on the main
	 * thread. Every report is passed on, repeated ones too.
	 */
	private void setState(final DialOutState newState) {
		state = newState;
		// ENDS holds CONNECTED and the failure states, and any other state, such as DIALING or
		// IN_MENU, keeps the loop polling. EnumSet.contains(null) is false, so the null from a 204
		// answer is recorded and reported while the loop goes on.
		if (ENDS.contains(newState)) {
			running = false;
		}
		// The report is posted, so observers run on the main thread in the order the reports were
		// made; setChanged is needed because Observable notifies only after it, and clears it
		// again.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setChanged();
				notifyObservers(newState);
			}
		});
	}
}
