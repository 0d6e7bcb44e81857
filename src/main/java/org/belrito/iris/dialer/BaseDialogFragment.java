/*
 * Gives dialogs helpers for an optional call bar and for a toolbar's menu and navigation.
 * updateCallBar writes the text and shows the bar. refreshCallBar hides it later, and only once
 * the calling module reports no call, so callers pair the two as the call state changes. Both do
 * nothing before the view exists or when the layout has no bar.
 */
package org.belrito.iris.dialer;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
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
        // getView is null before onCreateView and after onDestroyView, so callers get null then
        // instead of a crash.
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

    // Screens shown in a dialog: the dialog's toolbar

    /** Puts the menu on the toolbar, its item clicks going to the listener. */
    public void setToolbarMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // Clearing first keeps a repeated call from stacking a second copy of the items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    /** The toolbar's navigation icon; its clicks go to the listener, or close the dialog when it is null. */
    public void setToolbarNavigation(Toolbar toolbar, int iconRes, View.OnClickListener listener) {
        toolbar.setNavigationIcon(iconRes);
        // The default listener dismisses this dialog fragment itself.
        toolbar.setNavigationOnClickListener(listener != null ? listener : v -> dismiss());
    }
}
