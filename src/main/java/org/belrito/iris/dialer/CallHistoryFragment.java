/*
 * Shows the user's XSI call log as a list that is filled from a background thread. onCreateView
 * builds the RecyclerView and its adapter over the shared callLogs list, then starts a thread that
 * reads the log and records when missed calls were seen. That thread also clears the missed-call
 * notification and swaps the entries in on the main thread through list.post. A tap on a row hands
 * that row's CallLogInfo to the adapter as the selection and opens the call's number as a contact
 * profile.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallHistoryAdapter;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.util.PreferenceStore;

/**
 * The call history: the XSI call log of the user in a list. A tapped call is highlighted and its
 * caller's profile opens.
 */
public class CallHistoryFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "CallHistoryFragment";

    /**
     * Owned by this fragment and handed to the adapter by reference. It is only changed inside
     * list.post, on the main thread, so the adapter sees it either empty or fully replaced.
     */
    private final ArrayList<CallLogInfo> callLogs = new ArrayList<>();
    private CallHistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new CallHistoryAdapter(getActivity(), callLogs, this);
        list.setAdapter(adapter);
        // The XSI request blocks, so it runs on a plain thread. If getCallLogs throws an
        // XsiException, the list stays empty, the seen time is not written and the notification is
        // left as it was.
        new Thread(() -> {
            XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
            try {
                List<CallLogInfo> logs = xsi.getCallLogs();
                // the missed calls shown are seen: none of them counts as new any more
                PreferenceStore.putLong("MISSED_CALLS_SEEN", System.currentTimeMillis());
                CallController.getInstance().getAppNotificationManager().notifyMissedCallRead();
                // The fetched list reaches the adapter's list only here, on the main thread, as a
                // clear followed by addAll and one full redraw.
                list.post(() -> {
                    callLogs.clear();
                    callLogs.addAll(logs);
                    adapter.notifyDataSetChanged();
                });
            } catch (XsiException e) {
                Logger.error(TAG, "Call log not read", e);
            }
        }).start();
        return list;
    }

    @Override
    public void onClick(View row) {
        // The cast needs each row's tag to hold its CallLogInfo. The call's number, not an id,
        // goes out as contactId, and ContactProfileFragment resolves a phone number through the
        // directory.
        CallLogInfo call = (CallLogInfo) row.getTag();
        adapter.setSelectedCallLog(call);
        adapter.notifyDataSetChanged();
        Bundle args = new Bundle();
        args.putString("contactId", call.getNumber());
        ((HomeScreenActivity) getActivity()).openContactProfile(args);
    }
}
