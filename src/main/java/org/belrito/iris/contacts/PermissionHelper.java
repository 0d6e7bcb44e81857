/*
 * Checks runtime permissions and the overlay setting for a screen, and otherwise hands the request
 * to a headless PermissionRequest fragment. That fragment is attached with the action to run on
 * success and an optional one to run on refusal. It asks Android, receives the answer in its
 * result callback, and re-reads the actual state. It then runs one of the two actions and removes
 * itself. Request codes are passed but never inspected.
 */
package org.belrito.iris.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.permissions.PermissionChecks;

/**
 * Runtime permissions asked for on behalf of a screen.
 */
public class PermissionHelper {

    /** The permissions that PermissionChecks checks for calls, to ask for. */
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Runs the action now when the call permissions (phone, microphone, camera) are granted; else
     * asks for them and runs it once the user has granted them all.
     */
    public static void runWithCallPermissions(FragmentActivity activity, Runnable action) {
        // All three checks must pass to skip the request; the list asked for below covers phone,
        // audio and camera.
        if (PermissionChecks.hasPhonePermissions() && PermissionChecks.hasRecordAudioPermission()
                && PermissionChecks.hasCameraPermissions()) {
            action.run();
            return;
        }
        // No denied action is given, so a refusal does nothing.
        addRequest(activity, CALL_PERMISSIONS, action, null).requestPermissions(CALL_PERMISSIONS, 1);
    }

    private static PermissionRequest addRequest(FragmentActivity activity, String[] permissions, Runnable action,
                                                Runnable denied) {
        PermissionRequest request = new PermissionRequest();
        request.permissions = permissions;
        request.action = action;
        request.denied = denied;
        // commitNow attaches the fragment synchronously, so it can call requestPermissions or
        // startActivityForResult immediately after this returns.
        activity.getSupportFragmentManager().beginTransaction().add(request, "PermissionRequest").commitNow();
        return request;
    }

    // Settings: storage for the detailed log, and drawing over other apps for chat heads

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Runs granted when the app may write the log (no permission needed from Android 10); else asks. */
    public static void requestStoragePermission(FragmentActivity activity, Runnable granted, Runnable denied) {
        // From API 29 the storage check is skipped entirely and granted runs at once.
        if (Build.VERSION.SDK_INT >= 29 || isGranted(activity, STORAGE_PERMISSIONS)) {
            granted.run();
        } else {
            // The same Runnable objects travel to the fragment, which picks between them on the
            // user's answer.
            addRequest(activity, STORAGE_PERMISSIONS, granted, denied).requestPermissions(STORAGE_PERMISSIONS, 1);
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 there is no runtime overlay setting, so the answer is always true.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /** Opens the system screen where the user lets the app draw over others; runs granted or denied after. */
    public static void requestOverlayPermission(FragmentActivity activity, Runnable granted, Runnable denied) {
        // The empty permission array is never checked; the overlay answer comes through
        // onActivityResult, which reads canDrawOverlays instead.
        addRequest(activity, new String[0], granted, denied).startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), 2);
    }

    private static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            // All listed permissions must be granted; an empty array yields true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Receives the user's answer, runs the action if all is granted (else denied, if any) and goes away. */
    public static class PermissionRequest extends Fragment {

        /**
         * Set by addRequest before the fragment is committed.
         */
        private String[] permissions;
        private Runnable action;
        private Runnable denied;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // grantResults and requestCode are ignored; the fragment's own permission list is
            // checked again against the current state.
            answer(isGranted(getActivity(), this.permissions));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result code is ignored; the current overlay setting decides.
            answer(canDrawOverlays(getActivity()));
        }

        private void answer(boolean granted) {
            Runnable next = granted ? action : denied;
            if (next != null) {
                next.run();
            }
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // has been saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
