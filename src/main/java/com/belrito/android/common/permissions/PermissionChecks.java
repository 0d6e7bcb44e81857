/*
 * Answers whether the app currently holds groups of Android runtime permissions. Each check reads
 * the Context from the CallController singleton and compares ContextCompat.checkSelfPermission
 * with PERMISSION_GRANTED. Every method joins its checks with &&, so it returns true only when
 * each listed permission is granted, and the second check is skipped once the first fails.
 */
package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

public class PermissionChecks {

    // Permissions

    public static boolean hasRecordAudioPermission() {
        return (ContextCompat.checkSelfPermission( CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Both camera and audio recording must be granted here, so a device with the camera granted
     * but the microphone denied gets false.
     */
    public static boolean hasCameraPermissions() {
        return ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(CallController.getInstance().getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhonePermissions() {
        return ContextCompat.checkSelfPermission( CallController.getInstance().getContext(), Manifest.permission.CALL_PHONE ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission( CallController.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * READ_CONTACTS alone is not enough; GET_ACCOUNTS must also be granted.
     */
    public static boolean hasContactsPermissions() {
        return ContextCompat.checkSelfPermission( CallController.getInstance().getContext(), Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission( CallController.getInstance().getContext(), Manifest.permission.GET_ACCOUNTS ) == PackageManager.PERMISSION_GRANTED;
    }
}
