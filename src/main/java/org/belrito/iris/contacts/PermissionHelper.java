package org.belrito.iris.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions asked for on behalf of a screen.
 */
public class PermissionHelper {

    private static final String[] CALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Runs the action now when the call permissions (phone, microphone, camera) are granted; else
     * asks for them and runs it once the user has granted them all.
     */
    public static void runWithCallPermissions(FragmentActivity activity, Runnable action) {
        if (isGranted(activity, CALL_PERMISSIONS)) {
            action.run();
            return;
        }
        PermissionRequest request = new PermissionRequest();
        request.action = action;
        activity.getSupportFragmentManager().beginTransaction().add(request, "PermissionRequest").commitNow();
        request.requestPermissions(CALL_PERMISSIONS, 1);
    }

    private static boolean isGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Receives the user's answer, runs the action if all is granted and goes away. */
    public static class PermissionRequest extends Fragment {

        private Runnable action;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (action != null && isGranted(getActivity(), CALL_PERMISSIONS)) {
                action.run();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
