/*
 * Runs a phone dialpad screen where key presses and long presses edit a digits field, and the call
 * and video buttons place calls through CallManager or, in dial mode 1, through an open
 * NewCallFragment. onCreateView wraps the inflated dialer in a FrameLayout. onViewCreated then
 * sets up views in initViews, applies the launch arguments, and refreshes the dual persona option,
 * in that order because each later step reads fields set by an earlier one. updateCallButtons is
 * the one place that decides whether the call, video and delete buttons are usable, and each dial
 * key press, delete, long press and watched text change ends by calling it. The last dialed number
 * lives in PreferenceStore and in a field, so a call press on an empty field can restore it. A
 * bottom sheet lets the user pick the business, personal or hidden calling identity, and a local
 * broadcast keeps the tablet label for that choice current.
 */
package org.belrito.iris.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallOptionAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.customviews.DialpadEditText;
import org.belrito.iris.listeners.OnDigitsCleanListener;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.CallOptionHelper;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceStore;

/**
 * Fragment showing the dialpad for entering and calling numbers
 */
public class DialpadFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener, Dialpad.OnDialKeyListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = DialpadFragment.class.getSimpleName();
    private RelativeLayout callButtonsLayout;
    private TextView networkErrorText;
    private BottomSheetDialog callOptionSheet;
    private ImageButton menuButton;
    private CallOptionAdapter callOptionAdapter;
    private ImageView closeButton;
    private ImageButton deleteButton;
    private TextView dualPersonaLabel;
    /**
     * True only in VOIP mode when the outgoing call option is 3. It is set in initViews and read
     * by updateCallButtons, which allows the video button only when this is true.
     */
    boolean dualPersonaEnabled;
    /**
     * Read from the "type" argument in applyDialArguments and 0 until then. Mode 0 enables toolbar
     * cleanup, the dual persona label and the option refresh, and mode 1 routes call presses to
     * NewCallFragment.
     */
    private int dialMode;

    /**
     * Mirrors the "LastDialedNumber" preference. It is reloaded in initViews and before every call
     * press, and written by setDialedText. When it is non-empty, updateCallButtons keeps the call
     * button enabled even with an empty field.
     */
    private String lastDialedNumber;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones use the options menu. Tablets get the dialpad menu through setupToolbarMenu
        // instead.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Registered here and unregistered in onDestroy, so the receiver stays active across view
        // rebuilds for the whole fragment life.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dualPersonaReceiver, new IntentFilter("dual_persona_call_option_update"));
    }

    @Override
    public int[] getLayoutIds() {
        return super.getLayoutIds();
    }

    /**
     * Tablet path: inflates the dialpad menu into a dialog toolbar and runs onPrepareOptionsMenu
     * on it so it gets the same preparation as the phone menu. It then sets a close icon as
     * navigation without a listener.
     */
    @Override
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener listener) {
        baseDialogFragment.setToolbarMenu(toolbar, R.menu.dialpad, listener);
        this.onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    /**
     * Routes tablet toolbar clicks into onOptionsItemSelected, so phones and tablets share one
     * menu handler.
     */
    @Override
    protected boolean handleMenuAction(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    /**
     * Ignores the icon argument and always installs the close icon on the host toolbar; this casts
     * the host activity to HomeScreenActivity.
     */
    @Override
    protected void setHomeAction(boolean handlingMenu, int icon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setToolbarHomeAction(handlingMenu, listener, R.drawable.action_top_nav_close_icon);
    }
    /**
     * Inflate menu
     *
     * @param menu     menu
     * @param inflater inflater
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Uses the same tablet check as onCreate, so the phone menu is inflated only where options
        // menu support was turned on.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            inflater.inflate(R.menu.dialpad, menu);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_search_dialpad:
                // Replaces the whole content frame with the search screen and pushes it on the
                // back stack, so back returns to this dialpad.
                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                        new DialpadSearchFragment(), DialpadSearchFragment.TAG).addToBackStack(DialpadSearchFragment.TAG).commit();
                break;
            default:
                // Any other id falls through to the base class, and its result is returned as the
                // handled flag.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This FrameLayout is the view handed back to the system. refreshDialpad later clears it
        // and inflates a fresh dialer inside it.
        dialerContainer = new FrameLayout(getActivity());

        dialerLayout = inflater.inflate(R.layout.dialer, null, false);
        layoutInflater = inflater;

        Analytics.getInstance().trackScreen("DialPad");
        dialerContainer.addView(dialerLayout);
        // Keeps the window from resizing for the soft keyboard while the dialpad is shown;
        // onDestroy restores SOFT_INPUT_ADJUST_RESIZE.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return dialerContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because applyDialArguments writes into the digits field and
        // label it looks up. autoSelectCallOption in turn reads the dialMode that
        // applyDialArguments sets.
        initViews(view);

        // An empty hook here; because it is public and not final, a subclass can act after views
        // exist and before arguments are applied.
        onSetupComplete();

        applyDialArguments();
        autoSelectCallOption();
        hideKeyboard();
    }
    private void hideKeyboard() {
        try {
            // getCurrentFocus can return null when nothing has focus. That exception, like any
            // other in this block, is only logged, so callers carry on.
            InputMethodManager imm = (InputMethodManager) getHostContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }
    /**
     * Initialize views
     */
    public void initViews(View rootView) {
        initToolbar();
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments sipType keeps its previous value, which starts at 0.
            sipType = args.getInt("sip_type", 0);
        }
        setToolbarTitle(null, null, null, null, null);
        digitsEditText = (DialpadEditText) rootView.findViewById(R.id.digitsText);
        View dialerText = rootView.findViewById(R.id.dialerTextId);
        dialerText.setBackgroundColor(ColorUtils.getColor(getContext(), R.color.PrimaryBackground));
        closeButton = (ImageView) rootView.findViewById(R.id.close_btn);
        AppUtils.tintImageView(closeButton, R.color.ContentBackground);

        dialPad = (Dialpad) rootView.findViewById(R.id.dialPad);

        closeButton.setVisibility(View.GONE);

        dialPad.setOnDialKeyListener(this);
        // Short presses come back to onDialKeyPressed on this fragment, and long presses go to
        // dialpadKeyListener.
        dialPad.setOnDialKeyLongListener(dialpadKeyListener);
        dualPersonaLabel = (TextView) rootView.findViewById(R.id.dual_persona);
        callButton = (ImageButton) rootView.findViewById(R.id.callbutton);
        Drawable drawable = AppUtils.getTintedDrawable(R.drawable.dialpad_call, R.color.ContentBackground);
        callButton.setImageDrawable(drawable);
        // Only tablets get the call button long press, which opens the call option sheet from
        // onLongClick.
        if (AppUtils.isTablet()) {
            callButton.setOnLongClickListener(this);
        }

        ColorUtils.applyCallButtonTheme(getContext(), callButton);
        callButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.call_buttons_layout);
        networkErrorText = (TextView) rootView.findViewById(R.id.networkError);

        // callButtonsLayout and networkErrorText must be looked up before this point, since
        // onConnectionChanged changes both.
        ConnectionManager.refresh();
        NetworkInfo networkInfo = ConnectionManager.getActiveNetworkInfo(getContext());
        if (networkInfo != null && networkInfo.isConnected()) {
            onConnectionChanged(true);
        } else {
            onConnectionChanged(false);
        }


        videoCallButton = (ImageButton) rootView.findViewById(R.id.video_call_button);
        ColorUtils.applyButtonTheme(getContext(), videoCallButton);
        menuButton = (ImageButton) rootView.findViewById(R.id.menuOption);
        ColorUtils.applyButtonTheme(getContext(), menuButton);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(this);
        drawable = AppUtils.getTintedDrawable(R.drawable.icon_option, R.color.PrimaryBackground);
        menuButton.setImageDrawable(drawable);

        lastDialedNumber = PreferenceStore.getString("LastDialedNumber", null);

        CallingModuleManager callingModuleManager = CallingModuleManager.getInstance();

        // outgoing call option 3 is the hidden calling option
        dualPersonaEnabled = callingModuleManager.isVoipMode() && (CallSettings.getInstance().getOutgoingCallOption() == 3);

        ConfigDetailsBean voipConfigDetails = ConfigManager.getInstance().getConfigDetails();

        // With VOIP calling enabled in config, the field takes typed text and the watcher
        // refreshes the buttons on each edit. Otherwise it is a non-focusable phone-type field
        // driven only by the pad keys.
        if (voipConfigDetails != null && voipConfigDetails.isCallVoipEnabled()) {
            digitsEditText.setOnClickListener(this);
            digitsEditText.requestFocus();
            digitsEditText.setCursorVisible(true);
            digitsEditText.setFocusable(true);
            digitsEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            digitsEditText.addTextChangedListener(digitsWatcher);
            drawable = AppUtils.getTintedDrawable(R.drawable.dialpad_video_call, R.color.PrimaryBackground);
            videoCallButton.setImageDrawable(drawable);
            boolean shouldEnableMenuOption = true;

            // Without a video license the video button is removed. With one, it is made visible
            // only when the SIP type allows video and dual persona is on; otherwise it is dimmed
            // and its listener dropped. updateCallButtons settles its final enabled state.
            if (callingModuleManager.isVideoLicensed()) {
                // video calls are not offered for SIP types 2 and 3
                videoCallEnabled = sipType != 2 && sipType != 3;
                if (!videoCallEnabled) {
                    shouldEnableMenuOption = false;
                }
                if (shouldEnableMenuOption && dualPersonaEnabled) {
                    videoCallButton.setVisibility(View.VISIBLE);
                } else {
                    videoCallButton.setOnClickListener(null);
                    videoCallButton.setAlpha(0.5f);
                }
            } else {
                videoCallEnabled = false;
                videoCallButton.setVisibility(View.GONE);
            }
        } else {
            videoCallEnabled = false;
            digitsEditText.setFocusable(false);
            digitsEditText.setOnClickListener(null);
            digitsEditText.setCursorVisible(false);
            digitsEditText.setFocusable(false);
            digitsEditText.removeTextChangedListener(digitsWatcher);
            digitsEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            videoCallButton.setVisibility(View.GONE);
        }

        // This overrides the VISIBLE set above: phones hide the menu button, and tablets make it
        // clickable only for SIP type 0.
        if (AppUtils.isTablet()) {
            menuButton.setVisibility(View.VISIBLE);
            if (sipType == 0) {
                menuButton.setAlpha(1f);
                menuButton.setOnClickListener(this);
            } else {
                menuButton.setAlpha(0.5f);
                menuButton.setOnClickListener(null);
            }
        } else {
            menuButton.setVisibility(View.GONE);
        }

        deleteButton = (ImageButton) rootView.findViewById(R.id.deleteButton);
        drawable = AppUtils.getUnselectedTintedDrawable(R.drawable.ic_action_content_backspace_unselected, R.color.ContentBackground);
        deleteButton.setImageDrawable(drawable);

        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        // First pass with isTextChanged false: an empty field leaves the buttons disabled unless a
        // last dialed number exists.
        updateCallButtons(false);
        // When the field asks for a clean, its text is replaced by the result of
        // AppUtils.cleanNumber, the cursor moves to the end, and the buttons are forced on.
        digitsEditText.setOnDigitsCleanListener(new OnDigitsCleanListener() {
            @Override
            public void onCleanRequested() {
                String dialerNumber = digitsEditText.getText().toString();
                dialerNumber = AppUtils.cleanNumber(dialerNumber);

                digitsEditText.setText(dialerNumber);
                digitsEditText.setSelection(digitsEditText.getText().length());
                updateCallButtons(true);

            }
        });
    }

    /**
     * "type" sets dialMode, and a non-empty "NUMBER_TO_DIAL" fills the field with the cursor at
     * its end. With "AUTO_DIAL", the cleaned number is called at once while the field keeps the
     * raw text. The label update at the end runs even when there are no arguments.
     */
    public void applyDialArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            dialMode = arguments.getInt("type", 0);
            String dialNumber = arguments.getString("NUMBER_TO_DIAL", null);
            if (!TextUtils.isEmpty(dialNumber)) {
                digitsEditText.setText(dialNumber);
                digitsEditText.setSelection(dialNumber.length());
                updateCallButtons(true);
                boolean isAutoDial = arguments.getBoolean("AUTO_DIAL", false);
                if (isAutoDial) {
                    // call type 1 is a voice call; a rebuilt view shows the number but calls it no more
                    CallManager.getInstance().makeCall(getActivity(), AppUtils.cleanNumber(dialNumber), 1);
                    arguments.remove("AUTO_DIAL");
                }
            }
        }
        updateDualPersonaLabel();
    }

    public void onSetupComplete() {
    }

    /**
     * Acts only in dial mode 0. When the stored dual persona option is -1 or 3, it asks
     * CallingModuleManager to refresh it.
     */
    public void autoSelectCallOption() {
        if (dialMode == 0) {
            int callOption = ConnectionState.getDualPersonaCallOption();
            if (callOption == -1 || callOption == 3) {
                CallingModuleManager.getInstance().refreshDualPersonaOption();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        // Offline, the error text is shown and the call button row is no longer pinned to the
        // parent bottom; online reverses both. The params are set back on the view so the rule
        // change takes effect.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) callButtonsLayout.getLayoutParams();
        if (connected) {
            networkErrorText.setVisibility(View.GONE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            networkErrorText.setVisibility(View.VISIBLE);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        callButtonsLayout.setLayoutParams(params);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_call_button:
            case R.id.callbutton:
                // Reloaded from storage so that setDialedText below works with the latest saved
                // number rather than the one read in initViews.
                lastDialedNumber = PreferenceStore.getString("LastDialedNumber", null);
                String callTxt = digitsEditText.getText().toString();

                Analytics.getInstance().trackEvent(null);

                // call type 1 is voice, 2 is video
                int callType;
                if (view.getId() == R.id.callbutton) {
                    callType = 1;
                } else {
                    callType = 2;
                }
                // An empty field places no call; setDialedText below then puts the last dialed
                // number into the field, so a second press calls it. Mode 1 hands the raw text to
                // NewCallFragment, while other modes clean it first.
                if (!TextUtils.isEmpty(callTxt)) {
                    if (dialMode == 1) {
                        Logger.info(TAG, "make new call " + callTxt);
                        placeCall(callTxt, callType);
                    } else {
                        CallManager.getInstance().makeCall(getActivity(), AppUtils.cleanNumber(callTxt), callType);
                    }
                }
                // For a non-empty number, this saves it as last dialed and clears the field. For
                // an empty one, it restores the last dialed number into the field instead.
                setDialedText(callTxt);
                break;
            case R.id.menuOption:
                // The request id 1001 is handed to the sheet adapter; onItemClick places a call
                // only for 1002.
                showCallOptionSheet(1001);
                break;
            case R.id.close_btn:
                getActivity().onBackPressed();
                break;
            case R.id.deleteButton:
                if (digitsEditText != null) {
                    // With no selection, this removes the one character before the cursor: a
                    // cursor at 4 gives start 3 and end 4. A selection is removed whole. A cursor
                    // at 0 with no selection gives -1, so nothing is deleted.
                    int start = digitsEditText.getSelectionStart() - (digitsEditText.hasSelection() ? 0 : 1);
                    int end = digitsEditText.getSelectionEnd();
                    if (start > -1) {
                        digitsEditText.getText().delete(start, end);
                        String number = AppUtils.cleanNumber(digitsEditText.getText().toString());
                        // After the delete, a number whose cleaned form is no longer than the
                        // internal extension length is replaced by that cleaned form, with the
                        // cursor moved to the end. Longer text is left as edited.
                        int length = getResources().getInteger(R.integer.internal_extension_length);
                        if (number.length() <= length) {
                            digitsEditText.setText(number);
                            digitsEditText.setSelection(number.length());
                        }
                    }
                    // The buttons are refreshed even when nothing was deleted.
                    updateCallButtons(false);
                }
                break;
        }
    }

    private void placeCall(String digitsCall, int callType) {
        FragmentManager fragmentManager;
        // Tablets look up NewCallFragment in the home activity's content fragment manager, and
        // phones in the activity's own manager. If no fragment is found, no call is made.
        if (getResources().getBoolean(R.bool.isTablet)) {
            fragmentManager = ((HomeScreenActivity) getActivity()).getContentFragmentManager();
        } else {
            fragmentManager = getActivity().getSupportFragmentManager();
        }
        NewCallFragment newCallFragment = (NewCallFragment) fragmentManager.findFragmentByTag(NewCallFragment.TAG);
        if (newCallFragment != null) {
            ((HomeScreenActivity) getActivity()).setCallScreenVisible(false);
            newCallFragment.makeCall(digitsCall, callType);
        }
    }

    /**
     * Utility method to show/hide call/video call options
     *
     * @param isTextChanged forces the buttons to be enabled when digits are present
     */
    private void updateCallButtons(boolean isTextChanged) {
        // The checks run in order, and later ones override earlier ones. An empty field disables
        // everything; one character or isTextChanged enables everything; a stored last number
        // enables everything again; and the last block alone decides the video button. Longer text
        // with isTextChanged false changes nothing in the first block. Example: empty field, saved
        // last number, video off gives an enabled call button and a disabled video button.
        if (digitsEditText.getText().length() == 0) {
            callButton.setEnabled(false);
            callButton.setAlpha(0.5f);
            callButton.setClickable(false);
            deleteButton.setVisibility(View.GONE);
            videoCallButton.setEnabled(false);
            videoCallButton.setAlpha(0.5f);
            videoCallButton.setClickable(false);
        } else if (digitsEditText.getText().length() == 1 || isTextChanged) {
            callButton.setEnabled(true);
            callButton.setAlpha(1.0f);
            callButton.setClickable(true);
            deleteButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);

            videoCallButton.setEnabled(true);
            videoCallButton.setAlpha(1.0f);
            videoCallButton.setClickable(true);
            videoCallButton.setOnClickListener(this);
        }
        // Keeps the call button live with an empty field, so pressing it can recall the last
        // number through setDialedText.
        if (!TextUtils.isEmpty(lastDialedNumber)) {
            callButton.setEnabled(true);
            callButton.setAlpha(1.0f);
            callButton.setClickable(true);
            deleteButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(this);
            videoCallButton.setEnabled(true);
            videoCallButton.setAlpha(1.0f);
            videoCallButton.setClickable(true);
            videoCallButton.setOnClickListener(this);
        }
        // Video needs both videoCallEnabled and dualPersonaEnabled, and is then usable whenever
        // digits or a last dialed number exist.
        if (videoCallEnabled && dualPersonaEnabled) {
            if (digitsEditText.getText().length() <= 0 && TextUtils.isEmpty(lastDialedNumber)) {
                videoCallButton.setEnabled(false);
                videoCallButton.setAlpha(0.5f);
                videoCallButton.setClickable(false);
            } else {
                videoCallButton.setEnabled(true);
                videoCallButton.setAlpha(1.0f);
                videoCallButton.setClickable(true);
                videoCallButton.setOnClickListener(this);
            }
        } else {
            videoCallButton.setEnabled(false);
            videoCallButton.setAlpha(0.5f);
            videoCallButton.setClickable(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialKeyPressed(int position, int tone) {
        if (digitsEditText != null) {
            // Keys are inserted at the cursor rather than appended, so digits can be added in the
            // middle of a number.
            int start = digitsEditText.getSelectionStart();
            // tone 10 is the star key, tone 11 the hash key
            if (tone == 10) {
                digitsEditText.getText().insert(start, "*");
            } else if (tone == 11) {
                digitsEditText.getText().insert(start, "#");
            } else {
                digitsEditText.getText().insert(start, String.valueOf(tone));
                String digits = digitsEditText.getText().toString();
                // Only digit keys can trigger the clean, never star or hash. Once the text is
                // longer than the internal extension length, it is replaced by the result of
                // AppUtils.cleanNumber and the cursor moves to the end.
                if (digits.length() > getResources().getInteger(R.integer.internal_extension_length)) {
                    digits = AppUtils.cleanNumber(digits);
                    digitsEditText.setText(digits);
                    digitsEditText.setSelection(digits.length());
                }
            }
        }
        updateCallButtons(false);
        // The tone plays even when the digits field is missing.
        playDialTone(tone);
    }

    /**
     * Play the numeric tone matching the pressed pad key
     *
     * @param tone the tone type to be played
     */
    private void playDialTone(int tone) {
        // A new generator is created for each key press, on the DTMF stream at volume 50, and the
        // pad's tone value is used as the tone code.
        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
        if (tg != null) {
            // Plays for 128 ms, and the generator is released after the same delay through a
            // handler on the current thread's looper, so each press frees its own audio resource.
            tg.startTone(tone, 128);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tg.release();
                }
            }, 128L);
        }
    }

    private BroadcastReceiver dualPersonaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity check skips the update once the fragment is detached, because the label
            // code needs resources and string lookups.
            if ("dual_persona_call_option_update".equals(intent.getAction())) {
                Logger.debug(TAG, "update dual persona call option");
                Activity activity = getActivity();
                if (activity != null) {
                    updateDualPersonaLabel();
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLongClick(View view) {
        boolean handled = true;
        switch (view.getId()) {
            case R.id.callbutton:
                // In mode 0, a long press with digits opens the sheet with request id 1002, so
                // choosing an option also places a voice call. An empty field shows nothing but
                // still consumes the press, and other modes leave the press unhandled.
                if (dialMode == 0) {
                    String number = digitsEditText.getText().toString();
                    if (!TextUtils.isEmpty(number)) {
                        showCallOptionSheet(1002);
                    }
                } else {
                    handled = false;
                }
                break;
            case R.id.deleteButton:
                if (digitsEditText != null) {
                    // A long press on delete clears the whole field, not just one character.
                    digitsEditText.setText("");
                    updateCallButtons(false);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // Undoes the SOFT_INPUT_ADJUST_NOTHING set in onCreateView.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (dialMode == 0) {
            //Note: Removing toolbar; unset in activity
            ((HomeScreenActivity) getActivity()).setToolbarHomeAction(false, null, -1);
        }
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dualPersonaReceiver);
        hideKeyboard();
        super.onDestroy();
    }

    /**
     * Swaps in a freshly inflated dialer and reruns onViewCreated with no saved state, so all
     * views, listeners and argument handling are set up again on the new layout. Typed digits stay
     * in the old views and are not carried over. A NUMBER_TO_DIAL argument is applied again, but
     * an AUTO_DIAL that was already used was removed and does not call a second time.
     */
    public void refreshDialpad(LayoutInflater inflater, View rootView) {
        if (rootView != null) {
            ((ViewGroup) rootView).removeAllViews();
            View dialer = inflater.inflate(R.layout.dialer, null);
            if (dialer != null) {
                ((ViewGroup) rootView).addView(dialer);
                onViewCreated(dialer, null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Phones rebuild the dialer so that layouts for the new configuration are inflated;
        // tablets keep their current views.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // getView returns the FrameLayout from onCreateView, which is the container
            // refreshDialpad clears.
            ViewGroup dialpadGroup = (ViewGroup) getView();

            refreshDialpad(inflater, dialpadGroup);
        }
    }

    private void updateDualPersonaLabel() {
        // Only mode 0 touches the label, and phones always hide it.
        if (dialMode == 0) {
            if (!AppUtils.isTablet()) {
                dualPersonaLabel.setVisibility(View.GONE);
            } else {
                // call option 1 is personal, 2 is hidden, anything else is business
                int choice = ConnectionState.getDualPersonaCallOption();
                String label;
                if (choice == 1) {
                    label = getString(R.string.dual_persona_personal_label);
                } else if (choice == 2) {
                    label = getString(R.string.dual_persona_hidden_number);
                } else {
                    label = getString(R.string.dual_persona_business_label);
                }
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                // The label text is formatted into the dual_persona_dialpad string. It is shown
                // only when CallOptionHelper reports dual persona on and the outgoing call option
                // is not 2.
                if (!TextUtils.isEmpty(label)) {
                    dualPersonaLabel.setText(getString(R.string.dual_persona_dialpad, label));
                    if (CallOptionHelper.getInstance().isDualPersonaEnabled() && callOption != 2) {
                        dualPersonaLabel.setVisibility(View.VISIBLE);
                    } else {
                        dualPersonaLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Builds the sheet entries in a fixed order. Business is added when the user profile has its
     * own number, and personal when call settings have an own number, mobility, and a mobile
     * identity name for it. Hidden number is always added last, so the list has one to three
     * entries; onItemClick matches these same strings.
     */
    private List<String> buildCallOptionList() {
        List<String> infoList = new ArrayList<>();
        CallSettings settings = CallSettings.getInstance();
        String lNumber = null;
        UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
        if (userProfileData != null) {
            lNumber = userProfileData.getOwnPhoneNumber();
        }
        if (!TextUtils.isEmpty(lNumber)) {
            infoList.add(getString(R.string.dual_persona_business_label));
        }
        lNumber = settings.getOwnPhoneNumber();

        if (!TextUtils.isEmpty(lNumber) && settings.hasMobility() &&
                !TextUtils.isEmpty(CallingModuleManager.getInstance().getMobileIdentityName(lNumber))) {
            infoList.add(getString(R.string.dual_persona_personal_label));
        }
        infoList.add(getString(R.string.dual_persona_hidden_number));
        return infoList;
    }

    /**
     * Set from "sip_type" in initViews: 0 enables the tablet menu button, and 2 or 3 turn off
     * video.
     */
    private int sipType = 0;
    private View dialerLayout;
    /**
     * Reassigned by every initViews, so after refreshDialpad it refers to the new layout's field.
     */
    private DialpadEditText digitsEditText;

    /**
     * Each call builds a new adapter and dialog and stores them in fields that onItemClick reads,
     * so items are resolved against the latest sheet. The adapter also receives the request id.
     */
    private void showCallOptionSheet(int REQUESTID) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.login_info_region_recyclerview, null);
        RecyclerView btmSheetRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        btmSheetRecyclerView.setHasFixedSize(true);
        btmSheetRecyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
        callOptionAdapter = new CallOptionAdapter(buildCallOptionList(), REQUESTID);
        btmSheetRecyclerView.setAdapter(callOptionAdapter);
        TextView mainTitle = (TextView) view.findViewById(R.id.title);
        mainTitle.setText(getString(R.string.call_from));
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(btmSheetRecyclerView);
        itemClickSupport.setOnItemClickListener(this);

        callOptionSheet = new BottomSheetDialog(getActivity());
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearParams.gravity = Gravity.CENTER;
        callOptionSheet.setContentView(view, linearParams);
        // view.getParent is set only after setContentView, so the behavior lookup must come after
        // it.
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // When the sheet appears, the peek height is set to the measured content height, so the
        // whole list shows without dragging.
        callOptionSheet.setOnShowListener(dialog -> mBehavior.setPeekHeight(view.getHeight()));
        callOptionSheet.show();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        String itemClicked = callOptionAdapter.getItem(position);
        int id = v.getId();
        // 0 business, 1 personal, 2 hidden number, 3 none of them
        int option = 3;
        // Matches case-insensitively against the same resource strings that buildCallOptionList
        // added; any other text keeps option 3.
        if (itemClicked.equalsIgnoreCase(getString(R.string.dual_persona_business_label))) {
            option = 0;
        } else if (itemClicked.equalsIgnoreCase(getString(R.string.dual_persona_personal_label))) {
            option = 1;
        } else if (itemClicked.equalsIgnoreCase(getString(R.string.dual_persona_hidden_number))) {
            option = 2;
        }
        Logger.debug(TAG, "Dual persona call option selected : " + option);
        // The choice is saved through CallManager before the sheet is dismissed, whichever request
        // opened it.
        CallManager.getInstance().setCallOption(getActivity(), option);
        if (callOptionSheet != null && callOptionSheet.isShowing()) {
            callOptionSheet.dismiss();
        }
        // Only a clicked view whose id is 1002 places a call; it then calls the cleaned digits as
        // a voice call and records them as last dialed.
        if (id == 1002) {
            String callText = digitsEditText.getText().toString();
            callText = AppUtils.cleanNumber(callText);
            CallManager.getInstance().makeCall(getActivity(), callText, 1);
            setDialedText(callText);
        }
    }

    /**
     * Example: with num "123" and the field holding "123", "123" is stored as last dialed and the
     * field is cleared. Example: with num "" and last "456", an empty field is filled with "456"
     * and the cursor placed at its end.
     */
    public void setDialedText(String num) {
        if (!TextUtils.isEmpty(num)) {
            PreferenceStore.putString("LastDialedNumber", num);
            lastDialedNumber = num;
        }
        if (!TextUtils.isEmpty(lastDialedNumber) && digitsEditText.getText().length() == 0) {
            digitsEditText.setText(lastDialedNumber);
            digitsEditText.setSelection(lastDialedNumber.length());
        }
        if (!TextUtils.isEmpty(num) && num.length() > 0) {
            digitsEditText.setText("");
        }
    }

    /**
     * Long presses are handled apart from short presses and play no tone.
     */
    Dialpad.OnDialKeyLongListener dialpadKeyListener = new Dialpad.OnDialKeyLongListener() {
        @Override
        public void onDialKeyLongPressed(int position, int tone) {
            if (digitsEditText != null) {
                // long press: 0 inserts '+', 10 appends ',', 11 appends ';', 1 calls voice mail
                if (tone == 0) {
                    // Plus goes in at the cursor, while the comma and semicolon below are appended
                    // at the end of the text.
                    int start = digitsEditText.getSelectionStart();
                    digitsEditText.getText().insert(start, "+");
                    updateCallButtons(true);
                } else if (tone == 10) {
                    digitsEditText.getText().append(',');
                    updateCallButtons(true);
                } else if (tone == 11) {
                    digitsEditText.getText().append(';');
                    updateCallButtons(true);
                } else if (tone == 1 && CallingModuleManager.isInitialized()) {
                    // The field is cleared before voice mail is called. If the calling module is
                    // not initialized, the press does nothing.
                    digitsEditText.getText().clear();
                    updateCallButtons(true);
                    CallingModuleManager.getInstance().makeVoiceMailCall();
                }
            }
        }
    };

    /**
     * False whenever the VOIP config or the video license is missing, or the SIP type is 2 or 3;
     * updateCallButtons checks it together with dualPersonaEnabled.
     */
    boolean videoCallEnabled;
    private LayoutInflater layoutInflater;
    private Dialpad dialPad;
    private ImageButton callButton, videoCallButton;
    private FrameLayout dialerContainer;

    /**
     * Attached only in the VOIP branch of initViews; after every edit it reruns updateCallButtons
     * with isTextChanged false.
     */
    TextWatcher digitsWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCallButtons(false);
        }
    };

}
