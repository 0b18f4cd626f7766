/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a status in private shared preferences, which
 * the static helpers read back for callers outside the service. A load reads a file through
 * PlaylistFile, checks its age and passes a fresh playlist to AudioService. An expand builds a new
 * playlist from the current one plus four resource string arrays, and a save writes a playlist to
 * a file. The static currentPlaylist links the actions: load and expand replace it, while expand
 * and save read it. CANCEL is handled on the main thread by setting flags that the worker checks
 * after each step.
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

public class Audio551290_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader during a load and the writer during a save, so onDestroy checks status to
	 * tell which one is running.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio551290_PlaylistManager() {
		super("Audio551290_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 means any file age is accepted, because loadPlaylist treats values of 0 or
	 * less as no limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.LOAD", null, context, Audio551290_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}

	/**
	 * Returns null unless the load succeeds, is not cancelled or failed, and the file is young
	 * enough. If the loader reports failure without an exception, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				long tNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// For example, a maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms old
					// give STALE and null. A timestamp in the future gives a negative age, which
					// is also stale unless the limit is off.
					long tAge = tNow - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (tAge >= 0 && tAge <= maxAgeMillis)) {
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// We have a fresh playlist so tell the service
						AudioService.onPlaylistLoaded(p);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				// playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Reached for any other IOException; FileNotFoundException is a subclass of
				// IOException, so its catch must stay first.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works from any context.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Default to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager", Context.MODE_PRIVATE);
			
		// Try getting status from shared prefs
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist loadedPlaylist = null;
			final String filename = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME");
			// Without the extra, the limit is 24 hours (86,400,000 ms). createLoadIntent sets it
			// to 0 instead.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", (24*60*60000));
			if (filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			
				// Cancellation is checked first, so a playlist that loaded before a cancel is
				// still discarded and reported as an error.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					// Send loaded broadcast
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = loadedPlaylist;
					playlistLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
					playlistLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(playlistLoaded);
				} else {
					// loadedPlaylist == null
					// Send not-loaded broadcast
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING if the loader only reported failure.
					playlistNotLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoaded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			} else {
				// no filename given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				// None of the four ids has a usable default, so the intent must supply all of them
				// before getStringArray is called.
				int filesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME");
				String playlistId = playlist.id;
				// A null filename passes this check. If saving is requested, savePlaylist then
				// rejects the null and broadcasts ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename) &&
						intent.getBooleanExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder takes id and name here; the remaining metadata is copied
						// next, then tracks come from the four parallel arrays.
						this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);						
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.playlistExpander.description = playlist.description;
							this.playlistExpander.artwork = playlist.artwork;
							this.playlistExpander.author = playlist.author;
							this.playlistExpander.category = playlist.category;
							expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled during addTracks or build takes precedence over a null
				// result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// We have an expanded playlist so tell the service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}

					// The save runs after the EXPANDED broadcast, so status moves on to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				// playlist == null
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns early on success, so the closing block runs only for invalid arguments or an
	 * IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSuccess = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing playlistLoader means a CANCEL during the save still sets its state, although
			// onDestroy skips it while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					// write playlist to file
					playlistLoader.save(this, filename);
					saveSuccess = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ignore) { // eat the error or else we'll crash
					ignore.printStackTrace();
				}
			}
		}
		if (!saveSuccess) {
			// Send error broadcast
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	/**
	 * Puts the current status name in the broadcast, so callers set the failure status before
	 * calling this. Filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction(getActionPrefix() + "broadcast.ERROR");
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			playlistError.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			playlistError.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(playlistError);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The field and the preference are updated together, so the static getters see the same value
	 * as this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus("STATUS", this.status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app993736.Audio551290.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
