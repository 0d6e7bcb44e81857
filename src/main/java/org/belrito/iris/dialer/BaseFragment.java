/*
 * Base for home-screen fragments. It binds an optional toolbar from the layout, filters menu items
 * to the ids a subclass returns, and passes connectivity broadcasts to onConnectionChanged. The
 * receiver is registered in onStart for both the system connectivity action and the local refresh
 * action, and onStop removes it from both, so the two must stay paired. createToolbar looks the
 * toolbar up through getView, so it must run after the view exists. setToolbarTitle then writes
 * into the bound items, or calls setHomeAction when there is no toolbar.
 */
package org.belrito.iris.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.belrito.tconnect.R;

import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.util.AppUtils;

/**
 * The screens of the home screen. A screen's layout may include {@code R.layout.screen_toolbar},
 * the screen's own toolbar with a title, a back item, an action item and an unread badge. A screen
 * that does not use the activity's options menu (tablets) gets its menu on that toolbar through
 * {@link #setupToolbarMenu}. While started, the screen hears of connectivity changes through
 * {@link #onConnectionChanged}.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until createToolbar finds the toolbar in the view. The item views below are set only in
     * that case, and each may still be null when the layout lacks it.
     */
    private Toolbar toolbar;
    private TextView titleView;
    private TextView backButton;
    private TextView actionView;
    private View badgeContainer;
    private TextView unreadBadge;

    /** Keeps the toolbar's menu items to {@link #getOptionMenuIds()} after each layout pass. */
    protected final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        // Applies the same filtering as onPrepareOptionsMenu to the toolbar's own menu. It does
        // nothing before createToolbar binds a toolbar.
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    };

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores which broadcast arrived and asks ConnectionManager for the current state, so
            // the system action and the local refresh both end here.
            onConnectionChanged(ConnectionManager.getInstance().isConnected(context));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the application context, so the unregister in onStop must use that same
        // context; Android throws IllegalArgumentException for a receiver it does not know.
        getAppContext().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(connectionReceiver,
                new IntentFilter(ConnectionManager.ACTION_REFRESH));
    }

    @Override
    public void onStop() {
        // Mirrors onStart before super.onStop runs. A stop without a matching start would make
        // unregisterReceiver throw.
        getAppContext().unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(connectionReceiver);
        super.onStop();
    }

    /** The network came or went; nothing here. */
    public void onConnectionChanged(boolean connected) {
    }

    /** The layouts the screen inflates besides its own; none here. */
    public int[] getLayoutIds() {
        // An empty array rather than null, so callers can loop over it without a check.
        return new int[0];
    }

    /** The ids of the menu items the screen shows; null shows them all. */
    public int[] getOptionMenuIds() {
        return null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int[] shown = getOptionMenuIds();
        // Null returns before touching any item, so visibility set elsewhere is left as it was.
        if (shown == null) {
            return;
        }
        // An item stays visible only if its id is in the list. For example, ids {A, B} on a menu
        // of A, B and C hide C. An empty array hides every item, unlike null.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean visible = false;
            for (int id : shown) {
                visible |= id == item.getItemId();
            }
            item.setVisible(visible);
        }
    }

    /**
     * Puts the screen's menu on a toolbar, its item clicks going to the listener; dialog is the
     * dialog that shows the screen, null in the home screen. Nothing here: a screen without a menu.
     */
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
    }

    /** A click on an item of the toolbar's menu. */
    protected boolean handleMenuAction(MenuItem item) {
        // Routes toolbar clicks through the usual options handler, so a screen treats an item the
        // same way whether it came from the activity menu or its own toolbar.
        return onOptionsItemSelected(item);
    }

    /**
     * Asks the host for its home button: shown while handlingMenu, with the icon, its clicks going to
     * the listener. Nothing here; the screens pass it on to their activity.
     */
    protected void setHomeAction(boolean handlingMenu, int icon, View.OnClickListener listener) {
    }

    /** Holds the host's navigation (its tabs) while the screen needs it held; nothing here. */
    protected void lockNavigation() {
    }

    /** Lets the host's navigation go again; nothing here. */
    protected void unlockNavigation() {
    }

    /** The activity that shows the screen, else the application. */
    public Context getHostContext() {
        Activity activity = getActivity();
        // Callers never get null here, but after the screen detaches they get a context with no
        // window.
        return activity != null ? activity : getAppContext();
    }

    /** The application (IrisApp). */
    public Context getAppContext() {
        return AppUtils.getAppContext();
    }

    /** Runs the task on the main thread while the screen is attached to an activity. */
    public void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        // A detached screen drops the task instead of queuing it, so work posted after detaching
        // is lost.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    /** The screen's toolbar with no options; see {@link #createToolbar}. */
    public void initToolbar() {
        createToolbar(null);
    }

    /**
     * Binds the toolbar that the screen's layout includes and, when the screen does not use the
     * options menu, puts the screen's menu on it. Returns the toolbar, null when the layout has
     * none. The options tell what the screen shows in it (its target, a left menu, a split window);
     * the plain toolbar here shows the same in all cases.
     */
    public Toolbar createToolbar(Bundle options) {
        View view = getView();
        // Looked up again on each call, so a call after a new view replaces every binding. While
        // getView is null, everything is left null.
        toolbar = view == null ? null : (Toolbar) view.findViewById(R.id.screen_toolbar);
        if (toolbar != null) {
            titleView = toolbar.findViewById(R.id.toolbar_title);
            backButton = toolbar.findViewById(R.id.toolbar_back);
            actionView = toolbar.findViewById(R.id.toolbar_action);
            badgeContainer = toolbar.findViewById(R.id.toolbar_badge_container);
            unreadBadge = toolbar.findViewById(R.id.toolbar_unread_badge);
            // hasOptionsMenu is true for screens that called setHasOptionsMenu, whose menu the
            // activity shows; only the other screens get their menu on the toolbar.
            if (!hasOptionsMenu()) {
                Fragment parent = getParentFragment();
                // Only a parent that is a BaseDialogFragment is passed on. A screen nested in any
                // other fragment, or in none, gets null, the same as the home screen.
                setupToolbarMenu(toolbar, parent instanceof BaseDialogFragment ? (BaseDialogFragment) parent : null,
                        this::handleMenuAction);
            }
        }
        return toolbar;
    }

    /**
     * Sets the toolbar's title, back and action items; a null text hides its item. A screen without
     * a toolbar of its own hands its back action to the host's home button.
     */
    public void setToolbarTitle(String title, String back, String action, View.OnClickListener onBack,
                                View.OnClickListener onAction) {
        if (toolbar == null) {
            // Passes onBack != null as handlingMenu, so a null listener asks the host to hide its
            // home button. The icon is always the close icon, and the texts are ignored on this
            // path.
            setHomeAction(onBack != null, R.drawable.action_top_nav_close_icon, onBack);
            return;
        }
        setToolbarItem(titleView, title);
        setToolbarItem(backButton, back);
        setToolbarItem(actionView, action);
        // The listeners are set even when the item is hidden; a null listener clears an earlier
        // one.
        backButton.setOnClickListener(onBack);
        actionView.setOnClickListener(onAction);
    }

    /** Shows the item with the text, or hides it when the text is null. */
    public void setToolbarItem(View item, String text) {
        if (item == null) {
            return;
        }
        // GONE rather than INVISIBLE, so a hidden item frees its space in the toolbar.
        item.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // Non-text views, such as the badge container, are only shown or hidden.
        if (text != null && item instanceof TextView) {
            ((TextView) item).setText(text);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBackButton() {
        return backButton;
    }

    public TextView getActionView() {
        return actionView;
    }

    public View getBadgeContainer() {
        return badgeContainer;
    }

    /** The toolbar's unread-count badge. */
    public TextView findUnreadBadge() {
        // Null unless createToolbar found a toolbar that holds this view.
        return unreadBadge;
    }
}
