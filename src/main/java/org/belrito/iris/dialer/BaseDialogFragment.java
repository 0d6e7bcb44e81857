package org.belrito.iris.dialer;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.belrito.tconnect.R;

import org.belrito.iris.calling.CallingModuleManager;

/**
 * The app's dialogs. A dialog whose layout has a call bar ({@code R.id.call_bar}) shows the
 * ongoing call there, as the home screen does.
 */
public class BaseDialogFragment extends DialogFragment {

    private TextView callBar() {
        View view = getView();
        return view == null ? null : (TextView) view.findViewById(R.id.call_bar);
    }

    public void updateCallBar(String text) {
        TextView callBar = callBar();
        if (callBar != null) {
            callBar.setText(text);
            callBar.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the call bar when no call is in progress any more. */
    public void refreshCallBar() {
        TextView callBar = callBar();
        if (callBar != null && !CallingModuleManager.getInstance().isCallInProgress()) {
            callBar.setVisibility(View.GONE);
        }
    }
}
