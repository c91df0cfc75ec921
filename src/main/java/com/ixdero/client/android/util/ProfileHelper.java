/*
 * Each profile value has a key constant, a getter with a fixed default and a setter that writes
 * through apply. Getter overloads that take SharedPreferences serve callers already holding the
 * "profile" file; the Context forms open it on each call. Location lookups combine the preference
 * holding the default id with the rows read through DatabaseHelper, opening and releasing the
 * helper on each call. Defaults are empty strings, network preference 0, notifications on,
 * audio-only off, first run true and default location -1.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Set;

/**
 * Static access to the user's profile, kept in the shared preferences named "profile", and to the
 * default phone location.
 */
public class ProfileHelper {

	private static final String PREFS = "profile";
	private static final String NAME = "name";
	private static final String ACCESS_NUMBER = "accessNumber";
	private static final String ACCESS_CODE = "accessCode";
	private static final String PASS_CODE = "passCode";
	private static final String ALL_ACCESS_NUMBERS = "allAccessNumbers";
	private static final String CORE_SERVER = "coreServer";
	private static final String NETWORK_PREFERENCE = "networkPreference";
	private static final String NOTIFICATIONS = "notifications";
	private static final String AUDIO_ONLY = "audioOnly";
	private static final String FIRST_RUN = "firstRun";
	private static final String DEFAULT_LOCATION = "defaultLocation";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background,
		// reporting no failure.
		prefs(context).edit().putString(key, value).apply();
	}

	public static String getName(Context context) {
		return getName(prefs(context));
	}

	public static String getName(SharedPreferences prefs) {
		// Unset string fields read as "", which hasHostCodes relies on.
		return prefs.getString(NAME, "");
	}

	public static void setName(Context context, String name) {
		putString(context, NAME, name);
	}

	public static String getAccessNumber(Context context) {
		return getAccessNumber(prefs(context));
	}

	public static String getAccessNumber(SharedPreferences prefs) {
		return prefs.getString(ACCESS_NUMBER, "");
	}

	public static void setAccessNumber(Context context, String accessNumber) {
		putString(context, ACCESS_NUMBER, accessNumber);
	}

	public static String getAccessCode(Context context) {
		return getAccessCode(prefs(context));
	}

	public static String getAccessCode(SharedPreferences prefs) {
		return prefs.getString(ACCESS_CODE, "");
	}

	public static void setAccessCode(Context context, String accessCode) {
		putString(context, ACCESS_CODE, accessCode);
	}

	public static String getPassCode(Context context) {
		return getPassCode(prefs(context));
	}

	public static String getPassCode(SharedPreferences prefs) {
		return prefs.getString(PASS_CODE, "");
	}

	public static void setPassCode(Context context, String passCode) {
		putString(context, PASS_CODE, passCode);
	}

	/** The account's international access numbers, digits only. */
	public static void setAllAccessNumbers(Context context, Set<String> numbers) {
		// The set is written as a whole, replacing any previous set.
		prefs(context).edit().putStringSet(ALL_ACCESS_NUMBERS, numbers).apply();
	}

	/** The server of the dial-out and web meeting services; R.string.API_CC_AUTHORITY unless set. */
	public static String getCoreServer(Context context) {
		String server = prefs(context).getString(CORE_SERVER, null);
		// An empty stored value falls back too, so storing "" restores the default server.
		return Strings.isNullOrEmpty(server) ? context.getString(R.string.API_CC_AUTHORITY) : server;
	}

	public static void setCoreServer(Context context, String coreServer) {
		putString(context, CORE_SERVER, coreServer);
	}

	public static int getNetworkPreference(Context context) {
		return prefs(context).getInt(NETWORK_PREFERENCE, 0);
	}

	public static void setNetworkPreference(Context context, int preference) {
		prefs(context).edit().putInt(NETWORK_PREFERENCE, preference).apply();
	}

	/** Whether meeting notifications are shown; on unless turned off. */
	public static boolean getNotificationSetting(Context context) {
		return getNotificationSetting(prefs(context));
	}

	public static boolean getNotificationSetting(SharedPreferences prefs) {
		// CalendarNotification reads this both before scheduling alarms and before posting.
		return prefs.getBoolean(NOTIFICATIONS, true);
	}

	public static void setNotificationSetting(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(NOTIFICATIONS, enabled).apply();
	}

	public static boolean getAudioOnlySettings(Context context) {
		return getAudioOnlySettings(prefs(context));
	}

	public static boolean getAudioOnlySettings(SharedPreferences prefs) {
		return prefs.getBoolean(AUDIO_ONLY, false);
	}

	public static void setAudioOnly(Context context, boolean audioOnly) {
		prefs(context).edit().putBoolean(AUDIO_ONLY, audioOnly).apply();
	}

	/** True until setFirstRun(context, false). */
	public static boolean isFirstRun(Context context) {
		return prefs(context).getBoolean(FIRST_RUN, true);
	}

	public static void setFirstRun(Context context, boolean firstRun) {
		prefs(context).edit().putBoolean(FIRST_RUN, firstRun).apply();
	}

	/** Whether access number, access code and pass code are all stored. */
	public static boolean hasHostCodes(Context context) {
		// Uses isEmpty without trimming, so a value of spaces counts as stored.
		return !getAccessNumber(context).isEmpty() && !getAccessCode(context).isEmpty()
				&& !getPassCode(context).isEmpty();
	}

	/**
	 * The stored location with this id, or the default location for -1; null when there is none.
	 */
	public static LocationsDao getLocation(Context context, int id) {
		// -1 is also what LocationSpinner returns with nothing selected, so that case resolves to
		// the default.
		if (id == -1) {
			return getDefaultLocation(context);
		}
		// With orFirst false, an id that matches no row gives null.
		return findLocation(context, id, false);
	}

	/**
	 * The location stored as default if it still exists, else the first stored one, else null.
	 */
	public static LocationsDao getDefaultLocation(Context context) {
		// With no default stored, -1 matches no row, so the first stored location is returned.
		return findLocation(context, prefs(context).getInt(DEFAULT_LOCATION, -1), true);
	}

	public static void setDefaultLocation(Context context, Integer id) {
		// id is unboxed for putInt, so it must not be null.
		prefs(context).edit().putInt(DEFAULT_LOCATION, id).apply();
	}

	private static LocationsDao findLocation(Context context, int id, boolean orFirst) {
		// Example: rows with ids 3 and 5 and a stored default of 7 that no longer exists return
		// row 3; with no rows at all, null.
		DatabaseHelper db = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			List<LocationsDao> locations = LocationsDao.getLocations(db);
			for (LocationsDao location : locations) {
				// getId() returns an Integer that is unboxed for the comparison with int, so
				// values are compared, not references; rows read from the database carry their
				// generated id.
				if (location.getId() == id) {
					return location;
				}
			}
			return orFirst && !locations.isEmpty() ? locations.get(0) : null;
		} finally {
			// Every getHelper must be paired with one releaseHelper, even when the query throws.
			OpenHelperManager.releaseHelper();
		}
	}
}
