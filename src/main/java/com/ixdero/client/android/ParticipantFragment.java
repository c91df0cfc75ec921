/*
 * A fragment that collects a meeting access number and access code and starts one of three join
 * paths: web plus a phone dial-out, web only, or phone only. onCreateView binds the views and
 * picks the first preference, which is forced to audio when the profile's audio-only setting is
 * on. onResume refills the fields from the launching intent or the "join" preferences. onClick
 * validates the form, may store the values, and dispatches on selectedMeetingPreference.
 * populateValues relies on onCreateView having already bound the text views and the location
 * spinner.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdero.client.android.calendar.LocationSpinner;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.DeviceInformationUtil;
import com.ixdero.client.android.util.FormValidator;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantFragment extends AnimatorFragment implements View.OnClickListener {

	/**
	 * One logger is shared by every instance of the fragment.
	 */
	static Logger log = LoggerFactory.getLogger(ParticipantFragment.class);

	protected TextView accessNumberView;
	protected TextView accessCodeView;

    private SharedPreferences storedPrefs;

	private String accessNumberText;
	private String accessCodeText;

	/**
	 * Set in the constructor from AudioDialOutService.getInstance(); only the web-and-audio path
	 * uses it, to request a dial-out.
	 */
	protected AudioDialOutService audioDialOutService = null;

    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Read from the intent in populateValues; it decides whether onClick stores the values and
     * which tracking label is sent.
     */
    private Constants.MeetingType meetingType;

    private LocationSpinner locationSpinner;

    /**
     * WEB hides the location picker and never needs a location; WEB_AUDIO and AUDIO both need a
     * stored location with a phone.
     */
    protected enum MeetingPreference {
        WEB_AUDIO,
        WEB,
        AUDIO
    }

    private final MeetingPreference DEFAULT_MEETING_PREFERENCE = MeetingPreference.WEB_AUDIO;

    /**
     * Written only by setSelectedMeetingPreference and read by onClick to choose the join path.
     */
    protected MeetingPreference selectedMeetingPreference;
    private Button webAndAudio;
    private Button webOnly;
    private Button audioOnly;

    /**
     * Hidden when the profile's audio-only setting is on, so the user cannot leave AUDIO.
     */
    View segmentedButtons;

    public ParticipantFragment() {
		audioDialOutService = AudioDialOutService.getInstance();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "join" file is written only in onClick for ONDEMAND meetings, and populateValues
		// reads it as a fallback.
		storedPrefs = getActivity().getSharedPreferences("join", Context.MODE_PRIVATE);

        // This builder is shared; showNoLocationDialog later sets its own neutral button, which
        // replaces the OK button set here.
        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
	}

	/**
	 * Intent extras take priority over stored preferences. For example, with no "accessNumber"
	 * extra and a stored "123", the field shows "123"; with neither, it shows an empty string.
	 */
	protected void populateValues() {
		Intent intent = getActivity().getIntent();
		String an = intent.getStringExtra("accessNumber");
		if (an == null) {
			an = storedPrefs.getString("accessNumber", "");
		}
		accessNumberText = an;

		String ac = intent.getStringExtra("accessCode");
		if (ac == null) {
			ac = storedPrefs.getString("accessCode", "");
		}
		accessCodeText = ac;

		// Removing the extras makes the launch values apply only once; later resumes on the same
		// intent fall back to the stored preferences.
		intent.removeExtra("accessNumber");
		intent.removeExtra("accessCode");

        // The extra is used as an ordinal into MeetingType, so it must be within range; when the
        // key is missing, getIntExtra returns 0, the first constant.
        meetingType = Constants.MeetingType.values()[intent.getIntExtra("meetingtypekey", 0)];

        // After removal, any later resume reads 0 again, so meetingType becomes the first
        // constant.
        intent.removeExtra("meetingtypekey");

		accessNumberView.setText(accessNumberText);
		accessCodeView.setText(accessCodeText);
        configureLocationPickViews();

		log.debug("Populating with:  accessNumber: " + accessNumberText + " accessCode: " + accessCodeText);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears errors left from an earlier failed validation before the fields are refilled.
		accessNumberView.setError(null);
		accessCodeView.setError(null);

		populateValues();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		final View view = inflater.inflate(R.layout.join, container, false);

		accessNumberView = (TextView) view.findViewById(R.id.profileAccessNumber);
		accessCodeView = (TextView) view.findViewById(R.id.profileAccessCode);
        locationSpinner = (LocationSpinner) view.findViewById(R.id.location_spinner);

		Button joinBtn = (Button) view.findViewById(R.id.buttonJoin);
		joinBtn.setOnClickListener(this);

        webAndAudio = (Button) view.findViewById(R.id.webandaudiobtn);
        webAndAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer view is captured so setSelectedMeetingPreference can find the
                // location_pick layout inside this inflated tree.
                setSelectedMeetingPreference(MeetingPreference.WEB_AUDIO, view);
            }
        });

        webOnly = (Button) view.findViewById(R.id.webonlybtn);
        webOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedMeetingPreference(MeetingPreference.WEB, view);
            }
        });

        audioOnly = (Button) view.findViewById(R.id.audioonlybtn);
        audioOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedMeetingPreference(MeetingPreference.AUDIO, view);
            }
        });

        segmentedButtons = view.findViewById(R.id.segmentedJoinButton);
        // When the audio-only setting is on, the chooser is hidden and AUDIO is selected;
        // otherwise WEB_AUDIO is the default.
        if (ProfileHelper.getAudioOnlySettings(getActivity())) {
            segmentedButtons.setVisibility(View.GONE);
            setSelectedMeetingPreference(MeetingPreference.AUDIO, view);
        } else {
            setSelectedMeetingPreference(DEFAULT_MEETING_PREFERENCE, view);
        }

        configureLocationPickViews();

		return view;
	}

    /**
     * The three buttons are restyled so that only the selected one gets the branded background,
     * white text and a check icon. Passing 0 as a drawable id removes the icon from the others.
     */
    private void  setSelectedMeetingPreference(MeetingPreference meetingPreference, View view ) {

        selectedMeetingPreference = meetingPreference;

        int normalColor = getResources().getColor(R.color.button_unselected);
        int selectedColor = getResources().getColor(R.color.branded_main_color);
        int selectedTextColor = getResources().getColor(android.R.color.white);
        int normalTextColor = getResources().getColor(R.color.button_text);

        webAndAudio.setBackgroundColor(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? selectedColor : normalColor);
        webAndAudio.setTextColor(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? selectedTextColor : normalTextColor);
        webAndAudio.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.WEB_AUDIO ? R.drawable.icon_check : 0, 0, 0, 0);


        webOnly.setBackgroundColor(selectedMeetingPreference == MeetingPreference.WEB ? selectedColor : normalColor);
        webOnly.setTextColor(selectedMeetingPreference == MeetingPreference.WEB ? selectedTextColor : normalTextColor);
        webOnly.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.WEB ? R.drawable.icon_check : 0, 0, 0, 0);

        audioOnly.setBackgroundColor(selectedMeetingPreference == MeetingPreference.AUDIO ? selectedColor : normalColor);
        audioOnly.setTextColor(selectedMeetingPreference == MeetingPreference.AUDIO ? selectedTextColor : normalTextColor);
        audioOnly.setCompoundDrawablesWithIntrinsicBounds(selectedMeetingPreference == MeetingPreference.AUDIO ? R.drawable.icon_check : 0, 0, 0, 0);

        // Show/Hide Location Select

        LinearLayout locationSelection = (LinearLayout)view.findViewById(R.id.location_pick);
        // INVISIBLE, rather than GONE, keeps the picker's space so the layout does not shift when
        // switching to WEB.
        if(selectedMeetingPreference == MeetingPreference.WEB){
            locationSelection.setVisibility(View.INVISIBLE);
        } else {
            locationSelection.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A "defaultLocation" extra of -1 or none selects the spinner's default. The extra is not
     * removed, so every resume reselects it.
     */
    private void configureLocationPickViews(){
        Integer callLocationID = getActivity().getIntent().getIntExtra("defaultLocation", -1);

        if (callLocationID != -1) {
            locationSpinner.setSelectedLocationID(callLocationID);
        } else {
            locationSpinner.setDefaultSpinnerValue();
        }

    }

	/**
	 * The null arguments stand for the name, locations and pass-code fields that this screen does
	 * not have; strict mode is passed as true.
	 */
	private boolean validate() {

		return FormValidator.validate(null, null, accessNumberView, accessCodeView, null, true);

	}

	@Override
	public void onClick(View v) {
		// When validation fails, the click does nothing further here.
		if (validate()) {
			String name = ProfileHelper.getName(getActivity());
			String accessNumber = accessNumberView.getText().toString();
			String accessCode = accessCodeView.getText().toString();

			// Only ONDEMAND meetings persist the values, so only they are offered again through
			// the fallback in populateValues.
			if (meetingType == Constants.MeetingType.ONDEMAND) {
				SharedPreferences.Editor editStoredPrefs = storedPrefs.edit();

				editStoredPrefs.putString("accessNumber", accessNumber);
				editStoredPrefs.putString("accessCode", accessCode);
				editStoredPrefs.apply();
			}

            // A null location sends WEB_AUDIO and AUDIO to the no-location dialog, while WEB
            // ignores the location entirely.
            Integer callLocationID = locationSpinner.getSelectedLocationID();
            LocationsDao location = ProfileHelper.getLocation(getActivity(), callLocationID);


            switch (selectedMeetingPreference){
                case WEB_AUDIO:
                    // Tracking is sent before the location check, so the event is recorded even
                    // when the dialog appears instead of a join.
                    sendTrackingForMeetingPreference(MeetingPreference.WEB_AUDIO);
                    if(location == null){
                        showNoLocationDialog();
                    } else {
                        try {
                            // The dial-out is requested before the lobby opens. If it throws
                            // InvalidCredentialsException, the lobby is not opened and the user
                            // is told.
                            audioDialOutService.newCall(getActivity().getApplicationContext(), accessNumber, accessCode, null, name, location.getPhone());

                            joinWebMeeting(accessNumber, accessCode);
                        } catch (InvalidCredentialsException e) {
                            log.error("Invalid credentials", e);
                            Toast.makeText(getActivity(), R.string.dialoutstate_INVALID_LOGIN, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case WEB:
                    sendTrackingForMeetingPreference(MeetingPreference.WEB);
                    joinWebMeeting(accessNumber, accessCode);
                    break;

                case AUDIO:
                    sendTrackingForMeetingPreference(MeetingPreference.AUDIO);
                    if(location == null){
                        showNoLocationDialog();
                    } else {
                        // Only the audio-only path checks connectivity; without a network it shows
                        // a toast and starts nothing.
                        if (DeviceInformationUtil.isOnline(getActivity())) {
                            // DialingActivity receives the name, location id, number and code in
                            // one Bundle, under the "com.ixdero.dial.part" action.
                            Intent intent = new Intent(getView().getContext(), DialingActivity.class);
                            intent.setAction("com.ixdero.dial.part");
                            Bundle b = new Bundle();
                            b.putString("name", name);
                            b.putInt("defaultLocation", callLocationID);
                            b.putString("accessNumber", accessNumber);
                            b.putString("accessCode", accessCode);
                            intent.putExtras(b);
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity().getBaseContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

            }


		}
	}

    /**
     * Reuses the shared builder. The neutral button opens MainActivity with the add-location
     * action, and cancel just closes the dialog.
     */
    private void showNoLocationDialog(){

        alertDialogBuilder
                .setIcon(R.drawable.ic_action_error)
                .setTitle(getString(R.string.no_phone_error_title))
                .setMessage(getString(R.string.no_phone_error_message))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.add_phone_location, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        Intent editProfile = new Intent(getActivity(),
                                MainActivity.class);
                        editProfile.setAction("com.ixdero.ACTION.NAV.ADD.LOCATION");
                        startActivity(editProfile);

                    }
                }).show();
    }

	/**
	 * getView() must be non-null, so this works only while the fragment's view exists;
	 * LobbyActivity gets the number and code as extras.
	 */
	private void joinWebMeeting(String accessNumber, String accessCode) {
		Intent intent = new Intent(getView().getContext(), LobbyActivity.class);
		intent.putExtra("accessNumber", accessNumber);
		intent.putExtra("accessCode", accessCode);
		getActivity().startActivity(intent);
	}

    /**
     * The label joins the preference with whether the meeting is ONDEMAND. For example, AUDIO with
     * a non-ONDEMAND type gives "Meetings-Audio", and WEB with ONDEMAND gives "OnDemand-Web".
     */
    private void sendTrackingForMeetingPreference(MeetingPreference preference){
        String eventLabel = null;

        switch (preference){
            case WEB_AUDIO:
                if (meetingType == Constants.MeetingType.ONDEMAND) {
                    eventLabel = "OnDemand-Web&Audio";
                } else {
                    eventLabel = "Meetings-Web&Audio";
                }
                break;
            case WEB:
                if (meetingType == Constants.MeetingType.ONDEMAND) {
                    eventLabel = "OnDemand-Web";
                } else {
                    eventLabel = "Meetings-Web";
                }
                break;
            case AUDIO:
                if (meetingType == Constants.MeetingType.ONDEMAND) {
                    eventLabel = "OnDemand-Audio";
                } else {
                    eventLabel = "Meetings-Audio";
                }
                break;
        }

        AppTracker.sendEvent(getActivity(), "Action", "Join", eventLabel);
    }
}
