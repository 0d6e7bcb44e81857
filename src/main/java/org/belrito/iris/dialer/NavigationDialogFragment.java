/*
 * Adds a close control to a dialog that hosts a screen with its own toolbar. setCloseIcon looks
 * for the toolbar with id screen_toolbar in the dialog's view and sets its navigation icon and
 * click handler. It only has an effect once the view exists; before that, or when there is no such
 * toolbar, nothing happens.
 */
package org.belrito.iris.dialer;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belrito.tconnect.R;

/**
 * A dialog that shows a screen (a BaseFragment) with the screen's own toolbar, as tablets show
 * some screens.
 */
public class NavigationDialogFragment extends BaseDialogFragment {

    /**
     * Puts the close icon on the screen's toolbar; a click tells the listener, when there is one,
     * and closes the dialog unless keepOpen.
     */
    public void setCloseIcon(Drawable icon, View.OnClickListener listener, boolean keepOpen) {
        Toolbar toolbar = getView() == null ? null : (Toolbar) getView().findViewById(R.id.screen_toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(icon);
            // The caller's listener runs before dismiss, while the dialog is still showing; with
            // keepOpen it is the only effect of a click.
            toolbar.setNavigationOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                }
                if (!keepOpen) {
                    dismiss();
                }
            });
        }
    }
}
