/*
 * Shows server, user and password fields prefilled from stored preferences. Sign-in runs on a
 * background thread, then either starts the home screen or shows the error. When both a stored
 * user and a stored password exist, it first tries LoginHelper's stored-credential sign-in; code
 * 102 falls back to a full sign-in with the stored server. The progress dialog shown for each
 * attempt is dismissed here only on failure.
 */
package org.belrito.iris;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.tconnect.R;

import org.belrito.iris.activity.IrisFragmentActivity;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceStore;

/**
 * The sign-in screen. With stored credentials it signs in with them first.
 */
public class LauncherActivity extends IrisFragmentActivity {

    /**
     * Passed as the XSI actions path on every full sign-in, whatever server is typed.
     */
    private static final String ACTIONS_PATH = "/xsi-actions";

    private EditText server;
    private EditText userName;
    private EditText password;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        server = findViewById(R.id.server);
        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);
        error = findViewById(R.id.sign_in_error);
        server.setText(PreferenceStore.getString("uServerAdd", ""));
        userName.setText(PreferenceStore.getString("uName", ""));
        findViewById(R.id.sign_in).setOnClickListener(v -> signIn(server.getText().toString(),
                userName.getText().toString(), password.getText().toString()));

        // An empty stored user or password leaves the screen waiting for input.
        String storedUser = PreferenceStore.getString("uName", null);
        String storedPassword = PreferenceStore.getPassword();
        if (!TextUtils.isEmpty(storedUser) && !TextUtils.isEmpty(storedPassword)) {
            signInWithStoredCredentials(storedUser, storedPassword);
        }
    }

    /** A fast sign-in, or offline the stored session; otherwise a full sign-in with them. */
    private void signInWithStoredCredentials(final String user, final String pwd) {
        AppUtils.showProgressDialog(this, getString(R.string.signing_in));
        new Thread(() -> LoginHelper.signInWithStoredCredentials(this, user, pwd, 0).subscribe(code -> {
            // Only code 102 leads to the full sign-in, which reuses the stored server address and
            // the same credentials.
            if (code == 102) {
                signInOnThisThread(PreferenceStore.getString("uServerAdd", ""), user, pwd);
            } else {
                runOnUiThread(() -> LoginHelper.startHomeScreen(this, null));
            }
        })).start();
    }

    private void signIn(final String host, final String user, final String pwd) {
        AppUtils.showProgressDialog(this, getString(R.string.signing_in));
        new Thread(() -> signInOnThisThread(host, user, pwd)).start();
    }

    private void signInOnThisThread(String host, String user, String pwd) {
        // Blocking network work, so it is only called from the worker threads above; null means
        // success, and any other value is the message to show.
        final String message = LoginHelper.signIn(this, UserProfileManager.getInstance(), false,
                AppUtils.getUcaasUrl(), 0, user, pwd, host, ACTIONS_PATH);
        runOnUiThread(() -> {
            if (message == null) {
                LoginHelper.startHomeScreen(this, null);
            } else {
                // The dialog is dismissed only on failure, so the error and the fields can be used
                // again.
                AppUtils.dismissProgressDialog();
                error.setText(message);
            }
        });
    }
}
