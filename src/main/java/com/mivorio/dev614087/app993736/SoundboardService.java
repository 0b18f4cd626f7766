/*
 * Soundboard variant of AudioService that turns action-string intents into playback calls and
 * handles audio focus and headphone unplugging. onStartCommand matches the intent action against
 * fixed strings and calls the inherited play, pause, skip, stop, rewind, URL and conditional
 * pause/play methods. A receiver registered in onCreate and unregistered in onDestroy turns an
 * audio-becoming-noisy broadcast into a PAUSE command. Audio focus uses one cached
 * AudioFocusRequest on Android O and later, and a stream-based helper call before that. In both
 * cases audioFocusState changes only when the helper reports success.
 */
package com.mivorio.dev614087.app993736;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by buildAudioFocusRequest and then reused, so requesting and abandoning focus
     * hand the helper the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context. A failure here is swallowed, so service
            // creation still completes.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Not much we can do
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregister errors are ignored, including the IllegalArgumentException thrown when
            // the receiver was never registered.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
            // Not much we can do
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app993736.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614087.app993736.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // another start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Replaying a sound that is already playing restarts it from the beginning
        if (playbackState == PlaybackState.Playing && audioPlayer != null && audioPlayer.isActionAllowed(AudioPlayer.Action.SEEK_TO)) {
            audioPlayer.seekToPosition(0);
        }

        super.play(intent);
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getCatalogType() {
        return 2;
    }

    /**
     * These playback and data hooks have empty bodies, so the events trigger nothing in this
     * subclass.
     */
    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onDataPrepared(String source, long nowPlaying) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and the notification are updated before startPlayer. The notification text is
        // the current title followed by audio_notification_playing in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    @Override
    public final String getPlayAction() {
        // These getters return the same action strings that onStartCommand dispatches on.
        return "com.mivorio.dev614087.app993736.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614087.app993736.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614087.app993736.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev614087.app993736.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev614087.app993736.soundboard.action.REWIND";
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // disconnect of headphones - pause playback
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The PAUSE command runs in-process: onStartCommand is called directly instead of
                // sending the intent, so pause(true) is reached synchronously on the receiver's
                // thread.
                Intent i = new Intent("com.mivorio.dev614087.app993736.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.mivorio.dev614087.app993736.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Requests transient focus that permits ducking and accepts delayed gain.
            // setWillPauseWhenDucked(true) means the system calls audioFocusHelper instead of
            // lowering the volume itself.
            audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only on API 26 and later, so older versions request focus for
        // STREAM_MUSIC instead. In both branches the request is skipped when focus is already held
        // or no helper exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        } else {
            if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC)) {
                    audioFocusState = AudioFocusState.FOCUSED;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus. The state moves to NO_FOCUS only when the helper reports that
        // the abandon succeeded; otherwise it stays FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocusRequest(buildAudioFocusRequest())) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
            }
        } else {
            if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocusState = AudioFocusState.NO_FOCUS;
                }
            }
        }
    }
}
