/*
 * Keeps its own copy of MediaPlayer's state, updated on each call and in the prepared, completion
 * and error listeners. It checks that copy before every call, so a call MediaPlayer would reject
 * in the current state is skipped. prepare resets the player and loads a source, the prepared
 * callback moves it to PREPARED, and AudioService then calls start.
 */
package com.mivorio.dev614087.app993736;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state, so that a call is only made where MediaPlayer allows
 * it.
 */
class AudioPlayer {

    enum Action { START, PAUSE, STOP, SEEK_TO }

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Volatile, so a state set in a listener is seen by callers on other threads.
     */
    private volatile State state = State.IDLE;

    AudioPlayer(final AudioService service) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                service.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                service.onError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    boolean isActionAllowed(Action action) {
        switch (action) {
            case START:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            default:
                // STOP and SEEK_TO are allowed in the same states as START.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
        }
    }

    /**
     * Loads a bundled track, or a file or URL, and prepares it without blocking.
     */
    void prepare(AssetFileDescriptor asset, String path) throws IOException {
        // Reset makes setDataSource legal from any state, ERROR included, and drops the previous
        // source.
        mediaPlayer.reset();
        state = State.IDLE;
        if (asset != null) {
            mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // The descriptor may be closed as soon as setDataSource returns.
            asset.close();
        } else {
            mediaPlayer.setDataSource(path);
        }
        state = State.PREPARING;
        // Until the prepared callback arrives the state stays PREPARING, so start, pause and seek
        // are skipped.
        mediaPlayer.prepareAsync();
    }

    void start() {
        if (isActionAllowed(Action.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (isActionAllowed(Action.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (isActionAllowed(Action.STOP)) {
            mediaPlayer.stop();
        }
        // Reset runs even when stop was not allowed, so every stop ends in IDLE, ready for the
        // next prepare.
        mediaPlayer.reset();
        state = State.IDLE;
    }

    void seekToPosition(int millis) {
        if (isActionAllowed(Action.SEEK_TO)) {
            mediaPlayer.seekTo(millis);
        }
    }

    int getDuration() {
        // Returns -1 while idle or preparing, for example right after prepare.
        return isActionAllowed(Action.SEEK_TO) ? mediaPlayer.getDuration() : -1;
    }

    int getPosition() {
        return isActionAllowed(Action.SEEK_TO) ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        mediaPlayer.release();
        // Setting ERROR after release makes every later action refused.
        state = State.ERROR;
    }
}
