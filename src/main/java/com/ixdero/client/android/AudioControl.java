package com.ixdero.client.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AppTracker;
import com.ixdero.client.android.util.ProfileHelper;
import com.ixdero.client.android.webmeeting.LobbyActivity;
import com.ixdero.client.audiows.AudioDialOutService;
import com.ixdero.client.audiows.CallState;
import com.ixdero.client.audiows.DialOutState;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.auth.InvalidCredentialsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class Handles the Entire AudioControl which includes
 * A.Status Bar displaying the current Audio Session Status
 * B.Menu Item / Icon
 * all the way from dialing, to waiting and connected and eventually finish the audio call
 *
 */
public class AudioControl implements LocationCreateDialog.CreateLocationListener,
        LocationDialog.LocationDialogListener,Observer{

    public ViewGroup view;
    MenuItem menuItem;

    static AudioControl instance = null;

    static Logger log = LoggerFactory.getLogger(AudioControl.class);

    TextView statusBar;

    private String accessNumber, accessCode;
    private boolean streamingAudio = false;

    CallState callState;

    private LinearLayout statusLayout;

    private Context context;

    private boolean useCustomColors = false;

    private final Drawable activeIcon;
    private final Drawable inactiveIcon;

    private final int activeColor;
    private final int inactiveColor;
    private final Map<Context, Integer> customStatusPlacement;

    private AudioDialOutService dialOutService;

    /**
     * Leaves the icons, colors and placement map null or zero. Methods that use them must not be
     * called on such an instance.
     */
    AudioControl(){
        activeIcon = null;
        inactiveIcon = null;
        activeColor = 0;
        inactiveColor = 0;
        customStatusPlacement = null;
    }

    /**
     * Private Constructor
     * This Class Uses Singleton Pattern
     *
     * @param context
     */
    private AudioControl(Context context){
        dialOutService = AudioDialOutService.getInstance();
        customStatusPlacement = new HashMap<>();
        setContext(context);
        // The active icon is always tinted red. The inactive color is used only when
        // useCustomColors is set.
        activeColor = context.getResources().getColor(android.R.color.holo_red_light);
        inactiveColor = context.getResources().getColor(R.color.branded_main_color);
        activeIcon = context.getResources().getDrawable(R.drawable.ac_active);
        inactiveIcon = context.getResources().getDrawable(R.drawable.ac_inactive);
    }

    /**
     * Since the instance is a singleton, this method will always return the
     * single instance of it. However, the contextual reference on that instance
     * will have been updated as new contexts are used.
     *
     * @param context The currently visible Activity.
     * @return The singleton instance
     */
    public static AudioControl getInstanceInContext(Context context, MenuItem menuItem){
        if (instance == null) {//Whenever called for the first time
            instance = new AudioControl(context);
        } else if (!context.equals(instance.context)) {//if context changes
            instance.setContext(context);
        }
        //for every Activity.onCreate() update in case icon changes in a different Activity
        instance.setMenuItem(menuItem);
        // Re-reads the call on every call, so a call started in another Activity is picked up and
        // observed here too.
        instance.updateAudioStatus();
        return instance;
    }

    private void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
        if (callState != null && callState.isRunning()) {
            setIcon(activeIcon);
        } else {
            setIcon(inactiveIcon);
        }
    }

    private void setIcon(Drawable icon) {
        // Depending on the activity, we might need to color the icon
        // differently.
        if (icon.equals(activeIcon)) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
        } else if (icon.equals(inactiveIcon)) {
            if (useCustomColors) {
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                icon.clearColorFilter();
            }
        }
        menuItem.setIcon(icon);
        // Visibility is re-applied on every icon change, so the item stays hidden without both
        // access number and code.
        menuItem.setVisible(hasConferenceInformation());
    }

    /**
     * Set a custom context Update audio control context
     *
     * @param context
     */
    private void setContext(Context context){
        // The inactive icon takes the brand color only when hosted by LobbyActivity.
        useCustomColors = context instanceof LobbyActivity;

        if (menuItem != null) {
            // Re-applies the current icon so its tint follows the new useCustomColors value. It
            // runs before this.context is replaced.
            setIcon(menuItem.getIcon());
        }
        // The context must be an Activity; any other Context type throws ClassCastException here.
        Activity activity = (Activity) context;
        view = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        LayoutInflater li = LayoutInflater.from(context);
        // A new status bar is inflated for each context. It is not attached until displayStatusBar
        // adds it to that window's content view.
        statusLayout = (LinearLayout) li.inflate(R.layout.status_bar, null);
        statusBar = (TextView) statusLayout.findViewById(R.id.status_bar_textview);
        this.context = context;
    }

    /**
     * Allow the setting of a custom layout for status bar if the context
     * is in an activity.
     *
     * @param activity
     * @param yPos
     */
    public void setCustomPlacementForView(Context activity, int yPos) {
        customStatusPlacement.put(activity, yPos);
    }

    /**
     * Parameter set to decide how the dial out number should be treated
     *  true == streaming by default
     *  false == dial out by default
     *
     * @param isStreaming
     */
    public void setStreamingAudio(boolean isStreaming) {
        streamingAudio = isStreaming;
    }

    public void detach(Context context) {
        log.debug("detach");

        customStatusPlacement.remove(context);

        // Reference comparison: only the current context is cleared. Detaching an older activity
        // after a newer one attached leaves the newer one's state intact.
        if (this.context == context) {
            log.debug("Removing the context from audio controls.");
            this.context = null;
            accessNumber = null;
            accessCode = null;
        }
    }

    /**
     * Determines whether the user has an active audio call and, if so, shows
     * its status bar and observes the call.
     */
    private void updateAudioStatus() {
        callState = dialOutService.getCall();

        if ( callState != null && callState.isRunning() ) {
            final DatabaseHelper helper = new DatabaseHelper(context);
            // getLocation may return null. A call to an unknown number is still observed but shows
            // no status bar.
            final Optional<LocationsDao> optionalLocation = Optional.fromNullable(LocationsDao.getLocation(helper, callState.number));
            if (optionalLocation.isPresent() ) {
                displayStatusBar(optionalLocation.get());
            }
            // Observable ignores an observer that is already registered, so repeated status
            // updates do not duplicate callbacks.
            callState.addObserver(this);
        }
    }

    /**
     * Either displays the location input dialog or prompts the user to cancel their existing pending
     * dial out.
     */
    public void performClick() {
        // In streaming mode only an informational dialog is shown; no call is placed or cancelled.
        if (streamingAudio) {
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.stream_to_device)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        } else if (callState != null && callState.isRunning() && !callState.isCanceling() && !callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
            callState.cancelCall();
            AppTracker.sendEvent(context, "Action", "AudioControl", "CancelDialout");
            // The canceling text stays until an observer update dismisses the bar.
            statusBar.setText(R.string.audiocontrols_canceling);
        } else if (callState == null || ! callState.isRunning() || callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
            LocationDialog locationDialog = new LocationDialog();
            locationDialog.setDialogListener(this);
            locationDialog.show(((Activity) context).getFragmentManager(), "AudioControl");
        }
    }

    /**
     * Stores the conference access number and code. The menu item is only
     * visible when both are set.
     *
     * @param accessNumber
     * @param accessCode
     */
    public void setConferenceInformation(String accessNumber, String accessCode) {
        if (menuItem != null) {
            menuItem.setVisible(accessNumber != null && accessCode != null);
        }
        this.accessNumber = accessNumber;
        this.accessCode = accessCode;
    }

    public boolean hasConferenceInformation() {
        return accessNumber != null && accessCode != null;
    }

    @Override
    public void onLocationSelected(DialogFragment dialog, LocationsDao location) {
        // Same guard as performClick: a selection made while a call is active and not in IN_MENU
        // is ignored.
        if (callState == null || !callState.isRunning() || callState.getAudioSessionState().equals(DialOutState.IN_MENU)) {
            if ( callState != null ) {
                // The old call is marked stopped and unobserved, so its later updates cannot
                // dismiss the new call's status bar.
                callState.setRunning(false);
                callState.deleteObserver(this);
            }
            String name = ProfileHelper.getName(context);
            if (Strings.isNullOrEmpty(name)) {
                // The caller name falls back to the location's phone number when no profile name
                // is set.
                name = location.getPhone();
            }
            try {
                callState = dialOutService.newCall(context, accessNumber, accessCode, null, name, location.getPhone());
                callState.addObserver(this);
                displayStatusBar(location);
                AppTracker.sendEvent(context, "Action", "AudioControl", "Dialout");
            } catch (InvalidCredentialsException e) {
                log.error("Invalid credentials attempting dial out. AN:" + accessNumber, e);
                dismissStatusBar();
            }
        }
    }

    @Override
    public void onCreateNewLocationSelected(DialogFragment dialogFragment) {
        LocationCreateDialog createDialog = new LocationCreateDialog();
        createDialog.setListener(this);
        createDialog.show(((Activity)context).getFragmentManager(), "AudioControl");
    }

    @Override
    public void onLocationCreated() {
        // Runs the click logic again so the newly created location can be picked.
        performClick();
        AppTracker.sendEvent(context, "Action", "AudioControl", "AddLocation");
    }

    /**
     * update the UI status bar with the progress of the call
     *
     * @param observable
     * @param data
     */
    public void update(Observable observable, Object data) {
        if (observable instanceof CallState) {
            CallState call = (CallState) observable;
            log.debug("Callstate update: "+ call.toString() + " : " + call.getAudioSessionState().toString());

            switch (call.getAudioSessionState()) {
                case WAITING:
                    setStatusBarWaiting();
                    break;
                // CONNECTED has no break, so after bringing the app forward it also runs the
                // IN_MENU dismissal. Other states leave the bar unchanged.
                case CONNECTED:
                    bringActivityToFront();
                case IN_MENU:
                    dismissStatusBar();
                    break;
            }
            // A stopped call is unobserved and the bar dismissed, even if a case above already
            // dismissed it.
            if (!call.isRunning()) {
                call.deleteObserver(this);
                dismissStatusBar();
            }
        }
    }

    /**
     * Used to bring audio activity back to front after Audio call is connected
     */
    @TargetApi(21)
    private void bringActivityToFront(){
        if (context != null) {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            //if build version is below API 21
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before API 21, the first running task whose base activity name contains this
                // package name is moved to the front.
                List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

                for (int i = 0; i < recentTasks.size(); i++) {
                    if (recentTasks.get(i).baseActivity.toShortString().contains(context.getApplicationContext().getPackageName())) {
                        //bring to tasks back to front by ActivityManager.MOVE_TASK_WITH_HOME
                        activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME );
                        break;
                    }
                }
            } else {
                // From API 21, the last entry of getAppTasks is moved forward. An empty list
                // throws IndexOutOfBoundsException here.
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                ActivityManager.AppTask task = appTasks.get(appTasks.size()-1);
                activityManager.moveTaskToFront(task.getTaskInfo().id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    /**
     * Set the status bar visible with animation and display text of
     * audiocontrols_dialing, followed by the name of location
     *
     * @param location
     */
    void displayStatusBar(LocationsDao location) {
        if (context != null) {
            //At this point only the icon should turn red to know that call is requested
            setIcon(activeIcon);
            // For example, the dialing text, a space, then the location name.
            statusBar.setText(context.getResources().getString(R.string.audiocontrols_dialing)+" " + location.getLocation());
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.top_down);
            // Uses the Y offset registered for this context through setCustomPlacementForView,
            // otherwise the top of the content view.
            if (customStatusPlacement.get(context) != null) {
                statusBar.setY(customStatusPlacement.get(context));
            } else {
                statusBar.setY(0);
            }
            statusBar.startAnimation(anim1);
            // A bar already shown in this context, e.g. when the menu is rebuilt, is not added again.
            if (statusLayout.getParent() == null) {
                view.addView(statusLayout);
            }
        }
    }

    /**
     * Animate the AudioControl Status Bar away and reset the icon
     * so Activity can have a full View
     */
    void dismissStatusBar() {

        if (context != null) {
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.up_top);
            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    //Get the parent view.
                    ViewGroup vw = (ViewGroup) statusLayout.getParent();

                    // Remove the child from its parent, if it was ever shown.
                    if (vw != null) {
                        vw.removeView(statusLayout);
                    }

                    setIcon(inactiveIcon);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            statusBar.startAnimation(anim1);
        }
    }

    /**
     * Put the waiting state text onto the statusBar
     */
    void setStatusBarWaiting() {
        if (context != null) {
            statusBar.setText(context.getText(R.string.dialoutstate_WAITING));
        }
    }
}
