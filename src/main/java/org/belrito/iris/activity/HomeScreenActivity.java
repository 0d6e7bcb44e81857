package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrito.tconnect.R;

import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.util.PreferenceStore;

/**
 * The home screen after sign-in: the app's screens in one content frame, with the call bar of an
 * ongoing call above them.
 */
public class HomeScreenActivity extends IrisFragmentActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView callBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setTitle(PreferenceStore.getString("uName", getString(R.string.app_name)));
        callBar = findViewById(R.id.call_bar);
        CallingModuleManager.getInstance().setActivity(this);
        CallingModuleManager.getInstance().handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        CallingModuleManager.getInstance().handleIntent(intent);
    }

    /** A call began or ended: the call bar follows. */
    public void updateCallState() {
        if (!CallingModuleManager.getInstance().isCallInProgress()) {
            hideCallBar();
        }
    }

    public void refreshToolbar() {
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
        return getSupportFragmentManager().findFragmentByTag("calldialogfragment") != null;
    }

    /** The app went to the background: menus close. */
    public void onAppBackground() {
        closeOptionsMenu();
    }

    public void showCallHistory() {
    }

    public void showContacts() {
    }

    public void showChats() {
    }

    public void updateVoiceMailBadge() {
    }

    public void updateMissedCallBadge() {
    }
}
