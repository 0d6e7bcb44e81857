/*
 * Lets the user change the XSI password from a dialog. The button checks the two new-password
 * fields on the main thread, then a background thread calls changePassword on the current session.
 * On success the same thread rebuilds the credentials and request managers with the new password,
 * stores it and the update time, and stores the profile fetched again from the server. An XSI
 * error shows its message in the error view, and success dismisses the dialog through LoginHelper.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.tconnect.R;
import com.google.gson.Gson;

import org.belrito.iris.activity.IrisFragmentActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceStore;

/**
 * Changes the user's password on the XSI server. When forced (an expired password), the dialog
 * can't be cancelled.
 */
public class UpdatePasswordFragment extends BaseDialogFragment {

    public static final String TAG = "UpdatePasswordFragment";
    public static final String ARG_FORCE_UPDATE = "force_update";

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private TextView error;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_password, container, false);
        oldPassword = view.findViewById(R.id.old_password);
        newPassword = view.findViewById(R.id.new_password);
        confirmPassword = view.findViewById(R.id.confirm_password);
        error = view.findViewById(R.id.password_error);
        view.findViewById(R.id.update_password).setOnClickListener(v -> updatePassword());
        // Forced only when ARG_FORCE_UPDATE is true; with no arguments the dialog stays
        // cancellable.
        boolean forced = getArguments() != null && getArguments().getBoolean(ARG_FORCE_UPDATE);
        setCancelable(!forced);
        return view;
    }

    private void updatePassword() {
        final String oldValue = oldPassword.getText().toString();
        final String newValue = newPassword.getText().toString();
        // Only the new and confirm fields are checked here; the old password is left for the
        // server to accept or reject.
        if (TextUtils.isEmpty(newValue) || !newValue.equals(confirmPassword.getText().toString())) {
            error.setText(R.string.password_mismatch);
            return;
        }
        new Thread(() -> {
            String message = null;
            try {
                UserProfileManager profiles = UserProfileManager.getInstance();
                // Runs first, so nothing local changes unless the server accepts the change; when
                // it throws, the catch blocks skip every later step.
                profiles.getSession().changePassword(oldValue, newValue);
                XsiCredentials old = profiles.getCredentials();
                // Same user name, login type, server and actions path as before, with the new
                // password; the last argument is passed as true.
                XsiCredentials credentials = new XsiCredentials(old.getUserName(), newValue, old.getLoginType(),
                        old.getServer(), old.getActionsPath(), true);
                profiles.setCredentials(credentials);
                // A new request manager is made from the new credentials before the profile is
                // read again through getSession below.
                profiles.createRequestManager(credentials);
                PreferenceStore.putPassword(newValue);
                // The update time is stored under the user name.
                PreferenceStore.getInstance().setLastUpdateTime(old.getUserName(), System.currentTimeMillis());
                // the calling module's session takes the new password too
                CallingModuleManager.getInstance().recreateXsiRequestManager();
                // the server gives the new password its lifetime, which a later start reads from the stored profile
                profiles.setUserProfile(profiles.getSession().getUserProfile());
                PreferenceStore.putSecureString("PROFILE_DATA", new Gson().toJson(profiles.getUserProfile()));
            } catch (XsiRequestException e) {
                // An XsiRequestException carries the server's error, whose message is shown; any
                // other XsiException shows its own message.
                message = e.getXsiError().getMessage();
            } catch (XsiException e) {
                message = e.getMessage();
            }
            // result is null only when every step above succeeded.
            final String result = message;
            // If the dialog has been detached by then, the outcome is not shown at all.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (result == null) {
                        LoginHelper.dismissUpdatePasswordDialog((IrisFragmentActivity) getActivity());
                    } else {
                        error.setText(result);
                    }
                });
            }
        }).start();
    }
}
