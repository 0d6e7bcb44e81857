/*
 * Shows the app's settings as one list of rows and carries out what each row does.
 * buildPreferenceItems reads server config, licenses, build resources and stored preferences into
 * an ordered list of PreferenceBean rows. A PreferenceAdapter shows them. Taps go to onItemClick
 * and switch flips go to PreferenceSwitchListener, and both pick their action by the row's title.
 * A local BroadcastReceiver, registered in onCreate and unregistered in onDestroy, applies
 * do-not-disturb and dual-persona updates to existing rows. A FeatureManager observer rebuilds the
 * whole list on each change. A progress dialog shown by requestInitialData stays up until
 * pendingRequests falls to zero.
 */
package org.belrito.iris.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PreferenceBean;
import com.belrito.tconnect.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.AttachmentManager;
import org.belrito.iris.contacts.FeatureManager;
import org.belrito.iris.contacts.HubManager;
import org.belrito.iris.contacts.PermissionHelper;
import org.belrito.iris.customviews.SpacingDecoration;
import org.belrito.iris.datamodel.SystemNotification;
import org.belrito.iris.contacts.NotificationCounter;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.logging.LogSettings;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.CallOptionHelper;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.LicenseManager;
import org.belrito.iris.util.PreferenceStore;

/**
 * Registers itself through ItemClickSupport in setupRecyclerView, so row taps arrive in
 * onItemClick while switch changes go to the inner listener.
 */
public class PreferencesFragment extends BaseFragment implements ItemClickSupport.OnItemClickListener {
    private RecyclerView recyclerView;

    /**
     * Created once and kept, so removeItemDecoration in setupRecyclerView can drop this same
     * instance before adding it again when the list is rebuilt.
     */
    private SpacingDecoration divider;

    private View rootView;

    /**
     * Replaced on every initView and unregistered in onDestroy, so FeatureManager only holds the
     * observer of the current view.
     */
    private SettingsObserver observer;

    /**
     * Listener given to the newest adapter; onItemClick reuses it so tapping a switch row acts the
     * same as flipping its switch.
     */
    private PreferenceSwitchListener switchListener;

    public final static String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Number of completion signals still awaited by the progress dialog. requestInitialData raises
     * it to 1 or 2, and each handled broadcast or dismiss notice lowers it through
     * hideProgressIfIdle. Example: refresh needed gives 2, the DND broadcast gives 1, the
     * dual-persona broadcast gives 0 and the dialog closes.
     */
    private int pendingRequests = 0;

    private PreferenceAdapter adapter;

    /**
     * Made when the fragment is constructed and passed to SettingsObserver, so observer callbacks
     * are posted to this handler's looper.
     */
    private Handler handler = new Handler();

