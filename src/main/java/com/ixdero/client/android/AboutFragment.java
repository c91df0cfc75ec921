/*
 * Shows the app's about screen. onCreateView inflates the layout, makes the website link clickable
 * and fills in the installed version. onCreateOptionsMenu makes this fragment the click listener
 * for two menu entries. onMenuItemClick then either starts a multi-attachment send intent carrying
 * the readable log files and copies the logs to external storage, or swaps in the open-source
 * fragment. versionName is shared state: it is set while the view is created and read later into
 * the support message body.
 */
package com.ixdero.client.android;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.AnimatorFragment;
import com.ixdero.client.android.util.logging.LogbackConfiguration;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutFragment extends AnimatorFragment implements MenuItem.OnMenuItemClickListener {

    Logger log = LoggerFactory.getLogger(AboutFragment.class);
    /**
     * Holds the version shown on screen. It is replaced first by the localized unknown string and
     * then by the package version, and read again when the log report is composed.
     */
    String versionName = "Unknown";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about, container, false);
        final Context context = view.getContext();
        TextView link = (TextView) view.findViewById(R.id.aboutWebsite);
        link.setMovementMethod(LinkMovementMethod.getInstance());

        // The fallback is set first, so if the package lookup throws, the label still reads
        // "Version: " followed by the localized unknown text.
        versionName = context.getString(R.string.unknown);
        TextView versionView = (TextView) view.findViewById(R.id.version);
        try {
            versionName = context.getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            log.error("Unable to load version", nnfe);
        }
        versionView.setText(context.getString(R.string.version)+ ": " + versionName);
        // Requests options-menu callbacks, so onCreateOptionsMenu runs and the two listeners get
        // attached.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_menu, menu);

        // Both items route to this fragment's onMenuItemClick, which tells them apart only by id:
        // send_logs versus anything else.
        MenuItem openSource = menu.findItem(R.id.open_source_button);
        openSource.setOnMenuItemClickListener(this);

        MenuItem sendLogs = menu.findItem(R.id.send_logs);
        sendLogs.setOnMenuItemClickListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (R.id.send_logs == menuItem.getItemId())
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.aboutSupportEmail)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Help! I've encountered a nasty bug on Android");

            CharSequence extraText = "Please describe your problem here:\n\n\nAndroid version: " + versionName;

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

            // Only files that exist and are readable are attached; if none qualify, the stream
            // extra is an empty list.
            final ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file : LogbackConfiguration.getLogs()) {
                if (file.exists() && file.canRead()) {
                    uris.add(Uri.fromFile(file));
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(emailIntent);

            LogbackConfiguration.copyLogsToExternal();
        }
        else {
            // Go to the open source libraries fragment
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.right_to_left, android.R.animator.fade_out);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state, though the change can then be lost when the activity is restored.
            fragmentTransaction.replace(R.id.content_frame, new OpenSourceFragment()).commitAllowingStateLoss();
        }
        // Returning false leaves the click unconsumed, so the host's normal menu handling can
        // still receive it.
        return false;
    }
}
