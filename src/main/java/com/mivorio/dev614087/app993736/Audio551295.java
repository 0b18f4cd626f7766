/*
 * Shows one fixed playlist of audio tracks, controls playback through a bound AudioService, and
 * offers per-track context actions: track info, setting a ringtone, notification or alarm sound,
 * sharing, and cache downloads. The playlist is either built at once from resource arrays or, when
 * it is expandable, requested from Audio551295_PlaylistManager. That service loads a saved JSON
 * file or expands the resource lists, and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Playback changes return as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, the time labels, the play and pause buttons,
 * and a blinking time label while playback is paused. Shuffle and repeat choices are stored in
 * shared preferences and applied both to the local playlist and to the service's playlist. onStart
 * binds the service and registers the receivers, and onStop undoes both, so everything that
 * touches the service has to allow for audioService being null.
 */
package com.mivorio.dev614087.app993736;

import android.Manifest;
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
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the transport and mode buttons, and its own row-click
 * and context-menu listener. refreshPlaylistAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio551295
extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so all instances share one helper; isParentReachable asks it whether the current
	 * theme is the "material" one.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Root of the inflated track-info layout. It is null until onCreateDialog first builds dialog
	 * 2. After that, onPrepareDialog fills its fields and onSaveInstanceState reads its scroll
	 * offset from it.
	 */
	private View trackInfoView;

	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager linearLayoutManager;
	/**
	 * Set only when onToolbarSwatchReady receives a generated color, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarSwatchColor;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 marks the color as not chosen yet. onCreate replaces it with the AppColors default, and
	 * both share fallbacks pass it to AppColors.getName.
	 */
	int themeColor = -1;
	/**
	 * Builds the share text for one item by formatting R.string.listening_to around a description.
	 * Example: title "Song", artist "A", no album, year "1999" and a url gives "Song (A, 1999) "
	 * followed by the url. A null item formats the string around an empty text.
	 */
	private String buildListeningText(AudioItem item) {
		if (item != null) {
			String t = item.title;
			if (t != null && t.length() > 0) {
				String art = item.artist;
				String alb = item.album;
				String y = item.year;
				boolean hasArt = true;
				boolean hasAlb = true;
				boolean hasY = true;

				if (art == null || art.length() <= 0) hasArt = false;
				if (alb == null || alb.length() <= 0) hasAlb = false;
				if (y == null || y.length() <= 0) hasY = false;

				// Metadata goes in parentheses after the title, in the order artist, album, year,
				// joined by ", ". Missing parts are skipped, and when all three are missing the
				// title stays bare with no parentheses.
				if (hasArt || hasAlb || hasY) {
					String tSuffix = t + " (";
					if (hasArt) {
						tSuffix += art;
						if (hasAlb) tSuffix += (", " + alb);
						if (hasY) tSuffix += (", " + y);
					} else if (hasAlb) {
						tSuffix += alb;
						if (hasY) tSuffix += (", " + y);
					} else if (hasY) {
						tSuffix += y;
					}
					tSuffix += ")";
					t = tSuffix;
				}
				// A titled item gets its url after a single space. An untitled item uses the url
				// alone in the branch below, and an item with neither title nor url yields the
				// format string around an empty text.
				if (item.hasUrl()) {
					if (t.length() > 0) t += " ";
					t += item.url;
				}
			} else {
				t = "";
				final String uri = item.url;
				if (uri != null && uri.length() > 0) {
					t = item.url;
				}
			}
			String text = t;
			return getString(R.string.listening_to, text);
		} else {
			return getString(R.string.listening_to, "");
		}
	}


	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Stores the ringtone type (1 ringtone, 2 notification, 3 alarm) and the track index. The type
	 * also serves as the permission request code, so onRequestPermissionsResult maps the code back
	 * to the type and reads the index from pendingPermissionTrack. Both fields stay set while a
	 * request is outstanding and go back to -1 once it is handled or declined.
	 */
	private void handlePermissionAndSet(int permission, int index) {
		pendingPermissionRequest = permission;
		pendingPermissionTrack = index;
		// Only the storage write permission is checked here. Both callers check the
		// system-settings write permission through canWriteSettings before they get here.
		final String permName = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// Without storage access nothing is set yet. The request goes out with the ringtone type
		// as its request code, and the return below leaves both pending fields filled so
		// onRequestPermissionsResult can finish the job.
		if (ContextCompat.checkSelfPermission(this, permName) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permName)) {
				String msg = getString(R.string.file_save_permission_request);
				// One click listener serves both buttons because showConfirmDialog attaches it to
				// OK and to Cancel. Only the positive button continues to the system permission
				// request.
				showConfirmDialog(
						msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio551295.this, new String[]{permName},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permName}, permission);
			}
			return;
		}

		// Permission granted
		switch (permission) {
			case 1: // RINGTONE
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2: // NOTIFICATION
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3: // ALARM
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheController pendingLoader;
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its MAX_AGE_MILLISECS extra. onCreate passes 86400 × 1000 = 86,400,000 ms, or 0 when it is
	 * restoring a track-info state. The answer arrives as a PLAYLIST_LOADED broadcast, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.action.LOAD",
				null, this, Audio551295_PlaylistManager.class);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551295_playlist.json");
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Created on first use and then reused by showToast, so each new message resets the text of
	 * the same Toast object instead of creating another one.
	 */
	private Toast toast = null;

	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), saved under
	 * "GettingTrackInfo" so that a recreated activity can restart the fetch, and cleared once the
	 * result is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0){
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * serviceStarted means a bind has been requested, and serviceBound means the connection has
	 * arrived. onStart checks both so that it does not bind twice while a connection is pending,
	 * and onStop unbinds if either is set.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags start true and gate both the context menu entries and the handlers for those
	 * entries.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private Playlist playlist;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used
	 * once, by onServiceConnected or refreshPlaylistAdapter, whichever first sees both a service
	 * and a playlist, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text written to the title label. It is saved in the instance state and compared with
	 * R.string.no_track to decide whether a new title may overwrite it.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * statusText is recorded even when the label cannot be found, so the title survives until the
	 * view exists and onSaveInstanceState can still store it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. It first
	 * publishes a playlist that carries only name, source, current modes and the class-name id as
	 * the manager's current playlist. It then sends EXPAND with the four array resource ids and
	 * asks for the result to be saved. The answer is PLAYLIST_EXPANDED or ERROR, and both end the
	 * refresh progress that showRefreshItem starts here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio551295_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio551295/playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager reads this shell through its static setter, because the intent carries only
		// resource ids and the file name.
		Audio551295_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio551295_track_files);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio551295_track_titles);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio551295_track_descriptions);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio551295_track_types);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551295_playlist.json");
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshItem();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The pause button is shown only while
	 * the service is playing this activity's own playlist, so music from another list still shows
	 * the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Current phase of the blinking time label while playback is paused; each run of blinkTask
	 * toggles it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that built the activity. Metadata
	 * callbacks use it to change dialogs and fields.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Connection for the AudioService bind made in onStart and playTrack. Its steps run in order:
	 * take the service from the binder, redraw the controls, start blinking if this list is
	 * paused, reconcile the two playlists, start any pending autoplay, and refresh the mode
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder svc) {
			audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			// If the service already holds a non-empty list that isSameAs this one, the activity
			// adopts the service's instance so that its current track and state carry over. If the
			// service has no list or an empty one, it receives this one. A different non-empty
			// list in the service is left alone.
			if (playlist != null) {
				if (audioService != null) {
					Playlist lastPlaylist = audioService.getPlaylist();
					if (lastPlaylist != null && lastPlaylist.size() != 0) {
						if (playlist.isSameAs(lastPlaylist)) {
							playlist = lastPlaylist;
							// This same pair, a start index of 0 and should-play set to false, is
							// written wherever the activity hands a list to the service or stops a
							// track.
							audioService.startIndex = 0;
							audioService.setShouldPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(lastPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setShouldPlay(false);
					}
					// An explicit track from the intent wins over needsAutoPlay. Either way both
					// markers are cleared, so autoplay happens at most once per request.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						needsAutoPlay = false;
					} else if (needsAutoPlay) {
						playTrack(0);
						needsAutoPlay = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it keeps the cache service, selects "audio_cache.dat" and preloads this
	 * activity's cache file. On disconnect it drops pendingLoader along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder svc) {
			cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audio551295_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible; BlinkTimer decides when
	 * runs happen. Because blinkVisible starts false, the first run hides the label and the second
	 * shows it again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position, then posts itself again after
	 * 1000 ms. The loop ends by itself as soon as the service stops playing, and refreshPlaybackUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has no position. The label then shows
					// "0:00" while the bar gets -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Blinking is stopped and the label made visible only once the label has been looked up.
	 * Before that, this does nothing.
	 */
	private void resetBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private int normalColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * Builds the key "audio_event" from the activity type in lower case.
	 */
	private static String getEventName() {
		final String eventKey = "Audio".toLowerCase() + "_event";
		return eventKey;
	}

	/**
	 * When true, the first track is played once both the service and the playlist are there. It is
	 * cleared after it has been acted on.
	 */
	private boolean needsAutoPlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551295_activity_title);
		// The stub is replaced by the music_controls layout. If inflation yields nothing, the stub
		// is hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause, previous, next, shuffle and repeat all route to onClick, which tells them
		// apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// onCreate assumes the layout has a recycler, because later code calls
		// recyclerView.getAdapter() without a null check.
		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		linearLayoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		boolean needsReloading = false;

		// Restores the dialog contents, status text and refresh-action flags that
		// onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Reloading is needed when the info dialog was open or a fetch was still pending. It
			// makes the saved playlist load below ask for age 0 instead of one day.
			needsReloading = showingTrackInfo || pendingItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// The intent can name a track to start at once. It is consumed later, when both playlist
		// and service exist.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;

		// If the manager is idle, an expandable playlist is requested from it and a fixed one is
		// built right here. If the manager is still busy loading, its broadcast will bring the
		// list once onStart registers the receiver.
		if (!Audio551295_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio551295_track_types, R.array.Audio551295_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start asks for 86400 × 1000 = 86,400,000 ms, one day. A restore
				// with the track-info dialog open or a fetch pending asks for 0.
				final long maxAge = (!showingTrackInfo && !needsReloading) ?
						(86400L * 1000L) : 0;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built directly from the four resource arrays, with
				// modes from the preferences and the class name as id, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio551295/playlist_6";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio551295_track_files,
								R.array.Audio551295_track_titles,
								R.array.Audio551295_track_descriptions,
								R.array.Audio551295_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start works out whether the list is expandable. After recreation, the
			// value restored from the Bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio551295_track_types, R.array.Audio551295_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio551295_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adHolder);

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// -1 makes applyToolbarTheme take its colors from the toolbar theme until a generated
		// swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int newColorIfGeneratingSwatch,
										int newToolbarTheme) {
		// -1 means no generated color, so the controls keep their background; the theme colors are
		// applied in both cases.
		if (newColorIfGeneratingSwatch != -1) {
			toolbarSwatchColor = newColorIfGeneratingSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(newToolbarTheme);
	}

	/**
	 * Works out normalColor and tintColor and paints the controls. Play, pause, previous, next,
	 * the title and both time labels use normalColor. The shuffle and repeat indicators use the
	 * weaker tintColor until updateShuffleIndicator or updateRepeatIndicator marks an active mode
	 * with normalColor.
	 */
	private void applyToolbarTheme(int swatch) {
		// -1 takes the primary text color of the toolbar theme. If that theme attribute does not
		// resolve (0), normalColor keeps its last value, which starts as 0xdfffffff.
		if (swatch == -1) {
			int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tt != 0) {
				swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, tt));
				normalColor = swatch;
			}
		} else {
			normalColor = swatch;
		}

		// tintColor equals normalColor unless the toolbar theme resolves, in which case it is that
		// theme's secondary text color derived from normalColor.
		tintColor = normalColor;

		int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tt != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, tt), normalColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialog ids: 2 is the track-info dialog and 3 the indeterminate "getting track
		// info" progress. showDialog, removeDialog and onPrepareDialog drive both.
		switch (id) {
			case 2:
				LayoutInflater inflater =
						LayoutInflater.from(this);
				// The view is kept in a field so that onPrepareDialog can refill it each time
				// dialog 2 is shown, and onSaveInstanceState can read its scroll offset.
				trackInfoView= inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Clearing showingTrackInfo on OK or cancel stops a recreated
								// activity from reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling acts only while a fetch task exists. It cancels the task, forgets the
				// item, and removes dialog 3 so that the next showDialog(3) builds a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track* fields every time it is shown. Each optional section
        // (artist, album, year, status lines, description) hides its heading, rule and text
        // together when its field is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title is replaced by the track_has_no_title string, so the title
					// row itself is never hidden.
					String title = (trackTitle != null && trackTitle.length() > 0 ) ?
							trackTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text is laid out;
						// scrolling before layout would have no content to scroll over.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 is shown before any data exists, so this is where the fetch starts. Because
			// managed dialogs are shown again after recreation, the restored pendingItem restarts
			// the fetch then. Live items go to AudioTagTask, assets to AssetMetadataTask, and
			// everything else to HttpMetadataTask.
			final AudioItem item = pendingItem;
            if (item != null) {
				if (item.type.isLive()) {
					// A live stream whose uri equals lastBadUrl is not fetched again. The dialog
					// opens with an empty result instead.
					if (isNewUrl(item.url)) {
						pendingItem = item;

						AudioTagTask task = new AudioTagTask(new AudioTagListener(this, item));
						metadataTask = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, ItemResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoResultCallback listener = new TrackInfoResultCallback(this, item);
					// Assets are read through an AssetFileDescriptor. Any other non-live url is
					// fetched over the network by HttpMetadataTask.
					if (item.isAsset()) {
						AssetMetadataTask asyncTask = new AssetMetadataTask(listener);
						metadataTask = asyncTask;
						try {
							String path = item.url;
							// Asset paths are relative to the playlist folder. Folder "music" and
							// uri "a.mp3" open "music/a.mp3", and an empty folder, or no playlist
							// yet, leaves the uri unchanged.
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// If the asset cannot be opened, the task never starts, and
							// TrackInfoFallbackRunnable shows an info dialog with just the title
							// and description.
							AssetFileDescriptor afd = getAssets().openFd(path);
							asyncTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(listener);
						metadataTask = task;
						task.execute(item.url);
					}
				}
			} else {
                // With no pending item there is nothing to fetch, and TrackInfoErrorRunnable is
                // posted instead.
                if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
            }
        }
	}

	/**
	 * Receives a metadata result for a live item. The task and item are cleared at once. The
	 * dialog change is posted to the handler, so it runs in order after any earlier posted work.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Example of the text built here: a result with stream title "X" gives a title
					// of item title, two line separators, then "X". The status block lists online
					// or offline state, current and unique listeners, peak listeners, maximum
					// listeners and bitrate, one per line. A null or empty result shows the title
					// alone with no status section.
					if (result != null && result != ItemResult.empty()) {
						final String line = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							trackTitle = item.title + line + line + result.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						int resId = result.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline;
						sb.append(getString(resId));
						sb.append(line);
						String s = getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						sb.append(s);
						sb.append(line);
						s = getString(R.string.metadata_peak_listeners, result.peakListeners);
						sb.append(s);
						sb.append(line);
						s = getString(R.string.metadata_max_listeners, result.maxListeners);
						sb.append(s);
						sb.append(line);
						s = getString(R.string.metadata_bitrate, result.bitrate);
						sb.append(s);
						trackShoutcast = sb.toString();
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Contents of the track-info dialog. They are written by showTrackInfo or the fallback
	 * runnable, read by onPrepareDialog, and carried through the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * A live-stream url whose metadata request failed; onPrepareDialog skips fetching it again. It
	 * is volatile so a write from the tag task's error callback is seen by the thread that next
	 * reads it.
	 */
	volatile String lastBadUrl;
	/**
	 * True while dialog 2 should be on screen. It is saved so that a recreated activity knows to
	 * restore the dialog's contents.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask metadataTask;
	
	/**
	 * True when the uri is non-null and differs from lastBadUrl. A null uri always gives false.
	 */
	private boolean isNewUrl(String url) {
		return url != null ? !url.equals(lastBadUrl) : false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is pinned to the toolbar with its own icon, or removed entirely when the
		// share action is off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists. Its MenuItem is stored so
		// showRefreshItem can expand it, and progress requested before the menu existed starts
		// now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entry that matches the current mode: the off entry for SEQUENTIAL and
		// the on entry otherwise.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				mi = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				// Maps each RepeatMode to its radio entry, and falls back to the off entry if the
				// mode matches no case.
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the manager service's replies. A load or an expansion replaces the local playlist
	 * and syncs it to the service. A failed load starts an expansion, and an expansion error stops
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean changePlaylist;
			if ("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// changePlaylist is worked out before the field is replaced. Example: no service
				// gives false; a service with no list gives true; a service whose list isSameAs
				// the old local list gives true; a service playing some other list gives false.
				changePlaylist = audioService != null ?
						(!(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The new list takes the stored shuffle and repeat modes, not the ones saved with
				// it, so the user's current choice wins.
				Playlist newPlaylist = Audio551295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a load saves right away; an expansion asked the manager to save it
					// through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a load, minus the save and the blink restart. The
				// refresh progress is hidden even when no list arrived.
				changePlaylist = audioService != null ?
						(!(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio551295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions. Neither action changes
	 * anything in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the AudioService broadcasts into UI updates for the controls and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service holds another playlist, so this screen
			// never shows the progress or title of some other list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				RecyclerView.Adapter adapter = null;
				switch (state) {
					// Paused shows the play button and starts blinking the time label; Playing
					// redraws everything and stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinking();
						break;

					// Stopped rewinds the bar and label to zero. It clears the title unless the
					// title is the no-track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing already counts as playing for the buttons, and takes the new
					// track's title from the service.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Every state change redraws the rows, so the row indicators follow the service.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is shown only when the seek bar is already known; this handler does
				// not look it up.
				if (seekBar != null) {
					int pos;
					pos = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}

			} else if ("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. A real title that arrives while
				// the service is stopped blanks the label, unless the label already shows the
				// placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	@Override
	protected boolean isParentReachable() {
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the manager's stored status decides what happens: EXPANDED
		// rebuilds from resources, and SAVED reloads the file with the one-day limit of 86,400,000
		// ms.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio551295_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback summary go to the activity's preferences, where
		// restoreScrollPosition reads them back.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adHolder);
	}

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being kept across a configuration change, and cleared again in
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The keys here mirror the ones onCreate reads back.
        if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while the dialog is open;
        // otherwise the last stored offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read on every start, so a changed preference takes effect when the
		// screen returns.
		streamType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed. serviceStarted blocks a second bind
		// while the first connection is still pending.
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only if it is null; onStop unregisters it and
		// sets it back to null, so starts and stops stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the no-service state right away, before playerConnection reports the service.
		refreshPlaybackUi();
	}

	/**
	 * Draws one of three states. With no service, or a service on another list, the bar is
	 * disabled at zero and the labels show "0:00" and the no-track placeholder. With a service on
	 * this list, the bar is enabled with the track's duration and a drag listener, and the
	 * progress loop starts while the service is playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					seekBar.setEnabled(true);
					if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());
						// The title is replaced only when the label was dropped (onStop and
						// playTrack null it), when nothing has been shown, or when the placeholder
						// is showing; otherwise a newer now-playing text is kept.
						if (titleView == null || statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getTrackTitle());
						}
						int pos = audioService.getPosition();
						String t;
						if (pos != -1) {
							seekBar.setProgress(pos);
							t = TimeFormatter.format(pos);
						} else {
							pos = 0;
							seekBar.setProgress(pos);
							t = "0:00";
						}
						setCurrentTimeText(t);

						int total = audioService.getDuration();
						String tt = total != -1 ?
								TimeFormatter.format(total) : "0:00";
						setTotalTimeText(tt);

						// The progress loop is started only while playing; paused and stopped
						// tracks keep a still bar.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						seekBar.setProgress(0);
					}
					// Only changes made by the user seek, and only while the service still plays
					// this list. The label follows the thumb either way.
					seekBar.setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onProgressChanged(SeekBar seekBar,
															  int progress, boolean fromUser) {
									if (fromUser) {
										if (audioService != null) {
											if (isPlayingCurrentPlaylist()) {
												audioService.seekTo(progress);
											}
											setCurrentTimeText(TimeFormatter.format(progress));
										}
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
							}
					);
					updatePlayPauseButtons(audioService.isPlaying());
				} else {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					resetBlinking();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and paints it with normalColor to mark it active. Every other
	 * mode resets the icon and paints it with the weaker tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are painted with
	 * normalColor as active, and OFF with tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the list itself is handed over through the
	 * manager's static current-playlist slot before the service starts.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev614087.app993736.Audio551295.PlaylistManager.action.SAVE", null,
				this, Audio551295_PlaylistManager.class);
		i.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551295_playlist.json");
		Audio551295_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Keeps the service on the track it is playing when a new version of the same list
		// replaces the old one. It compares with the playlist field, which both callers have
		// already set to the new list. A service list that is neither equal to it nor the same
		// list as the new one makes the method return without changing the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if it still points at the service's
					// current item. Otherwise the new list is searched by item, then by url.
					// Example: the playing url sits at index 4 in the old list and at index 2 in
					// the new one, so the new list's current index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so saving it records whether it
				// was playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no list also ends up here and simply receives the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path, and an existing file at the cache
	 * service's path for it.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * The refresh item may not exist yet when an expansion starts. In that case
	 * startProgressWhenReady is set and onCreateOptionsMenu expands the item once the menu is
	 * built.
	 */
	private void showRefreshItem() {
		boolean startIt = refreshItem == null;
		if (!startIt) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = startIt;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private boolean startProgressWhenReady;

	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private MenuItem refreshItem;


	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving one, so two saves do
		// not run at once.
		if (playlistExpandable) {
			if (!Audio551295_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only the bind request was made and the connection never arrived, and
		// resets both flags so the next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next lookups find the current views;
		// refreshPlaybackUi also uses a null titleView as its cue to rewrite the title.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch and drops the service reference before the activity
		// goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		resetBlinking();
		super.onDestroy();
	}

	private SharedPreferences getPrefs ()
	{
		// Preference file for the shuffle and repeat modes, apart from the getPreferences file
		// used for the list's scroll state.
		return getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode falls back to OFF when the key is missing, so the playlist, service and
		// default fallbacks here apply only when getPrefs yields null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// The stored string must be a ShuffleMode constant name, or valueOf throws; a missing
			// key reads as SEQUENTIAL.
			return Playlist.ShuffleMode.valueOf(s);
		}
		return null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners and its own row
	 * layout. Later calls swap in the current playlist. Then it restores the saved scroll position
	 * and runs any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio551295);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null) {
			// Autoplay needs both a playlist and a service. Without the service,
			// onServiceConnected handles the pending autoplay instead.
			if (audioService != null) {
				Playlist lastPlaylist;
				// Autoplay starts only if the service is stopped or is paused on a different list.
				// autoPlayTrack is consumed either way. With no autoplay pending, the method
				// returns without touching needsAutoPlay.
				if (autoPlayTrack >= 0) {
					lastPlaylist = audioService.getPlaylist();
					boolean track = playlist.isSameAs(lastPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !track)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (needsAutoPlay) {
					lastPlaylist = audioService.getPlaylist();
					boolean track = playlist.isSameAs(lastPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !track)) {
						playTrack(0);
					}
				} else {
					return;
				}
				needsAutoPlay = false;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The repeat entries need a playlist to count as handled. The shuffle entries leave
		// handled false, so they also go on to super.onOptionsItemSelected.
		switch (item.getItemId()) {
			default:
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh saves the list position first so that the rebuilt list can scroll back to
			// it, then rebuilds from the resource arrays.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				// Share prefers the service's title and url. If the service has no track, the
				// local list's current item is used. If neither produces text, the text names the
				// app color from AppColors.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String metadata = audioService.getTrackTitle();
					if (metadata != null && metadata.length() > 0 &&
							!metadata.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, metadata);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.url;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildListeningText(currentItem);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			// Stop is sent as a service action, so the service itself finishes the track and
			// reports Stopped through the receiver.
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// The local list always takes the new mode, and is reshuffled when shuffle turns on. The
		// rows are redrawn because their order may have changed.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		Playlist srvPlaylist = null;
		if (audioService != null) {
			srvPlaylist = audioService.getPlaylist();
		}
		// The service's list is reshuffled only when there is no local list or its tracks differ
		// from the local list's; otherwise only its mode changes.
		if (srvPlaylist != null) {
			srvPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !srvPlaylist.hasSameTracks(playlist))) {
				srvPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// Repeat goes to the service through its setter, and to the local list and the
		// preferences, so all three agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the local list to the service and starts it at the list's current index, or
		// at 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next go to the service. Otherwise
			// only the local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// The menu group id says which action was chosen and the item id carries the track
		// position; onContextItemSelected decodes both. Groups added here: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add the context menu options
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as the enabled flag, as in
			// setRingtoneOrSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1,
						position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int id = item.getItemId();
		// An item id of -1 carries no track position, so it goes to super.
		if (id != -1) {
			int menuCategory = item.getGroupId();

			switch (menuCategory) {
				case 1:
					if (ringtoneEnabled) {
						// Setting a sound needs two permissions. The system-settings write
						// permission comes first, through the settings screen; storage access
						// follows in handlePermissionAndSet.
						if (canWriteSettings()) {
							handlePermissionAndSet(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handlePermissionAndSet(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handlePermissionAndSet(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem itemToShare = playlist.getItem(id);
							if (itemToShare != null) {
								String text = buildListeningText(itemToShare);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					// Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// showDialog(3) opens the progress dialog, and onPrepareDialog reads
							// pendingItem to start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					// Download and play when done
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// PendingIntents with the same code and equal intents are shared by
							// the system, and fresh codes keep one download's autoplay intent
							// apart from another's.
							int pendingDownloadId = IdGenerator.next();

							Playlist playlistCopy = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
							if (playlistCopy != null) {
								playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID",
										playlistCopy.id);
							}
							final String prefix = Audio551295_PlaylistManager.getKeyPrefix();
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX",
									prefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", title);
							}
							Intent loadPlaylistIntent =
									Audio551295_PlaylistManager.createLoadIntent(this,
											"Audio551295_playlist.json");
							// The play intent carries a way to reload the saved playlist file, so
							// the service can get the list back if it was not kept.
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this,
									pendingDownloadId, playIntent, 0);
							if (autoPlayIntent != null) {
								// The bound cache service is used when available. Otherwise the
								// download is sent to AudioCacheService as an intent with the same
								// url and autoplay intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Download
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(id);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(cacheItem.url);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", cacheItem.url);
								downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
								startService(downloadIntent);

							}
						}
					}
					break;

				case 13:
					// Cancel
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(id);
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.url);
						}
					}
					break;

				case 14:
				case 15:
					// Play
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean isThisOne = false;
						// Pause, stop and reset act on the service only when it holds this list
						// and the index is playable.
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isPlayableIndex(id)) {
								isThisOne = true;
							}
						}
						if (isThisOne) {
							audioService.startIndex = 0;
							audioService.setShouldPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean isThisOne = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isPlayableIndex(id)) {
								isThisOne = true;
							}
						}
						if (isThisOne) {
							audioService.startIndex = 0;
							audioService.setShouldPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 18:
					// Reset
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						boolean isThisOne = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isPlayableIndex(id)) {
								isThisOne = true;
							}
						}
						// A reset rewinds the service only when the track is the current one. The
						// cached size is zeroed in both cases when the cache service is bound, and
						// the rows are redrawn.
						if (isThisOne) {
							audioService.startIndex = 0;
							audioService.setShouldPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.uriAt(id), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.uriAt(id), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete from cache
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(id);
						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(deleteItem.url);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", deleteItem.url);
								startService(deleteIntent);

							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every listed group reports the item as handled, even when its checks left nothing to
			// do.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Records the pending type and track, then offers the system settings screen. Its return
	 * arrives in onActivityResult with request code 50, which goes on to handlePermissionAndSet
	 * once the permission is granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev614087.app993736"));
								// The package uri opens the settings page for this app only.
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, and tells them apart by the which
		// argument.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setRingtoneOrSound(int index, int type) {
		String itemTypeName;
		// Checks in this order: mounted storage, a playlist, a valid item, not a live stream, and
		// a phone radio for the ringtone type. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						itemTypeName = getRingtoneTypeName(type);
						String s = getString(R.string.unable_to_set_live_stream,
								itemTypeName);
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						itemTypeName = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, itemTypeName, Toast.LENGTH_LONG).show();
					} else {
						// The work is done by SetRingtoneService, which gets the item, the
						// playlist folder for asset paths, and the RingtoneManager type.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					itemTypeName = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, itemTypeName, Toast.LENGTH_LONG).show();
				}
			} else {
				itemTypeName = getString(R.string.error_no_playlist);
				Toast.makeText(this, itemTypeName, Toast.LENGTH_LONG).show();
			}
		} else {
			itemTypeName = getRingtoneTypeName(type);
			String s = getString(R.string.unable_to_set_no_external_storage,
					itemTypeName);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int itemType) {
		int resId;
		switch (itemType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			// Only the three RingtoneManager types are valid; both callers pass one of them.
			default:
				throw new IllegalArgumentException("Invalid type: " + itemType);
		}
		return getString(resId);
	}

	/**
	 * Compares list identity only: true when the service's list isSameAs the local one, whether or
	 * not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean rc = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					rc = true;
				}
			}
		}
		return rc;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index is set before the adapter lookup, so the service receives
			// the list already pointing at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is used only as a check; a missing adapter or item leaves playback untouched.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setShouldPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes the next refreshPlaybackUi rewrite the title with the
			// new track's title.
			titleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				// When the service is not bound yet, the same play intent is also used to bind,
				// and playerConnection finishes drawing once it connects.
				serviceStarted = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void restoreScrollPosition() {
		// With no saved value, the list scrolls to its top row, 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (linearLayoutManager != null) {
				linearLayoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveListState() {
		if (linearLayoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible (-1), along
			// with the list's playback state name and current track index.
			int topId = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (topId == -1) {
				topId = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topId);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the settings write permission is granted at install, so true is
		// returned there.
		boolean rc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
		return rc;
	}

	private boolean hasPhoneService() {
		TelephonyManager tMgr = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean rc = tMgr == null || tMgr.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
		return rc;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen returns no useful result, so canWrite is checked again, and the
		// stored type and track carry on to the storage check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					handlePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request codes 1 to 3 are the ringtone types that handlePermissionAndSet used. An
		// empty result array, as from an interrupted request, counts as denied.
		switch (requestCode) {
			case 1:
				// Here pendingPermissionTrack holds the track index, not a ringtone type.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending fields are cleared for every code, including ones handed to super.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or missing storage makes the caller refuse.
		boolean rc = Environment.MEDIA_MOUNTED.equals(state);
		return rc;
	}

	// Brings the cache states of the playlist items in line with the stored files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground dereferences it at once.
		 */
		Audio551295 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				// These two network checks are read once per run and applied to every track.
				boolean storageReady = NetworkState.isCacheAllowed();
				boolean downloadsAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another list, currentItem is AudioItem.empty(), so no track here
					// matches it as the current one.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// A cancelled task stops between tracks, and changed reports whether any cache
					// entry was touched.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							// Only tracks the cache service already knows are reconciled. Example:
							// an entry flagged cached whose file is gone loses the flag; a
							// DOWNLOADED entry gets the flag if its file exists and drops to NONE
							// if not.
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.cached) {
									if (!(storageReady && activity.isCachedFileAvailable(cached.key))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cached.key)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cached.state;
								// QUEUED entries are restarted when downloads are allowed. PLAYING
								// or STREAMING on any track other than the service's current one
								// becomes STOPPED.
								if (downloadsAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLive()) {
										activity.cacheService.downloadFile(track.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused. A stopped current track is left as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the cached flag and the DOWNLOADED state are matched
					// against the files on disk; play states are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (activity.cacheService.isLoaded(uri)) {
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.cached) {
									if (storageReady && activity.isCachedFileAvailable(cached.key)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cached.key)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// The rows are redrawn only when the run finished and something changed.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * Connects an AudioTagTask to the activity for one live item. A result goes to showTrackInfo, and
 * an error may record the url as bad.
 */
final class AudioTagListener implements AudioTagTask.Listener {
	
	private final Audio551295 activity;
	private final AudioItem item;
	
	AudioTagListener(Audio551295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only a status page that was not read or not fetched keeps the URL in lastBadUrl; every
		// other error is ignored here.
		if (errorCode == AudioTagTask.ERROR_MALFORMED || errorCode == AudioTagTask.ERROR_NO_RESPONSE) {
			activity.lastBadUrl = url;
		}		
	}
	
}

/**
 * Posted by onPrepareDialog when an asset cannot be opened. It does what showTrackInfo does for an
 * empty result, showing dialog 2 with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	
	private final Audio551295 activity;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio551295 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback to default track info dialog
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
}
