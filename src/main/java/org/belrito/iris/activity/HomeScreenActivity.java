/*
 * Hosts the signed-in screens in one content frame. Bottom tabs swap root screens with plain
 * replaces; profiles, conversations, new messages, new calls and call forwarding go over the
 * current screen with a back-stack entry, so Back restores it. The activity hands itself to
 * CallingModuleManager in onCreate, and every incoming intent, at creation or through onNewIntent,
 * goes first to that manager and then to deep-link handling. A main-looper handler drives the
 * once-a-second call-bar ticker, which updateCallState restarts or stops and onDestroy cancels. A
 * local sign-out broadcast ends the calling session, clears credentials and returns to the sign-in
 * screen, while the settings dialogs share one helper that applies the choice and then rebuilds
 * the settings list if it is on screen.
 */
package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.LauncherActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.CallRoomManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.FeatureManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.dialer.CallForwardingFragment;
import org.belrito.iris.dialer.CallHistoryFragment;
import org.belrito.iris.dialer.ContactProfileFragment;
import org.belrito.iris.dialer.DialpadFragment;
import org.belrito.iris.dialer.DialpadSearchFragment;
import org.belrito.iris.dialer.MessageDetailsFragment;
import org.belrito.iris.dialer.MessageHistoryFragment;
import org.belrito.iris.dialer.NewCallFragment;
import org.belrito.iris.dialer.NewMessageFragment;
import org.belrito.iris.dialer.PreferencesFragment;
import org.belrito.iris.dialer.UpdatePasswordFragment;
import org.belrito.iris.dialer.VoicemailFragment;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceStore;

import java.util.function.IntConsumer;

/**
 * The home screen after sign-in: the app's screens in one content frame, with the call bar of an
 * ongoing call above them.
 */
public class HomeScreenActivity extends IrisFragmentActivity {

    /**
     * Main-looper handler, so the call-bar ticks and runDelayed callbacks run on the UI thread and
     * may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView callBar;
    private BottomNavigationView tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // The stored user name is the title, or the app name when none is stored.
        setTitle(PreferenceStore.getString("uName", getString(R.string.app_name)));
        callBar = findViewById(R.id.call_bar);
        tabs = findViewById(R.id.home_tabs);
        tabs.setOnNavigationItemSelectedListener(this::onTabSelected);
        // The voicemail tab shows only when the calling module has visual voicemail enabled.
        tabs.getMenu().findItem(R.id.tab_voicemail).setVisible(CallingModuleManager.getInstance().isVisualVoiceMailEnabled());
        // Only on a first start: after recreation the fragment manager restores the shown screen,
        // and selecting again would replace it with a fresh one.
        if (savedInstanceState == null) {
            onTabSelected(tabs.getMenu().getItem(0));
        }
        CallingModuleManager.getInstance().setActivity(this);
        updateMissedCallBadge();
        // The calling module sees the intent before the deep-link check, the same order
        // onNewIntent keeps.
        CallingModuleManager.getInstance().handleIntent(getIntent());
        handleDeepLink(getIntent());
        // Local broadcasts only reach receivers in this process; onDestroy unregisters this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver, new IntentFilter("connect.app.SIGN_OUT"));
        // A recreated activity skips this check, so a rotation does not ask again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("launch_login", false) && isPasswordExpired()) {
            LoginHelper.showUpdatePasswordDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the one-second ticker so it no longer posts to a destroyed activity.
        handler.removeCallbacks(callBarTicker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
        super.onDestroy();
    }

    /** Whether the signed-in user's password has expired, so that it has to be changed first. */
    private static boolean isPasswordExpired() {
        UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
        // Example: "0" or "-3" days means expired and "5" does not; a value parseInt cannot read
        // falls back to 1, not expired, and having no profile also counts as not expired.
        return profile != null && AppUtils.parseInt(profile.getPasswordExpiresDays(), 1) <= 0;
    }

