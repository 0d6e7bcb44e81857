/*
 * Shows the voicemail messages the XSI server holds in a RecyclerView and keeps the list in step
 * with the server. Every change goes through send: marking a message read when playback starts,
 * marking it new, or deleting it. send runs the change on a new worker thread, then fetches the
 * whole list again and posts it to the view, so the list on screen is always the server's answer
 * and never a local edit. The adapter owns playback and the expanded row. The fragment hears row
 * buttons through onClick and playback through onPlaybackStarted. onCreateView must run before any
 * send, because send posts to the list and the adapter it sets up.
 */
package org.belrito.iris.dialer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.VoicemailAdapter;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.AudioController;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.listeners.PlaybackListener;

/**
 * The voicemail: the messages that the XSI server holds for the user, in a list. A tapped row
 * expands for playback; a message played is marked read; the row's buttons call back, mark it new,
 * delete it or open the caller's profile.
 */
public class VoicemailFragment extends BaseFragment implements View.OnClickListener, PlaybackListener {

    public static final String TAG = "VoicemailFragment";

    /**
     * The backing list shared with the adapter. It is changed only inside list.post, on the main
     * thread, and the adapter is notified right after.
     */
    private final ArrayList<CallLogInfo> voiceMails = new ArrayList<>();
    private VoicemailAdapter adapter;
    private RecyclerView list;

    /** A change sent to the XSI server. */
    private interface XsiChange {
        void send(XsiRequestManager xsi) throws XsiException;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new VoicemailAdapter(getActivity(), voiceMails, getActivity(), this);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        adapter.setAudioManager(audioManager);
        // The adapter gets both the raw AudioManager and a controller built on that same instance.
        adapter.setAudioController(new AudioController(audioManager));
        adapter.setListener(this);
        list.setAdapter(adapter);
        // Each row gets its own tap detector on every attach, because recycled rows are attached
        // again. Nothing is undone on detach.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                // the swipe layout sees the tap and lets it pass, so that a drag still swipes the row
                GestureDetector taps = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        // The position is read when the tap happens, not when the row is attached,
                        // so a recycled row toggles the message it shows now.
                        adapter.toggleExpanded(list.getChildAdapterPosition(row));
                        // A full refresh redraws the toggled row and any other row whose expanded
                        // state the adapter changed.
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
                View swipe = row.findViewById(R.id.swipe);
                swipe.setClickable(true);
                swipe.setOnTouchListener((v, event) -> {
                    taps.onTouchEvent(event);
                    // Returning false leaves the event unconsumed, so the swipe layout still
                    // handles it; the detector only watches the events.
                    return false;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        // This first send carries no change; it only fetches the messages to fill the list.
        send(null);
        return list;
    }

    @Override
    public void onStop() {
        // Stops playback when the fragment stops, before the base class handles onStop.
        adapter.stopAudio();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Each button's tag is its row's view holder, which gives the clicked message.
        CallLogInfo voiceMail = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getCallLog();
        int id = view.getId();
        if (id == R.id.swipeProfile) {
            Bundle args = new Bundle();
            // The caller's number is used as the contact id for the profile screen.
            args.putString("contactId", voiceMail.getCallerNumber());
            ((HomeScreenActivity) getActivity()).openContactProfile(args);
        } else if (id == R.id.voicemail_callback_layout) {
            CallManager.getInstance().makeCall(getActivity(), voiceMail.getCallerNumber(), 1);
        } else if (id == R.id.voicemail_mark_new_layout) {
            // Sends read=false. The refetch then shows the message as unread and recomputes the
            // unread count.
            send(xsi -> xsi.setVoiceMailRead(voiceMail.getId(), false));
        } else {
            // the delete button of the swipe or of the expanded row
            adapter.stopAudio();
            // -1 means no row is expanded. Otherwise toggling the expanded position collapses that
            // row, so the expansion does not pass to whichever message takes its place after the
            // reload.
            if (adapter.getExpandedPosition() != -1) {
                adapter.toggleExpanded(adapter.getExpandedPosition());
            }
            send(xsi -> xsi.deleteVoiceMail(voiceMail.getId()));
        }
    }

    @Override
    public void onPlaybackStarted(CallLogInfo voiceMail) {
        // A request is sent only for an unread message, so replaying a read one sends nothing.
        if (!voiceMail.isRead()) {
            send(xsi -> xsi.setVoiceMailRead(voiceMail.getId(), true));
        }
    }

    /** Sends the change, if any, off the main thread, then shows the messages the server holds. */
    private void send(XsiChange change) {
        // Every call starts its own thread. Two sends can overlap, and whichever fetch is posted
        // last decides the list.
        new Thread(() -> {
            XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
            try {
                if (change != null) {
                    change.send(xsi);
                    // Runs after every successful change, including mark-new and delete, not only
                    // after a read.
                    CallController.getInstance().getAppNotificationManager().notifyVoiceMailRead();
                }
                // Runs even when there is no change. If the change throws, this fetch is skipped
                // and the list stays as it was.
                List<CallLogInfo> messages = xsi.getVoiceMails();
                list.post(() -> {
                    voiceMails.clear();
                    voiceMails.addAll(messages);
                    CallingModuleManager calling = CallingModuleManager.getInstance();
                    // The unread count is computed from the fresh list, not adjusted step by step.
                    calling.setVoiceMailCount(calling.countUnreadVoiceMails(messages));
                    adapter.notifyDataSetChanged();
                });
            } catch (XsiException e) {
                // A failure is only logged; the list keeps its last contents and the user sees no
                // error.
                Logger.error(TAG, "Voicemail request failed", e);
            }
        }).start();
    }
}
