/*
 * Checks conference credentials against an HTTPS API off the UI thread in two steps. The first is
 * an authorization request; only if it succeeds is the list of international access numbers
 * requested, and its digits are stored through ProfileHelper. The result is one of "success",
 * "fail" or "error". It is handed on the UI thread to the activity that built the task, after the
 * progress dialog shown in the constructor is dismissed. A task built with only a Context has no
 * receiver, so it runs the requests and stores numbers but reports to no one.
 */
package com.ixdero.client.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ExecutorUtil;
import com.ixdero.client.android.util.NetworkUtil;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateCredentialsTask extends AsyncTask<String, Void, String> {
	/**
	 * One executor from ExecutorUtil, shared by every instance.
	 */
	private static Executor executor = ExecutorUtil.getExecutor();
	static Logger log = LoggerFactory.getLogger(ValidateCredentialsTask.class);
	public AsyncResponse response = null;
	private Context context;
	private NetworkUtil networkUtil;

	public ValidateCredentialsTask(ProfileActivity activity, String task_description) {
		this.response = activity;
		// The dialog is shown at construction, before execute, and dismissed in onPostExecute.
		activity.showDialog(task_description);
		this.context = activity;
		this.networkUtil = new NetworkUtil();

	}

	public ValidateCredentialsTask(Context context) {
		this.networkUtil = new NetworkUtil();
		this.context = context;

	}

	/**
	 * A call with three strings picks this fixed-arity overload over AsyncTask's varargs execute,
	 * so the task runs on the shared executor. Both request methods read the values in the order
	 * number, code, passcode.
	 */
	public void execute(String accessNumber, String accessCode, String passCode) {
		super.executeOnExecutor(executor, new String[] { accessNumber, accessCode, passCode });
	}

	@Override
	protected String doInBackground(String... params) {

		String response;

		// make the request for if the account is valid to use
		response = makeAuthorizationRequest(params);
		// The final result is the second request's, so accepted credentials still give "fail" or
		// "error" when the numbers request fails.
		if (response.equals("success")) {
			// The authorization was successful
			// Next call international numbers
			response = makeInternationalNumberRequest(params);
		}

		return response;
	}

	/**
	 * Maps any status below 400 to "success" and 400 or above to "fail"; any exception, including
	 * an empty body, gives "error".
	 */
	String makeAuthorizationRequest(String... params) {
		String response;
		try {
			// building the request URL
			// URL builds the full URL from the Uri, this single URL is where the account validation is
			// taking place
			HttpsURLConnection conn;

			final String access_number = params[0];
			final String access_code = params[1];
			final String pin = params[2];

			Uri uri = new Uri.Builder().scheme("https").authority(context.getString(R.string.API_CC_AUTHORITY))
					.path("/api/1.3/svc/rs/accounts/option/ACTIVE").build();
			log.debug("ValidateCredentialsTask calling " + uri.toString());

			conn = networkUtil.getHttpsConnectionFrom(context, uri);

			String responseBody;
			// The header is Basic authorization over the three values joined by colons, such as
			// "123:456:7", Base64-encoded without line breaks.
			try {
				// Include authorization
				conn.setRequestProperty("Authorization",
						"Basic "
								+ Base64.encodeToString((access_number + ":" + access_code + ":" + pin).getBytes(),
										Base64.NO_WRAP));
				// The \A delimiter makes next() return the whole stream as one token; an empty
				// body throws and is reported as "error".
				responseBody = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
			} catch (FileNotFoundException e) {
				// gets thrown for 4xx http responses
				responseBody = new Scanner(conn.getErrorStream()).useDelimiter("\\A").next();
			} finally {
				// Clean up.
				conn.disconnect();
			}

			// Codes other than 200 and 401 are tracked but still classed by the 400 threshold, so
			// 302 gives "success" and 403 gives "fail".
			if (conn.getResponseCode() != 401 && conn.getResponseCode() != 200) {
				AppTracker.trackerSet(context.getApplicationContext(), "Unexpected authorization response",
						conn.getResponseCode() + ": " + responseBody);
			}

			log.debug("This is what we get back: " + conn.getResponseCode() + ", " + responseBody);
			response = (conn.getResponseCode() < 400 ? "success" : "fail");
		} catch (Exception e) {
			response = "error";
			log.error("Bad response to validation request", e);
			AppTracker.trackException(context, e, false);

		}
		return response;
	}

	/**
	 * Unlike the authorization request, a 4xx here makes getInputStream throw, which ends in
	 * "error" with nothing stored.
	 */
	String makeInternationalNumberRequest(String... params) {
		HttpsURLConnection conn;
		try {
			final String access_number = params[0];
			final String access_code = params[1];
			final String pin = params[2];

			Uri uri = new Uri.Builder().scheme("https").authority(context.getString(R.string.API_CC_AUTHORITY))
					.path("/api/1.3/svc/rs/accounts/internationalNumbers.json").build();

			log.debug("Getting international numbers with uri: " + uri);
			conn = networkUtil.getHttpsConnectionFrom(context, uri);

			String responseBody;
			try {
				// Include authorization
				conn.setRequestProperty("Authorization",
						"Basic "
								+ Base64.encodeToString((access_number + ":" + access_code + ":" + pin).getBytes(),
										Base64.NO_WRAP));
				responseBody = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
			} finally {
				// Clean up.
				conn.disconnect();
			}

			log.debug("This is what we get back: " + conn.getResponseCode() + ", " + responseBody);

			InternationalJson json = new InternationalJson(responseBody);
			Set<String> allNumbers = json.getAllNumbers(); 
			// Unparseable list content yields null from getAllNumbers and is stored as an empty
			// set; a body that is not JSON throws earlier and stores nothing.
			if(allNumbers == null) allNumbers = new HashSet<String>();
			ProfileHelper.setAllAccessNumbers(context, allNumbers);

			return (conn.getResponseCode() < 400 ? "success" : "fail");
		} catch (Exception e) {
			log.error("Error requesting international numbers", e);
			return "error";
		}

	}

	@Override
	protected void onPostExecute(String result) {
		// Instances built with only a Context have no receiver and skip both the dismissal and the
		// callback.
		if (response != null) {
			response.dismissDialog();

			response.onProcessFinish(result);
		}
	}

	private class InternationalJson extends JSONObject {
		public InternationalJson(String string) throws JSONException {
			super(string);
		}

		/**
		 * Reads the number field of each entry in
		 * listInternationalNumbersResult.internationalNumber and keeps digits only, so "+1 (800)
		 * 555-0100" becomes "18005550100". Duplicates collapse in the set, and any missing key
		 * returns null.
		 */
		public Set<String> getAllNumbers() {
			try {
				Set<String> ret = new HashSet<String>();

				JSONArray internationalNumber = getJSONObject("listInternationalNumbersResult")
						.getJSONArray("internationalNumber");

				for (int i = 0; i < internationalNumber.length(); i++) {
					JSONObject obj = internationalNumber.getJSONObject(i);
					ret.add(PhoneNumberUtil.normalizeDigitsOnly(obj.getString("number")));
				}

				return ret;
			} catch (JSONException e) {
				log.error("Error parsing international numbers", e);
				return null;
			}
		}
	}
}