    /**
     * Set in onCreate and cleared on the first onViewCreated, so initial data is requested once
     * per fragment instance, not on every view recreation.
     */
    private boolean needsInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.call_fwd_donotdisturb));
        intentFilter.addAction("dual_persona_call_option_update");
        // The fragment adds its own options menu only on phones; on tablets isTablet is true and
        // no menu is added here.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Registered here rather than with the view, so updates that arrive while the view is
        // being recreated are still received; onDestroy is the matching unregister.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
        needsInit = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        Analytics.getInstance().trackScreen("Settings");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the observer is registered first, the adapter must exist before
        // requestInitialData, and the receiver reads adapter when the answers arrive.
        initView(view);
        setupRecyclerView();
        afterViewCreated();
        if (needsInit) {
            needsInit = false;
            requestInitialData();
        }
    }


    public void initView(View root) {
        initToolbar();
        setToolbarTitle(getString(R.string.settings), null, null, null, null);
        // The previous view's observer goes, so one observer rebuilds the list.
        FeatureManager.getInstance().unregisterObserver(observer);
        // Bound to the fragment's handler so onChange, which rebuilds views, runs on that
        // handler's thread.
        observer = new SettingsObserver(handler);
        FeatureManager.getInstance().registerObserver(observer);
    }


    /**
     * Builds a fresh adapter, switch listener and row list from current state on every call. It
     * runs once on view creation and again on every SettingsObserver change, so rows are never
     * patched here, only replaced. Any edit made straight to an old row is lost on the next
     * rebuild unless it was also stored.
     */
    public void setupRecyclerView() {
        if (divider == null) {
            divider = new SpacingDecoration(getContext(), R.drawable.list_divider);
        }
        PreferenceSwitchListener preferenceListener = new PreferenceSwitchListener();
        switchListener = preferenceListener;
        adapter = new PreferenceAdapter(getActivity(), buildPreferenceItems());
        adapter.setPreferenceListener(preferenceListener);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getHostContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing before adding keeps repeated calls from stacking the same divider more than
        // once.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
    }

    /**
     * Empty hook that runs after the list is set up and before initial data is requested;
     * subclasses can override it.
     */
    public void afterViewCreated() {

    }

    /**
     * Shows the progress dialog on the UI thread, then counts the awaited answers. One is always
     * counted for the dual-persona refresh. A second is counted only when the DND feature data
     * exists and reports it needs a refresh. Example: with no DND data, pendingRequests becomes 1
     * and only one signal is needed to close the dialog.
     */
    public void requestInitialData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showProgressDialog(getActivity(), "");
            }
        });
        CallingModuleManager.getInstance().refreshDualPersonaOption();
        pendingRequests++;
        FeatureManager.FeatureRequest<?> featureData = FeatureManager.getInstance().getFeatureRequest(FeatureManager.DO_NOT_DISTURB);
        if (featureData != null && featureData.needsRefresh()) {
            FeatureManager.getInstance().refresh(featureData);
            pendingRequests++;
        }
    }


    @Override
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDF, Toolbar.OnMenuItemClickListener listener) {
        baseDF.setToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDF.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuAction(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void setHomeAction(boolean handlingMenu, int icon, View.OnClickListener onClickListener) {
        ((HomeScreenActivity) getActivity()).setToolbarHomeAction(handlingMenu, onClickListener, icon);
    }

    /**
     * Returns rows in display order. Type 128 rows carry nothing and open each group. Type 1 rows
     * carry only a title. Type 2 rows carry a title and often a summary, and most are opened by
     * onItemClick. Type 8 rows carry a checked state handled by the switch listener. onItemClick
     * and the receiver find rows by title, so titles must stay unique in the list.
     */
    private ArrayList<PreferenceBean> buildPreferenceItems() {
        ArrayList<PreferenceBean> settings = new ArrayList<PreferenceBean>();
        PreferenceBean item = new PreferenceBean();
        item = new PreferenceBean();
        item.setType(128);
        settings.add(item);

        // Config may be null. Then the call settings row is left out, while the DND and forwarding
        // rows fall back to showing whenever their license is held.
        ConfigDetailsBean config = ConfigManager.getInstance().getConfigDetails();
        if (config != null && config.isWebCallSettingsEnabled() && !TextUtils.isEmpty(config.getWebCallSettingsUrl())) {
            Logger.debug(TAG, "call settings enabled");
            item = new PreferenceBean();
            item.setTitle(getString(R.string.call_settings));
            item.setType(2);
            settings.add(item);
        }

        boolean callFwdAlwaysLicense = LicenseManager.getInstance().hasCallForwardAlwaysLicense();
        boolean doNotdisturbLicense = LicenseManager.getInstance().hasDoNotDisturbLicense();
        boolean callFromLicense = LicenseManager.getInstance().hasCallFromLicense();
        boolean doNotDisturb = true;
        boolean showCallForward = true;
        if (config != null) {
            doNotDisturb = config.isShowDnd();
            showCallForward = config.isShowCallForwarding();
        }
        // The DND row needs both the config flag and the license. Its checked state comes from the
        // stored "donotdisturb" value, which the receiver rewrites.
        if (doNotDisturb && doNotdisturbLicense) {
            item = new PreferenceBean();
            item.setType(8);
            item.setTitle(getString(R.string.dnd));
            item.setChecked(PreferenceStore.getBoolean("donotdisturb", false));
            settings.add(item);
        }
        if (showCallForward && callFwdAlwaysLicense) {
            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.call_forward));
            settings.add(item);
        }


        item = new PreferenceBean();
        item.setType(2);
        item.setTitle(getString(R.string.calling));
        String callingOption;
        // Maps the stored outgoing option to the summary: 0 call through, 1 call back, 2 this
        // phone, 3 the external dialer label. Any other value, such as -1, shows dialing
        // unavailable.
        int outgoingCalling = CallSettings.getInstance().getOutgoingCallOption();

        if (outgoingCalling == 1) {
            callingOption = getString(R.string.call_back);
        } else if (outgoingCalling == 0) {
            callingOption = getString(R.string.call_through);
        } else if (outgoingCalling == 2) {
            callingOption = getString(R.string.this_phone);
        } else if (outgoingCalling == 3) {
            callingOption = AppUtils.getExternalDialerLabel();
        } else {
            callingOption = getString(R.string.dialing_unavailable);
        }
        item.setSummary(callingOption);
        settings.add(item);

        // The Call From row needs the license and dual persona turned on. applyDualPersonaLabel
        // sets its summary.
        if (callFromLicense && CallOptionHelper.getInstance().isDualPersonaEnabled()) {
            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.call_from));
            applyDualPersonaLabel(item);
            settings.add(item);
        }

        // The hub group gets its own separator and appears only with messaging and an available
        // hub. Its summary reads on or off from "HUB_ENABLED", which defaults to true.
        if (AppUtils.isMessagingEnabled() && HubManager.getInstance().isHubAvailable()) {
            item = new PreferenceBean();
            item.setType(128);
            settings.add(item);

            boolean hubSettings = PreferenceStore.getBoolean("HUB_ENABLED", true);

            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.UC_One_Hub));
            if (hubSettings) {
                item.setSummary(getString(R.string.on));
            } else {
                item.setSummary(getString(R.string.off));
            }
            settings.add(item);
        } else {
            Logger.debug(TAG, "Hub settings is disabled. not showing Hub Preference Items.");
        }

        // analytics is only offered when some tracking remains active
        Context context = getHostContext();
        boolean allowUserControlForSendingAnalytics = true;
        if (context != null) {
            allowUserControlForSendingAnalytics = AppUtils.getBooleanResource(context, R.bool.allowUserControl, true);
            boolean disableVendorTracking = AppUtils.getBooleanResource(context, R.bool.disableBelriToTracking, false);
            String customerTrackingId = AppUtils.getStringResource(context, R.string.providerTrackingId, null);
            // Example: allowUserControl true, disableBelriToTracking true and an empty
            // providerTrackingId hides the row. If a provider id is set, the row stays. With no
            // context the row is shown.
            if (allowUserControlForSendingAnalytics && disableVendorTracking && TextUtils.isEmpty(customerTrackingId)) {
                allowUserControlForSendingAnalytics = false;
            }
        }
        if (allowUserControlForSendingAnalytics) {
            boolean defaultAnalytics = true;
            if (context != null) {
                // This resource only supplies the checked state used when nothing is stored under
                // "send_analytics".
                defaultAnalytics = AppUtils.getBooleanResource(context, R.bool.sendAnalytics, true);
            }
            item = new PreferenceBean();
            item.setType(8);
            item.setTitle(getString(R.string.send_analytics));
            item.setChecked(PreferenceStore.getGlobalBoolean("send_analytics", defaultAnalytics));
            settings.add(item);
        }

        // app settings
        item = new PreferenceBean();
        item.setType(128);
        settings.add(item);

        // The 911 location row is shown only when Call911Manager allows updates at will.
        if (Call911Manager.shouldShowEmergencyLocationUpdateAtWill()) {
            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.update_911_location));
            settings.add(item);
        }

        if (AppUtils.canUpdatePassword()) {
            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.update_password));
            // Disabled while a call is in progress; refreshPasswordPreference re-checks this later
            // without rebuilding the list.
            item.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
            settings.add(item);
        }

        if (AppUtils.isMessagingEnabled() && AttachmentManager.getInstance().isAttachmentSupported()) {
            item = new PreferenceBean();
            item.setType(1);
            item.setTitle(getString(R.string.attachments));
            settings.add(item);

            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.auto_download));
            // Summary mapping: 0 never, 1 Wi-Fi, 2 Wi-Fi and cellular. Any other stored value
            // leaves the summary null.
            int autoDownloadType = PreferenceStore.getGlobalInt("AUTODOWNLOAD_OPTIONS", 0);
            String autoDownloadSummary = null;
            if (autoDownloadType == 0) {
                autoDownloadSummary = getString(R.string.never);
            } else if (autoDownloadType == 1) {
                autoDownloadSummary = getString(R.string.wifi);
            } else if (autoDownloadType == 2) {
                autoDownloadSummary = getString(R.string.wifi_cellular);
            }
            item.setSummary(autoDownloadSummary);
            settings.add(item);
        }

        item = new PreferenceBean();
        item.setType(1);
        item.setTitle(getString(R.string.troubleshooting));
        settings.add(item);

        // The disable_logging resource hides the detailed logging switch and also the email-logs
        // row with its disclaimer further down.
        boolean disableDetailLogging = getResources().getBoolean(R.bool.disable_logging);
        if (!disableDetailLogging) {
            item = new PreferenceBean();
            item.setType(8);
            item.setTitle(getString(R.string.detailed_logging));
            LogSettings.getInstance(context);
            boolean isDetailLoggingOn = PreferenceStore.getGlobalBoolean("enable_logging", true);
            item.setChecked(isDetailLoggingOn);
            settings.add(item);
        }

        item = new PreferenceBean();
        item.setType(8);
        item.setTitle(getString(R.string.crash_reporting));
        item.setChecked(PreferenceStore.getGlobalBoolean("crash_reporting", true));
        settings.add(item);

        if (!disableDetailLogging) {
            item = new PreferenceBean();
            item.setType(2);
            item.setSummary("");
            item.setTitle(getString(R.string.email_logs_to_support));
            settings.add(item);

            item = new PreferenceBean();
            item.setType(2048);
            // The privacy policy string is put into the disclaimer message's format placeholder.
            String disclaimer = String.format(getString(R.string.email_logs_disclaimer_message), getString(R.string.privacy_policy));
            item.setTitle(disclaimer);
            settings.add(item);
        }

        boolean isTestNotificationAlertBuildFlag = getResources().getBoolean(R.bool.test_notification_alert_enabled);
        // The Notifications header also needs messaging, but the create-alert row below depends on
        // the build flag alone.
        if (isTestNotificationAlertBuildFlag && AppUtils.isMessagingEnabled()) {
            item = new PreferenceBean();
            item.setType(1);
            item.setTitle(getString(R.string.notifications));
            settings.add(item);
        }

        if (isTestNotificationAlertBuildFlag) {
            item = new PreferenceBean();
            item.setType(2);
            item.setTitle(getString(R.string.create_notification_alert));
            item.setChecked(true);
            settings.add(item);
        }

        if (AppUtils.isMessagingEnabled()) {
            item = new PreferenceBean();
            item.setType(8);
            item.setTitle(getString(R.string.chat_heads));
            // The chat heads state is read per account and defaults to off.
            item.setChecked(PreferenceStore.getAccountBoolean("IS_HEADSUP", false));
            settings.add(item);
        }

        if (AppUtils.isCallControlNotificationSupported()) {
            item = new PreferenceBean();
            item.setType(8);
            item.setTitle(getString(R.string.call_control_notification));
            boolean isEnabled = AppUtils.isCallControlNotificationEnabled();
            item.setChecked(isEnabled);
            settings.add(item);
        }


        // general settings
        item = new PreferenceBean();
        item.setType(1);
        item.setTitle(getString(R.string.contacts_header));
        settings.add(item);

        item = new PreferenceBean();
        item.setType(2);
        item.setTitle(getString(R.string.display_by));
        String contactDetailLabel = getString(R.string.last_name_first);
        // Both contact summaries read the static AppUtils fields, which the dialogs in onItemClick
        // update along with the stored values.
        if (AppUtils.displayFirstNameFirst) {
            contactDetailLabel = getString(R.string.first_name_first);
        }
        item.setSummary(contactDetailLabel);
        settings.add(item);

        item = new PreferenceBean();
        item.setType(2);

        item.setTitle(getString(R.string.sort_by));
        contactDetailLabel = getString(R.string.last_name);
        if (AppUtils.sortByFirstName) {
            contactDetailLabel = getString(R.string.first_name);

        }
        item.setSummary(contactDetailLabel);
        settings.add(item);

        return settings;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        Context context = v.getContext();
        final PreferenceBean item = adapter.getItem(position);
        if (item != null) {
            if (item.getTitle() == getString(R.string.calling)) {
                ((HomeScreenActivity) getActivity()).showCallingOptions(getFragmentManager());
            } else if (item.getTitle() == getString(R.string.auto_download)) {
                ((HomeScreenActivity) getActivity()).showAutoDownloadOptions(getFragmentManager());
            } else if (item.getTitle() == getString(R.string.email_logs_to_support)) {
                LogSettings.getInstance(context).sendLogs(getActivity());
                Analytics.getInstance().trackAction("Send Support Logs", null);
            } else if (item.getTitle() == getString(R.string.create_notification_alert)) {
                // One of these fourteen messages is picked at random; nextInt(14) gives an index
                // from 0 to 13.
                int[] messageIds = new int[]{R.string.network_unavailable, R.string.message_retrieval_failed, R.string.message_delivery_failed, R.string.bw_error_111020, R.string.bw_error_111021, R.string.bw_error_111022, R.string.bw_error_111023, R.string.bw_error_111024, R.string.bw_error_111025, R.string.invalidpassword, R.string.user_name_missing, R.string.password_missing, R.string.phone_number_missing, R.string.bw_error_configuration_not_assigned};
                SecureRandom random = new SecureRandom();
                int messageId = messageIds[random.nextInt(messageIds.length)];
                // The text is the testing prefix, the current time in milliseconds, a space, then
                // the chosen message with its HTML markup removed.
                SystemNotification notification = new SystemNotification(messageId, getString(R.string.testing_notification) + System.currentTimeMillis() + " " + Html.fromHtml(getString(messageId)).toString(), System.currentTimeMillis());
                NotificationCounter.getInstance().addNotification(notification);
            } else if (item.getTitle() == getString(R.string.detailed_logging) || item.getTitle() == getString(R.string.send_analytics) || item.getTitle() == getString(R.string.chat_heads) || item.getTitle() == getString(R.string.crash_reporting) || item.getTitle() == getString(R.string.call_control_notification)) {
                if (switchListener != null) {
                    // For detailed logging being turned on, the row changes only after the
                    // permission answer, so this redraw can still show the old state.
                    switchListener.applyPreferenceChange(v, item, true ^ item.isChecked());
                    //refresh the checkbox UI
                    adapter.notifyDataSetChanged();
                }
            } else if (item.getTitle() == getString(R.string.UC_One_Hub)) {
                ((HomeScreenActivity) getActivity()).showHubSettings(getFragmentManager());
            } else if (item.getTitle() == getString(R.string.display_by)) {
                final CharSequence[] displayByValues = new CharSequence[]{getString(R.string.first_name_first), getString(R.string.last_name_first)};
                // Index 0 is first-name-first; with nothing stored, this defaults to 0.
                int selected = PreferenceStore.getBoolean("displayFirstNameFirst", true) ? 0 : 1;
                AppUtils.showSingleChoiceDialog(context, displayByValues, selected, getString(R.string.display_by), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the choice, updates the static field other screens read, changes
                        // this row's summary in place and clears any selection in the message
                        // history fragment if it is present.
                        boolean showFirstNameFirst = which == 0;
                        PreferenceStore.putBoolean("displayFirstNameFirst", showFirstNameFirst);
                        AppUtils.displayFirstNameFirst = showFirstNameFirst;
                        dialog.dismiss();
                        item.setSummary(showFirstNameFirst ? getString(R.string.first_name_first) : getString(R.string.last_name_first));
                        adapter.notifyDataSetChanged();
                        MessageHistoryFragment recentFragment = (MessageHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
                        if (recentFragment != null) {
                            recentFragment.deselectAll();
                        }
                    }
                });
            } else if (item.getTitle() == getString(R.string.sort_by)) {
                final CharSequence[] sortByValues = new CharSequence[]{getString(R.string.first_name), getString(R.string.last_name)};
                boolean isSortByFirstName = PreferenceStore.getBoolean("sortByFirstName", true);
                int selected = isSortByFirstName ? 0 : 1;
                AppUtils.showSingleChoiceDialog(context, sortByValues, selected, getString(R.string.sort_by), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 sorts by first name; like the display dialog, it updates
                        // storage, the static field, the row summary and the message history
                        // selection.
                        boolean sortByFirstName = which == 0;
                        PreferenceStore.putBoolean("sortByFirstName", sortByFirstName);
                        AppUtils.sortByFirstName = sortByFirstName;
                        dialog.dismiss();
                        item.setSummary(sortByFirstName ? getString(R.string.first_name) : getString(R.string.last_name));
                        adapter.notifyDataSetChanged();
                        MessageHistoryFragment recentFragment = (MessageHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessageHistoryFragment.TAG);
                        if (recentFragment != null) {
                            recentFragment.deselectAll();
                        }
                    }
                });
            } else if (item.getTitle() == getString(R.string.call_settings)) {
                ((HomeScreenActivity) getActivity()).showCallSettings(getFragmentManager());
            } else if (item.getTitle() == getString(R.string.call_forward)) {
                ((HomeScreenActivity) getActivity()).showFeatureSettings(FeatureManager.CALL_FORWARDING_ALWAYS, getFragmentManager());
            } else if (item.getTitle() == getString(R.string.update_911_location)) {
                Analytics.getInstance().trackScreen("Update 911 Location");
                // The current location and state from the user profile are given to Call911Manager
                // as the starting values for the update.
                String currentLocation = UserProfileManager.getInstance().getLocationInfo().getLocation();
                String currentstate = UserProfileManager.getInstance().getLocationInfo().getState();
                Call911Manager.updateEmergencyLocationOnDemand(getActivity(), currentLocation, currentstate);
            } else if (item.getTitle() == getString(R.string.update_password)) {
                ((HomeScreenActivity) getActivity()).showUpdatePassword(getFragmentManager());
            }  else if (item.getTitle() == getString(R.string.call_from)) {
                ((HomeScreenActivity) getActivity()).showCallFromSettings(getFragmentManager());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.dismissProgressDialog();
        ((HomeScreenActivity) getActivity()).setToolbarHomeAction(false, null, -1);
        if (observer != null) {
            FeatureManager.getInstance().unregisterObserver(observer);
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * Ignores broadcasts while the fragment is detached. A DND broadcast stores the new value,
     * counts one pending answer as done, and ticks the DND row if it exists. A dual-persona
     * broadcast counts one answer as done and relabels the Call From row only when dual persona is
     * on.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();

            if (activity != null) {
                if (getString(R.string.call_fwd_donotdisturb).equals(intent.getAction())) {
                    boolean isOn = intent.getBooleanExtra("donotdisturb_value", false);
                    PreferenceStore.putBoolean("donotdisturb", isOn);
                    hideProgressIfIdle();
                    PreferenceBean settingsDisturbPreference = adapter.findItemByTitle(getString(R.string.dnd));
                    if (settingsDisturbPreference != null) {
                        settingsDisturbPreference.setChecked(isOn);
                        adapter.notifyDataSetChanged();
                    }
                } else if ("dual_persona_call_option_update".equals(intent.getAction())) {
                    Logger.debug(TAG, "update dual persona call option");
                    hideProgressIfIdle();
                    if (CallOptionHelper.getInstance().isDualPersonaEnabled()) {
                        PreferenceBean dualPersonaItem = adapter.findItemByTitle(getString(R.string.call_from));
                        if (dualPersonaItem != null) {
                            applyDualPersonaLabel(dualPersonaItem);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                // handle the pending navigation
                Bundle mBundle = getArguments();
                // Opens Call From once when the arguments ask for it, then removes the key so
                // later broadcasts do not open it again.
                if (mBundle != null && mBundle.getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false) && getActivity() != null) {
                    ((HomeScreenActivity) getActivity()).showCallFromSettings(getFragmentManager());
                    mBundle.remove("KEY_BUNDLE_LAUNCH_CALL_FROM");
                }
            }
        }
    };

    /**
     * Receives FeatureManager change notices. The uri "observer:dismissprogress" also counts as
     * one finished request. Every notice rebuilds the list while the fragment is attached, and any
     * exception is logged rather than thrown back to the notifier.
     */
    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    hideProgressIfIdle();
                }

                Activity activity = getActivity();
                if (activity != null) {
                    setupRecyclerView();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Lowers the count and closes the dialog at zero or below, so extra signals past the requests
     * counted still leave the dialog closed. Example: with 1 pending, one broadcast gives 0 and
     * the dialog closes.
     */
    private void hideProgressIfIdle() {
        pendingRequests--;
        if (pendingRequests <= 0) {
            AppUtils.dismissProgressDialog();
        }
    }

    /**
     * Refreshes only the password row's enabled state from the current call status. It does
     * nothing when detached, finishing, or before the adapter exists.
     */
    public void refreshPasswordPreference() {
        Activity activity = getActivity();
        if( activity == null || activity.isFinishing()){
            return;
        }
        
        if (adapter != null) {
            PreferenceBean passwordItem = adapter.findItemByTitle(getString(R.string.update_password));
            if (passwordItem != null) {
                passwordItem.setEnabled(!CallingModuleManager.getInstance().isCallInProgress());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gets switch changes from the adapter's rows. The row position is read from the switch view's
     * R.id.preference_slideswitch tag, so the adapter must store an Integer there.
     */
    public class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        public PreferenceSwitchListener() {
        }

        public void onSwitchOn(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            final PreferenceBean item = adapter.getItem(position);
            applyPreferenceChange(view, item, true);
        }

        public void onSwitchOff(View view) {
            int position = (int) view.getTag(R.id.preference_slideswitch);
            final PreferenceBean item = adapter.getItem(position);
            applyPreferenceChange(view, item, false);
        }

        /**
         * Picks the action by the row title and writes the new state. Each branch except DND reads
         * the stored or live value back into the row, so the row shows what was saved. Detailed
         * logging and chat heads may first ask for a permission, and their deny paths set the
         * switch back to off.
         */
        private void applyPreferenceChange(View view, final PreferenceBean item, final boolean isOn) {
            if (item.getTitle() == getString(R.string.detailed_logging)) {
                // Runs only after storage permission is granted when turning on. It changes
                // LogSettings only when the row's checked state matches the live setting, then
                // copies the live setting back to the row. Example: checked and enabled with isOn
                // false turns logging off, and the row becomes unchecked.
                final Runnable grantRunnable = () -> {
                    Context context = getHostContext();
                    LogSettings debugUtil = LogSettings.getInstance(context);
                    if (item.isChecked() && debugUtil.isDetailedLoggingEnabled()) {
                        debugUtil.setDetailedLoggingEnabled(isOn);
                    } else if (!item.isChecked() && !debugUtil.isDetailedLoggingEnabled()) {
                        debugUtil.setDetailedLoggingEnabled(isOn);
                    }
                    item.setChecked(debugUtil.isDetailedLoggingEnabled());
                };
                final Runnable denyRunnable = () -> {
                    // Set back the state to false.
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(false);
                    }
                };
                if(isOn) {
                    PermissionHelper.requestStoragePermission(getActivity(), grantRunnable, denyRunnable);
                } else{
                    // Turning logging off needs no permission, so the change runs at once.
                    grantRunnable.run();
                }
                // Tracked right away, whatever the permission answer turns out to be.
                Analytics.getInstance().trackAction("Toggle Detail Logging", isOn ? "on" : "off");
            } else if (item.getTitle() == getString(R.string.send_analytics)) {
                // Written then read back, so the row shows the stored value.
                PreferenceStore.putGlobalBoolean("send_analytics", isOn);
                item.setChecked(PreferenceStore.getGlobalBoolean("send_analytics", true));
                Analytics.getInstance().trackAction("Toggle Send Analytics", isOn ? "on" : "off");
            } else if (item.getTitle() == getString(R.string.chat_heads)) {
                final  Runnable grantRunnable = () -> {
                    PreferenceStore.putAccountBoolean("IS_HEADSUP", isOn);
                    item.setChecked(PreferenceStore.getAccountBoolean("IS_HEADSUP", false));
                    if(!isOn && getActivity() != null) {
                        getActivity().stopService(new Intent(getActivity(), IMHeadService.class));
                    }
                };
                final Runnable denyRunnable = () -> {
                  // Set back the state to false.
                  if(view instanceof CompoundButton) {
                      ((CompoundButton) view).setChecked(false);
                  }
                };
                // The overlay permission is asked for only when turning on without it. Turning off
                // also stops IMHeadService.
                if(isOn && !PermissionHelper.canDrawOverlays(getActivity())) {
                    PermissionHelper.requestOverlayPermission(getActivity(), grantRunnable, denyRunnable);
                } else{
                    grantRunnable.run();
                }

            } else if (item.getTitle().equalsIgnoreCase(getString(R.string.crash_reporting))) {
                PreferenceStore.putGlobalBoolean("crash_reporting", isOn);
                item.setChecked(PreferenceStore.getGlobalBoolean("crash_reporting", true));
            }else if(item.getTitle().equalsIgnoreCase(getString(R.string.call_control_notification))){
                // Sends the on or off action with a lower-case English label, stores the flag
                // under the non-global key, and asks AppUtils to update the "notification_signin"
                // notification.
                if(isOn)
                    Analytics.getInstance().
                            trackAction("Call Control Notification - On",
                                    "Call Control Notification - On".toLowerCase(Locale.ENGLISH));
                else
                    Analytics.getInstance().
                            trackAction("Call Control Notification - Off",
                                    "Call Control Notification - Off".toLowerCase(Locale.ENGLISH));

                PreferenceStore.putBoolean("call_control_notification", isOn);
                item.setChecked(PreferenceStore.getBoolean("call_control_notification", true));
                    AppUtils.updateNotification(PreferencesFragment.this.getActivity(), "notification_signin");
            }else if (item.getTitle().equalsIgnoreCase(getString(R.string.dnd))) {
                // Only starts the task with the new value. The stored flag and the row are updated
                // by the receiver when a call_fwd_donotdisturb broadcast arrives.
                new FeatureManager.DoNotDisturbTask(getActivity(), isOn).execute(new Void[0]);
            }
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }
    }

    /**
     * Checks the overlay permission with Settings.canDrawOverlays on API 23 and later, and with a
     * permission check on older versions. When it is granted, chat heads are stored as on and the
     * row is ticked. When it is not granted, nothing changes.
     */
    public void updateChatHeadsPreference() {
        boolean isGranted;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted =   Settings.canDrawOverlays(getContext());
        } else{
            isGranted = getActivity().checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        }

        if (isGranted) {
            if (adapter != null) {
                PreferenceBean chatHeadsItem = adapter.findItemByTitle(getString(R.string.chat_heads));
                if (chatHeadsItem != null) {
                    PreferenceStore.putAccountBoolean("IS_HEADSUP", true);
                    chatHeadsItem.setChecked(PreferenceStore.getAccountBoolean("IS_HEADSUP", false));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the Call From summary from the stored option: 0 business, 1 personal, 2 hidden number.
     * Any other value leaves the summary as it was, which for a new row means unset.
     */
    private void applyDualPersonaLabel(PreferenceBean dualPersonaItem) {
        int dualPersonaOption = ConnectionState.getDualPersonaCallOption();
        switch (dualPersonaOption) {
            case 0:
                dualPersonaItem.setSummary(getString(R.string.dual_persona_business_label));
                break;
            case 1:
                dualPersonaItem.setSummary(getString(R.string.dual_persona_personal_label));
                break;
            case 2:
                dualPersonaItem.setSummary(getString(R.string.dual_persona_hidden_number));
                break;
        }
    }
}
