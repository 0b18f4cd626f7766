/*
 * Runs playlist loading, expansion and saving on the service's worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * the status field and in shared preferences, so other components can query it through the static
 * read helpers. Cancel requests arrive through onStartCommand on the main thread and act on the
 * volatile flag and the loader and expander fields that the worker is using. The static
 * currentPlaylist is shared state: loading and expanding replace it when they broadcast success,
 * and expanding and saving work from it, so a load must come before either.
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

public class Audio551293_PlaylistManager extends IntentService {
	public static final String PACKAGE_NAME = "com.mivorio.dev614087.app993736.Audio551293.PlaylistManager";

	// actions
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	// playlist filename extra
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME";
	// playlist max age in milliseconds extra
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// string array resource of playlist expansion files
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID";
	// string array resource of playlist expansion titles
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID";
	// string array resource of playlist expansion descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// string array resource of playlist expansion track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// whether to save the playlist after expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// playlist status extra
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS";
	// playlist id extra
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app993736.PlaylistManager.extra.PLAYLIST_ID";

	// preference key for playlist status
	public static final String KEY_STATUS = "STATUS";

	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	/**
	 * Static, so it outlives a single run of the service; expand and save both read it, and only
	 * the loaded and expanded broadcast methods replace it here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by setStatus; broadcasts copy its name into EXTRA_STATUS, so receivers see
	 * the status the worker reached before the broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object for the current load or save, kept in a field so onDestroy and a
	 * cancel intent can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager localBroadcaster;

	public Audio551293_PlaylistManager() {
		super("Audio551293_PlaylistManager");
	}

	public static String getPackagePrefix() {
		return PACKAGE_NAME + ".";
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an Intent for playlist loading
	 * 
	 * @param context
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551293_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMillisecs > 0; an intent without this extra gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it works from any component with a context, even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running load is cancelled only when the status is not SAVING, because
	 * savePlaylist reuses the loader field for its save object; a running expansion is cancelled
	 * in every case.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel saving
		if (!(status == PlaylistStatus.SAVING)) {
			if (loader != null) {
				// Cancel loading in progress
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// Cancel expansion in progress
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A null or empty filename ends with ERROR_LOADING and an error broadcast; otherwise
			// loadPlaylist sets the status, and the return skips the trailing error broadcast.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is max default age
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after loading finishes, so a playlist loaded in
					// the meantime is dropped, even though loadPlaylist may already have set FRESH
					// and told AudioService about it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers stale, not found, I/O error and a failed or
						// cancelled loader; the not-loaded broadcast carries whatever status
						// loadPlaylist left.
						if (playlist != null) {
							if (playlist != null) {
								// Sends local broadcast
								broadcastPlaylistLoaded(filename, playlist);
							}
						} else {
							// Sends local broadcast
							broadcastPlaylistNotLoaded(filename);
						}
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist that keeps the current playlist's id, name, description,
				// image, author and link, and adds tracks from the four string-array resources
				// whose ids the intent carries.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expanded = null;
				String filename = null; 
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					final String playlistId = playlist.id;
					
					// Expand the current playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only the service-wide flag is checked before building; the builder's own
					// cancel flag is checked after build returns.
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ( playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building starts, so a cancel intent or
							// onDestroy can stop this builder mid-build.
							expander = new Playlist.PlaylistBuilder(playlist.id, 
									playlist.name);
							if (expander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded = expander.addTracks(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// On success AudioService is notified before the broadcast replaces
					// currentPlaylist with the expanded playlist; the optional save then sends its
					// own saved or error broadcast.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Sends local broadcast
							broadcastPlaylistExpanded(playlist, expanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
						return;
					}
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Sends local broadcast
					broadcastError(null, playlistId);
					return;
				}
				// Reached only when no current playlist exists, so the error carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Sends local broadcast
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a blank filename makes savePlaylist end with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Cancel is handled here, on the main thread, so it takes effect while the worker is still
	 * busy with an earlier intent; the intent still goes to super and is queued, where its
	 * onHandleIntent branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The preference write uses commit, which writes synchronously, so readStatus called right
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * The time is taken before load, so age counts from the start of loading. With maxAgeMillisecs
	 * 86400000 and a file timestamp two days old, age is 172800000 > 86400000, so the status
	 * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
	 * also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load without an exception returns null and leaves the
				// status at LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new file object held in loader; every path except a successful
	 * save ends with ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Sends local broadcast
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored value persists in the preferences file
	 * named by PACKAGE_NAME after the service stops, so it can still show an old state such as
	 * LOADING.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string names no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/* Broadcasts */

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			// Send local broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing the shared playlist here makes the loaded playlist the target of later
			// expand and save intents.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist current, Playlist playlist) {
		if (playlist != null) {
			// Send local broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A later expand intent builds from this expanded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		// Send local broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		// Send local broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Send local broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Load and save errors pass a filename and expand errors pass a playlist id, so receivers
		// can tell them apart by which extra is present.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}
	
}
