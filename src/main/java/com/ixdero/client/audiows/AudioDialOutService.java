/*
 * Keeps one call at a time in a process-wide instance. getInstance creates that instance lazily,
 * the binder hands out the same instance, and newCall replaces the call it holds. newCall checks
 * the codes, stops following the previous call and runs the new CallState on the shared executor;
 * getCall hides a call once its loop has ended. Both call methods are synchronized on the
 * instance, so a reader never sees a half-replaced call.
 */
package com.ixdero.client.audiows;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixdero.client.android.util.ExecutorUtil;
import com.google.common.base.Strings;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the audio dial-out service, the telephony bridge that calls the user's phone and
 * joins it to the conference. One shared instance holds the current call: the binder of the
 * service Android creates hands out that same instance, so binding and getInstance() see one call.
 */
public class AudioDialOutService extends Service {

	static Logger log = LoggerFactory.getLogger(AudioDialOutService.class);

	/**
	 * Created by getInstance, not the object Android creates for the service.
	 */
	private static AudioDialOutService instance;

	private CallState call;

	public class AudioServiceBinder extends Binder {
		public AudioDialOutService getService() {
			return getInstance();
		}
	}

	public static synchronized AudioDialOutService getInstance() {
		if (instance == null) {
			instance = new AudioDialOutService();
		}
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after killing it; the call is held in the static
		// instance rather than in the started service.
		return START_NOT_STICKY;
	}

	/** The running call, null when none runs. */
	public synchronized CallState getCall() {
		// A finished call stays referenced but reads as null, for example after CONNECTED or
		// HUNGUP has set running to false.
		return call != null && call.isRunning() ? call : null;
	}

	/**
	 * Places a call to phone and follows it in the background. passCode null joins as a guest.
	 * A call still running is no longer followed.
	 */
	public synchronized CallState newCall(Context context, String accessNumber, String accessCode,
			String passCode, String name, String phone) throws InvalidCredentialsException {
		// Empty strings count as missing; the throw comes before the old call is touched, so that
		// call keeps running.
		if (Strings.isNullOrEmpty(accessNumber) || Strings.isNullOrEmpty(accessCode)) {
			throw new InvalidCredentialsException("Access number and access code are required");
		}
		if (call != null) {
			// Its loop ends at its next check and the service is not told; only the newest call is
			// kept.
			call.setRunning(false);
		}
		log.debug("New call to " + phone + " for " + accessNumber + "/" + accessCode);
		call = new CallState(context, accessNumber, accessCode, passCode, name, phone);
		ExecutorUtil.getExecutor().execute(call);
		return call;
	}
}
