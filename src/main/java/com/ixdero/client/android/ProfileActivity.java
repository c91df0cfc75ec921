/*
 * An abstract activity that edits the user's profile: name, access number, access code, pass code,
 * core server, network preference, and a list of phone locations kept in an ORMLite database.
 * onCreate loads everything from ProfileHelper and the database into views, and each location row
 * keeps its LocationsDao as the view tag. Removed rows that already have an id wait in
 * deletedLocations until save() deletes them and then creates or updates the remaining rows.
 * Subclasses can supply another layout through getProfileViewToUse, and AsyncResponse's showDialog
 * and dismissDialog drive a progress dialog the user cannot cancel.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.google.common.base.Strings;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public abstract class ProfileActivity extends Activity implements AsyncResponse {
	protected EditText name;
	protected ViewGroup phoneLocations;
	protected EditText accessNumber;
	protected EditText accessCode;
	protected EditText passCode;
	protected ViewGroup mProfile;
	private TextView coreServer;
	private ProgressDialog validateDialog;
	private Switch useRaw;
    private AlertDialog.Builder alertDialogBuilder;
    private LinearLayout debugLayout;

    /**
     * Holds only rows that already have an id; rows added and removed before saving are never
     * queued.
     */
    private List<LocationsDao> deletedLocations = new LinkedList<LocationsDao>();

    /**
     * The strict flag is passed through to FormValidator along with all five fields.
     */
    protected boolean validate(boolean strict) {
		return FormValidator.validate(name, phoneLocations, accessNumber, accessCode, passCode, strict);
	}

    protected void save() {

		ProfileHelper.setName(getApplicationContext(), name.getText().toString());
		ProfileHelper.setAccessNumber(getApplicationContext(), accessNumber.getText().toString());
		ProfileHelper.setAccessCode(getApplicationContext(), accessCode.getText().toString());
		ProfileHelper.setPassCode(getApplicationContext(), passCode.getText().toString());

		// When the access number, access code and pass code are all empty, the saved set of all
		// access numbers is reset to an empty set.
		if (Strings.isNullOrEmpty(accessNumber.getText().toString())
				&& Strings.isNullOrEmpty(accessCode.getText().toString())
				&& Strings.isNullOrEmpty(passCode.getText().toString()))
			ProfileHelper.setAllAccessNumbers(getApplicationContext(), new HashSet<String>());

		ProfileHelper.setCoreServer(getApplicationContext(), coreServer.getText().toString());

		RuntimeExceptionDao<LocationsDao, String> locationsDao = mDb.getLocationsDao();
        // Deletions run first, and then every remaining row is written.
        locationsDao.delete(deletedLocations);
        for (int i = 0; i < phoneLocations.getChildCount(); i++) {
            View item = phoneLocations.getChildAt(i);
            EditText phone = (EditText) item.findViewById(R.id.locationPhoneNumber);
            EditText locationName = (EditText) item.findViewById(R.id.locationPhoneLocation);
            // Rows with an empty phone or name are skipped: a new row is not created, and an
            // existing row keeps its stored values.
            if (Strings.isNullOrEmpty(phone.getText().toString()) || Strings.isNullOrEmpty(locationName.getText().toString()))
                continue;

            // The tag is the LocationsDao attached in addLocation(LocationsDao).
            LocationsDao location = (LocationsDao) item.getTag();
            location.setPhone(phone.getText().toString());
            location.setName(locationName.getText().toString());
            // A null id marks a row never stored, so it is created; otherwise the existing row is
            // updated.
            if (location.getId() == null)
                locationsDao.create(location);
            else
                locationsDao.update(location);
        }

        setResult(RESULT_OK);
		// Invalidating the adapter makes location lists reload the saved rows.
		LocationAdapter.invalidateLocationAdapter();
	}

	/**
	 * Obtained in onCreate and released in onDestroy; OpenHelperManager counts these getHelper and
	 * releaseHelper calls in pairs.
	 */
	private DatabaseHelper mDb;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = OpenHelperManager.getHelper(this, DatabaseHelper.class);

		// Any layout returned here must contain every view id looked up below.
		setContentView(getProfileViewToUse());

		mProfile = (ViewGroup) findViewById(R.id.profile);

		getActionBar().setDisplayShowTitleEnabled(true);

		name = (EditText) findViewById(R.id.profileName);
		name.setText(ProfileHelper.getName(getApplicationContext()));

        phoneLocations = (ViewGroup) findViewById(R.id.location_list);

        List<LocationsDao> locations = LocationsDao.getLocations(mDb);
        for (LocationsDao location : locations)
            addLocation(location);
        findViewById(R.id.add_location).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addLocation();
            }
        });

		accessNumber = (EditText) findViewById(R.id.profileAccessNumber);
		accessNumber.setText(ProfileHelper.getAccessNumber(getApplicationContext()));

		accessCode = (EditText) findViewById(R.id.profileAccessCode);
		accessCode.setText(ProfileHelper.getAccessCode(getApplicationContext()));

		passCode = (EditText) findViewById(R.id.profilePassCode);
		passCode.setText(ProfileHelper.getPassCode(getApplicationContext()));

        debugLayout = (LinearLayout) findViewById(R.id.debugSettings);
        // Debuggable builds show the debug settings immediately.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debugLayout.setVisibility(View.VISIBLE);
        }
        TextView meetingInfoHeader = (TextView) findViewById(R.id.meeting_info_header);
        // Each ACTION_DOWN on the header raises tapCount, and from the seventh press on the debug
        // settings become visible. The count is never reset, and returning false leaves the touch
        // unconsumed.
        meetingInfoHeader.setOnTouchListener(new View.OnTouchListener() {
            public int tapCount = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tapCount++;
                }
                if (tapCount > 6) {
                    debugLayout.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

		coreServer = (TextView) findViewById(R.id.profileCoreServer);
		coreServer.setText(ProfileHelper.getCoreServer(getApplicationContext()));

		useRaw = (Switch) findViewById(R.id.useRaw);
		// Network preference 1 means the switch is on; turning it off stores 2.
		useRaw.setChecked(ProfileHelper.getNetworkPreference(getApplicationContext()) == 1);

		useRaw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ProfileHelper.setNetworkPreference(getApplicationContext(),
						isChecked ? 1 : 2);

			}
		});

		// Only dismissDialog closes this dialog, because touches and the back key cannot cancel
		// it.
		validateDialog = new ProgressDialog(this);
		validateDialog.setCancelable(false);
		validateDialog.setCanceledOnTouchOutside(false);

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

        // The soft keyboard starts hidden even though the screen is full of text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // When the intent carries one of the two add-location actions, an empty row is added each
        // time the activity resumes.
        if (getIntent() != null && "com.ixdero.ACTION.PROFILE.ADD.LOCATION".equals(getIntent().getAction())
                || "com.ixdero.ACTION.PROFILE.ADD.LOCATION,START.CONFERENCE".equals(getIntent().getAction())) {
            addLocation();
        }
    }

    /**
     * Adds a blank, unsaved location row, focuses its name field and asks for the soft keyboard.
     */
    private void addLocation() {
        View focus = addLocation(new LocationsDao());
        focus.requestFocusFromTouch();

        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (lManager != null) {
            lManager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns the location-name view so the caller can focus it. The row's remove button drops the
     * view and queues the LocationsDao for deletion only if it has an id.
     */
    private View addLocation(final LocationsDao location) {
        final View inflate = LayoutInflater.from(this).inflate(R.layout.location_edit, phoneLocations, false);
        inflate.setTag(location);

        TextView locationView = (TextView) inflate.findViewById(R.id.locationPhoneLocation);
        locationView.setText(location.getLocation());

        TextView phoneView = (TextView) inflate.findViewById(R.id.locationPhoneNumber);
        phoneView.setText(location.getPhone());

        inflate.findViewById(R.id.locationRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLocations.removeView(inflate);
                if (location.getId() != null)
                    deletedLocations.add(location);
            }

        });

        phoneLocations.addView(inflate);
        return locationView;
    }
	@Override
	protected void onDestroy() {
		// Pairs with the getHelper call in onCreate.
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	protected int getProfileViewToUse() {
		return R.layout.profile_edit;
	}

	@Override
	public void onBackPressed() {
		// Leaving with back reports RESULT_CANCELED and plays the slide-out animation, without
		// saving anything.
		overridePendingTransition(R.anim.bottom_up, R.anim.to_top_right);
		setResult(RESULT_CANCELED);
        finish();
	}

	/**
	 * Posting to a view runs the result and finish on the UI thread, so this can be called from a
	 * background task.
	 */
	public void postFinish() {
		name.post(new Runnable() {

			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void showDialog(String message) {
		validateDialog.setMessage(message);
        validateDialog.show();
	}

	@Override
	public void dismissDialog() {
		// The guard avoids dismissing a dialog that is not showing.
		if (validateDialog.isShowing())
        validateDialog.dismiss();
	}

	public void showNetworkError() {
		showAlert(R.string.no_network, R.string.no_network_message);
	}

	public void showValidationError() {
		showAlert(R.string.validation_error_title, R.string.validation_error_meesage);
	}

	/**
	 * Each call builds a new dialog from the shared builder, which keeps the OK button set in
	 * onCreate.
	 */
	public void showAlert(int title, int message) {
		alertDialogBuilder.setIcon(R.drawable.ic_action_error).setTitle(title).setMessage(message).show();
	}

}
