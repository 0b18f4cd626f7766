/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * it back to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress to any component without a service
 * reference. Results and failures go out as local broadcasts, and the static currentPlaylist
 * carries the playlist from a LOAD into later EXPAND and SAVE requests. CANCEL is handled in
 * onStartCommand on the main thread, because queued work would only reach it after the running job
 * ends.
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

public class Audio551288_PlaylistManager extends IntentService
{
	/**
	 * Read by broadcastError and by the not-loaded broadcast, so setStatus must run before either
	 * of them sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used for both loading and saving, and may be switched to CANCELLED from the main thread
	 * while the worker thread uses it; volatile makes that change visible.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand on a CANCEL intent; LOAD checks it after loading and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives one service instance; successful LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio551288_PlaylistManager()
	{
		super("Audio551288_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result  = PlaylistStatus.UNKNOWN;;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager", Context.MODE_PRIVATE);
		
		// If have something saved in shared preferences, try to convert string to enum.
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		switch (status)
		{
		case LOADING:
		case EXPANDING:
			result = true;
			break;
		}
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		switch (status)
		{
		case EXPANDING:
		case SAVING:
			result = true;
			break;
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by all action names ("action.LOAD", ...) and broadcast names ("broadcast.ERROR",
	 * ...), so senders and receivers must build them the same way.
	 */
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.";	
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio551288_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
    	// Must be ready before onHandleIntent, since every branch can broadcast.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				// No file name: the error broadcast carries ERROR_LOADING and no file name.
				if (fileName == null || "".equals(fileName))
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{				
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancellation wins over any result; the expander left from an earlier EXPAND
					// is checked as well.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null)
					{
						// The status extra tells the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING if the loader reported failure or cancellation without
						// throwing.
						Intent notLoaded = new Intent();
						notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(notLoaded);
					}
					else
					{
						// If playlist not null, status is FRESH so don't bother broadcasting status again.
						if (playlist != null)
						{
							Intent loaded = new Intent();
							loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", fileName);
							loaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loaded);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = currentPlaylist;
				String id;
				String save_filename;
				boolean save;
				
				if (toExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					id = toExpand.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					save_filename = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save = !"".equals(save_filename) && intent.getBooleanExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources resources = getResources();
						
						if (resources == null)
						{
							playlist = null;
						}
						else
						{
							// Create an expander object, using playlist ID and name from the current playlist.
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
							
							if (expander != null)
							{
								// Fetch resources to use while expanding.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Set up expander for loaded playlist.
								expander.maxPlayCount = toExpand.maxPlayCount; // max play count
								expander.sort = toExpand.sort; // sort
								expander.name = toExpand.name; // name
								expander.description = toExpand.description; // description
								
								// Expand from the resources and build the playlist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								playlist = null;
						}
					}
					else
						playlist = null;
				}
				
				// Checked after building, so a cancel that arrives during addTracks turns the
				// result into CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				else
				{
					// AudioService is told before the broadcast goes out; a requested save
					// follows, moving the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
						Intent expanded = new Intent();
						expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expanded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(expanded);
					}
					
					if (save)
						savePlaylist(playlist, save_filename);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist or missing file name ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Do nothing: defined handling is in the onStartCommand method.
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough; every other
	 * outcome returns null with status set to STALE, NOT_FOUND or ERROR_LOADING. The time is taken
	 * before loading, so the age is measured from the start of the request. Example: maximum
	 * 86,400,000 ms, now 90,000,000, timestamp 1,000 gives age 89,999,000, which is too old, so
	 * STALE. A timestamp later than now (negative age) is treated as stale too.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = 0;

					age = now - loader.timestamp;
					
					// If a maximum age was set, check it.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the playlist from the file.
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the new playlist to the service.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			// A file not found exception simply indicates there is no playlist to load. This is not necessarily an error.
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces loader with one that wraps the playlist, so a CANCEL during the save changes that
	 * object and not an old one.
	 */
	private void savePlaylist(Playlist toSave, String fileName)
	{
		boolean error = false;
		
		if (toSave == null || fileName == null || "".equals(fileName))
			error = true;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(toSave);
			
			if (loader == null)
				return;
			else
			{				
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving, so destroying the service does not cut off a write
		// in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may still be busy; the flags set here are
		// what the running job sees. The intent is still passed to super, so it is queued and
		// later ignored by onHandleIntent.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every status change is stored with commit, which writes synchronously, so static readers in
	 * other components see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus statusToSave)
	{
		// Store some status in shared preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, statusToSave.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra reports the current status; file name and playlist ID are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);			
	}
}
