/*
 * Shows a list of audio tracks with a music-control bar, and drives playback by binding to
 * AudioService and sending it action intents through startService. The playlist is built from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio551290_PlaylistManager,
 * whose results return as local broadcasts. AudioServiceReceiver mirrors the service's state into
 * the controls. Many actions touch the service only after isPlayingCurrentPlaylist confirms it
 * holds the displayed playlist. onStart binds and registers receivers, and onStop saves, unbinds
 * and unregisters them. A per-track context menu fetches track info into dialogs, shares a track,
 * or sets it as a phone sound after permission checks.
 */
package com.mivorio.dev614087.app993736;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio551290
extends MivorioActivity
implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
    private static boolean showControls = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it whether the current theme is the "material" one.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour last received in onToolbarSwatchReady and painted onto the music-controls
     * bar.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back. Several checks compare it
     * with the no_track placeholder to tell a real title from the idle state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; null until the bind
     * completes, so uses check it or go through isPlayingCurrentPlaylist first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved while the dialog is open and applied after the
     * next prepare; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo, rendered by onPrepareDialog, and saved
     * and restored through the instance-state bundle so an open info dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog (id 3) is pending. It
     * is saved as a parcelable, and its presence on restore makes onCreate reload the playlist
     * file with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads; isNewUrl compares
     * stream URLs with it, and it is kept in the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that goes through
     * Audio551290_PlaylistManager rather than being built directly; it gates loading, saving and
     * reloading in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once both the service and a playlist
     * are available, in onServiceConnected or refreshPlaylistView, which then clear it.
     */
    private boolean pendingStartPlayback;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu keeps it, and null again
     * when the menu drops the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * expands the action once the item is available; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set to true only on the
     * expandable-playlist paths.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both of its dismiss paths clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's copy, this and the
     * service's playlist can be one object.
     */
    private Playlist currentPlaylist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no colour yet, and onCreate replaces it with the default from AppColors. Here it
     * only names the fallback share text.
     */
    int accentColor = -1;
    /**
     * A ringtone request waiting for permission: the context-menu audio type (1 ringtone, 2
     * notification, 3 alarm) and the list position. -1 in both means nothing is pending; each
     * permission path clears them when it finishes or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Full-strength tint for the controls and a dimmer tint for inactive indicators;
     * applyToolbarTheme overwrites both from the toolbar theme.
     */
    private int tintColor = -536870913;
    private int dimColor = -536870913;
    /**
     * bound becomes true once the connection reports in; binding marks a bindService that has not
     * connected yet, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean bound = false;
    private boolean binding = false;
    /**
     * These flags decide which context-menu entries are added and whether a chosen entry acts;
     * showShareMenu decides whether the toolbar share action is kept.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Flips on each blink tick, alternating the current-time label between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; used to move dialog changes out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once the service and a playlist are both ready and then reset to -1, taking priority over
     * pendingStartPlayback.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // a get() that yields null.
            Audio551290.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio551290.this.bound = true;
            Audio551290.this.updatePlaybackUi();
            // A paused session that belongs to this playlist resumes the blinking time label right
            // away, without waiting for a state broadcast.
            if (Audio551290.this.audioService != null && Audio551290.this.isPlayingCurrentPlaylist() && Audio551290.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio551290.this.startBlinkTimer();
            }
            // Reconciles the two playlists. When the service already holds a non-empty list that
            // isSameAs ours, the activity adopts the service's object so index and state are
            // shared, and the adapter is repointed. When the service has no tracks it is given
            // ours without starting playback. A different non-empty service list is left
            // untouched.
            if (Audio551290.this.currentPlaylist != null && Audio551290.this.audioService != null) {
                Playlist playlist = Audio551290.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio551290.this.currentPlaylist.isSameAs(playlist)) {
                        Audio551290.this.currentPlaylist = playlist;
                        Audio551290.this.audioService.startIndex = 0;
                        Audio551290.this.audioService.setShouldPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio551290.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio551290.this.audioService.setPlaylist(Audio551290.this.currentPlaylist);
                    Audio551290.this.audioService.startIndex = 0;
                    Audio551290.this.audioService.setShouldPlay(false);
                }
                // Deferred start requests are honoured only now that the service exists; the
                // intent's autoPlayTrack wins over pendingStartPlayback, and both are cleared so a
                // reconnect does not replay them.
                if (Audio551290.this.autoPlayTrack >= 0) {
                    Audio551290.this.playTrack(Audio551290.this.autoPlayTrack);
                    Audio551290.this.autoPlayTrack = -1;
                    Audio551290.this.pendingStartPlayback = false;
                } else if (Audio551290.this.pendingStartPlayback) {
                    Audio551290.this.playTrack(0);
                    Audio551290.this.pendingStartPlayback = false;
                }
            }
            // Runs on every connect so the shuffle and repeat indicators reflect the saved modes,
            // even when no playlist is set.
            Audio551290.this.applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio551290.this.bound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection; on connect the cache service is told
            // which cache files to use.
            Audio551290.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio551290.this.cacheBound = true;
            Audio551290.this.cacheService.selectFile("audio_cache.dat");
            Audio551290.this.cacheService.preloadFile("Audio551290_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache connection also drops the controller tied to it.
            Audio551290.this.cacheBound = false;
            Audio551290.this.cacheController = null;
        }
    };
    /**
     * Each tick toggles the current-time label's visibility. startBlinkTimer runs it when playback
     * pauses, and resetBlinkText stops it and leaves the label visible. Without a label the tick
     * does nothing and blinkOn keeps its value.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Audio551290.this.currentTimeView != null) {
                Audio551290.this.currentTimeView.setVisibility(Audio551290.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio551290.this.blinkOn = !Audio551290.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop. A position of -1 shows
     * 0:00. It needs both a service and a seek bar, so once onStop nulls seekBar the chain ends at
     * the next tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio551290.this.audioService != null) {
                if (Audio551290.this.seekBar != null) {
                    int position = Audio551290.this.audioService.getPosition();
                    if (position != -1) {
                        Audio551290.this.seekBar.setProgress(position);
                        Audio551290.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio551290.this.seekBar.setProgress(position);
                        Audio551290.this.setCurrentTimeText("0:00");
                    }
                    if (Audio551290.this.audioService.isPlaying()) {
                        Audio551290.this.seekBar.postDelayed(Audio551290.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Title and type labels reported with analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio551290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from the activity_000_classes string
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the helper finds the "material" theme.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // That screen's result code carries no grant, so permission is checked again. If granted,
        // the pending request resumes at the storage-permission step in requestSetAudio; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemPosition != -1) {
                    this.requestSetAudio(this.pendingRingtoneType, this.pendingItemPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; each branch returns, and unknown ids fall through to the
        // repeat check and return.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the service this playlist and starts the play action for the playlist's
            // current index (0 without a playlist) with player type 0. The service has to exist,
            // because its own action and class build the intent.
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio551290.eventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (viewId == R.id.pause) {
            if (this.audioService == null) return;
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return;
        }
        if (viewId == R.id.stop) {
            if (this.audioService == null) return;
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
            return;
        }
        if (viewId == R.id.prev) {
            // When the service is playing this playlist, previous and next go to it as rewind and
            // skip actions. Otherwise only the list's own selection moves and the rows are
            // redrawn, with a toast when there is no playlist.
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId != R.id.indicator_repeat) return;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap. For example,
        // a tap while ONE_TRACK is set selects ALL_TRACKS and shows repeating_all_songs.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the list position as the item id and the action as the group
        // id, so the id here is the row the menu was opened on and the group picks the action. An
        // id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6, track info: the item is remembered and progress dialog 3 is shown; its
        // onPrepareDialog starts the actual fetch.
        if (groupId == 6) {
            if (this.currentPlaylist == null) return true;
            AudioItem audioItem = this.currentPlaylist.getItem(index);
            if (audioItem == null) return true;
            this.gettingTrackInfo = audioItem;
            this.showDialog(3);
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 ask for ringtone, notification and alarm use. Permission to write
            // system settings is checked first; without it requestWriteSettings asks the user and
            // keeps the request pending until onActivityResult.
            case 1: {
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetAudio(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetAudio(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetAudio(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                return true;
            }
            case 4: {
                // Share sends plain text through ACTION_SEND. When the item's listening text is
                // empty, a generic text naming the accent colour is used. A missing playlist or
                // item only shows a toast.
                if (!this.showShareItem) return true;
                Intent sendIntent = null;
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        String listeningText = this.getListeningText(audioItem);
                        String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, AppColors.getName(this, this.accentColor)) : listeningText;
                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent == null) return true;
                this.startActivity(sendIntent);
                return true;
            }
            // Group 11 caches a track and then plays it; live and non-cacheable items are ignored.
            // A play PendingIntent aimed at AudioService carries the index, player type, playlist
            // id, manager prefix, optional title and a nested PendingIntent that reloads the
            // playlist file. It is handed to the cache service to fire after the download.
            case 11: {
                if (this.currentPlaylist == null) return true;
                AudioItem audioItem = this.currentPlaylist.getItem(index);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.type.isLive()) return true;
                // Each PendingIntent gets its own code from IdGenerator, because the system treats
                // PendingIntents with equal intents and the same request code as one and, with
                // flags 0, would return the earlier one with its old extras.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.currentPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX", Audio551290_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", title);
                }
                Intent loadPlaylistIntent = Audio551290_PlaylistManager.createLoadIntent(this, "Audio551290_playlist.json");
                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY set starts the cache service with the same PendingIntent.
                if (this.cacheService != null) {
                    this.cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                Audio551290.eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                // Group 12 downloads without playing, with the same live and cacheable filters and
                // the same direct-or-intent choice as group 11.
                if (this.currentPlaylist == null) return true;
                AudioItem audioItem = this.currentPlaylist.getItem(index);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.type.isLive()) return true;
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(audioItem.url);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                if (this.currentPlaylist == null) return true;
                if (this.cacheService == null) return true;
                AudioItem audioItem = this.currentPlaylist.getItem(index);
                if (audioItem == null) return true;
                this.cacheService.cancelDownload(audioItem.url);
                return true;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the row.
                this.playTrack(index);
                Audio551290.eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Groups 16 and 17 pause or stop only when the service holds this playlist and the
                // index is playable; the service is also told not to auto-start before the action
                // is sent.
                if (this.audioService == null) return true;
                if (this.currentPlaylist == null) return true;
                if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayableIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setShouldPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.currentPlaylist == null) return true;
                if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayableIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setShouldPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 18: {
                // Group 18 rewinds. For the playing playlist it seeks to 0 and resets the cached
                // item size; otherwise it only resets the size, and only when the cache service is
                // bound. The rows are redrawn only when one of these ran.
                if (this.audioService == null) return true;
                if (this.currentPlaylist == null) return true;
                boolean handled = false;
                if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayableIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setShouldPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.currentPlaylist.uriAt(index), 0);
                    }
                    handled = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemSize(this.currentPlaylist.uriAt(index), 0);
                    handled = true;
                }
                if (!handled) return true;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return true;
                adapter.notifyDataSetChanged();
                return true;
            }
            case 19: {
                // Group 19 deletes the cached file, directly or through a DELETE intent to the
                // cache service.
                if (this.currentPlaylist == null) return true;
                AudioItem audioItem = this.currentPlaylist.getItem(index);
                if (audioItem == null) return true;
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(audioItem.url);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart use this local manager, so it has to exist before
        // onStart runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio551290_activity_title);
        // The controls live in a ViewStub; inflating it before the findViewById calls below is
        // what makes the play, pause and other buttons findable.
        ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout.
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, then routed to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list relies on a recycler view in the layout; it is dereferenced without a check
        // here and in several later methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }
        boolean streaming = false;
        // Restores the state written in onSaveInstanceState. streaming becomes true when an info
        // fetch was pending, and a saved status text goes straight back into the title view.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            streaming = this.gettingTrackInfo != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingStartPlayback = false;
        // When the manager is neither loading nor expanding, the playlist is set up here;
        // otherwise its result arrives later through PlaylistManagerReceiver.
        if (!Audio551290_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551290_track_types, R.array.Audio551290_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Expandable lists are loaded from the saved JSON with a maximum age of 86,400,000
                // ms (24 hours), or 0 when an info fetch or info dialog is being restored, and the
                // refresh action is enabled.
                this.loadPlaylistFile(!(streaming || this.showingTrackInfo) ? 86400000L : 0L);
            } else {
                // Fixed lists are built at once from the four parallel resource arrays, taking the
                // saved shuffle and repeat modes and the class name as id, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio551290/playlist_2";
                builder = builder.fromResources(this, R.array.Audio551290_track_files, R.array.Audio551290_track_titles, R.array.Audio551290_track_descriptions, R.array.Audio551290_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.currentPlaylist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed because no saved state supplied
            // them; a running expansion shows its progress.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551290_track_types, R.array.Audio551290_track_files);
            }
            if (Audio551290_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while fetching it; both are
        // filled in onPrepareDialog, which runs on every showDialog.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio551290.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio551290.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Cancelling stops a running fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one and runs onPrepareDialog again. With no task
                // set, cancel leaves the fields as they are.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (Audio551290.this.metadataTask != null) {
                            Audio551290.this.metadataTask.cancel(true);
                            Audio551290.this.metadataTask = null;
                            Audio551290.this.gettingTrackInfo = null;
                            Audio551290.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either forced into the toolbar with its icon or removed.
        if (this.showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only when needRefreshAction is set; a progress request that
        // arrived before the menu existed is applied now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a pending fetch, drops the service reference and stops the blink timer before
        // the views go away.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        this.resetBlinkText();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the scroll position first, so restoreListPosition in
                // refreshPlaylistView can return to it after the expansion finishes.
                this.saveListPosition();
                this.startPlaylistExpansion();
                Audio551290.eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                Intent sendIntent;
                String shareText = "";
                // Share text prefers the service's track: its title, unless empty or the no_track
                // placeholder, then a space and the item URL. For example title "Song" and URL
                // "a.mp3" give listening_to formatted with "Song", followed by " a.mp3". Without a
                // service track the current row goes through getListeningText, and an empty result
                // falls back to the accent-colour text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.getListeningText(this.currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppColors.getName(this, this.accentColor));
                }
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so they also reach the superclass after
                // the mode is set.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop counts as handled even without a service.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback fields current for the next
        // restore.
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (heading, divider line and text) is shown only when its value is
            // non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A missing title falls back to the track_has_no_title string, while the other
                // sections are hidden when empty.
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, so it runs after the
                        // current layout pass rather than before the text is measured.
                        final ScrollView infoScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (infoScrollView != null) {
                            infoScrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    infoScrollView.scrollTo(0, Audio551290.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch by item kind: live streams use AudioTagTask, assets use
            // AssetMetadataTask, and everything else uses HttpMetadataTask.
            final AudioItem trackItem = this.gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A stream whose uri equals lastBadUrl returned nothing before, so its info
                    // is shown empty without another request.
                    if (this.isNewUrl(trackItem.url)) {
                        this.gettingTrackInfo = trackItem;
                        AudioTagTask task = new AudioTagTask(new Audio551290$AudioTagListener(this, trackItem));
                        this.metadataTask = task;
                        task.execute(new String[]{trackItem.url});
                        return;
                    }
                    this.showTrackInfo(trackItem, ItemResult.empty());
                    return;
                }
                // Non-live items share one callback; assets are read through an
                // AssetFileDescriptor and other items over HTTP.
                this.gettingTrackInfo = trackItem;
                Audio551290$TrackInfoLoadedCallback callback = new Audio551290$TrackInfoLoadedCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.metadataTask = task;
                    try {
                        String assetName = trackItem.url;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "audio" and name "a.mp3" give "audio/a.mp3". With no
                        // playlist loaded yet the name is used alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // fallback runnable, so the dialog change happens after prepare returns.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio551290$TrackInfoFallbackRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Remaining items fetch their metadata over HTTP from the item URL.
                HttpMetadataTask task = new HttpMetadataTask(callback);
                this.metadataTask = task;
                task.execute(new String[]{trackItem.url});
                return;
            }
            // No item to inspect, so the progress dialog is removed on the next loop pass instead
            // of during its own preparation, with a toast.
            if (this.handler != null) {
                this.handler.post(new Audio551290$TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked to match the current
        // modes; repeat starts from the off item and switches for ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem mode = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem mode = subMenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context-menu audio types that requestSetAudio passes, mapped
        // here to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. A denied or empty
        // result does nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, granted or not.
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable list follows the manager's status: EXPANDED
        // starts another expansion and SAVED reloads the file with the 24-hour limit; other states
        // do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio551290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The info item is saved only while a fetch is pending, so a missing key restores null.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is read from the live view only while the dialog is open; otherwise no key is
        // written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View infoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                this.trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is read again on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // binding stops a second bindService before the first one connects. BIND_AUTO_CREATE
        // creates the service if needed.
        if (!this.bound && !this.binding) {
            this.binding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores, giving one registration per start-stop cycle.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls now; without a service yet this shows the idle state, and
        // onServiceConnected runs it again.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written back unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio551290_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds after any bindService, whether or not the connection completed.
        if (this.bound || this.binding) {
            this.unbindService(this.serviceConnection);
            this.bound = false;
            this.binding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes updatePlaybackUi and setTrackTitle look them up again
        // after the next start; the refresh progress is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, so the bar keeps its colour; the text colour is still passed
        // on, where -1 again means use the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu opens for positions outside the playlist.
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.currentPlaylist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The position is the item id and the group selects the action handled in
            // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
            // ringtone entry also needs a phone radio.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneItem && this.hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio551290.eventName();
        this.getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Writing system settings became a special permission at API 23 (M); earlier versions need
        // no check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Because getSavedRepeatMode defaults a missing key to OFF, the
        // playlist, service and OFF fallbacks apply only when it returns null.
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode != null) return mode;
        if (this.currentPlaylist != null) {
            mode = this.currentPlaylist.repeatMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode != null) return mode;
        if (this.currentPlaylist != null) {
            mode = this.currentPlaylist.shuffleMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Builds the argument for listening_to from an item: the title with artist, album and year in
     * parentheses, comma-separated, then a space and the URL when the item has one. For example
     * title "Song", artist "Ann", no album, year "1999" and URL "s.mp3" give "Song (Ann, 1999)
     * s.mp3". Without a title the URL alone is used, and a null item yields an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String detailText = trackText + " (";
                    if (hasArtist) {
                        detailText = detailText + artistText;
                        if (hasAlbum) {
                            detailText = detailText + ", " + albumText;
                        }
                        if (hasYear) {
                            detailText = detailText + ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        detailText = detailText + albumText;
                        if (hasYear) {
                            detailText = detailText + ", " + yearText;
                        }
                    } else if (hasYear) {
                        detailText = detailText + yearText;
                    }
                    trackText = detailText + ")";
                }
                listeningText = item.hasUrl() ? (trackText.length() > 0 ? trackText + " " : trackText) + item.url : trackText;
            } else if (item.url != null && item.url.length() > 0) {
                listeningText = item.url;
            }
        }
        return this.getString(R.string.listening_to, listeningText);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs == null) return null;
        // Stored as the enum name; valueOf throws IllegalArgumentException if the stored text is
        // not a RepeatMode constant.
        String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(repeatModeText);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs == null) return null;
        String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(shuffleModeText);
    }

    private boolean hasPhone() {
        // Without a telephony service the device is treated as having a phone; only
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, the same file saveListPosition writes; 0 when
        // nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(listIndex);
    }

    private void saveListPosition() {
        if (this.layoutManager == null) return;
        // -1 means no row is fully visible and is stored as 0. The playlist's playback state and
        // current index are saved with the scroll position, and commit writes them synchronously.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);
        if (this.currentPlaylist != null) {
            editor.putString("playerState", this.currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
        }
        editor.commit();
    }

    private void applyModes() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void playTrack(int index) {
        // The playlist's current index moves first so the adapter and the service see the same
        // selection. The track is taken from the adapter; without an adapter or item nothing is
        // sent.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedTrack = (AudioItem) adapter.getItem(index);
        }
        if (selectedTrack == null) return;
        if (this.audioService == null) return;
        // The service gets this playlist, is told not to auto-start, and then receives an explicit
        // play for the index.
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.startIndex = 0;
        this.audioService.setShouldPlay(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", index);
        this.startService(playIntent);
        // Clearing the cached title view makes updatePlaybackUi take the new track title from the
        // service.
        this.trackTitleView = null;
        // A lost connection is rebuilt with the same intent, and the UI then refreshes in
        // onServiceConnected instead of here.
        if (!this.bound) {
            this.binding = true;
            this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updatePlaybackUi();
    }

    private void requestSetAudio(int audioType, int position) {
        // Records the request before any prompt so onRequestPermissionsResult knows what to set.
        // With storage permission held, the sound is set now and the request cleared. Otherwise a
        // rationale dialog asks first, or the system prompt appears directly with the audio type
        // as request code.
        this.pendingRingtoneType = audioType;
        this.pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        // Any answer other than positive drops the pending request.
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio551290.this.pendingRingtoneType = -1;
                                Audio551290.this.pendingItemPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending audio type, so
                                // onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio551290.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio551290.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio551290.this.pendingRingtoneType = -1;
                                Audio551290.this.pendingItemPosition = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio551290.this.pendingRingtoneType = -1;
                        Audio551290.this.pendingItemPosition = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, audioType);
            return;
        }
        switch (audioType) {
            case 1: {
                this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    private void requestWriteSettings(int audioType, int position) {
        // Keeps the request pending and offers the system write-settings screen for this package;
        // the answer returns to onActivityResult under code 50. Refusal or cancel clears the
        // request.
        this.pendingRingtoneType = audioType;
        this.pendingItemPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio551290.this.pendingRingtoneType = -1;
                        Audio551290.this.pendingItemPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app993736"));
                        Audio551290.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio551290.this.pendingRingtoneType = -1;
                        Audio551290.this.pendingItemPosition = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio551290.this.pendingRingtoneType = -1;
                Audio551290.this.pendingItemPosition = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Sets the mode on the displayed playlist and reshuffles it for SHUFFLE, then sets it on
        // the service's playlist, reshuffling that only when there is no local list or it lacks
        // the same tracks. The mode is stored under PLAYLIST_MODE for getSavedShuffleMode, and a
        // non-empty message is toasted.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !servicePlaylist.hasSameTracks(this.currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the repeat mode to the service and the displayed playlist, updates the indicator
        // and stores it under REPEAT_MODE, which getRepeatMode reads first.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it. When the service plays
        // this playlist the bar, times, title and buttons follow the service; otherwise everything
        // resets to the idle no_track state and the rows are redrawn.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is refreshed only when no title view is cached, no status is set or
                // the placeholder is showing, so a now-playing text from a broadcast is not
                // overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                int duration = this.audioService.getDuration();
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress loop while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only for this playlist; progress set from code is
                    // ignored here.
                    if (fromUser && Audio551290.this.audioService != null) {
                        if (Audio551290.this.isPlayingCurrentPlaylist()) {
                            Audio551290.this.audioService.seekTo(progress);
                        }
                        Audio551290.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.resetBlinkText();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String title) {
        // Views are found once and cached; a missing view leaves the text unset.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(title);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and its playlist isSameAs the displayed one; the guard
        // before forwarding controls or accepting service broadcasts.
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isFileCached(String title) {
        // Checks the disk for the path the cache service gives for the key; CacheSyncTask calls it
        // from its background thread.
        return this.cacheService != null && title != null && title.length() > 0 && new File(this.cacheService.getCachedPath(title)).exists();
    }

    private boolean isNewUrl(String url) {
        // False for a null URL or the one stored in lastBadUrl.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private void startBlinkTimer() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private static String eventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON with the given maximum age; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.LOAD", null, this, Audio551290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551290_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.SAVE", null, this, Audio551290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551290_playlist.json");
        // The playlist goes into the manager's static holder before the service starts, so the
        // save finds it.
        Audio551290_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    private void startPlaylistExpansion() {
        // Seeds the manager with an empty playlist carrying the name, source, modes and id, plus
        // the four resource array ids it expands from. SAVE_AFTER_EXPANDING makes the manager
        // write the file itself, and the result returns as PLAYLIST_EXPANDED. The refresh progress
        // shows meanwhile.
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio551290_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551290/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio551290_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551290_track_files);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551290_track_titles);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551290_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551290_track_types);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551290_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, and later calls only swap its playlist; the scroll position
        // is restored each time.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio551290));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        this.restoreListPosition();
        if (this.currentPlaylist == null) return;
        if (this.audioService == null) return;
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a session paused on this list is kept. Example: autoPlayTrack 2 with the service paused
        // on this list plays nothing, yet 2 is still cleared. autoPlayTrack wins over
        // pendingStartPlayback.
        if (this.autoPlayTrack >= 0) {
            boolean playingSame = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingSame) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.pendingStartPlayback) {
            boolean playingSame = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingSame) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        this.pendingStartPlayback = false;
    }

    private void showRefreshAction() {
        // With the refresh item known its action view expands now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        boolean startLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        // Collapses the progress action and forgets any deferred request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    void showTrackInfo(final AudioItem track, final ItemResult result) {
        // Fetch state is cleared at once. The dialog swap is posted to the handler so it runs on
        // the activity's thread after the caller returns: the progress dialog is removed, the info
        // stored, the scroll reset and dialog 2 opened.
        this.metadataTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio551290.this.removeDialog(3);
                    Audio551290.this.setTrackInfo(track, result);
                    Audio551290.this.trackInfoScrollY = 0;
                    Audio551290.this.showingTrackInfo = true;
                    Audio551290.this.showDialog(2);
                    Audio551290.this.isNewUrl(track.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, ItemResult result) {
        String shoutcastText;
        // A result counts only when it is not the ItemResult.empty() instance, compared by
        // identity. Then the stream title follows the track title after a blank line, e.g. "Radio"
        // and "Jazz now" give "Radio", an empty line, "Jazz now". The shoutcast section lists
        // online state, current and unique listeners, peak, maximum and bitrate on five lines.
        if (result != null && result != ItemResult.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = result.getStreamTitle().length() > 0 ? track.title + nl + nl + result.getStreamTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(nl)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(nl)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(nl)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            this.trackInfoTitle = track.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections; the
        // description comes from the track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void resetBlinkText() {
        // Stops blinking and leaves the label visible; this needs the time label to have been
        // found.
        if (this.blinkTimer == null) return;
        if (this.currentTimeView == null) return;
        this.blinkTimer.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void applyToolbarTheme(int textColor) {
        // A textColor of -1 means resolve the primary text colour from the toolbar theme; if that
        // attribute is missing the previous tintColor stays. dimColor is the theme's secondary
        // text colour derived from tintColor, or tintColor itself without a theme.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
                this.tintColor = textColor;
            }
        } else {
            this.tintColor = textColor;
        }
        this.dimColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarTheme), this.tintColor);
        }
        // Playback buttons, title and times get the full tint; the shuffle and repeat indicators
        // start dimmed, and updateShuffleIndicator and updateRepeatIndicator later tint them by
        // mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.tintColor);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) this.findViewById(R.id.time_total)) == null) return;
        textView.setTextColor(this.tintColor);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service plays this playlist, and play shows
        // otherwise, so exactly one of the two is visible when both exist.
        boolean visible = false;
        if (isPlaying && this.isPlayingCurrentPlaylist()) {
            visible = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE is drawn in the full tint, and SEQUENTIAL dimmed with the shuffle icon.
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.dimColor;
                break;
            }
            case SHUFFLE: {
                color = this.tintColor;
                break;
            }
            default: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
        // repeat icon, both in the full tint.
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        int color;
        switch (repeatMode) {
            case OFF: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.dimColor;
                break;
            }
            case ONE_TRACK: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.tintColor;
                break;
            }
            case ALL_TRACKS: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.tintColor;
                break;
            }
            default: {
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid non-null item, not a live
        // stream, and for ringtones (RingtoneManager.TYPE_RINGTONE, 1) a phone radio. Each failure
        // shows a toast. The item, its playlist folder and the type go to SetRingtoneService.
        if (!Audio551290.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.currentPlaylist.isValidIndex(position)) {
            item = this.currentPlaylist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts the RingtoneManager type values 1, 2 and 4 (ringtone, notification, alarm) that
        // setRingtone receives; any other value throws IllegalArgumentException.
        int typeNameId;
        switch (ringtoneType) {
            case 1: {
                typeNameId = R.string.ringtone;
                break;
            }
            case 2: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case 4: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(typeNameId);
    }

    private void showToast(String title) {
        // One Toast is reused so a new message replaces the showing one rather than queueing
        // behind it; null or empty text is ignored.
        if (title == null) return;
        if (title.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(title);
        this.toast.show();
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its place. If the service's list differs
        // from the current one but isSameAs the new one, the current track index carries over: the
        // service list's index when it still points at the service's current item, else the new
        // list's index of that item, then of its URL. An unrelated service list makes it return
        // without a handover; otherwise the service's playback state is copied in.
        if (this.audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null) {
                        currentTrackIndex = newPlaylist.indexOf(currentTrack);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack.url);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded file becomes the current playlist. isPlaying is decided before the swap:
            // true when the service has no playlist or holds the old one. The new list takes the
            // saved modes, is synced and shown, written back, and given to the service when
            // isPlaying; a paused session restarts the blink.
            if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (Audio551290.this.audioService != null && (Audio551290.this.audioService.getPlaylist() == null || Audio551290.this.audioService.getPlaylist().isSameAs(Audio551290.this.currentPlaylist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Audio551290.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio551290.this.getShuffleMode();
                Playlist newPlaylist = Audio551290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio551290.this.currentPlaylist = newPlaylist;
                    Audio551290.this.currentPlaylist.repeatMode = repeatMode;
                    Audio551290.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio551290.this.syncPlaylist(Audio551290.this.currentPlaylist);
                    Audio551290.this.refreshPlaylistView();
                    Audio551290.this.applyModes();
                    Audio551290.this.savePlaylistToFile();
                    if (isPlaying) {
                        Audio551290.this.audioService.setPlaylist(Audio551290.this.currentPlaylist);
                        Audio551290.this.audioService.startIndex = 0;
                    }
                    Audio551290.this.updatePlaybackUi();
                    if (Audio551290.this.audioService != null && Audio551290.this.isPlayingCurrentPlaylist() && Audio551290.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio551290.this.startBlinkTimer();
                    }
                }
                return;
            }
            if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                Audio551290.this.startPlaylistExpansion();
                return;
            }
            if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED without the save, since the expansion asked the
                // manager to save; the refresh progress is hidden even when no playlist came back.
                boolean isPlaying = false;
                if (Audio551290.this.audioService != null && (Audio551290.this.audioService.getPlaylist() == null || Audio551290.this.audioService.getPlaylist().isSameAs(Audio551290.this.currentPlaylist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Audio551290.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio551290.this.getShuffleMode();
                Playlist newPlaylist = Audio551290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio551290.this.currentPlaylist = newPlaylist;
                    Audio551290.this.currentPlaylist.repeatMode = repeatMode;
                    Audio551290.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio551290.this.syncPlaylist(Audio551290.this.currentPlaylist);
                    Audio551290.this.refreshPlaylistView();
                    Audio551290.this.applyModes();
                    if (isPlaying) {
                        Audio551290.this.audioService.setPlaylist(Audio551290.this.currentPlaylist);
                        Audio551290.this.audioService.startIndex = 0;
                    }
                }
                Audio551290.this.hideRefreshAction();
                return;
            }
            if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            if (!"com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.broadcast.ERROR".equals(action)) return;
            // Only ERROR_EXPANDING acts, hiding the refresh progress; valueOf throws for a status
            // name that is not a PlaylistStatus constant.
            String status = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");
            if (status == null) return;
            switch (PlaylistStatus.valueOf(status)) {
                case ERROR_EXPANDING: {
                    Audio551290.this.hideRefreshAction();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!Audio551290.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name. Preparing shows pause and zeroes progress;
                // Stopped resets progress and clears a real title; Playing refreshes the whole
                // bar; Paused shows play and starts the blink. The rows are redrawn after each
                // state.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing: {
                        if (Audio551290.this.audioService != null) {
                            Audio551290.this.setTrackTitle(Audio551290.this.audioService.getTrackTitle());
                        }
                        Audio551290.this.updatePlayPauseButtons(true);
                        Audio551290.this.resetBlinkText();
                        if (Audio551290.this.seekBar != null) {
                            Audio551290.this.seekBar.setProgress(0);
                        }
                        Audio551290.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio551290.this.resetProgress();
                        Audio551290.this.updatePlayPauseButtons(false);
                        Audio551290.this.resetBlinkText();
                        if (Audio551290.this.statusText != null && !Audio551290.this.statusText.equals(Audio551290.this.getString(R.string.no_track))) {
                            Audio551290.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio551290.this.updatePlaybackUi();
                        Audio551290.this.updatePlayPauseButtons(true);
                        Audio551290.this.resetBlinkText();
                        break;
                    }
                    case Paused: {
                        Audio551290.this.updatePlayPauseButtons(false);
                        Audio551290.this.startBlinkTimer();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio551290.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio551290.this.seekBar == null) return;
                // Seek position in the same units as the bar's progress; 0 when the extra is
                // missing.
                int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
                Audio551290.this.seekBar.setProgress(seekPosition);
                Audio551290.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder; a text arriving while
                // stopped with a real title showing blanks the title.
                if (message == null || message.length() == 0) {
                    message = Audio551290.this.getString(R.string.no_track);
                } else if (Audio551290.this.audioService != null && Audio551290.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio551290.this.statusText != null && !Audio551290.this.statusText.equals(Audio551290.this.getString(R.string.no_track))) {
                    message = "";
                }
                Audio551290.this.setTrackTitle(message);
                return;
            }
            if ("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) return;
            // A service error message replaces the track title.
            message = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
            if (message == null) return;
            Audio551290.this.setTrackTitle(message);
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with current
     * playback, off the UI thread. The activity field has to be set before execute, since the work
     * reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio551290 activity;

        @Override
        protected final Boolean doInBackground(Void... voidArray) {
            boolean changedFlag = false;
            // Nothing to reconcile without both a playlist and a cache service.
            if (this.activity.currentPlaylist == null || this.activity.cacheService == null) {
                if (this.activity.currentPlaylist != null) {
                    AudioCacheService audioCacheService = this.activity.cacheService;
                }
                return changedFlag;
            }
            // Both network checks are read once for the whole pass.
            boolean networkAvailable = NetworkState.isCacheAllowed();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean isSame = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = this.activity.currentPlaylist.size();
                // The loop stops early once cancelled, as onStop does.
                for (int position = 0; position < itemCount && !this.isCancelled(); ++position) {
                    AudioItem audioItem = this.activity.currentPlaylist.getItem(position);
                    if (audioItem == null) continue;
                    String uri = audioItem.url;
                    boolean isCurrent = audioItem.isSameAs(currentItem);
                    // For each loaded URL: a cached flag is dropped when caching is not allowed or
                    // the file is gone; a DOWNLOADED record without the flag gets it when the file
                    // exists, and otherwise falls back to NONE.
                    if (this.activity.cacheService.isLoaded(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (!(networkAvailable && this.activity.isFileCached(cacheItem.key))) {
                                this.activity.cacheService.setItemFlag(uri, false);
                                changedFlag = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (networkAvailable && this.activity.isFileCached(cacheItem.key)) {
                                this.activity.cacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changedFlag = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // QUEUED items start downloading when downloads are allowed and the item
                        // is cacheable and not live; PLAYING or STREAMING records that are not the
                        // service's current item become STOPPED.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                this.activity.cacheService.downloadFile(audioItem.url);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            changedFlag = true;
                        }
                    }
                    // The service's current item takes the service state: STREAMING or PLAYING
                    // while playing, PAUSED while paused; a stopped service leaves it unchanged.
                    if (isSame && isCurrent) {
                        CacheItem.CacheState playbackState;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                playbackState = CacheItem.CacheState.STREAMING;
                            } else {
                                playbackState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) continue;
                            playbackState = CacheItem.CacheState.PAUSED;
                        }
                        this.activity.cacheService.setItemStatus(uri, playbackState);
                        changedFlag = true;
                    }
                }
            } else {
                // Without a service only the cached-flag checks run.
                int itemCount = this.activity.currentPlaylist.size();
                for (int position = 0; position < itemCount && !this.isCancelled(); ++position) {
                    AudioItem audioItem = this.activity.currentPlaylist.getItem(position);
                    if (audioItem == null) continue;
                    String uri = audioItem.url;
                    if (!this.activity.cacheService.isLoaded(uri)) continue;
                    CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                    if (cacheItem.cached) {
                        if (networkAvailable && this.activity.isFileCached(cacheItem.key)) continue;
                        this.activity.cacheService.setItemFlag(uri, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (networkAvailable && this.activity.isFileCached(cacheItem.key)) {
                            this.activity.cacheService.setItemFlag(uri, true);
                        } else {
                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                    }
                    changedFlag = true;
                }
            }
            return changedFlag;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
