/*
 * Validates form fields and puts error text directly on the failing TextViews. validate drives the
 * checks for a whole form, calling validatePhoneNumber and validatePhoneLocation for each location
 * row. errorFor maps each result to an error string, and check applies or clears that error and
 * reports success. validateChair checks plain strings and touches no views.
 */
package com.ixdero.client.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the profile, join and location forms, and the inputs of a hosted call.
 */
public class FormValidator {

	/** Region used to read numbers written without a country code. */
	private static final String DEFAULT_REGION = "US";

	public enum ValidationResult {
		OK,
		MISSING,
		INVALID
	}

	/** MISSING when blank, INVALID when libphonenumber does not find it a possible number. */
	public static ValidationResult validatePhoneNumber(String phone) {
		if (isBlank(phone)) {
			return ValidationResult.MISSING;
		}
		// Checks only that the length is plausible for the region, not that the number is
		// assigned; a number starting with + is read in its own country.
		return PhoneNumberUtil.getInstance().isPossibleNumber(phone, DEFAULT_REGION)
				? ValidationResult.OK : ValidationResult.INVALID;
	}

	/** MISSING when blank, INVALID when another location already has the name. */
	public static ValidationResult validatePhoneLocation(String name, List<String> existingNames) {
		if (isBlank(name)) {
			return ValidationResult.MISSING;
		}
		// Exact, case-sensitive match: "Office" and "office" both pass.
		return existingNames.contains(name) ? ValidationResult.INVALID : ValidationResult.OK;
	}

	/**
	 * Checks each view that is not null and puts the error text on each failing one (clearing it
	 * on the others). The name is required. A location row that has a phone or a name needs a
	 * valid phone and a name not used by an earlier row; blank rows are ignored. With strict, each
	 * given code field is required; without it the three codes may all be blank, but once one is
	 * filled in, all given ones are required.
	 *
	 * @return whether every check passed
	 */
	public static boolean validate(TextView name, ViewGroup phoneLocations, TextView accessNumber,
			TextView accessCode, TextView passCode, boolean strict) {
		// &= instead of && so that every field is checked and gets or loses its error even after
		// an earlier failure.
		boolean valid = true;
		if (name != null) {
			valid &= check(name, isBlank(text(name)) ? R.string.required : 0);
		}
		if (phoneLocations != null) {
			// Holds only the names of earlier non-blank rows, so of two rows named "Home" only the
			// second is flagged.
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < phoneLocations.getChildCount(); i++) {
				View row = phoneLocations.getChildAt(i);
				TextView phoneView = (TextView) row.findViewById(R.id.locationPhoneNumber);
				TextView nameView = (TextView) row.findViewById(R.id.locationPhoneLocation);
				String phone = text(phoneView);
				String locationName = text(nameView);
				if (isBlank(phone) && isBlank(locationName)) {
					continue;
				}
				ValidationResult phoneResult = validatePhoneNumber(phone);
				ValidationResult nameResult = validatePhoneLocation(locationName, names);
				valid &= check(phoneView, errorFor(phoneResult, R.string.invalidPhone));
				valid &= check(nameView, errorFor(nameResult, R.string.invalidDuplicateLocation));
				// Added even when invalid, so a third "Home" is flagged too.
				names.add(locationName);
			}
		}
		// A null view reads as blank. Example without strict: filling in only the pass code marks
		// the access number and access code as required.
		boolean codesRequired = strict || !isBlank(text(accessNumber)) || !isBlank(text(accessCode))
				|| !isBlank(text(passCode));
		for (TextView code : new TextView[] { accessNumber, accessCode, passCode }) {
			if (code != null) {
				valid &= check(code, codesRequired && isBlank(text(code)) ? R.string.required : 0);
			}
		}
		return valid;
	}

	/**
	 * Whether a hosted call can be dialed: the phone is valid and all three codes are given.
	 */
	public static boolean validateChair(String name, String phone, String accessNumber, String accessCode,
			String passCode) {
		// All three codes are required regardless of strictness, and the phone must be a possible
		// number.
		return validatePhoneNumber(phone) == ValidationResult.OK && !isBlank(accessNumber)
				&& !isBlank(accessCode) && !isBlank(passCode);
	}

	private static int errorFor(ValidationResult result, int invalidText) {
		switch (result) {
		case MISSING:
			return R.string.required;
		case INVALID:
			return invalidText;
		default:
			return 0;
		}
	}

	/** Sets the error text (0 clears it) and returns whether there was none. */
	private static boolean check(TextView view, int error) {
		// A null error clears the field's error indicator.
		view.setError(error == 0 ? null : view.getContext().getString(error));
		return error == 0;
	}

	private static String text(TextView view) {
		return view == null ? null : view.getText().toString();
	}

	private static boolean isBlank(String s) {
		// Whitespace-only counts as blank, as does null.
		return s == null || s.trim().isEmpty();
	}
}
