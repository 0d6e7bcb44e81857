/*
 * Reads the branding switch for updating the emergency location at will, and shows a two-field
 * dialog prefilled with the current location and state. On OK, the dialog hands both texts to
 * UserProfileManager. It must be called on the main thread with a running activity, since it
 * builds views and shows a dialog.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrito.tconnect.R;

import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.AppUtils;

/**
 * The user's emergency (911) location: the address that emergency calls report.
 */
public class Call911Manager {

    /** Whether the user may update the location at any time (a branding switch). */
    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        // Read from a boolean resource, so each build's resources decide it; no user setting
        // changes it.
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.e911_update_at_will);
    }

    /** A form with the location and the state; saving keeps them as the user's emergency location. */
    public static void updateEmergencyLocationOnDemand(Activity activity, String location, String state) {
        EditText locationField = new EditText(activity);
        locationField.setHint(R.string.e911_location);
        locationField.setText(location);
        EditText stateField = new EditText(activity);
        stateField.setHint(R.string.e911_state);
        stateField.setText(state);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(locationField);
        form.addView(stateField);
        // OK saves both texts as typed, empty ones included, with no checks; Cancel or dismissing
        // the dialog saves nothing.
        new AlertDialog.Builder(activity).setTitle(R.string.update_911_location).setView(form)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> UserProfileManager.getInstance()
                        .setLocationInfo(locationField.getText().toString(), stateField.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
