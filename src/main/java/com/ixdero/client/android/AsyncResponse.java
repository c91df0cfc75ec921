/*
 * Callback through which a background task shows and dismisses a progress dialog carrying a
 * message, then hands over a short result string.
 */
package com.ixdero.client.android;

/**
 * Receives the progress and result of a background task, such as ValidateCredentialsTask.
 */
public interface AsyncResponse {

	void showDialog(String message);

	void dismissDialog();

	/**
	 * @param output the task's result, e.g. "success", "fail" or "error"
	 */
	void onProcessFinish(String output);
}
