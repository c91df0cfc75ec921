/*
 * Builds a reusable yes/no alert. newInstance packs an optional title and a message into the
 * fragment arguments, and onAttach takes the host activity as the listener. onCreateDialog reads
 * the arguments back and routes each button to the matching listener callback, passing this
 * dialog. Create it through newInstance, since onCreateDialog reads arguments that only that
 * factory sets.
 */
package com.ixdero.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdero.client.android.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a general purpose confirmation dialog that mitigates the need to create custom AlertDialogs for
 * one-off simple prompts. Can be used for anything when you want to ask one yes or one no question.
 *
 */
public class ConfirmationDialog extends DialogFragment {
    static Logger log = LoggerFactory.getLogger(ConfirmationDialog.class);

    ConfirmationDialogListener mListener;

    /**
     * Implemented by the host activity. The affirmative button calls onDialogAffClick and the
     * negative one calls onDialogNegClick, each passing the dialog itself.
     */
    public interface ConfirmationDialogListener {
        public void onDialogAffClick(DialogFragment dialog);
        public void onDialogNegClick(DialogFragment dialog);
    }

    public static ConfirmationDialog newInstance(final String title, final String message) {
        final ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        final Bundle bundle = new Bundle();
        // A null or empty title is left out of the bundle. For example, newInstance("", "Delete?")
        // writes no TITLE key, so the dialog shows only the message.
        if ( title != null && !title.isEmpty() ) {
            bundle.putString("TITLE", title);
        }
        bundle.putString("MESSAGE", message);
        confirmationDialog.setArguments(bundle);
        return confirmationDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface is only logged, so attaching still succeeds
        // and mListener stays unset.
        try {
            mListener = (ConfirmationDialogListener) activity;
        }
        catch (ClassCastException e) {
            log.error( activity.toString() + "must implement ConfirmationDialogListener." , e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The keys must match those written in newInstance; a missing TITLE comes back as null and
        // skips setTitle below.
        final String title = getArguments().getString("TITLE");
        final String message = getArguments().getString("MESSAGE");

        if (title != null) {
            builder.setTitle(title);
        }
        // Add action buttons
        builder.setMessage(message)
                .setPositiveButton(R.string.dialogAff, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogAffClick(ConfirmationDialog.this);
                    }
                })
                .setNegativeButton(R.string.dialogNeg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegClick(ConfirmationDialog.this);
                    }
                });
        return builder.create();
    }
}
