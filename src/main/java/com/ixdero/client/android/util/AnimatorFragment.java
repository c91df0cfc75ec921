package com.ixdero.client.android.util;

import android.app.Fragment;

/**
 * The base of the app's pages: framework fragments, which MainActivity and AboutFragment swap
 * with object animators (R.animator) as their transitions.
 */
public class AnimatorFragment extends Fragment {
}
