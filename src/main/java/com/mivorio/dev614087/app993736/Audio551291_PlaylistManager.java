/*
 * Runs playlist work on a background queue: each LOAD, EXPAND or SAVE intent is handled in turn by
 * onHandleIntent, which reads a playlist from a file, grows the current playlist with tracks taken
 * from string-array resources, or writes it back to a file. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can tell
 * whether work is in progress without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist call has to come
 * first. CANCEL is acted on in onStartCommand, ahead of the queue.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev614087.app993736.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app993736.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551291_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is this prefix plus a suffix, so receivers must match
	 * the full joined string.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = getPackagePrefix() + "broadcast.ERROR";
    
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILENAME_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MIL_SECS_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS";
    
    
    /**
     * Private preferences file that holds the last status under STATUS_KEY; writeStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev614087.app993736.Audio551291.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
  
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it also supplies the status name in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Holds whichever file operation is in progress: a reading PlaylistFile during load, a writing
     * one during save. onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and checked after loading and before expanding; nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;
    
    
    public Audio551291_PlaylistManager() {
        super("Audio551291_PlaylistManager");
    }
    
    
    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
     * without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename){
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio551291_PlaylistManager.class);   
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MIL_SECS_EXTRA, 0L);
		return intent;
    }
    
    
    /**
     * Returns null on every failure; the reason is left in status as STALE, NOT_FOUND or
     * ERROR_LOADING, while a cancelled or failed loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilSecs) {
        Playlist playlist = null;
        
        loader = new PlaylistFile();
        
        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
    
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                
                long fileAge = now - loader.timestamp;
                
                // A limit of 0 or less skips this check. Example: with the one-day default and a
                // timestamp 25 hours before now, fileAge exceeds 86,400,000 ms and the playlist is
                // STALE; a timestamp after now gives a negative age and is also STALE.
                if (maxAgeMilSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilSecs)) {
                	// Playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
    
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                // AudioService hears of the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    



    
    /**
     * Reads the status last committed by any service instance, or UNKNOWN when none is stored. A
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    	
    	if (settings != null && settings.contains(STATUS_KEY)) {
        	String status = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	result = PlaylistStatus.valueOf(status);
        }
    	
		return result;
    }


    


    
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context){
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // A loader that is writing the playlist is left to finish; only a read still running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMilSecs = intent.getLongExtra(MAX_AGE_MIL_SECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                
                // An absent or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilSecs);
                
                // A cancel that came in during the load wins over any result, so a playlist read
                // just before it is discarded and currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } 
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why nothing loaded from the status name, for example STALE
                    // or NOT_FOUND.
                    notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was last loaded or set; with no current playlist the request
                // ends as ERROR_EXPANDING with neither filename nor id in the error broadcast.
                Playlist playlist = currentPlaylist;
                
                if (playlist != null) {
                    
                    String playlistId = playlist.id;
                    // Resource ids default to 0 when the caller leaves them out; the four arrays
                    // are handed to addTracks together.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean save = false;
                    
                    // Saving after expansion is considered only when the filename is not the empty
                    // string; savePlaylist itself rejects a null filename.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
    
                    Playlist expandedPlaylist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, and the
                            // next lines copy its other metadata so the expanded playlist keeps
                            // them.
                            expander = new PlaylistBuilder(playlist.id, playlist.name);
                            
                            if (expander != null) {
                                String [] urls = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeParams = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;                                  
                    
                                expandedPlaylist = expander.addTracks(urls, titles, descriptions, trackTypeParams)
                                        .build();
                            }
                        }
                    }
                     
                    // Checked after build, so a cancel from onStartCommand or onDestroy during
                    // addTracks discards the result instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }        
                    
                    if (expandedPlaylist != null) {  
                        // Status becomes EXPANDED before AudioService is told and before any save
                        // moves it on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                            
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; a null playlist or a missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Any path that does not reach a successful save sends an error broadcast with the filename;
     * success sends the saved broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces loader with a writing PlaylistFile, so onDestroy sees the save in progress.
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                ok = true;
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the field and the stored preference in step; call it before any broadcast, since
     * broadcasts read status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Runs on the main thread as the intent arrives, while onHandleIntent takes queued intents one
     * at a time on a worker thread, so a CANCEL reaches the running loader or expander at once
     * instead of waiting behind them. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                     loader.state = PlaylistFile.LoaderState.CANCELLED;                    
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is always present; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(ERROR_BROADCAST);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
            result.putExtra(FILENAME_EXTRA, filename);
        }
        
        if (playlistId != null) {
            result.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
         
        localBroadcastManager.sendBroadcast(result);
    }
}
