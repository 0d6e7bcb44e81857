/*
 * Hosts a DialpadFragment, started with type 1, in a frame created in code. makeCall places the
 * call the dialpad hands over, then pops this screen off the back stack. When the view is
 * destroyed because the fragment is being removed, the activity is told to show the call screen
 * again.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrito.tconnect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.util.AppUtils;

/**
 * The screen of a call added during a call, shown in the activity under {@link #TAG} in place of
 * the call screen: the dialpad in add-call mode, whose call button hands the number here; the call
 * is placed and the screen closes.
 */
public class NewCallFragment extends Fragment {

    public static final String TAG = "NewCallFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.new_call_dialpad);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialpad is only added on first creation; after a restore the child fragment manager
        // brings back the one it already had.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", 1);
            DialpadFragment dialpad = new DialpadFragment();
            dialpad.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.new_call_dialpad, dialpad).commit();
        }
    }

    /**
     * cleanNumber runs on the digits before dialling. Popping the back stack then removes this
     * screen, which leads to onDestroyView with isRemoving true.
     */
    public void makeCall(String digits, int callType) {
        CallManager.getInstance().makeCall(getActivity(), AppUtils.cleanNumber(digits), callType);
        getFragmentManager().popBackStack();
    }

    /** Closed: the call screen, which opened this one, shows again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isRemoving is false when the view is only rebuilt, as on a configuration change, so the
        // call screen is shown again only when this screen really goes away.
        if (isRemoving()) {
            ((HomeScreenActivity) getActivity()).setCallScreenVisible(true);
        }
    }
}
