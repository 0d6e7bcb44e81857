/*
 * Builds a three-column grid of twelve buttons, one per character of KEYS in order, so the rows
 * read 1 2 3, 4 5 6, 7 8 9 and * 0 #. Each button's click sends its own character as DTMF through
 * CallingModuleManager.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import org.belrito.iris.calling.CallingModuleManager;

/**
 * The in-call keypad: each key sends its DTMF digit on the current call.
 */
public class DialPadDialogFragment extends DialogFragment {

    private static final String KEYS = "123456789*0#";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(3);
        for (char key : KEYS.toCharArray()) {
            Button button = new Button(inflater.getContext());
            button.setText(String.valueOf(key));
            // The lambda captures this iteration's key, so each button sends its own character.
            button.setOnClickListener(v -> CallingModuleManager.getInstance().sendDtmf(key));
            grid.addView(button);
        }
        return grid;
    }
}
