/*
 * Builds, without connecting, an HTTPS connection with fixed timeouts for a given Uri.
 */
package com.ixdero.client.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens HTTPS connections to the app's servers.
 */
public class NetworkUtil {

	/**
	 * Used for both connecting and reading: 15 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Opens, without connecting yet, the connection for an https Uri, with connect and read
	 * timeouts. It uses the platform's trusted certificates only.
	 */
	public HttpsURLConnection getHttpsConnectionFrom(Context context, Uri uri) throws IOException {
		// An http Uri yields a plain HttpURLConnection, so the cast throws ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) new URL(uri.toString()).openConnection();
		conn.setConnectTimeout(TIMEOUT_MILLIS);
		conn.setReadTimeout(TIMEOUT_MILLIS);
		return conn;
	}
}
