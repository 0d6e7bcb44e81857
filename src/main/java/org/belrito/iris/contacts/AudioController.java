/*
 * Wraps the system AudioManager to take and release transient audio focus for music-stream
 * playback.
 */
package org.belrito.iris.contacts;

import android.media.AudioManager;

/**
 * Holds the audio focus while a voicemail plays, so other sounds of the phone pause meanwhile.
 */
public class AudioController {

    private final AudioManager audioManager;

    public AudioController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void requestFocus() {
        // Transient focus with no change listener, so this object never hears about focus loss.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void abandonFocus() {
        // Must be paired with requestFocus, using the same null listener, once playback ends.
        audioManager.abandonAudioFocus(null);
    }
}
