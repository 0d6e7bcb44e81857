/*
 * Gives each of the app's activities two helpers that work on this activity's support fragment
 * manager: one shows a dialog fragment under a tag, the other finds a fragment by its tag. Both
 * are created with the activity and handed out by the getters.
 */
package org.belrito.iris.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's activities: they show dialogs and find fragments through their two helpers.
 */
public class IrisFragmentActivity extends AppCompatActivity {

    private final DialogHelper dialogHelper = new DialogHelper();
    private final FragmentHelper fragmentHelper = new FragmentHelper();

    public DialogHelper getDialogHelper() {
        return dialogHelper;
    }

    public FragmentHelper getFragmentHelper() {
        return fragmentHelper;
    }

    /** Shows dialog fragments on this activity. */
    public class DialogHelper {

        public void showDialog(DialogFragment dialog, String tag) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /** Finds this activity's fragments. */
    public class FragmentHelper {

        public Fragment findFragmentByTag(String tag) {
            // Runs queued commits first, so a fragment that was just committed is found.
            getSupportFragmentManager().executePendingTransactions();
            return getSupportFragmentManager().findFragmentByTag(tag);
        }
    }
}
