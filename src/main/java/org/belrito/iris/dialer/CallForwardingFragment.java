/*
 * Shows and edits call forwarding with a switch and a number field. onCreateView takes the feature
 * request from FeatureManager, registers a content observer, shows any data already held, then
 * asks for a refresh. Each change notice reruns show on the main thread. Save sends the switch and
 * the text as they stand, without checking the number.
 */
package org.belrito.iris.dialer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrito.android.xsilibrary.core.CallForwardingData;
import com.belrito.tconnect.R;

import org.belrito.iris.contacts.FeatureManager;

/**
 * Call forwarding always, as the server has it: on or off and the number calls go to. Save sets
 * both on the server.
 */
public class CallForwardingFragment extends Fragment {

    public static final String TAG = "CallForwardingFragment";

    private CompoundButton active;
    private EditText number;
    private FeatureManager.FeatureRequest<?> request;

    /**
     * The handler on the main looper makes onChange run on the UI thread, where show may touch the
     * views, whatever thread sends the notice.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_forwarding, container, false);
        active = view.findViewById(R.id.call_forwarding_active);
        number = view.findViewById(R.id.call_forwarding_number);
        // Sends exactly what the fields hold at click time. A change notice that runs show before
        // the click overwrites unsaved edits.
        view.findViewById(R.id.call_forwarding_save).setOnClickListener(v -> FeatureManager.getInstance()
                .setCallForwardingAlways(new CallForwardingData(active.isChecked(), number.getText().toString())));
        request = FeatureManager.getInstance().getFeatureRequest(FeatureManager.CALL_FORWARDING_ALWAYS);
        // Registered before the refresh so that a quick answer is not missed. onDestroyView
        // removes it, so no notice reaches views that are gone.
        FeatureManager.getInstance().registerObserver(observer);
        show();
        FeatureManager.getInstance().refresh(request);
        return view;
    }

    private void show() {
        CallForwardingData data = (CallForwardingData) request.getData();
        // Null data, before the server has answered, leaves the fields at their layout defaults.
        if (data != null) {
            active.setChecked(data.isActive());
            number.setText(data.getPhoneNumber());
        }
    }

    @Override
    public void onDestroyView() {
        FeatureManager.getInstance().unregisterObserver(observer);
        super.onDestroyView();
    }
}
