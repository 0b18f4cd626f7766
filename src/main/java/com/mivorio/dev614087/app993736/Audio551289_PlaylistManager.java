/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the working playlist in a static field, and reports each outcome through
 * LocalBroadcastManager broadcasts. Each step records a PlaylistStatus in private
 * SharedPreferences, so other components can poll progress through the static status helpers
 * without binding to the service. Load reads a file through Playlist.PlaylistFile, turns it down
 * when it is older than a maximum age, and publishes the result as currentPlaylist. Expand builds
 * a new playlist from four string-array resources and can chain into a save. A cancel intent is
 * caught in onStartCommand on the main thread, so it can reach work already running on the worker
 * thread.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio551289_PlaylistManager extends IntentService {

    /**
     * Broadcast action names also build on this prefix through BROADCAST_PREFIX, and
     * getActionPrefix returns it to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.";
    // extras are keyed without the module part of the action prefix
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app993736.PlaylistManager.";

    /**
     * Single preference key: setStatus writes the enum constant's name under it, and getStatus
     * reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Name of the private preferences file that holds the status; the service instance and the
     * static readers open the same file.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev614087.app993736.Audio551289.PlaylistManager";

    /**
     * All four actions are dispatched in onHandleIntent, and ACTION_CANCEL is also intercepted
     * earlier in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Resource ids of the string arrays read during expand; a missing extra yields 0, for which
     * Resources.getStringArray throws Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Names the file for load and save, and is echoed back in the broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Honoured only when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check; createLoadIntent sets 0, while a load
     * intent without this extra gets a default of one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Loaded carries filename and playlist id, saved carries filename, expanded carries playlist
     * id, error carries the status plus whichever of filename and id is known, and not-loaded
     * carries status and filename.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Holds the PlaylistStatus name as it stands when the broadcast is built.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains; expand and save read it, while load and expand replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current file task; onStartCommand and onDestroy set its state to CANCELLED from the main
     * thread while the worker may still be inside load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared on this instance, so a later load or expand handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio551289_PlaylistManager() {
        super("Audio551289_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled or failed, and passed the
     * age check; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or the
     * caller's LOADING when the loader itself reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now gives STALE; a timestamp in the future gives a negative age,
                    // which is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // loaded broadcast is sent in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND without a stack trace; this catch must come
                // before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and broadcasts saved; a null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = true;

        if (playlist == null || filename == null || "".equals(filename)) {
            saved = false;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a cancel that arrives during the save targets this file
            // object, although onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is written to preferences at once, so readers in other components see the
     * latest step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks the worker thread until the write is done, unlike apply.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components read, or seed, the playlist that expand and save work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either argument may be null, and it is then left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, so broadcasts can only be sent once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file task is left to finish; otherwise a load that is still running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The flag and both tasks are checked; an expander left from an earlier expand
                    // on this instance counts too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before sending, so a receiver that
                                // reads it gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Reached when loadPlaylist returned null; the status extra tells why:
                            // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
                            // failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a change to the field during the
                // build does not affect it.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so an earlier cancel stops the expand
                    // at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist takes its storage and source settings from the
                                // current one.
                                expander.folder = playlist.folder;
                                expander.baseUrl = playlist.baseUrl;
                                expander.sourceUrl = playlist.sourceUrl;
                                expander.cache = playlist.cache;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so listeners see
                            // EXPANDED before the saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches the running task instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are queued,
                // and onDestroy then cancels any pending task.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so it can be called whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean is = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING) {
            is = true;
        }
        else if (status == PlaylistStatus.EXPANDING) {
            is = true;
        }
        return is;

    }

    /**
     * True while a save or an expand is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean is = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING) {
            is = true;
        }
        else if (status == PlaylistStatus.EXPANDING) {
            is = true;
        }
        return is;

    }

    /**
     * True only while the recorded status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean is = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            is = true;
        }
        return is;
    }

}
