package org.belrito.iris.dialer;

import android.support.v4.app.Fragment;

/**
 * The screens of the home screen.
 */
public abstract class BaseFragment extends Fragment {
}
