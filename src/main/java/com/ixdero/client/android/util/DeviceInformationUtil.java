/*
 * Static probes for the test environment, network state and the device's own number; each returns
 * a plain value instead of throwing when a service or permission is missing.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the device the app runs on.
 */
public class DeviceInformationUtil {

	static Logger log = LoggerFactory.getLogger(DeviceInformationUtil.class);

	/** True when running under Robolectric, whose Build.FINGERPRINT is "robolectric". */
	public static boolean isTesting() {
		return "robolectric".equals(Build.FINGERPRINT);
	}

	/** Whether there is an active, connected network. */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either the service or the active network may be absent; both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The device's own line number; null when it has none or the app may not read it. */
	public static String getMyPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		try {
			// Can also return null or an empty string when the SIM does not carry the number.
			return tm.getLine1Number();
		} catch (SecurityException e) {
			// Logged at debug only, since a missing permission is an expected case.
			log.debug("Not permitted to read the phone number", e);
			return null;
		}
	}
}
