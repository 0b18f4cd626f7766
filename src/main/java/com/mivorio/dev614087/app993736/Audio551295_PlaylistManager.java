/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. The requests share the static
 * currentPlaylist: a successful load or expand replaces it, an expand builds from it, and a save
 * writes it out, so a load or expand must finish before an expand or save can act on it. Every
 * step also writes a PlaylistStatus to SharedPreferences, so the static isBusy and isExpanding
 * helpers can query progress from outside the service. A cancel request is handled on the main
 * thread in onStartCommand by flagging the running loader or builder, which the worker checks
 * after it finishes its current step.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551295_PlaylistManager extends IntentService {
    /**
     * Prefixes only the action and broadcast names; the extra keys use their own fixed strings, so
     * getKeyPrefix does not cover them.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.";
    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the status entry in the preferences file that both putStatus and readStatus open by
     * the same literal name.
     */
    public static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread; nothing in this
     * class resets it, so later load and expand requests handled by the same instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the file handle for the load or save in progress, replaced on each call, so
     * onStartCommand and onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; setStatus keeps it and the persisted value in step, and
     * broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio551295_PlaylistManager() {
        super("Audio551295_PlaylistManager");
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist however old it is, unlike the
     * one-day default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static so other components can check progress without binding; a status that was never
     * written reads as UNKNOWN, and a stored string that is not a constant name makes valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The clock is sampled before load, so time spent reading the file is not counted toward the
     * age; for example, a timestamp of 1000 ms and a current time of 5000 ms give an age of 4000
     * ms, which a limit of 86400000 accepts. A timestamp later than the current time yields a
     * negative age, which is treated as stale unless the limit is non-positive. If the loader
     * reports cancelled or failed, null is returned without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new Playlist.PlaylistFile();
        if (this.store == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.store.load(this, filename);
            if (this.store.isCancelled() || this.store.isFailed()) {
                return null;
            }
            long ageMillis = currentTimeMillis - this.store.timestamp;
            // A non-positive maximum age accepts a stored playlist of any age
            if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                Playlist playlist = this.store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a missing playlist is reported as ERROR_SAVING before any file
     * is touched; with a null filename the error broadcast carries no filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the store alone, so a save in progress is
        // not cancelled by the service being destroyed.
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistFile(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving because an expand can be followed by a
     * save of the result.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(PREFS_STATUS, playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the store cancelled only when it is a load that is pending or running; a save, or
        // an idle or absent store, is left untouched.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || !(this.store.isRunning() || this.store.isPending()))) {
            this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService queues intents and handles them one at a time off the main thread; a cancel
     * intent also arrives here after onStartCommand and falls through without effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filenameKey = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME";
            String playlistIdKey = "com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID";
            String action = intent.getAction();
            String playlistId = null;
            if (!ACTION_LOAD.equals(action)) {
                if (!ACTION_EXPAND.equals(action)) {
                    if (!ACTION_SAVE.equals(action)) {
                        // Cancelling is handled in onStartCommand
                        ACTION_CANCEL.equals(action);
                    } else {
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    // EXPANDING is persisted before any work, so isBusyLoading and isBusySaving
                    // both report true for the whole expansion.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        Playlist expandedPlaylist;
                        playlistId = playlist.id;
                        // Each missing resource id defaults to 0, which getStringArray cannot
                        // resolve, so callers must supply all four arrays.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                        String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs both the flag and a filename that is not empty; a null
                        // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(stringExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before expansion starts skips building altogether
                        // and reports CANCELLED_EXPANDING with the playlist id.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes only id and name, so the remaining metadata is
                                // copied from the source playlist before the tracks are added.
                                this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                Playlist.PlaylistBuilder playlistBuilder = this.expander;
                                if (playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.album = playlist.album;
                                    playlistBuilder.artist = playlist.artist;
                                    playlistBuilder.artwork = playlist.artwork;
                                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                        // A cancel that arrived during building wins over a successful result, so
                        // the expanded playlist is discarded and not broadcast.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                // Replacing the shared playlist before the broadcast lets
                                // receivers, and any later SAVE request, see the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(playlistIdKey, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // This save runs after EXPANDED has been broadcast, so its own SAVED
                            // or ERROR_SAVING broadcast follows separately.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, stringExtra);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
            } else {
                // A missing max-age extra defaults to 86400000 ms, which is 24 × 60 × 60 × 1000,
                // one day.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(filenameKey);
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null) {
                    if (!"".equals(filename)) {
                        Playlist loadedPlaylist = loadPlaylist(filename, longExtra);
                        // Cancellation is checked after loading even when a playlist came back, so
                        // a late cancel still suppresses the loaded broadcast; the expander check
                        // also catches a cancel applied to an earlier expansion in this instance.
                        if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(filenameKey, filename);
                                loadedIntent.putExtra(playlistIdKey, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra explains the miss: NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(filenameKey, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        // Returning here keeps the shared error path below for the null or empty
                        // filename cases only.
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the cancellation for a load or
            // expansion that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

}
