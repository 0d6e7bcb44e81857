/*
 * Builds the call screen in code, with a vertical layout holding a name label and keypad, add-call
 * and end buttons. The background comes from the call controller's colour provider when one is
 * set. refresh shows the current call's name; it runs once when the view is built and can be
 * called again by the owner when the call changes.
 */
package org.belrito.iris.calling.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ColorProvider;
import com.belrito.tconnect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.dialer.DialPadDialogFragment;

/**
 * The call screen: the current call's name, the keypad, a call to add and the end button. The argument
 * "CALL_TYPE" is 1 for a voice call, 2 for a video call.
 */
public class CallDialogFragment extends DialogFragment {

    /**
     * Null until onCreateView runs; refresh checks this before writing to it.
     */
    private TextView nameView;

    public boolean isVoiceCall() {
        // With no arguments, or no "CALL_TYPE" entry, this counts as voice. For example, CALL_TYPE
        // 2 returns false.
        return getArguments() == null || getArguments().getInt("CALL_TYPE", 1) == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ColorProvider colors = CallController.getInstance().getColorProvider();
        // Without a colour provider the layout keeps its default background.
        if (colors != null) {
            layout.setBackgroundColor(colors.getCallBackgroundColor());
        }
        nameView = new TextView(context);
        layout.addView(nameView);
        Button keypad = new Button(context);
        keypad.setText(R.string.call_keypad);
        keypad.setOnClickListener(v -> new DialPadDialogFragment().show(getFragmentManager(), "DialPadDialogFragment"));
        layout.addView(keypad);
        Button addCall = new Button(context);
        addCall.setText(R.string.call_add);
        // The cast requires the host activity to be a HomeScreenActivity; any other host throws
        // ClassCastException when this is tapped.
        addCall.setOnClickListener(v -> ((HomeScreenActivity) getActivity()).openNewCall());
        layout.addView(addCall);
        Button end = new Button(context);
        end.setText(R.string.call_end);
        // Ends every call, not just the one shown.
        end.setOnClickListener(v -> CallingModuleManager.getInstance().endAllCalls());
        layout.addView(end);
        // Called here so the name shows as soon as the view appears.
        refresh();
        return layout;
    }

    /** Shows the name of the current call. */
    public void refresh() {
        Call call = CallController.getInstance().getCurrentCall();
        // Does nothing if the view has not been built yet or there is no current call.
        if (nameView != null && call != null) {
            nameView.setText(call.getDisplayName());
        }
    }
}
