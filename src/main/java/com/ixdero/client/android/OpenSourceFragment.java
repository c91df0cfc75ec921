/*
 * Shows a static screen built only from the open_source layout, with no state or listeners.
 */
package com.ixdero.client.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdero.client.android.library.R;

/**
 * Lists the open-source libraries the app ships.
 */
public class OpenSourceFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.open_source, container, false);
	}
}
