/*
 * Shows a pick-list of every stored location plus a final "add location" entry, and reports the
 * user's choice to a listener set by the caller. The locations are read once from the database
 * when the dialog is built. The tap handler maps the tapped index back to that same list, and the
 * extra last index means create-new.
 */
package com.ixdero.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdero.client.android.db.DatabaseHelper;
import com.ixdero.client.android.db.LocationsDao;
import com.ixdero.client.android.library.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationDialog extends DialogFragment 
{
	public interface LocationDialogListener 
	{
		public void onLocationSelected(DialogFragment dialog, LocationsDao location);
		public void onCreateNewLocationSelected(DialogFragment dialog);
	}
	
	/**
	 * Must be set through setDialogListener before the user taps an item, because the item handler
	 * calls it directly.
	 */
	private LocationDialogListener dialogListener;
	
	public void setDialogListener(LocationDialogListener listener)
	{
		this.dialogListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		DatabaseHelper db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		
		final List<LocationsDao> locationsDaoList = db.getLocationsDao().queryForAll();
		// The helper is released right after the query because only the resulting list is kept;
		// each getHelper call needs a matching releaseHelper.
		OpenHelperManager.releaseHelper();
		// There is one slot more than there are locations: with 3 locations, indexes 0 to 2 hold
		// names and index 3 holds the add-location label.
		CharSequence[] names = new CharSequence[locationsDaoList.size() + 1];
		
		for(int i = 0; i < locationsDaoList.size(); i++)
		{
			names[i] = locationsDaoList.get(i).getLocation();
		}
		names[locationsDaoList.size()] = getResources().getString(R.string.audiocontrols_add_location);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Add the buttons
        builder.setTitle(R.string.audiocontrols_dialog_title)
        	   .setItems(names, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                // An index equal to the list size is the appended add-location
				                // row; any lower index is a stored location from the same list.
				                if(which == locationsDaoList.size())
				                {
				                	dialogListener.onCreateNewLocationSelected(LocationDialog.this);
				                }
				                else
				                {
				                	dialogListener.onLocationSelected(LocationDialog.this, locationsDaoList.get(which));
				                }
				            }
				        })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel does nothing beyond the default dismissal of the dialog.
                   public void onClick(DialogInterface dialog, int id) {
                       // User cancelled the dialog
                   }
               });
        
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
}
