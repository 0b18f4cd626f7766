/*
 * Bound service that plays one playlist at a time through AudioPlayer, holds audio focus through
 * AudioFocusHelper and reports each change as a local broadcast. Screens bind to it and hand it
 * their Playlist, and actions arrive through onStartCommand or direct calls. A PLAY for a playlist
 * the service does not hold yet is parked until onPlaylistLoaded posts the loaded playlist to the
 * main thread. The foreground notification opens the owning screen, and stop removes it.
 * Subclasses change the broadcasts and behaviour through the action getters and the protected
 * hooks.
 */
package com.mivorio.dev614087.app993736;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer. The screens bind to it, hand it their playlist and send it
 * the actions below; it tells them what it does through local broadcasts, and keeps a foreground
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    enum AudioFocusState { FOCUSED, NO_FOCUS }

    private static final String PREFIX = "com.mivorio.dev614087.app993736.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static volatile WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    volatile PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer audioPlayer;
    AudioFocusHelper audioFocusHelper;
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    /**
     * The track to start at when a pending playlist load lands, if shouldPlay is set.
     */
    volatile int startIndex = 0;
    /**
     * Set when a PLAY waits for a playlist load; onPlaylistLoaded consumes it.
     */
    private volatile boolean shouldPlay = false;
    /**
     * Only a loaded playlist whose id matches this is taken.
     */
    private volatile String pendingPlaylistId;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * True for every non-asset track, file or stream, and a stop does not clear it.
     */
    private volatile boolean streaming = false;
    /**
     * Used only while no playlist is held; otherwise the playlist's own mode applies.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onPlaylistLoaded posts here, so the playlist swap and the play that follows run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioPlayer = new AudioPlayer(this);
        audioFocusHelper = new AudioFocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE), this);
        // Published for the static playlist callbacks; the most recently created instance wins.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still names this instance.
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        abandonAudioFocus();
        if (audioPlayer != null) {
            audioPlayer.release();
            // After this, later calls fall to their null checks: nothing plays and the duration
            // reads -1.
            audioPlayer = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A missing IGNORE_PAUSE_IF_STOPPED extra counts as false.
                pause(intent.getBooleanExtra(PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((PREFIX + "audio.action.URL").equals(action)) {
                handleUrl(intent);
            } else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or the current track when it is -1. A track that is
     * already playing goes on; a paused one resumes. A PLAY for another screen's playlist loads
     * that playlist first, through the intent its screen put in PLAYLIST_LOAD_INTENT.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // Example: with playlist A held, a PLAY carrying PLAYLIST_ID B and TRACK_INDEX 3 records
        // B, index 3 and shouldPlay, sends B's load intent if one came, and returns. Nothing plays
        // until onPlaylistLoaded delivers B. Without a PLAYLIST_ID this branch is skipped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            pendingPlaylistId = playlistId;
            // -1, meaning the current track, becomes 0.
            startIndex = Math.max(index, 0);
            shouldPlay = true;
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load only clears shouldPlay. The pending id stays, so B arriving
                    // later is still taken, but it is not played.
                    shouldPlay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A playlist with no current track (-1) falls back to track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track, paused, resumes; another track, or the same one stopped, starts over;
        // the same one playing or preparing is left alone.
        boolean sameItem = item.isSameAs(currentItem);
        if (sameItem && playbackState == PlaybackState.Paused) {
            playIfPaused(intent);
        } else if (!sameItem || playbackState == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            playItem(item);
        }
    }

    private void playItem(AudioItem item) {
        if (audioPlayer == null) {
            return;
        }
        // Compared by reference, so replaying the same object sends no TRACK_CHANGED.
        boolean changed = currentItem != item;
        currentItem = item;
        // Focus, the Preparing state and the notification come before the source is loaded, and
        // playback goes on even if focus is refused.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        // The now-playing text and the notification show the title, or the no_track string when
        // the item has none.
        sendNowPlayingText(getTrackTitle());
        if (changed) {
            localBroadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        updateNotification(getTrackTitle());
        try {
            if (item.isAsset()) {
                String folder = playlist == null ? null : playlist.folder;
                // Folder music and url a.mp3 open music/a.mp3; an empty or missing folder opens
                // the url as it is.
                String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                streaming = false;
                // openFd throws for an asset stored compressed, and that IOException ends in
                // onError like any other.
                audioPlayer.prepare(getAssets().openFd(path), null);
            } else {
                streaming = true;
                audioPlayer.prepare(null, item.url);
            }
            // The hook runs only when the source was accepted.
            onSourceChanged(item.url);
        } catch (IOException e) {
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player is PREPARED here, so getDuration returns the real length rather than -1.
        onDataPrepared(currentItem == null ? null : currentItem.url, getDuration());
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void onCompletion() {
        onPlaybackComplete();
        Playlist current = playlist;
        // When next reports no further track, playback stops.
        if (current != null && current.next(Playlist.AdvanceReason.COMPLETED)) {
            playItem(current.getCurrentItem());
        } else {
            stop();
        }
    }

    void onError(int what, int extra) {
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        // The message is built before stop, as the title followed by what and extra in
        // parentheses. Receivers see the Stopped state broadcast before the error.
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getTrackTitle() + " (" + what + ", " + extra + ")");
        stop();
        localBroadcastManager.sendBroadcast(error);
    }

    void startPlayer() {
        if (audioPlayer != null) {
            audioPlayer.start();
        }
    }

    /**
     * A pause that asks to be ignored on a stopped player leaves it alone.
     */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Stopped && ignoreIfStopped) {
            return;
        }
        // While the track is still preparing, nothing happens and the state stays Preparing.
        if (audioPlayer != null && audioPlayer.isActionAllowed(AudioPlayer.Action.PAUSE)) {
            audioPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getCurrentTitle());
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // The intent is not read. Focus is asked for again because a permanent loss sets NO_FOCUS.
        if (playbackState == PlaybackState.Paused && audioPlayer != null) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        }
    }

    void stop() {
        if (audioPlayer != null) {
            // The current item is kept, though hasTrack then reports false.
            audioPlayer.stop();
        }
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        // Leaving the foreground removes the notification.
        stopForeground(true);
    }

    void skip() {
        Playlist current = playlist;
        // When there is no next track, the current one keeps playing.
        if (current != null && current.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(current.getCurrentItem());
        }
    }

    void rewind() {
        Playlist current = playlist;
        if (current != null && current.previous()) {
            playItem(current.getCurrentItem());
        }
    }

    /**
     * Plays the URL in the intent's data on its own.
     */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            AudioItem item = new AudioItem();
            // A one-off FILE item, titled by the last path segment: .../music/song.mp3 shows
            // song.mp3. The playlist is untouched, so at completion onCompletion still advances
            // the playlist.
            item.url = uri.toString();
            item.title = uri.getLastPathSegment();
            item.type = AudioItem.Type.FILE;
            playItem(item);
        }
    }

    void seekTo(int millis) {
        // The broadcast carries the requested position and is sent only when the player allows a
        // seek.
        if (audioPlayer != null && audioPlayer.isActionAllowed(AudioPlayer.Action.SEEK_TO)) {
            audioPlayer.seekToPosition(millis);
            Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            position.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            localBroadcastManager.sendBroadcast(position);
        }
    }

    /**
     * Sets the state, mirrors it on the playlist, runs the matching hook and tells the screens.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist current = playlist;
        if (current != null) {
            // The held playlist mirrors every state change.
            current.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            onPlaybackStart();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPause();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStop();
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", state.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType());
        // Every change is broadcast with the state name and getPlayerType, for example STATE
        // Playing with PLAYER_TYPE 0.
        localBroadcastManager.sendBroadcast(changed);
    }

    private void sendNowPlayingText(String text) {
        Intent nowPlaying = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(nowPlaying);
    }

    /**
     * Shows the text in the foreground notification; a tap opens the screen that owns the
     * playlist.
     */
    void updateNotification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id is allowed, so this runs on every update.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Playlist current = playlist;
        if (current != null && current.id != null) {
            // The playlist id is used as an activity class name in this package, so it must name
            // one for a tap to open anything.
            Intent open = new Intent().setClassName(this, current.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Each update posts under the same id, which both enters the foreground and replaces the
        // text.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once: abandoning focus must pass the request that asked for it.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Nothing is asked while focus is held; a refusal leaves NO_FOCUS, so the next play asks
        // again.
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        }
    }

    void abandonAudioFocus() {
        // Only held focus is given back, and a failed abandon keeps FOCUSED.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocusRequest(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocusState = AudioFocusState.NO_FOCUS;
            }
        }
    }

    /**
     * A playlist manager loaded a playlist on its worker thread: the service takes it when it
     * waits for that playlist, and starts the pending track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // With no running service the loaded playlist is dropped; otherwise the id check and the
        // swap wait for the main thread.
        final AudioService service = runningService.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A loaded playlist with any other id is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        if (service.shouldPlay) {
                            service.shouldPlay = false;
                            Intent play = new Intent(service.getPlayAction());
                            // The rebuilt PLAY has no PLAYLIST_ID, so play goes straight to the
                            // playlist just set.
                            play.putExtra(PREFIX + "extra.TRACK_INDEX", service.startIndex);
                            service.play(play);
                        }
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded the given playlist again. The screens hand the expanded list
     * over themselves, so the service waits for them.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    // Hooks for subclasses.
    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackComplete() {
    }

    protected void onSourceChanged(String source) {
    }

    /**
     * nowPlaying receives the track's duration in milliseconds from onPrepared.
     */
    protected void onDataPrepared(String source, long nowPlaying) {
    }

    /**
     * The player type sent with each state change: 0 for this audio player.
     */
    int getPlayerType() {
        return 0;
    }

    /**
     * The kind of catalogue the service plays: 0 for playlists.
     */
    int getCatalogType() {
        return 0;
    }

    /**
     * onStartCommand matches incoming actions against these getters, so a subclass that overrides
     * them changes what it answers to.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist without interrupting what plays.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the current item nor the player changes; only the state is copied onto the new
        // playlist.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from the network.
     */
    public boolean isStreaming() {
        // streaming outlives a stop, hence the state check.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public int getDuration() {
        // Returns -1 after release or before the track is prepared.
        return audioPlayer == null ? -1 : audioPlayer.getDuration();
    }

    public int getPosition() {
        return audioPlayer == null ? -1 : audioPlayer.getPosition();
    }

    public String getTrackTitle() {
        return getCurrentTitle();
    }

    String getCurrentTitle() {
        AudioItem item = currentItem;
        return item == null || item.title == null ? getString(R.string.no_track) : item.title;
    }

    public void setShouldPlay(boolean shouldPlay) {
        // Takes effect only while a playlist load is pending.
        this.shouldPlay = shouldPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current == null ? Playlist.ShuffleMode.SEQUENTIAL : current.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current == null ? repeatMode : current.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept here too, for when no playlist is held.
        this.repeatMode = repeatMode;
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }
}
