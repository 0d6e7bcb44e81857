/*
 * Callback given the voicemail call-log entry whose playback has just begun.
 */
package org.belrito.iris.listeners;

import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Told when a voicemail starts to play.
 */
public interface PlaybackListener {

    void onPlaybackStarted(CallLogInfo voiceMail);
}
