/*
 * Shows the progress of an outgoing audio call placed through a bound AudioDialOutService, and
 * watches that call's CallState to drive a progress bar, a status line and an ongoing
 * notification. onCreate gathers the access number, access code and passcode from one of three
 * sources chosen by the intent action: the extras of a resume intent, the saved profile for a
 * chair (with intent overrides and a redirect to profile creation when invalid), or the launch
 * extras for a participant. Each onResume binds the service. Once bound, afterBind either attaches
 * to the call already running or dials a new one, and setCallState registers this activity as an
 * observer. Each update turns the dial-out state into a message and progress step, and reaching
 * the menu or the end of the call closes the screen. onStop unbinds the service again.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.util.logging.LogbackConfiguration;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Observable;
import java.util.Observer;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialingActivity extends Activity implements Observer {

	static Logger log = LoggerFactory.getLogger(DialingActivity.class);

	/**
	 * Set only in onServiceConnected, so it is null until binding finishes; afterBind and dialCall
	 * run after that point.
	 */
	private AudioDialOutService mService;

	private AlertDialog alertDialog;

	private String accessNumber;
	private String accessCode;
	private String passCode;
	/**
	 * Progress step for the bar, 0 to 8 to match setMax(8); only getStatusMessage changes it, and
	 * 0 makes the bar indeterminate.
	 */
	private int progress = 0;

	private String name;
	private String phoneNumber;
	private String locationName;

	/**
	 * Stays null until a call is attached; the cancel button and exitActivity both check for null
	 * before using it.
	 */
	private CallState callState = null;

	private Notification.Builder mBuilder;

	/**
	 * Guards bindIfNotBound against binding twice and onStop against unbinding when not bound.
	 */
	private boolean mBound;

	private TextView standbyMessage;
	private ProgressBar progressBar;
	private TextView progressMessageText;
	private TextView anText;
	private TextView acText;
	private Button cancelButton;
	/**
	 * Counts repeated READY or DIALING updates so later repeats get different messages; most other
	 * states reset it to 0.
	 */
	private int timesStateHasBeenShown;
	private NotificationManager mNotificationManager;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to AudioDialOutService, cast the IBinder and get the service instance
			AudioDialOutService.AudioServiceBinder binder = (AudioDialOutService.AudioServiceBinder) service;
			mService = binder.getService(); 
			mBound = true;

			// Runs only after mService is set, because afterBind reads the current call from it
			// straight away.
			afterBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag lets the next onResume bind again.
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogbackConfiguration.configureLogging(this, DialingActivity.class.getName());
		if(savedInstanceState != null) {
			// Restored before the layout is set so updateFieldText at the end of onCreate shows
			// the saved values.
			restoreState(savedInstanceState);
		}

		setContentView(R.layout.dialing);
		this.mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		standbyMessage = (TextView) findViewById(R.id.standbyText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		anText = (TextView) findViewById(R.id.an_text);
		acText = (TextView) findViewById(R.id.ac_text);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelButton.setEnabled(false);
				cancelButton.setText(R.string.canceling);
				// Without an attached call, e.g. after a network error, there is nothing to cancel.
				if(callState != null) {
					callState.cancelCall();
				} else {
					exitActivity(true);
				}
			}
		});
		progressMessageText = (TextView) findViewById(R.id.progress_message);
		progressBar.setMax(8);
		timesStateHasBeenShown = 0;
		log.debug("On create called with intent action: " + getIntent().getAction());

		// The resume action comes from the notification's content intent, whose extras were
		// written by saveState, so they are read back through the same restore path.
		if("com.ixdero.dial.resume".equals(getIntent().getAction())) {
			onRestoreInstanceState(getIntent().getExtras());
			bindIfNotBound();
		} else if("com.ixdero.dial.chair".equals(getIntent().getAction())) {
			// A false result means setupChair has already opened the profile screen, so this
			// screen closes before any field text is set.
			boolean valid = setupChair();
			if(!valid) {
				finish();
				return;
			}
		} else {
			setupParticipant();
		}
		updateFieldText();
	}

	/**
	 * Copies the access number and code from the call, so a screen that reattaches shows the
	 * call's own values. It then calls update directly, because a state reached before the
	 * observer was added would otherwise never be shown.
	 */
	private void setCallState(CallState callState) {
		this.callState = callState;
		callState.addObserver(this);
		accessCode = callState.accessCode;
		accessNumber = callState.accessNumber;
		updateFieldText();
		update(callState, callState.getAudioSessionState());
	}

	private void afterBind() {
		// With no call in the service, a resume intent has nothing to follow and exits. Any other
		// action dials a new call.
		if(mService.getCall() == null) {
			// no call in progress
			if("com.ixdero.dial.resume".equals(getIntent().getAction())) {
				log.debug("Resume called but no call is in progress.");
				exitActivity(true);
			} else {
				dialCall();
			}
		} else {
			setCallState(mService.getCall());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binds on every resume because onStop unbinds.
		bindIfNotBound();
	}

	private void updateFieldText() {
		standbyMessage.setText(getString(R.string.standby_dialing, locationName));
		anText.setText(PhoneNumberUtils.formatNumber(accessNumber));
		acText.setText(accessCode);
	}

	private void setupParticipant() {
		loadNameAndNumber();
		// A participant's passCode may be absent; dialCall then tracks the call as a join rather
		// than a host.
		accessNumber = getIntent().getStringExtra("accessNumber");
		accessCode = getIntent().getStringExtra("accessCode");
		passCode = getIntent().getStringExtra("passCode");
	}

	private void dialCall() {
		// The passcode is masked in the log and only its presence is recorded.
		log.debug("Dialing with args: "
				+ " accessNumber: " + accessNumber
				+ " accessCode: " + accessCode
				+ " passCode: "  + (passCode == null ? "null" : "****")
				+ " name: " + name
				+ " phoneNumber: " + phoneNumber);
		try {
			AppTracker.sendEvent(this, "Dialer", "Dial", passCode == null ? "Join" : "Host");
			setCallState(mService.newCall(this, accessNumber, accessCode, passCode, name, phoneNumber));
		} catch (InvalidCredentialsException e) {
			Toast.makeText(this, "Invalid login.", Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			updateStatusMessage("Network error");
			log.error("Unhandled error: ", e);
			AppTracker.trackException(this, e, false);
			showStateIcon(true);
		}
	}

	private void bindIfNotBound() {
		if(!mBound) {
			// Bind to AudioDialOutService
			Intent intent = new Intent(this, AudioDialOutService.class);
			// The service is started before binding so it keeps running after onStop unbinds, as a
			// started Android service does.
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void loadNameAndNumber() {
		// The extra defaults to -1 when absent. If no location is returned, locationName and
		// phoneNumber keep their earlier values.
		LocationsDao defLoc = ProfileHelper.getLocation(this, getIntent().getIntExtra(
				"defaultLocation", -1));
		if(defLoc != null) {
			locationName = defLoc.getLocation();
			LocationsDao actualDefaultLocation = ProfileHelper.getDefaultLocation(this);
			// Get number of locations
			int locationCount;
			// The helper is released in the finally block so every getHelper is balanced even when
			// the query throws.
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
			try {
				locationCount = dbHelper.getLocationsDao().queryForAll().size();
			} finally {
				OpenHelperManager.releaseHelper();
			}
			// Tags the tracking event as default or nondefault by comparing ids, and attaches the
			// total number of stored locations.
			if(actualDefaultLocation != null && actualDefaultLocation.getId() == defLoc.getId()) {
				AppTracker.sendEvent(this, "Dialer", "Location", "Default", locationCount);
			} else {
				AppTracker.sendEvent(this, "Dialer", "Location", "Nondefault", locationCount);
			}
			phoneNumber = defLoc.getPhone();
		}
		name = ProfileHelper.getName(this);
		// Uses the location's phone number as the caller name when the profile has no name.
		if(Strings.isNullOrEmpty(name)) {
			name = phoneNumber;
		}
	}

	/**
	 * Values come first from the profile, and intent extras replace them one key at a time. A
	 * false return tells onCreate to finish, after a ProfileCreateActivity has been started with
	 * the original extras and an action chosen by whether a phone number is saved.
	 */
	private boolean setupChair() {
		loadNameAndNumber();
		accessNumber = ProfileHelper.getAccessNumber(this);
		// this is at the conference level
		accessCode = ProfileHelper.getAccessCode(this);
		passCode = ProfileHelper.getPassCode(this);

		// allow the calling intent to override all
		if(getIntent().getExtras() != null) {
			// The two-argument getString keeps the profile value when the key is missing from the
			// extras.
			accessNumber = getIntent().getExtras().getString("accessNumber",
					accessNumber);
			accessCode = getIntent().getExtras().getString("accessCode",
					accessCode);
			passCode = getIntent().getExtras().getString("passCode",
					passCode);
		}

		log.debug("Chair inputs: name: " + name + " phone: " + phoneNumber + " an: " + accessNumber
				+ " ac:" + accessCode + " pc: " + (passCode == null ? "null" : "****"));

		boolean valid = FormValidator.validateChair(name, phoneNumber, accessNumber,
				accessCode, passCode);

		if(!valid) {
			Intent intent = new Intent(this, ProfileCreateActivity.class);
			intent.putExtras(getIntent());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(Strings.isNullOrEmpty(phoneNumber)) { // if nothing has been saved yet
				intent.setAction("com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE");
			} else {
				intent.setAction("com.ixdero.ACTION.PROFILE.START_CONFERENCE");
			}
			startActivity(intent);
		}

		return valid;
	}

	public void updateStatusMessage(String message) {
		progressMessageText.setText(message);
	}

	/**
	 * Removing the observer stops the finishing screen from receiving more call updates. The call
	 * itself is canceled only when asked.
	 */
	public void exitActivity(boolean cancelCall) {
		log.debug("exit called!");
		if(callState != null) {
			if(cancelCall) {
				callState.cancelCall();
			}
			callState.deleteObserver(this);
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen without canceling the call, and the observer stays registered.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		// Handle action buttons
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An error shows the error icon and keeps the screen open. Success shows the connected icon
	 * and exits without canceling the call.
	 */
	public void showStateIcon(boolean isError) {
		View connectedView = findViewById(R.id.imageConnected);
		View errorView = findViewById(R.id.imageError);
		if(isError) {
			progressBar.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			connectedView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			connectedView.setVisibility(View.VISIBLE);
			exitActivity(false);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		log.debug("Got an update from: " + observable.getClass().toString());
		if(observable instanceof CallState) {
			callState = (CallState) observable;

			String notificationMessage = null;
			if(data instanceof DialOutState) {
				notificationMessage = getStatusMessage((DialOutState) data);
				// A notification is posted only once the call has an id, since showNotification
				// uses the audio session id as the notification id.
				if (callState.hasId()) {
					showNotification(notificationMessage);
				}
				updateStatusMessage(notificationMessage);
				// progress is 0 only until getStatusMessage first assigns a step, so until then
				// the bar spins instead of filling.
				if(progress == 0) {
					progressBar.setIndeterminate(true);
				} else {
					progressBar.setIndeterminate(false);
				}
				progressBar.setProgress(progress);
			}

			// Reaching the menu, or the call stopping for any reason, ends this screen. The only
			// question is how: the dial-in fallback, an invalid-login dialog, or a plain exit that
			// cancels the call only if it failed. A screen left by Back or Up keeps following its
			// call, for the notification, but shows no dialog.
			if (callState.getAudioSessionState().equals(DialOutState.IN_MENU) || !callState.isRunning()) {
				cancelNotification();	
				showStateIcon(callState.isFailed());
				// notificationMessage is null here when the update data was not a DialOutState.
				AppTracker.sendEvent(this, "Dialer", callState.isFailed() ? "Fail" : "Success", notificationMessage);
				if(callState.isDialIn()) {
					showFallback();
				} else if(callState.isFailed() && callState.getAudioSessionState().equals(DialOutState.INVALID_LOGIN)
						&& !isFinishing()){

					// Show this dialog and exit close the calling activity
					AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(R.string.validation_invalid_title)
					.setMessage(R.string.validation_error_meesage)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

					// The dismiss listener is set after show, so closing the dialog by OK or Back
					// still exits and cancels the call.
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							exitActivity(true);						
						}
					});

				} else { 
					// A call that ended in failure is canceled on exit; a call that reached the
					// menu is left running.
					exitActivity(callState.isFailed());
				}
			}
		}
	}

	/**
	 * Builds a dial string that waits with commas before each code. For example, access number
	 * 100, code 22 and passcode 33 give "100,,22#,,*33#"; a guest call stops after "100,,22#".
	 */
	private void showFallback() {
		String phoneNumber = accessNumber + ",," + accessCode + "#";
		// no passcode, this is a guest
		if(callState != null && !callState.isGuest()) {
			phoneNumber += ",,*" + passCode + "#";
		}

		// ACTION_CALL places the call directly instead of opening the dialer.
		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.fromParts("tel", phoneNumber, null));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.fallbackCallNow, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(callIntent);
				exitActivity(true);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exitActivity(true);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Dismissing the dialog by Back exits and cancels the call, just as both buttons do.
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				exitActivity(true);
			}
		})
		.setIcon(R.drawable.ic_action_warning)
		.setTitle(getString(R.string.fallbackTitle))
		.setMessage(getString(DeviceInformationUtil.isOnline(this)
				? R.string.fallbackMessage : R.string.fallbackMessageNoData, 
				PhoneNumberUtils.formatNumber(accessNumber), accessCode));
		alertDialog = builder.create();
		// The message view can be looked up and centered only after show, which creates it.
		if(alertDialog != null && !alertDialog.isShowing() && !isFinishing()) {
			alertDialog.show();
			((TextView)alertDialog.findViewById(android.R.id.message))
			.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Builds the notification once and reuses it. Later calls only change its text. Its content
	 * intent reopens this activity with the resume action, the saved call fields and its parent
	 * back stack.
	 */
	private void showNotification(String notificationMessage) {
		if(mBuilder == null) {
			mBuilder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_icon_notification)
			.setContentTitle(getString(R.string.dialing_your_phone))
			.setContentText(notificationMessage)
			.setOngoing(true)
			.setAutoCancel(true);
			Intent resultIntent = new Intent(this, DialingActivity.class);
			Bundle b = new Bundle();
			saveState(b);
			resultIntent.putExtras(b);
			resultIntent.setAction("com.ixdero.dial.resume");  
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(this);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		mBuilder.setContentText(notificationMessage);

		// The audio session id identifies the notification so it can be updated later on.
		log.debug("Notifying with id: " + callState.getAudioSessionId());
		try {
			// A session id that is not numeric cannot serve as an id, so all of this app's
			// notifications are cleared instead.
			mNotificationManager.notify(Integer.parseInt(callState.getAudioSessionId()), mBuilder.getNotification());
		} catch (NumberFormatException nfe) {
			log.debug("Could not parse id: " + callState.getAudioSessionId(), nfe);
			mNotificationManager.cancelAll();
		}
	}

	private void cancelNotification() {
		try {
			// Uses the same parsed id as showNotification so the matching notification is removed.
			mNotificationManager.cancel(Integer.parseInt(callState.getAudioSessionId()));
		} catch (NumberFormatException nfe) {
			log.error("Could not parse id: " + callState.getAudioSessionId(), nfe);
			AppTracker.trackException(this, nfe, false);
			mNotificationManager.cancelAll();
		}
	}

	/**
	 * Besides the message, this sets progress and timesStateHasBeenShown as side effects. A call
	 * that is canceling while still running shows the canceling text whatever its state.
	 */
	public String getStatusMessage(DialOutState dialState) {
		String stateString = null;
		log.debug("State string has been shown " + timesStateHasBeenShown + " times. State is: " + dialState);
		if(callState.isCanceling() && callState.isRunning()) {			
			stateString = getResources().getString(R.string.dialoutstate_CANCELING);
		} else {
			switch(dialState) {
			case READY:
				// Counter 0 becomes 1, which gives READY and step 2. A second READY in a row makes
				// it 2, which gives READY_1 and step 1.
				timesStateHasBeenShown++;
				if(timesStateHasBeenShown > 1) {
					stateString = getResources().getString(R.string.dialoutstate_READY_1);
					progress = 1;
				} else {
					stateString = getResources().getString(R.string.dialoutstate_READY);
					progress = 2;
				}
						break;
			case AUTHENTICATING:
				progress = 3;
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_AUTHENTICATING);
				break;
			case DIALING:
				// The counter is shared with READY. From 0, DIALING shows step 4, then 5, then 6
				// for every later repeat. After a single READY, a DIALING starts straight at count
				// 2, which gives step 5.
				timesStateHasBeenShown++;
				switch(timesStateHasBeenShown) {
				case 1:
					progress = 4;
					stateString = getResources().getString(R.string.dialoutstate_DIALING);
					break;
				case 2:
					progress = 5;
					stateString = getResources().getString(R.string.dialoutstate_DIALING_1);
					break;
				default:
					progress = 6;
					stateString = getResources().getString(R.string.dialoutstate_DIALING_2);
				}
				break;
			case IN_MENU:	
				progress = 7;
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_IN_MENU);
				break;
			case CONNECTED:	
				progress = 8;
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_CONNECTED);
				break;
			case WAITING:	
				progress = 6;
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_WAITING);
				break;
			case HUNGUP:	
				// This and the other end states leave progress at its last step.
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_HUNGUP);
				break;
			case INVALID_LOGIN:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_INVALID_LOGIN);
				break;
			case INTL_DIALOUT_OFF:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_INTL_DIALOUT_OFF);
				break;
			case TIMED_OUT:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_TIMED_OUT);
				break;
			case LOCKED_CONF:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_LOCKED_CONF);
				break;
			case FAILED:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_FAILED);
				break;
			case BRIDGE_FAILED:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_BRIDGE_FAILED);
				break;
			case ALREADY_IN:	
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_ALREADY_IN);
				break;	
			case CANCELED:
				timesStateHasBeenShown = 0;
				stateString = getResources().getString(R.string.dialoutstate_CANCELED);
				break;
			default:
				// An unlisted state throws, and the exception ends the update call.
				throw new RuntimeException("Invalid state passed: " + dialState);
			}
		}

		return stateString;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mBound) {
			// Only the binding is dropped here. The observer stays on the call, so updates still
			// arrive after the screen is hidden.
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	protected void saveState(Bundle savedInstanceState) {
		savedInstanceState.putString("accessNumber", accessNumber);
		savedInstanceState.putString("accessCode", accessCode);
		savedInstanceState.putString("passCode", passCode);
		// The key "defaultLocation" holds the location name here, and restoreState reads it back.
		// loadNameAndNumber reads an int under the same key, but only from launch intents.
		savedInstanceState.putString("defaultLocation", locationName);
	}

	protected void restoreState(Bundle savedInstanceState) {
		accessNumber = savedInstanceState.getString("accessNumber");
		accessCode = savedInstanceState.getString("accessCode");
		passCode = savedInstanceState.getString("passCode");
		locationName = savedInstanceState.getString("defaultLocation");
	}
}
