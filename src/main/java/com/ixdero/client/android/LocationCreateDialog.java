/*
 * Shows a dialog for adding a saved phone location with a name and a number. The save button is
 * rewired after the dialog shows, so invalid input marks the fields with errors and keeps the
 * dialog open. Valid input is written through the ORMLite DAO, the location adapter is
 * invalidated, and the listener is told. The database helper is taken in onCreateDialog and
 * released in onDismiss.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdero.client.android.calendar.LocationAdapter;
import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.FormValidator;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

public class LocationCreateDialog extends DialogFragment {
	/**
	 * Must be set before a save succeeds, because it is called without a null check.
	 */
	private CreateLocationListener listener;
	/**
	 * Held from onCreateDialog until onDismiss, and used by validate to read existing locations.
	 */
	private DatabaseHelper dbHelper;

	public interface CreateLocationListener {
		void onLocationCreated();
	}

	public void setListener(CreateLocationListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the custom layout for the dialog and the two text fields.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_create_location, null);
		final EditText nameField = (EditText) view.findViewById(R.id.locationName);
		final EditText phoneField = (EditText) view.findViewById(R.id.locationNumber);

		// Preload the database and get the appropriate DAO
		dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		final RuntimeExceptionDao<LocationsDao, String> locationsDao = dbHelper.getLocationsDao();

		// Create the location and handle events here.
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.audiocontrols_create_title)
				.setView(view)
				.setPositiveButton(R.string.audiocontrols_location_save, null)
				.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();

		// Override the positive button to prevent closing on validation error
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The dialog's buttons exist only once it is shown, so the click handler is
				// replaced here.
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String locationName = nameField.getText().toString();
						String locationNumber = phoneField.getText().toString();

						// If validation passes, create location
						if(validate(nameField, phoneField)) {
							LocationsDao newLocation = new LocationsDao(
									locationName, locationNumber);
							locationsDao.create(newLocation);
							// Invalidated so lists built from the adapter reload and include the
							// new location.
							LocationAdapter.invalidateLocationAdapter();
							dialog.dismiss();
							listener.onLocationCreated();
						}
					}
				});
			}
		});
		return dialog;
	}

	/** Balances getHelper() in onCreateDialog(), saved or cancelled. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Checks both fields before returning, so both can show errors at once. Names are compared
	 * with all stored locations to catch duplicates. MISSING gives the "required" text, and any
	 * other result that is not OK gives the invalid or duplicate text.
	 */
	private boolean validate(EditText locationNameView, EditText locationNumberView) {
		String locationName = locationNameView.getText().toString();
		String locationNumber = locationNumberView.getText().toString();
		List<LocationsDao> existingLocations = LocationsDao.getLocations(dbHelper);
		List<String> locationNames = new ArrayList<String>();
		for(LocationsDao ld : existingLocations) {
			locationNames.add(ld.getLocation());
		}
		FormValidator.ValidationResult phoneValid = FormValidator.validatePhoneNumber(locationNumber);
		FormValidator.ValidationResult nameValid = FormValidator.validatePhoneLocation(locationName, locationNames);
		if(phoneValid != FormValidator.ValidationResult.OK) {
			locationNumberView.setError(locationNumberView.getContext().getString(
					phoneValid == FormValidator.ValidationResult.MISSING ?
							R.string.required : R.string.invalidPhone));
		}
		if(nameValid != FormValidator.ValidationResult.OK) {
			locationNameView.setError(locationNameView.getContext().getString(
					nameValid == FormValidator.ValidationResult.MISSING ?
							R.string.required : R.string.invalidDuplicateLocation));
		}

		return phoneValid == FormValidator.ValidationResult.OK && nameValid == FormValidator.ValidationResult.OK;
	}
}
