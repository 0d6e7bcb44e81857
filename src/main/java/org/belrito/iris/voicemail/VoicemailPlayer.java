/*
 * Plays one voicemail at a time for the expanded row of a VoicemailAdapter. bindViewHolder wires
 * the expanded row's controls and stops a message whose row collapsed. The first play fetches the
 * audio file from the XSI session on a worker thread, then play prepares a MediaPlayer on the UI
 * thread. While it plays, a main-thread Runnable calls showState every 500 ms. Audio focus is
 * asked for on start and given up on pause and stop.
 */
package org.belrito.iris.voicemail;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.tconnect.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.belrito.iris.adapters.VoicemailAdapter;
import org.belrito.iris.contacts.AudioController;
import org.belrito.iris.contacts.UserProfileManager;
import org.belrito.iris.listeners.PlaybackListener;
import org.belrito.iris.util.AppUtils;

/**
 * Plays the voicemail of the expanded row with a MediaPlayer, on the audio file that the XSI server
 * hands for it: play and pause, the seek bar and the time played, and the speaker. The row's call
 * back, mark-as-new and delete buttons go to the click listener, with the row's holder as the tag.
 */
public class VoicemailPlayer {

    private static final String TAG = Logger.tagOf(VoicemailPlayer.class);

    private final VoicemailAdapter adapter;
    private final FragmentActivity activity;
    private final View.OnClickListener clickListener;
    private final PlaybackListener listener;
    private final AudioManager audioManager;
    /**
     * The handler runs on the main looper, so showState touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms only while the player plays. After a pause its next run doesn't
     * repost, and stop removes it at once.
     */
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            showState();
            if (isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };
    private AudioController audioController;
    private VoicemailAdapter.VoicemailViewHolder currentViewHolder;
    /**
     * Null when no message is prepared; togglePlay then fetches the audio anew.
     */
    private MediaPlayer mediaPlayer;
    /** The row whose message the media player holds; -1 for none. */
    private int playerPosition = -1;
    /**
     * Cleared by setPlaybackEnabled(false); start then does nothing.
     */
    private boolean playbackEnabled = true;

    public VoicemailPlayer(Context context, VoicemailAdapter adapter, FragmentActivity activity,
            View.OnClickListener clickListener, PlaybackListener listener, AudioManager audioManager) {
        this.adapter = adapter;
        this.activity = activity;
        this.clickListener = clickListener;
        this.listener = listener;
        this.audioManager = audioManager;
    }

    public void setExpandedViewHolder(VoicemailAdapter.VoicemailViewHolder holder) {
        currentViewHolder = holder;
    }

    public VoicemailAdapter.VoicemailViewHolder getCurrentViewHolder() {
        return currentViewHolder;
    }

    public void setAudioController(AudioController audioController) {
        this.audioController = audioController;
    }

    public boolean isSpeakerOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Wires the controls of the expanded row and shows its play state; a row that is not expanded
     * (any more) stops the message it played.
     */
    public void bindViewHolder(final VoicemailAdapter.VoicemailViewHolder holder, final int position) {
        // A row bound at a position other than the expanded one stops being current, and the
        // message of that position, if one plays, is stopped.
        if (position != adapter.getExpandedPosition()) {
            if (holder == currentViewHolder) {
                currentViewHolder = null;
            }
            if (position == playerPosition) {
                stop();
            }
            return;
        }
        // The expanded row holds another message than the player, so the old one is stopped before
        // the controls are bound.
        if (position != playerPosition) {
            stop();
        }
        bindControls(holder);
        holder.getPlayPauseButton().setOnClickListener(v -> togglePlay(holder.getCallLog(), position));
        // The seek bar's scale is the call log's duration, while showState sets its progress from
        // getCurrentPosition in milliseconds.
        holder.getSeekBar().setMax((int) holder.getCallLog().getDuration());
        showState();
    }

    /** Shows the playback controls of the expanded row in another view, which holds the same ids. */
    public void setPlayerView(View view) {
        if (currentViewHolder != null) {
            // The holder takes the new views first, so bindViewHolder sets the listeners on them.
            currentViewHolder.bindItemViews(view);
            bindViewHolder(currentViewHolder, adapter.getExpandedPosition());
        }
    }

