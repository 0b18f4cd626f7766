/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. onHandleIntent dispatches on the intent action, and each path records its progress through
 * setStatus. setStatus keeps the status both in a volatile field and in private SharedPreferences,
 * so static helpers such as isExpanding can read it from other components. Results go out as local
 * broadcasts. The loaded or expanded playlist is held in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist and is also handed to AudioService. A cancel request
 * is caught in onStartCommand on the main thread, so it can flag the loader or expander that the
 * worker is running.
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

public class Audio551292_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before it is widened to
     * long.
     */
    private static final long MILLISECS_PER_DAY = (24 * 60 * 60 * 1000);
    /**
     * Applies when a LOAD intent has no max-age extra. createLoadIntent always puts 0, and 0 turns
     * the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app993736.Audio551292.PlaylistManager.";
    private static final String PACKAGE = "com.mivorio.dev614087.app993736";
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = PACKAGE + ".Audio551292.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".Audio551292.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".Audio551292.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".Audio551292.PlaylistManager.action.CANCEL";
    /**
     * Extras are used both on incoming intents and on outgoing broadcasts. FILENAME, STATUS and
     * PLAYLIST_ID travel back to receivers.
     */
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PACKAGE = "com.mivorio.dev614087.app993736";
    private static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PACKAGE + ".Audio551292.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PACKAGE + ".Audio551292.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PACKAGE + ".Audio551292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PACKAGE + ".Audio551292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =  BROADCAST_PACKAGE + ".Audio551292.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file; the PREF_STATUS key holds a PlaylistStatus name.
     */
    private static final String PREF_NAME = "com.mivorio.dev614087.app993736.Audio551292.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: an EXPAND or SAVE started later can still find
     * the playlist from an earlier LOAD.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled; // set when a cancel request arrives
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can reach the job the worker thread is
     * running and cancel it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio551292_PlaylistManager() {
        super("Audio551292_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // creates the intent only; the caller is responsible for calling startService
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio551292_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read; the
     * status set along the way tells which. For example, with a max age of 86,400,000 and a file
     * stamped two days earlier, the age is 172,800,000, so the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        Playlist newPlaylist = null;
        try {
            // Read before the load, so the age is measured from when loading began.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, fileName);
            // Cancelled or failed: no playlist is built and the status stays LOADING, as set by
            // onHandleIntent.
            if (loader.isCancelled() || loader.isFailed()) {
                // nothing to load
            } else {
                long ageMilliSecs = nowMilliSecs - loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale, but
                // only when a positive max age is given.
                if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the persisted value, so it reflects the last status committed by any instance of
        // the service, even one that has already stopped.
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                curStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return curStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a successful save returns early. A null playlist, a null or empty file name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if (playlist != null  && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch(IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds this instance's broadcasts; the preference feeds the static status queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // notify of success
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String pref, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, newStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * The current status is attached so receivers can tell why the job failed; file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String fileName, String id) {
        // notify of error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, not the field, so they work without an
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = readStatus(contextWrapper);
        return (curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = readStatus(contextWrapper);
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus curStatus = readStatus(contextWrapper);
        return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader holds the playlist being written, so it is not
        // marked cancelled; a running expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancel the background load task
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // cancel the background expansion thread
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Checked after the load returns, so a cancel that arrived during the load is
                    // reported as CANCELLED_LOADING instead of LOADED or NOT_LOADED. A cancelled
                    // expander left over from an earlier job on this instance also counts.
                    if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null) && expander.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // notify success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // notify error
                        Intent broadcastIntent = new Intent();
                        // The attached status gives the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the intent carries no file name or an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have run first.
                Playlist expandPlaylist = currentPlaylist;
                String expandId = null;
                Playlist newPlaylist = null;
                if (expandPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    expandId = expandPlaylist.id;
                }
                // Each of the four ids defaults to 0 and must name a string-array resource;
                // getStringArray throws Resources.NotFoundException for an id that does not.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off the save. A null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandId);
                    return;
                } else if (expandPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes only id and name; the other metadata is copied across
                        // below, so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = expandPlaylist.description;
                            expander.creator = expandPlaylist.creator;
                            expander.image = expandPlaylist.image;
                            expander.info = expandPlaylist.info;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while tracks were being added or the playlist was
                // being built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandId);
                    return;
                }

                // Order: status EXPANDED, AudioService, currentPlaylist and broadcast, then the
                // optional save. The save changes the status to SAVING and then SAVED or
                // ERROR_SAVING.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }



                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; savePlaylist sets SAVING again before
                // writing.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do, but doesn't fall through to any error conditions
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running job at once instead of waiting behind it. The CANCEL intent is still passed
        // on to super and later handled as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
