/*
 * Asks AudioManager for media focus, with an AudioFocusRequest on Android O and later or with the
 * older stream call below it. It reacts to focus changes by pausing or resuming AudioService. The
 * pausedByFocusLoss flag ties a pause caused by a focus loss to the resume on the next gain.
 */
package com.mivorio.dev614087.app993736;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService, and pauses and resumes it as focus is lost
 * and regained.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;
    /**
     * True after a transient loss paused playback, until the next gain resumes it.
     */
    private boolean pausedByFocusLoss = false;

    AudioFocusHelper(AudioManager audioManager, AudioService service) {
        this.audioManager = audioManager;
        this.service = service;
    }

    boolean requestFocus(AudioFocusRequest request) {
        // Used on Android O and later; the older calls below register this object itself as the
        // listener.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocusForStream(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss leaves no focus: the next play asks for it again.
            service.audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss) {
                pausedByFocusLoss = false;
                // playIfPaused does not read its intent, so null is enough, and it does nothing
                // unless the service is paused.
                service.playIfPaused(null);
            }
        } else if (service.isPlaying()) {
            // A transient loss resumes on the next gain; a permanent one waits for the user.
            pausedByFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            service.pauseIfPlaying();
        }
    }
}