    private void bindControls(VoicemailAdapter.VoicemailViewHolder holder) {
        holder.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user seek. The setProgress calls of showState arrive with
                // fromUser false, so they don't seek back into the player.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    showState();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        holder.getSpeakerLayout().setOnClickListener(v -> {
            // The icon shows what the AudioManager reports after the switch, not the requested
            // state.
            setSpeakerState(!isSpeakerOn());
            updateSpeakerIcon(isSpeakerOn());
        });
        for (View action : new View[] {holder.getCallbackLayout(), holder.getMarkNewLayout(), holder.getDeleteLayout()}) {
            // With the holder as tag, the shared click listener can tell which row's button was
            // pressed.
            action.setTag(holder);
            action.setOnClickListener(clickListener);
        }
    }

    private void togglePlay(CallLogInfo voiceMail, int position) {
        // A playing message pauses. A prepared player that is paused resumes where it stopped.
        // With no player, the audio is fetched first.
        if (isPlaying()) {
            pause();
        } else if (mediaPlayer != null) {
            start(voiceMail);
        } else {
            // the XSI server is asked for the audio off the main thread
            new Thread(() -> {
                XsiRequestManager xsi = UserProfileManager.getInstance().getSession();
                try {
                    File audio = xsi.getVoiceMailAudio(voiceMail.getId());
                    // The file is handed back to the UI thread, where the MediaPlayer is made.
                    activity.runOnUiThread(() -> play(audio, voiceMail, position));
                } catch (XsiException e) {
                    Logger.error(TAG, "No audio for the voicemail " + voiceMail.getId(), e);
                }
            }).start();
        }
    }

    private void play(File audio, CallLogInfo voiceMail, int position) {
        // The row may have collapsed while the audio was fetched; then the file is not played.
        if (position != adapter.getExpandedPosition()) {
            return;
        }
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(audio.getPath());
            player.prepare();
        } catch (IOException e) {
            Logger.error(TAG, "Voicemail not played", e);
            // A player that failed to prepare is released and nothing is kept, so mediaPlayer
            // stays as stop left it.
            player.release();
            return;
        }
        // at the end the message goes back to its start
        player.setOnCompletionListener(mp -> stop());
        mediaPlayer = player;
        playerPosition = position;
        start(voiceMail);
    }

    private void start(CallLogInfo voiceMail) {
        if (!playbackEnabled) {
            return;
        }
        if (audioController != null) {
            audioController.requestFocus();
        }
        mediaPlayer.start();
        if (listener != null) {
            listener.onPlaybackStarted(voiceMail);
        }
        // Starts the progress loop, which keeps posting itself while the player plays.
        handler.post(showProgress);
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            if (audioController != null) {
                audioController.abandonFocus();
            }
        }
        showState();
    }

    /** Ends the playback; the next play starts the message from its beginning. */
    public void stop() {
        if (mediaPlayer != null) {
            // The queued progress update is removed before the release, so none runs against the
            // released player.
            handler.removeCallbacks(showProgress);
            mediaPlayer.release();
            mediaPlayer = null;
            playerPosition = -1;
            // The adapter's shown time is cleared along with the player.
            adapter.setSeekbarTime(null);
            if (audioController != null) {
                audioController.abandonFocus();
            }
        }
        showState();
    }

    public void setSpeakerState(boolean speakerOn) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerOn);
        }
    }

    public void updateSpeakerIcon(final boolean speakerOn) {
        // Posted to the UI thread, so it may be called from any thread.
        activity.runOnUiThread(() -> {
            if (currentViewHolder != null) {
                currentViewHolder.getSpeakerImage().setImageResource(
                        speakerOn ? R.drawable.speaker_voicemail_active : R.drawable.speaker_voicemail);
                AppUtils.tintImageView(currentViewHolder.getSpeakerImage(), R.color.PrimaryBackground);
            }
        });
    }

    /** Playback is disabled while a call is up, for instance; a message that plays pauses. */
    public void setPlaybackEnabled(boolean enabled) {
        // Disabling pauses but keeps the prepared player, so after enabling again a press on play
        // resumes where it stopped.
        playbackEnabled = enabled;
        if (!enabled) {
            pause();
        }
        showState();
    }

    /** The expanded row shows whether it plays, the position played and the time played ("m:ss"). */
    private void showState() {
        VoicemailAdapter.VoicemailViewHolder holder = currentViewHolder;
        if (holder == null) {
            return;
        }
        int played = mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
        // Minutes and seconds of the position: 125,000 ms gives 2:05. Locale.ENGLISH keeps the
        // digits ASCII.
        String time = String.format(Locale.ENGLISH, "%d:%02d", played / 60000, played / 1000 % 60);
        holder.getPlayPauseButton().setSelected(isPlaying());
        holder.getPlayPauseButton().setEnabled(playbackEnabled);
        holder.getSeekBar().setEnabled(playbackEnabled);
        holder.getSeekBar().setProgress(played);
        holder.getStartDuration().setText(time);
        // The adapter is given the time only while a player exists, and null otherwise.
        adapter.setSeekbarTime(mediaPlayer == null ? null : time);
    }
}