    /** The server ended the session: calling signs out, and the sign-in screen asks for the password. */
    private final BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The calling session ends before the stored credentials go, so the sign-in screen
            // opened next has no stored password to sign in with again.
            CallingModuleManager.getInstance().clearSession();
            CallingModuleManager.getInstance().signOut(true);
            PreferenceStore.getInstance().clearCredentials();
            ((IrisApp) getApplication()).setSessionActive(false);
            startActivity(new Intent(HomeScreenActivity.this, LauncherActivity.class));
            // Finishing keeps Back from returning to a signed-out home screen.
            finish();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so later getIntent calls see this one.
        setIntent(intent);
        CallingModuleManager.getInstance().handleIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * A deep link, tconnect://action?recipients=a,b, places the call of its action (callvoip,
     * callvoipvideo, callback, callthrough) to the first recipient.
     */
    private void handleDeepLink(Intent intent) {
        // a plain "+" of a number stays a "+": the query is not form-encoded
        Uri link = intent.getData() == null ? null : Uri.parse(intent.getData().toString().replace("+", "%2B"));
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null && "tconnect".equals(link.getScheme())
                && link.getQueryParameter("recipients") != null) {
            CallingModuleManager.getInstance().handleDeepLink(link.getHost(),
                    Arrays.asList(link.getQueryParameter("recipients").split(",")));
        }
    }

    /** Opens the screen of a tab; the first tab opens when the home screen does. */
    private boolean onTabSelected(MenuItem tab) {
        // Unknown items return false, so the navigation view does not mark them selected.
        switch (tab.getItemId()) {
            case R.id.tab_dialpad:
                showScreen(new DialpadFragment(), DialpadFragment.TAG);
                return true;
            case R.id.tab_chats:
                showScreen(new MessageHistoryFragment(), MessageHistoryFragment.TAG);
                return true;
            case R.id.tab_call_history:
                showScreen(new CallHistoryFragment(), CallHistoryFragment.TAG);
                return true;
            case R.id.tab_voicemail:
                showScreen(new VoicemailFragment(), VoicemailFragment.TAG);
                return true;
            case R.id.tab_settings:
                showScreen(new PreferencesFragment(), PreferencesFragment.TAG);
                return true;
            default:
                return false;
        }
    }

    /** Shows a screen in the content frame, in place of the one shown. */
    private void showScreen(Fragment screen, String tag) {
        // No back-stack entry: switching tabs replaces the root screen, and Back from a root
        // screen leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, tag).commit();
    }

    /** Selects the tab, which opens its screen. */
    private void selectTab(int tabId) {
        // Goes through the navigation view, so its listener opens the screen and the tab highlight
        // stays in step.
        tabs.setSelectedItemId(tabId);
    }

    /** A call began or ended: while one is up, the call bar shows it with its duration, each second. */
    public void updateCallState() {
        // Any pending tick is removed first, so only one ticking chain runs at a time.
        handler.removeCallbacks(callBarTicker);
        if (CallingModuleManager.getInstance().isCallInProgress()) {
            // Every call made while a call is up restarts the clock, so the bar counts from the
            // latest update.
            callStart = SystemClock.elapsedRealtime();
            callBarTicker.run();
        } else {
            hideCallBar();
        }
    }

    /**
     * Measured on the elapsedRealtime base, so wall-clock changes do not skew the shown duration.
     */
    private long callStart;

    private final Runnable callBarTicker = new Runnable() {
        @Override
        public void run() {
            // Example: 65 seconds after callStart this passes "01:05"; the calling module decides
            // how the bar shows it.
            CallingModuleManager.getInstance().updateCallBar(
                    DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - callStart) / 1000));
            // Reposts itself each second until removeCallbacks stops it.
            handler.postDelayed(this, 1000);
        }
    };

    public void refreshToolbar() {
        // Rebuilds the options menu, so the toolbar items reflect the current state.
        invalidateOptionsMenu();
    }

    public void showCallBar(String text) {
        callBar.setText(text);
        callBar.setVisibility(View.VISIBLE);
    }

    public void hideCallBar() {
        callBar.setVisibility(View.GONE);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** Whether the call screen is up. */
    public boolean isCallScreenShown() {
        // The call screen is a dialog fragment under this tag, the same one that
        // setCallScreenVisible looks up.
        return getSupportFragmentManager().findFragmentByTag("calldialogfragment") != null;
    }

    /** The app went to the background: menus close. */
    public void onAppBackground() {
        closeOptionsMenu();
    }

    public void showCallHistory() {
        selectTab(R.id.tab_call_history);
    }

    /** The contacts screen the project holds: the dialpad's contact search. */
    public void showContacts() {
        // Not a tab: a plain replace without a back-stack entry, and the selected tab stays as it
        // was.
        showScreen(new DialpadSearchFragment(), DialpadSearchFragment.TAG);
    }

    /** The conversations: their tab. */
    public void showChats() {
        selectTab(R.id.tab_chats);
    }

    public void updateVoiceMailBadge() {
        // The title shows the count only when it is above zero; see showCount.
        showCount(R.id.tab_voicemail, R.string.tab_voicemail, CallingModuleManager.getInstance().getVoiceMailCount());
    }

    public void updateMissedCallBadge() {
        showCount(R.id.tab_call_history, R.string.tab_call_history, CallingModuleManager.getInstance().getMissedCallCount());
    }

    // Profile screen

    /**
     * Opens the profile of the contact that args names under "contactId" (IM id, user id or
     * number) over the screen shown, which Back brings again.
     */
    public ContactProfileFragment openContactProfile(Bundle args) {
        ContactProfileFragment profile = new ContactProfileFragment();
        profile.setArguments(args);
        // The fragment is returned so the caller can keep using it; its arguments are set before
        // the commit so the fragment can read them when it is created.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, profile, ContactProfileFragment.TAG)
                .addToBackStack(ContactProfileFragment.TAG).commit();
        return profile;
    }

    // Dialpad screen

    private View.OnClickListener homeAction;

    /**
     * Shows the action bar's home button while handlingMenu, with the icon (-1: the theme's), its
     * clicks going to the listener; false hides it.
     */
    public void setToolbarHomeAction(boolean handlingMenu, View.OnClickListener listener, int icon) {
        // Cleared when not handling the menu, so the home button falls through to the superclass.
        homeAction = handlingMenu ? listener : null;
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(handlingMenu);
            // Resource 0 restores the theme's indicator, which covers both the hidden case and
            // icon -1.
            bar.setHomeAsUpIndicator(handlingMenu && icon != -1 ? icon : 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && homeAction != null) {
            // The decor view stands in for the clicked view.
            homeAction.onClick(getWindow().getDecorView());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The fragment manager of the content frame: the activity's own. */
    public FragmentManager getContentFragmentManager() {
        return getSupportFragmentManager();
    }

    /** Hides the call screen and opens the dialpad of a call to add, which Back closes. */
    public void openNewCall() {
        // The dialog is only hidden, so the call screen keeps its state and
        // setCallScreenVisible(true) can bring it back.
        setCallScreenVisible(false);
        showOver(new NewCallFragment(), NewCallFragment.TAG);
    }

    /** Shows or hides the call screen, when there is one. */
    public void setCallScreenVisible(boolean visible) {
        DialogFragment callScreen = (DialogFragment) getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        // With no call screen, or one whose dialog is not made yet, nothing changes.
        if (callScreen != null && callScreen.getDialog() != null) {
            if (visible) {
                callScreen.getDialog().show();
            } else {
                callScreen.getDialog().hide();
            }
        }
    }

    // Call history and voicemail screens

    /**
     * The landing screen shown: recent calls while the call history is the screen shown, the
     * conversations (messaging) while their tab is selected, else none. A landing screen shows its
     * menu on its own toolbar.
     */
    public DeploymentModel.TargetType getTargetType() {
        // Only the top screen of the frame counts, so a profile opened over call history no longer
        // gives RECENT_CALLS.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CallHistoryFragment) {
            return DeploymentModel.TargetType.RECENT_CALLS;
        }
        // Example: with the chats tab selected, a conversation opened over the list still gives
        // MESSAGING, since only the tab is checked.
        return isMessagesTabVisible() ? DeploymentModel.TargetType.MESSAGING : null;
    }

    /** The tab's title, followed by the count in brackets when there is one, e.g. "Voicemail (2)". */
    private void showCount(int tabId, int titleRes, int count) {
        MenuItem tab = tabs.getMenu().findItem(tabId);
        if (tab != null) {
            // A count of zero or less shows the plain title, and a tab missing from the menu is
            // skipped.
            tab.setTitle(count > 0 ? getString(R.string.tab_count, getString(titleRes), count) : getString(titleRes));
        }
    }

    // Settings screen

    /** The web call settings of the configuration, in the browser. */
    public void showCallSettings(FragmentManager fragmentManager) {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // No configuration, or an empty URL, opens nothing.
        if (config != null && !TextUtils.isEmpty(config.getWebCallSettingsUrl())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getWebCallSettingsUrl())));
        }
    }

    /** A server feature's settings over the screen shown, which Back brings again: 201 call forwarding always. */
    public void showFeatureSettings(int featureId, FragmentManager fragmentManager) {
        // Other feature ids do nothing; the caller's fragment manager must be the one that owns
        // the content frame.
        if (featureId == FeatureManager.CALL_FORWARDING_ALWAYS) {
            fragmentManager.beginTransaction().replace(R.id.content_frame, new CallForwardingFragment(),
                    CallForwardingFragment.TAG).addToBackStack(CallForwardingFragment.TAG).commit();
        }
    }

    /**
     * How outgoing calls go, of the options 0 to 3 that the configuration offers (all without one):
     * call-through, call back, this phone, VoIP.
     */
    public void showCallingOptions(FragmentManager fragmentManager) {
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        // Without a configuration, all four options are offered.
        boolean[] offered = config == null ? new boolean[] {true, true, true, true} : new boolean[] {
                config.isCallThroughEnabled(), config.isCallBackEnabled(), config.isNativeCallingEnabled(), config.isCallVoipEnabled()};
        // Each label's index is its option number, so offered[i] and labels[i] describe the same
        // option.
        CharSequence[] labels = {getString(R.string.call_through), getString(R.string.call_back),
                getString(R.string.this_phone), AppUtils.getExternalDialerLabel()};
        List<Integer> options = new ArrayList<>();
        List<CharSequence> shown = new ArrayList<>();
        // Example: offering only call back and VoIP gives options [1, 3]; a stored option 3 checks
        // row 1, and picking row 0 stores 1.
        for (int option = 0; option < labels.length; option++) {
            if (offered[option]) {
                options.add(option);
                shown.add(labels[option]);
            }
        }
        // A stored option that is not offered makes indexOf give -1 as the checked row.
        showSettingChoice(R.string.calling, shown.toArray(new CharSequence[0]),
                options.indexOf(CallSettings.getInstance().getOutgoingCallOption()),
                which -> PreferenceStore.putInt("OUTGOING_CALL_OPTION", options.get(which)));
    }

    /** The identity of the next calls: business, personal or hidden number. */
    public void showCallFromSettings(FragmentManager fragmentManager) {
        // Row indices 0, 1 and 2 are the option values passed to CallManager; the checked row is
        // ConnectionState's option, which is -1 until one is set.
        showSettingChoice(R.string.call_from, new CharSequence[] {getString(R.string.dual_persona_business_label),
                getString(R.string.dual_persona_personal_label), getString(R.string.dual_persona_hidden_number)},
                ConnectionState.getDualPersonaCallOption(), which -> CallManager.getInstance().setCallOption(this, which));
    }

    /** When chat attachments download by themselves: never, over Wi-Fi, over Wi-Fi and cellular. */
    public void showAutoDownloadOptions(FragmentManager fragmentManager) {
        // The stored value is the row index, and 0 (never) is the default.
        showSettingChoice(R.string.auto_download, new CharSequence[] {getString(R.string.never), getString(R.string.wifi),
                getString(R.string.wifi_cellular)}, PreferenceStore.getGlobalInt("AUTODOWNLOAD_OPTIONS", 0),
                which -> PreferenceStore.putGlobalInt("AUTODOWNLOAD_OPTIONS", which));
    }

    public void showHubSettings(FragmentManager fragmentManager) {
        // Row 0 is on and row 1 is off; the hub counts as on when nothing is stored.
        showSettingChoice(R.string.UC_One_Hub, new CharSequence[] {getString(R.string.on), getString(R.string.off)},
                PreferenceStore.getBoolean("HUB_ENABLED", true) ? 0 : 1, which -> PreferenceStore.putBoolean("HUB_ENABLED", which == 0));
    }

    public void showUpdatePassword(FragmentManager fragmentManager) {
        // A dialog fragment shown through the given fragment manager, not a screen in the content
        // frame.
        new UpdatePasswordFragment().show(fragmentManager, UpdatePasswordFragment.TAG);
    }

    /** A choice dialog: the choice is applied, then the settings list shows it. */
    private void showSettingChoice(int titleRes, CharSequence[] labels, int checked, IntConsumer apply) {
        // The choice is applied before the dialog closes, so the rebuilt list reads the new value.
        AppUtils.showSingleChoiceDialog(this, labels, checked, getString(titleRes), (dialog, which) -> {
            apply.accept(which);
            dialog.dismiss();
            Fragment settings = getSupportFragmentManager().findFragmentByTag(PreferencesFragment.TAG);
            // Skipped when the settings screen is gone or has no view yet.
            if (settings != null && settings.getView() != null) {
                ((PreferencesFragment) settings).setupRecyclerView();
            }
        });
    }

    // Conversations screen

    /** Whether the conversations' tab is the one selected (none is while the activity is made again). */
    public boolean isMessagesTabVisible() {
        // False before onCreate has set the tabs.
        return tabs != null && tabs.getSelectedItemId() == R.id.tab_chats;
    }

    /** Opens the conversation of the row over the screen shown, which Back brings again. */
    public void openConversation(MessageBean message) {
        // With null details the message must not be null, since its window id is used.
        openConversationDetails(null, message);
    }

    /**
     * Opens the conversation that details name under "windowId" (one the list was opened for), else
     * the message's, over the screen shown, which Back brings again.
     */
    public void openConversationDetails(Bundle details, MessageBean message) {
        Bundle args = new Bundle();
        // Details win whenever they are given, even without a "windowId", in which case null is
        // stored.
        args.putString("windowId", details != null ? details.getString("windowId") : message.getWindowId());
        MessageDetailsFragment conversation = new MessageDetailsFragment();
        conversation.setArguments(args);
        showOver(conversation, MessageDetailsFragment.TAG);
    }

    /** openConversation shows the conversation; false closes it when it is open. */
    public void showConversationDetails(boolean show) {
        if (!show && getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.TAG) != null) {
            // The inclusive pop removes the conversation and every screen opened above it; with no
            // conversation open, nothing happens.
            getSupportFragmentManager().popBackStack(MessageDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Opens a new message to the recipients (none: the user types them) of the mode (2 chat, 4
     * broadcast, 8 broadcast to all, 16 SMS); focusRecipients puts the cursor in the recipients.
     */
    public void openNewMessage(boolean focusRecipients, List<String> recipients, int mode) {
        Bundle args = new Bundle();
        args.putBoolean("focusRecipients", focusRecipients);
        // Bundles take an ArrayList, so the list is copied; null stays null.
        args.putStringArrayList("recipients", recipients == null ? null : new ArrayList<>(recipients));
        args.putInt("mode", mode);
        NewMessageFragment message = new NewMessageFragment();
        message.setArguments(args);
        showOver(message, NewMessageFragment.TAG);
    }

    private void showOver(Fragment screen, String tag) {
        // Replaces the frame's screen and records a back-stack entry under the same tag, so Back
        // restores the screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, tag).addToBackStack(tag).commit();
    }

    /** Joins the room of the user impId; the conversation list selects that user's conversation. */
    public void joinRoom(String roomId, String impId) {
        // The pending window id is set before joining, so it is already in place whenever the join
        // completes.
        CallRoomManager.getInstance().setPendingRoomWindowId(impId);
        CallRoomManager.getInstance().joinRoom(roomId);
    }

    /** Tells the screens that show contacts to show them again. */
    public void refreshContacts() {
        // Passes null instead of a single contact.
        ContactsManager.getInstance().notifyContactChanged(null);
    }

    /** Enables or disables the tabs. */
    public void setNavigationEnabled(boolean enabled) {
        // Every item of the tab menu follows the flag, the hidden voicemail tab included.
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            tabs.getMenu().getItem(i).setEnabled(enabled);
        }
    }

    /** A screen's toolbar menu is up: its search filters the conversations as the user types. */
    public void onToolbarMenuCreated(Menu menu) {
        MenuItem search = menu.findItem(R.id.action_search);
        // Menus without a search item, or whose action view is not a SearchView, get no filtering.
        if (search != null && search.getActionView() instanceof SearchView) {
            ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // False leaves submit to the SearchView's own handling; filtering has already
                    // happened as the text changed.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    // Looked up by tag on each change; when the conversations are not shown, the
                    // text is consumed but filters nothing.
                    Fragment shown = getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
                    if (shown instanceof MessageHistoryFragment) {
                        ((MessageHistoryFragment) shown).filterMessages(text);
                    }
                    return true;
                }
            });
        }
    }
}
