/*
 * Mirrors the controller's call list in the hosting activity's dialogs. The helper registers with
 * the CallController singleton when it is built, so every call that is placed or ended reaches
 * onActiveCallsUpdated. That posts to the UI thread and then adds the call dialog, refreshes it,
 * or dismisses it together with the keypad dialog. The activity also drives it directly, after
 * resume and for the two notification intents.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.calling.dialog.CallDialogFragment;

/**
 * Keeps the call screen of an activity in step with the calls: it is shown while a call is up and
 * closed, together with the keypad, when none is left.
 */
public class CallUiHelper implements ActiveCallsUpdateListener {

    /** The action of the intent that the ongoing call notification opens the home activity with. */
    public static final String ACTION_SHOW_CALL = "org.belrito.iris.SHOW_CALL";
    /** The action of the intent of the notification's end-call button. */
    public static final String ACTION_END_CALL = "org.belrito.iris.END_CALL";

    private final Activity activity;

    public CallUiHelper(Activity activity) {
        this.activity = activity;
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    @Override
    public void onActiveCallsUpdated() {
        refreshCalls();
    }

    public void refreshCalls() {
        // Only a FragmentActivity has the support fragment manager that the dialogs live in, and a
        // finishing activity gets no new dialog. A listener call can come from whichever thread
        // placed or ended the call, so the work is posted to the UI thread.
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showCalls(((FragmentActivity) activity).getSupportFragmentManager()));
        }
    }

    private void showCalls(FragmentManager fragmentManager) {
        // The lookup by tag lets a recreated activity find its restored dialog instead of adding a
        // second one, so this tag must match the one used in the add below.
        CallDialogFragment callDialog = (CallDialogFragment) fragmentManager.findFragmentByTag("calldialogfragment");
        Call call = CallController.getInstance().getCurrentCall();
        if (call == null) {
            dismiss(callDialog);
            dismiss((DialogFragment) fragmentManager.findFragmentByTag("DialPadDialogFragment"));
        } else if (callDialog == null) {
            callDialog = new CallDialogFragment();
            Bundle args = new Bundle();
            args.putInt("CALL_TYPE", call.getCallType());
            callDialog.setArguments(args);
            // Allowing state loss lets the dialog be added even after the activity has saved its
            // state.
            fragmentManager.beginTransaction().add(callDialog, "calldialogfragment").commitAllowingStateLoss();
        } else {
            // The call type is fixed in the arguments when the dialog is made, and an existing
            // dialog learns of later changes only through refresh.
            callDialog.refresh();
        }
    }

    private static void dismiss(DialogFragment dialog) {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /** Shows the call screen when the activity comes back while a call is up. */
    public void onPostResume() {
        refreshCalls();
    }

    /** The intents of the ongoing call notification: show the call screen, or end the calls. */
    public void handleIntent(Intent intent) {
        if (intent != null && ACTION_SHOW_CALL.equals(intent.getAction())) {
            refreshCalls();
        } else if (intent != null && ACTION_END_CALL.equals(intent.getAction())) {
            CallingModuleManager.getInstance().endAllCalls();
        }
    }
}
