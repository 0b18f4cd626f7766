/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls a bound
 * AudioService, partly by direct calls and partly through intents built from the service's own
 * action strings. The playlist is either built directly from resource arrays in onCreate or, when
 * it is expandable, requested from Audio551293_PlaylistManager, whose load, expand and save
 * results come back as local broadcasts to PlaylistManagerReceiver and replace the playlist field.
 * onStart binds the service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the receivers exist only between those two calls. Player state
 * reaches the controls through updateSeekBar, the once-a-second progressUpdater and
 * AudioServiceReceiver, which mostly act only when isPlaybackActive finds the service holding this
 * screen's playlist. A long-press context menu adds track info dialogs, sharing, cache actions and
 * setting a track as a system sound after a chain of permission checks.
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
 * Serves as the click listener for every player control button and as the adapter's item-click and
 * context-menu listener, so row taps land in onItemClick and long-presses in onCreateContextMenu
 * of this same instance.
 */
public class Audio551293 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Static and shared by all instances; consulted only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state, and updateSeekBar and the service receiver compare it with the
	 * no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	/** Theme aware color settings **/
	int accentColor = -1;
	/**
	 * accentColor above uses -1 to mean unset, which onCreate replaces with the app default;
	 * toolbarColor is written only by onToolbarSwatchReady when it gets a colorstrip other than
	 * -1, and becomes the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Both tints start as the same translucent white and are overwritten by applyTheme, which
	 * onCreate calls at its end; activeTint colors the player controls and labels, inactiveTint
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/** Context menu enabled flags **/
	private boolean ringtoneEnabled = true;
	/**
	 * These flags, with ringtoneEnabled above, decide both whether onCreateContextMenu adds each
	 * entry and whether onContextItemSelected acts on it, so turning one off hides and disables
	 * its action together.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu between forcing the toolbar share item to always show with an
	 * icon and removing it from the menu.
	 */
	private boolean shareMenuEnabled = true;

	/** Controls animation state **/
	private boolean labelVisible = false;

	/**
	 * Holds -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the same
	 * Toast instead of making another.
	 */
	private Toast toast = null;

	/**
	 * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the progress dialog whose
	 * onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO shows what that fetch
	 * produced.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Extra keys put on the play intents sent to AudioService: the track index to start and a
	 * player type, which this class always sets to 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app993736.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app993736.extra.PLAYER_TYPE";

	/**
	 * These overrides answer the base activity's questions about this screen: analytics title and
	 * type, parent class names from a string array, list rather than detail screen, toolbar on,
	 * and no custom window color.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551293_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Upward navigation is allowed only when the shared helper finds the material theme on this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs the base class's delayed ad work first, then shows the banner in contentAdLayout, the
	 * same container onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads or regenerates the playlist when the activity comes back from being stopped, but
	 * only for expandable playlists. EXPANDED status triggers a fresh expandPlaylist, SAVED
	 * reloads the saved file if it is younger than a day, and any other status leaves the current
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio551293_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 is 86,400,000, computed in int arithmetic; it fits below
				// Integer.MAX_VALUE before being widened to long.
				long expirationTime = 1000 * 60 * 60 * 24; // one day in ms
				loadPlaylist(expirationTime);
			}
		}
	}

	/**
	 * Only delegates; every saved value is read back in onCreate instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves what onCreate needs to rebuild the track info dialog and the refresh state after
	 * recreation; each key written here must match the one read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only written while a metadata fetch is in progress; onCreate treats a non-null item as a
		// pending track info request.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken live from the dialog's scroll view, also updating
		// trackInfoScrollY, so onPrepareDialog can scroll the description back to the same place
		// after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Carrying progressActionPending across recreation lets onCreateOptionsMenu start the
		// refresh animation once the new menu exists.
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// set while the instance is being retained across a configuration change
	private boolean retainingInstance;

	/**
	 * Raises retainingInstance before the base class retains its object; onPause lowers it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the UI, restores saved state and starts getting a playlist. The order matters:
	 * restored flags such as showingTrackInfo and playlistExpandable are read by the playlist
	 * branch below, and applyTheme runs last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers with this manager.
		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551293_activity_title);

		// Inflates the control bar into the stub; View.NO_ID makes the inflated view keep the id
		// from its own layout instead of taking a new one.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set the player controls
		if (playButton == null) {
			// Each button is looked up only when its cached field is empty, and every one routes
			// clicks to onClick; the null checks let a layout omit any control.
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

		// setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The adapter never changes the RecyclerView's own size, so layout can skip re-measuring
		// it when rows change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not set yet.
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}

		// trackInfoPending becomes true if the track info dialog was showing or a fetch was still
		// in progress when state was saved; it later forces the playlist expiration to 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// AutoPlayTrack is a track index to play once the service connects or the list refreshes;
		// -1 means no auto-play.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared so neither the service connection nor refreshList starts track 0 on its own.
		needsReload = false;

		// When the playlist manager is not already busy, the resource arrays decide the path:
		// expandable playlists are requested from the manager and arrive later through
		// PlaylistManagerReceiver, others are built here at once. When it is busy, as after a
		// rotation mid-load, the pending result is awaited.
		if (!Audio551293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio551293_track_types, R.array.Audio551293_track_files);
			if (playlistExpandable) {
				// get the playlist before inflating the menu
				needRefreshAction = true;

				// Stays 0 while track info is showing or pending; otherwise a saved playlist is
				// accepted only if younger than one day, 86,400,000 ms.
				long expirationTime = 0L;
				if (!showingTrackInfo && !trackInfoPending) {
					// the playlist 'shelf-life' is one day
					expirationTime = 1000 * 60 * 60 * 24; // in ms
				}

				// load the previously saved playlist if it's not too old
				loadPlaylist(expirationTime);
			} else {
				// non-expandable
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The name and the class-name id here match the ones expandPlaylist uses, so both
				// paths describe the same playlist.
				builder.name = "Audio551293/playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio551293_track_files,
						R.array.Audio551293_track_titles,
						R.array.Audio551293_track_descriptions,
						R.array.Audio551293_track_types);

				// Shuffle and repeat come from getShuffleMode and getRepeatMode, which read the
				// saved preferences first, so the user's last choice survives a rebuild.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// Creates the adapter for the new list and restores the saved scroll position.
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability here; after recreation the saved state
			// has already restored both flags.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio551293_track_types, R.array.Audio551293_track_files);
			}

			// Restarts the refresh animation for an expansion that began before this instance was
			// created; since the menu isn't built yet, it is marked pending.
			if (Audio551293_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// orientation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyTheme to take the active tint from the toolbar theme rather than from a
		// given color.
		applyTheme(-1);
	}

	/**
	 * Builds share text: the title followed by album, artist and year in brackets, comma-joined
	 * and skipping blanks, then the URL, all wrapped by the listening_to format. For title Song,
	 * album A, artist B, no year and URL u, the inner text is "Song (A, B) u". Without a title it
	 * uses the URL alone, and with no item it formats an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) { // we have at least one other element of metadata
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						// No album
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							// no album or artist
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}

				// The URL is appended after a space when the item has one.
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Setting a sound needs mounted external storage; setAsSound checks this first.
	 */
	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Preferences file that stores the shuffle and repeat modes; the list position is kept apart
	 * in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";

		eventName = eventName.toLowerCase();
		eventName += "_event";

		return eventName;
	}

	/**
	 * One listener handles both buttons and tells them apart by the button constant; the cancel
	 * listener covers dismissing with back or a tap outside.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Remember which sound type and which track to set while a permission dialog or the system
	 * settings screen is open; -1 means nothing pending. The index is a playlist position, because
	 * onCreateContextMenu uses positions as menu item ids.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1; // index of the track to set

	/**
	 * Second step of setting a sound, after write-settings access is confirmed. With storage
	 * permission already granted it calls setAsSound at once; otherwise it shows the rationale or
	 * asks the system directly, and the answer arrives in onRequestPermissionsResult with the same
	 * request code.
	 */
	private void requestWritePermissionAndSet(int requestCode, int menuItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItemId;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode so the result
										// callback can tell which sound type was asked for.
										ActivityCompat.requestPermissions(Audio551293.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending request so a later result
										// cannot act on a stale track.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission, so set the sound right away
			switch (requestCode) {
				// Maps each request code to its RingtoneManager type; an unknown code sets
				// nothing.
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared here after the immediate set; on the permission paths
			// onRequestPermissionsResult clears them instead.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes for the runtime permission request; they must stay distinct from
	 * REQUEST_CODE_PERMISSION_WRITE_SETTINGS, and any other code is passed on to super.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * An empty grantResults array means the request was cancelled. The track index comes from
	 * pendingTrackIndex, not from the callback. The pending fields are reset after every result,
	 * including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
	 * not a live stream, and a ringtone is not being set on a device without telephony; each
	 * failure shows a long toast. Only when all pass does it start SetRingtoneService with the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSound(int menuItemId, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(menuItemId)) {
					audioItem = playlist.getItem(menuItemId);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// do not allow setting ringtone on wifi-only devices
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the localized name used in the failure toasts; any type other than the three
	 * RingtoneManager constants throws IllegalArgumentException, and only those three are passed
	 * in this class.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Request code for the write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Below Marshmallow (API 23) writing system settings needs no special grant, so the answer is
	 * always true; from API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;

		// version >= Marshmallow
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}

		return retVal;
	}

	/**
	 * First step when system settings can't be written: records the pending request, asks for
	 * confirmation and, on OK, opens the system screen for granting write-settings access to this
	 * package. onActivityResult resumes the flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int menuItemId) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev614087.app993736"));
								startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the stored request
	 * through requestWritePermissionAndSet, and a refusal drops it. For example, choosing ringtone
	 * on track 4 stores code 1 and index 4, and after a grant the storage check runs and
	 * setAsSound(4, TYPE_RINGTONE) follows. Every result still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWritePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports false only when TelephonyManager exists and says the phone type is NONE; a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean retVal = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (TelephonyManager.PHONE_TYPE_NONE == phoneType) {
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * Apply color settings.
	 *
	 * @param primaryColor is the primary color handed out by onToolbarSwatchReady. This
	 *                     can be used to match the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorstrip, int primaryColor) {
		// -1 means no colorstrip was supplied, so the control bar keeps its current background.
		if (colorstrip != -1) {
			this.toolbarColor = colorstrip;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Computes the two tints and paints the controls with them. -1 takes activeTint from the
	 * toolbar theme's primary text color, leaving the old tint if that theme attribute doesn't
	 * resolve; any other value is used as given. inactiveTint starts equal to activeTint and
	 * becomes the theme's secondary text color when the theme resolves.
	 */
	private void applyTheme(int primaryColor) {
		// Mark items with current theme color.
		if (primaryColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, themeId));
			}
		} else {
			this.activeTint = primaryColor;
		}

		inactiveTint = activeTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, themeId), activeTint);
		}

		// Play, pause, previous, next and the time and title labels take the active tint; shuffle
		// and repeat get the inactive one here and are retinted by their update methods according
		// to mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 Updates the current time and seek bar display

	 Must only be called on the UI thread
	 */
	private void updateSeekBar() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Shows live progress only while the service plays this screen's playlist; otherwise
			// the bar is disabled and the display reset to zero and no_track.
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// Max is the track duration and progress the current position in the same
					// unit, so a dragged progress value can go straight to seekTo. A position of
					// -1 shows as 0:00.
					seekBar.setMax(duration);

					// The title is pulled from the service only when nothing meaningful is shown:
					// no cached view, no text, or the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String currentTimeText = null;

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = formatTime(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);

					int total = audioService.getDuration();
					String totalTimeText = null;
					if (total != -1) {
						totalTimeText = formatTime(total);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTime(totalTimeText);

					// Update the progress at an interval
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which reposts itself every 1000 ms
						// while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Listen for seeking events
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}

								String currentTimeText = formatTime(progress);

								setCurrentTime(currentTimeText);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				// Rows are refreshed so none still shows a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/** Shows the pause button while playing this playlist, otherwise the play button **/
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing this screen's playlist; playback
		// of another list still shows play here. Exactly one of the two buttons is visible
		// afterwards.
		boolean showPause = playing && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * needsReload, when true, makes the next service connection or list refresh play track 0.
	 * playlistExpandable means the playlist comes from the playlist manager rather than straight
	 * from the resource arrays; it is carried across recreation.
	 */
	private boolean needsReload;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position; track info needs
	 * a non-null item, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * State of the track info dialog: the inflated view, its scroll offset and the text for each
	 * section, filled by showTrackInfo and read by onPrepareDialog.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * gettingTrackInfo is the item whose metadata is being fetched and trackInfoTask the running
	 * fetch, which the progress dialog's cancel and onDestroy stop. lastBadUrl is compared by
	 * isNewUrl to skip fetching a live stream.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask trackInfoTask;
	volatile String lastBadUrl;

	/**
	 * True while the track info dialog should be on screen; the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private int autoPlayTrack = -1;

	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only if both are false and onStop unbinds if either is true, so the
	 * service is not bound twice.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, reads the service from the binder, refreshes the controls and reconciles
	 * playlists. If the service already holds a non-empty copy of the same playlist, its instance
	 * replaces ours so both share one current index; if it holds none or an empty one, ours is
	 * given to it. A different non-empty list is left playing. Both cases that touch the service
	 * reset its start index and resume-on-load flag.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() may yield null, which the checks below allow for; serviceBound is
			// set regardless.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// call this when this activity first starts and when the service starts playing a track
			updateSeekBar();

			// A service paused on this playlist makes the current time blink at once.
			if (audioService != null && isPlaybackActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// the service has the same playlist loaded; use its instance
						playlist = servicePlaylist;

						// reset on load
						audioService.startIndex = 0;
						audioService.setShouldPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setShouldPlay(false);
				}

				// A pending auto-play track wins over a reload, and both requests are consumed.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsReload = false;
				} else if (needsReload) {
					playTrack(0);
					needsReload = false;
				}
			}

			// Brings the indicator icons in line with the current shuffle and repeat modes now
			// that the service is connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, selects one cache file and preloads the one for this screen by name; on
	 * disconnect pendingTask is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio551293_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	private CacheController pendingTask;

	private LocalBroadcastManager localBroadcasts;

	/**
	 * Each receiver is non-null only between registration in onStart and unregistration in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** True if the cached copy of the file at the given path is present **/
	private boolean isCachedFileAvailable(String path) {
		// True only with a cache service, a non-empty path and an existing file at the path the
		// service maps it to.
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Background pass that brings each track's cache record in line with the files on disk and the
	 * player state, returning whether any record changed; onPostExecute then refreshes the rows.
	 * The activity field must be set before execute, since every step reads the activity's
	 * playlist and services through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio551293 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cache-allowed decides whether a cached file still counts; download-allowed
				// decides whether queued downloads start.
				boolean networkConnected = NetworkState.isCacheAllowed();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// Outside the service's current list, the current item is AudioItem.empty(),
					// and isCurrentItem below is computed against that.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = (isCurrentList)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int itemCount = activity.playlist.size();
					// Stops at the next track once the task is cancelled.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.url;
							boolean isCurrentItem = trackItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isLoaded(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								// A track flagged as cached loses the flag when caching isn't
								// allowed or its file is gone, for example after removable storage
								// is taken out.
								if (cacheItem.cached) {
									// check that the cached track is still available (e.g. with the sd card)
									if (!(networkConnected && activity.isCachedFileAvailable(cacheItem.key))) {
										activity.audioCacheService.setItemFlag(trackUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// check that the cached track is still available (e.g. with the sd card)
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.key)) {
										// A downloaded but unflagged track is flagged if its file
										// is present and reset to NONE otherwise; either way a
										// change is recorded.
										activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading when downloads are allowed and
								// the track is cacheable and not live. A PLAYING or STREAMING
								// record on anything but the current item of the current list is
								// reset to STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									// download track
									if (trackItem.isCacheable() && !trackItem.type.isLive()) {
										activity.audioCacheService.downloadFile(trackItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// if this is the current track of the current list, update status so we can highlight
							if (isCurrentList && isCurrentItem) {
								// The current item's record mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other state
								// continue leaves the record unchanged.
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(trackUri, playState);
								updated = true;
							}
						}
					}
				} else {
					// service is not running, check to see that all the cached files are actually there
					int itemCount = activity.playlist.size();
					// Without a service only file presence is checked. continue skips items whose
					// cached file is fine or that were never downloaded, so updated is set only
					// for records that actually change.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.url;
							if (activity.audioCacheService.isLoaded(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.cached) {
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.key)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.key)) {
										activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task leaves the rows
			// alone.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause so restoreListPosition finds
		// them.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the fetch thread; references are then dropped and the blink
		// stopped before the base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Ends the blink; the label is made visible again.
	 */
	private void stopBlink() {
		// Does nothing if either the timer or the time view is missing; otherwise the label is
		// forced visible so it doesn't stay hidden mid-blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Timer used to blink the current time view while the player is paused
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// labelVisible holds the visibility to apply on this tick and is then flipped, so
			// ticks alternate between shown and hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	/** Handler used to post results back to the UI thread **/
	private final Handler uiHandler = new Handler();

	/** Updates the position display and seek bar while the audio service is playing **/
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run copies the service position to the bar and label and reposts itself after
			// 1000 ms while the service is still playing; with no service or no bar the loop ends.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					} else {
						// A position of -1 is passed to setProgress, which clamps it to the bar's
						// minimum, and the label shows 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Repost delayed message
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;

	/**
	 * Finds the view lazily and skips silently when the layout lacks it; setTotalTime below works
	 * the same way.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private TextView totalTimeView;

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Cleared by onStop and playTrack so the next setTrackTitle looks it up again; updateSeekBar
	 * also treats a null value as a cue to refresh the title from the service.
	 */
	private TextView titleView;

	private void setTrackTitle(String text) {
		// statusText is updated even when no view is found, so saved state still carries the text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Checks the submenu item matching the current modes each time the menu is shown: SEQUENTIAL
	 * checks off and any other shuffle mode checks on; ALL_TRACKS and ONE_TRACK map to their items
	 * and everything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (playlistRepeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						break;
				}

				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, null otherwise.
	 */
	private MenuItem refreshMenuItem;

	/** Set when we attempt to start the refresh animation but the refresh menu item isn't ready yet **/
	private boolean progressActionPending;

	/** For starting the refresh animation **/
	private void startRefreshAnimation() {
		// Before the menu exists the request is remembered in progressActionPending, and
		// onCreateOptionsMenu starts the animation once the item is found.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionPending = false;
		} else {
			progressActionPending = true;
		}
	}

	/** For stopping the refresh animation **/
	private void stopRefreshAnimation() {
		// The pending flag is cleared even without a menu item, so a stopped refresh isn't started
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionPending = false;
	}

	/**
	 * Keeps the refresh item in the menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Asks the playlist manager to generate the playlist from the four resource arrays and save it
	 * to the JSON file afterwards. The manager is first given a playlist built with only this
	 * screen's name, id and current modes. The answer is a PLAYLIST_EXPANDED broadcast, or an
	 * ERROR with ERROR_EXPANDING, both of which stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio551293_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio551293/playlist_5";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio551293_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio551293_track_files);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio551293_track_titles);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio551293_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio551293_track_types);

		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551293_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum acceptable age in
	 * milliseconds. PLAYLIST_LOADED installs the result, while PLAYLIST_NOT_LOADED makes the
	 * receiver call expandPlaylist instead.
	 */
	private void loadPlaylist(long expirationTime) {
		Intent intent;
		intent = new Intent("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.action.LOAD", null,
				this, Audio551293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551293_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent, so it is in place when the manager handles the request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.action.SAVE", null,
				this, Audio551293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551293_playlist.json");
		Audio551293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		// Does nothing until onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The first call creates the adapter with this activity as context and as both listeners;
		// later calls only swap its playlist.
		if (adapter == null) {
			int rowResourceId = R.layout.audio_list_row_audio551293;
			adapter = new PlaylistAdapter(
					Audio551293.this,
					Audio551293.this,
					Audio551293.this,
					playlist,
					rowResourceId
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// restore scroll position
		restoreListPosition();

		// Auto-play and reload start playback only when the service is stopped or is paused on a
		// different list. Both are consumed either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				needsReload = false;
			} else if (needsReload) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
				needsReload = false;
			}
		}
	}

	/** Hands the reloaded playlist to the audio service, keeping the current track where possible **/
	private void syncServicePlaylist(Playlist updated) {
		// If the service's list isn't equal to ours and isn't the same playlist at all, the
		// service is left untouched. For the same playlist the service's index is kept when it
		// still points at the service's current item; otherwise that item is searched in the new
		// list, first as an item and then by URL. For example, if the current item moved from
		// index 3 to 5, index 5 becomes current. The playback state is then copied and the list
		// handed over.
		if (audioService != null && updated != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(updated)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = updated.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = updated.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (updated.isValidIndex(currentIndex)) {
						updated.setCurrentIndex(currentIndex);
					}
				}
				updated.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updated);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL, and any other
	 * value, restore the plain shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;

				case SHUFFLE:
					// tint the icon with the current theme color
					tint = activeTint;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist, reshuffling it when turning shuffle on, then to
	 * the service's playlist, which is reshuffled only if it doesn't already hold the same tracks
	 * as ours. The icon, the saved preference and the optional toast follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameTracks(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the enum name; loadSavedShuffleMode turns it back with valueOf, which
				// throws on a name that no longer exists, so renaming the enum constants breaks
				// saved values. commit writes synchronously.
				prefsEditor.putString(PLAYLIST_MODE_TAG, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
	 * and ALL_TRACKS the plain drawable, both ending with the active tint; an unknown value falls
	 * back to plain and inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;

				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// tint the icon with the current theme color
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tells the service first, then this playlist, then updates the icon, saves the enum name
	 * under REPEAT_MODE and shows the optional toast. With no service or playlist those steps are
	 * skipped but the preference is still written.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_TAG, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * DIALOG_TRACK_INFO inflates a fresh info layout into trackInfoView for onPrepareDialog to
	 * fill; DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose cancel stops the
	 * fetch. removeDialog discards the managed dialog, so it is rebuilt the next time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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

		// TRACK_INFO copies the stored strings into the view; GET_TRACK_INFO starts the metadata
		// fetch each time the progress dialog is shown.
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (v != null) {
						String title;
						// An empty title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						v.setText(title);
					}

					// Each optional section, artist, album, year, shoutcast and description, shows
					// its heading, divider and text only when its string is non-empty, and hides
					// all three otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Posted so the scroll runs after layout, when the scroll view knows
							// its content height; this restores the offset saved in
							// onSaveInstanceState.
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// For live streams, the fetch is skipped when the uri equals lastBadUrl, and the
				// dialog is shown with an empty result instead.
				final AudioItem item = gettingTrackInfo;
				// Chooses how to fetch by track type: live streams use AudioTagTask unless the URL
				// equals lastBadUrl, assets are read through an AssetFileDescriptor with
				// AssetMetadataTask, and anything else goes to HttpMetadataTask with the URL. Each
				// started task is kept in trackInfoTask so cancelling the dialog can stop it.
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewUrl(item.url)) {
							gettingTrackInfo = item;
							AudioTagTask controller = new AudioTagTask(new Audio551293$AudioTagListener(this, item));
							trackInfoTask = controller;
							controller.execute(new String[]{item.url});
						} else {
							// A known bad stream URL shows the dialog at once with an empty result
							// instead of fetching again.
							showTrackInfo(item, ItemResult.empty());
						}
					} else {
						gettingTrackInfo = item;
						Audio551293$TrackInfoLoadedCallback listener = new Audio551293$TrackInfoLoadedCallback(this, item);

						if (item.isAsset()) {
							AssetMetadataTask controller = new AssetMetadataTask(listener);
							trackInfoTask = controller;

							try {
								String uri = item.url;
								String assetFolder = playlist != null ? playlist.folder : null;
								// Asset paths are folder/uri, or just the uri when the folder is
								// null or empty, or no playlist is loaded yet.
								String assetPath = (assetFolder != null && !"".equals(assetFolder))
										? assetFolder + "/" + uri
										: uri;
								// openFd throws an IOException for a missing asset and for one
								// stored compressed; the catch clears the fetch state and posts
								// the fallback runnable instead.
								controller.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfo = null;

								if (uiHandler != null) {
									uiHandler.post(new Audio551293$TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							HttpMetadataTask controller = new HttpMetadataTask(listener);
							trackInfoTask = controller;
							controller.execute(new String[]{item.url});
						}
					}
				} else {
					// With no item to fetch, an error runnable is posted to the UI thread.
					if (uiHandler != null) {
						uiHandler.post(new Audio551293$TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * False for a null URL or one equal to lastBadUrl; the comparison is by string content.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to uiHandler so it runs on the
	 * thread that created the activity. The posted step removes the progress dialog, fills the
	 * track info fields and shows DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast;
					// A null result or the shared empty result, compared by reference, gives just
					// the item title and an empty shoutcast section.
					if (result == null || result == ItemResult.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String linefeed = System.getProperty("line.separator");

						// A stream title is appended after a blank line: item title Radio and
						// stream title Song give Radio, an empty line, then Song.
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + linefeed + linefeed + result.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines joined by the system line separator: online or offline,
						// current and unique listeners, peak, maximum and bitrate.
						shoutcast = "";
						shoutcast += getString(
								result.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + linefeed;
						shoutcast += getString(
								R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners) + linefeed;
						shoutcast += getString(
								R.string.metadata_peak_listeners,
								result.peakListeners) + linefeed;
						shoutcast += getString(
								R.string.metadata_max_listeners,
								result.maxListeners) + linefeed;
						shoutcast += getString(
								R.string.metadata_bitrate,
								result.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blank for this dialog; the description
					// comes from the playlist item, and the scroll offset resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * The menu item id is a track position and the group id the action. An id of -1 and unknown
	 * groups go to super; every handled group returns true, whether or not it did anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Sound-setting runs as a chain: write-settings access first through the system screen
			// if needed, then storage permission, then setAsSound.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermissionAndSet(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermissionAndSet(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermissionAndSet(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;

			// Shares describeTrack text as plain text, falling back to a listening_to message with
			// the accent color's name when the text is empty.
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Builds a PendingIntent that will play this track and hands it to the cache service
			// to fire after the download. Each PendingIntent takes a fresh request code from
			// IdGenerator so the system doesn't match it to an earlier one and reuse that. The
			// play intent also carries the playlist id, the manager prefix, the title and a
			// PendingIntent for loading the saved playlist. Without a bound cache service a
			// DOWNLOAD intent with the autoplay extras goes to AudioCacheService instead.
			case MENU_GROUP_PLAY_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						int autoPlayRequestCode = IdGenerator.next();

						// create the intent to be used to (auto-)play this track
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX",
								Audio551293_PlaylistManager.getPackagePrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", itemTitle);
						}

						Intent playlistIntent = Audio551293_PlaylistManager.createLoadIntent(
								this,
								"Audio551293_playlist.json");
						playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);

						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			// Queues a download of a cacheable, non-live track, through the bound cache service
			// or, if none, a DOWNLOAD intent with autoplay off.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(audioItem.url);
						}
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME_PLAYBACK:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this playlist and the index is
			// playable; both first reset the start index and resume-on-load flag, then send the
			// service's own action string.
			case MENU_GROUP_CANCEL_PLAYBACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
					// reset the start position and the 'resume on load' option
					audioService.startIndex = 0;
					audioService.setShouldPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case MENU_GROUP_STOP_PLAYBACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
					// reset the start position and the 'resume on load' option
					audioService.startIndex = 0;
					audioService.setShouldPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// For the current list the playback seeks to 0 and the cached size record is zeroed;
			// for any other list only the size record is zeroed, which needs the cache service.
			// Rows refresh only when something was cleared.
			case MENU_GROUP_CLEAR_POSITION:
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableIndex(trackIndex)) {
						// reset the start position and the 'resume on load' option
						audioService.startIndex = 0;
						audioService.setShouldPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.uriAt(trackIndex), 0);
						}

						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.uriAt(trackIndex), 0);
						cleared = true;
					}

					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or sends a DELETE intent when
			// none is bound.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Hands this screen's playlist to the service and starts it at the playlist's
				// current index, or 0 with no playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						String action = audioService.getPlayAction();
						Intent playIntent = new Intent(action, null, this, audioService.getClass());

						int startIndex = 0;
						if (playlist != null) {
							startIndex = playlist.getCurrentIndex();
						}

						playIntent.putExtra(EXTRA_TRACK_INDEX, startIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						String action = audioService.getPauseAction();
						Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						String action = audioService.getStopAction();
						Intent stopIntent = new Intent(action, null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// While the service plays this playlist the rewind or skip action goes to it;
				// otherwise only this playlist's current index moves and the rows are redrawn to
				// show it.
				case R.id.prev:
					if (isPlaybackActive()) {
						String action = audioService.getRewindAction();
						Intent prevIntent = new Intent(action, null, this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaybackActive()) {
						String action = audioService.getSkipAction();
						Intent nextIntent = new Intent(action, null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				// Any mode other than SEQUENTIAL counts as on, so a tap then switches to
				// SEQUENTIAL and shows audio_shuffle_is_off.
				case R.id.indicator_shuffle:
					// toggle shuffle mode from current to the opposite
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// For example, from ONE_TRACK a tap selects ALL_TRACKS and shows
				// repeating_all_songs.
				case R.id.indicator_repeat:
					// cycle the repeat mode
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The saved preference is tried first, and since loadSavedRepeatMode supplies OFF when nothing
	 * is stored, the playlist, service and OFF fallbacks are reached only if getPrefs returns
	 * null. getShuffleMode below follows the same order with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playlistRepeatMode;

		playlistRepeatMode = loadSavedRepeatMode();
		if (playlistRepeatMode == null) {
			if (playlist != null) {
				playlistRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				playlistRepeatMode = audioService.getRepeatMode();
			} else {
				playlistRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return playlistRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistShuffleMode;

		playlistShuffleMode = loadSavedShuffleMode();
		if (playlistShuffleMode == null) {
			if (playlist != null) {
				playlistShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistShuffleMode = audioService.getShuffleMode();
			} else {
				playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistShuffleMode;
	}

	/**
	 * Moves this playlist to the index first so the adapter highlights the right row, then, with
	 * an item at that position and a connected service, hands over the playlist and sends the play
	 * action with the index. Without either nothing is sent, though the index has already moved.
	 * titleView is cleared so the title is found again; an unbound service is bound with the same
	 * intent, otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(final int index) {
		// set the current index first
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setShouldPlay(false);

			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reads the saved first-visible row from the activity's own preferences, defaulting to 0, and
	 * scrolls there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible (-1), along with
			// the playlist's playback state name and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX, listIndex);

					// save the playlist state
					if (playlist != null) {
						prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	static private final String LIST_INDEX = "listIndex";
	static private final String CURRENT_TRACK = "currentTrack";

	static private final String PLAYER_STATE = "playerState";

	private static final String PLAYLIST_MODE_TAG = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_TAG = "REPEAT_MODE";

	/**
	 * The OFF default means null is returned only when getPrefs returns null; valueOf throws
	 * IllegalArgumentException if the stored string isn't a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(REPEAT_MODE_TAG, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(PLAYLIST_MODE_TAG, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * True only when a service is connected, a playlist exists and the service's playlist is the
	 * same one; most control updates and the service receiver depend on this.
	 */
	private boolean isPlaybackActive() {
		boolean active = (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
		return active;
	}

	/** Playlist currently in use */
	private Playlist playlist;

	/**
	 * Group ids are MENU_BASE plus fixed offsets; each must be unique because
	 * onContextItemSelected switches on them.
	 */
	private static final int MENU_BASE = 0;

	private static final int MENU_GROUP_PLAY_CACHED = MENU_BASE + 11;
	private static final int MENU_GROUP_DOWNLOAD = MENU_BASE + 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = MENU_BASE + 13;
	private static final int MENU_GROUP_PLAY = MENU_BASE + 14;
	private static final int MENU_GROUP_RESUME_PLAYBACK = MENU_BASE + 15;
	private static final int MENU_GROUP_CANCEL_PLAYBACK = MENU_BASE + 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = MENU_BASE + 17;
	private static final int MENU_GROUP_CLEAR_POSITION = MENU_BASE + 18;
	private static final int MENU_GROUP_DELETE = MENU_BASE + 19;

	private static final int MENU_GROUP_SET_RINGTONE = MENU_BASE + 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = MENU_BASE + 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = MENU_BASE + 3;

	private static final int MENU_GROUP_SHARE = MENU_BASE + 4;
	private static final int MENU_GROUP_TRACK_INFO = MENU_BASE + 6;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is forced to always show with a share icon when enabled and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true, and an animation
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set up the basic menu for this activity
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled marks items processed here; anything else, and repeat choices made with no playlist,
	 * fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share text prefers the service's current track title, unless it is the no_track
				// placeholder, plus its URL; otherwise describeTrack on the playlist's current
				// item; otherwise a listening_to message with the accent color name.
				if (audioService != null && audioService.hasTrack()) {
					String itemTitle = audioService.getTrackTitle();
					if (itemTitle != null && itemTitle.length() > 0
							&& !itemTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentTrack.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				// Always shows the no_current_track toast.
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					String stopAction = audioService.getStopAction();
					Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the player type, binds the service unless a binding exists or is in progress,
	 * registers the three local receivers if not yet registered, and resets the controls through
	 * updateSeekBar until the connection delivers the service.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the preferences and update player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player type 0 ride on the bind intent; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcasts.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcasts.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync task, unbinds, unregisters the receivers, drops the cached
	 * title view and seek bar and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio551293_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcasts.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcasts.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the pause button and a zeroed position; Stopped zeroes the
					// display and blanks the title unless it already reads no_track; Playing
					// restarts the progress loop through updateSeekBar; Paused shows play and
					// starts the blink. The rows are redrawn after any state.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and updates both bar and label.
					int currentPosition = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					String currentTimeText = formatTime(currentPosition);
					setCurrentTime(currentTimeText);
				}
			} else if ("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; non-empty text arriving while the service is
				// stopped blanks the title instead, unless no_track is already shown.
				String displayedText = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");
				if (displayedText == null || displayedText.length() == 0) {
					displayedText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					displayedText = "";
				}
				setTrackTitle(displayedText);
			} else if ("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the track title.
				String error = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrentList is taken before the field is replaced, so it compares the service with
			// the old list, and is also true when the service has no list. The shuffle and repeat
			// modes are captured first and applied to the new list, which is then synced, shown,
			// saved, handed to the service if it was current, and the controls and blink
			// refreshed.
			if ("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentList = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// make sure we save these before reloading the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Audio551293_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Generate the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except the list isn't saved here and the refresh animation
				// stops even if no playlist came back.
				boolean isCurrentList = (audioService != null)
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// make sure we save these before reloading the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updated = Audio551293_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev614087.app993736.Audio551293.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; valueOf throws if the status string
				// isn't a PlaylistStatus name.
				String stateString = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Player type read from the preferences when the activity starts */
	private PlayerType playerType = PlayerType.STREAM;
}
