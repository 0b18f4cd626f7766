/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, drives AudioService through
 * a bound connection and action intents, and keeps the seek bar, time labels, play/pause buttons
 * and shuffle/repeat icons in step with what the service reports. An expandable playlist comes
 * from Audio551288_PlaylistManager, which answers LOAD and EXPAND requests with local broadcasts
 * that PlaylistManagerReceiver handles; otherwise the list is built straight from resource arrays.
 * The shared playlist field is replaced on load, handed to the service before playing, and matched
 * against the service's own copy when the connection comes up. onStart binds and registers
 * receivers and onStop undoes both, so every handler must cope with audioService being null.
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
 * Simple audio player.
 */
public class Audio551288 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  /**
   * Shows the playlist rows. refreshTrackList creates its PlaylistAdapter on first use, and many
   * handlers redraw it with notifyDataSetChanged after the playlist, playback or cache state
   * changes.
   */
  protected RecyclerView trackList;
  /**
   * Shared with saveListScroll and restoreListScroll, which store and restore the first fully
   * visible row across pauses and reloads.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Gets the AudioService when the bind started in onStart or playTrack completes. It then matches
   * this screen's playlist with the one the service already holds, and runs any auto-play request
   * that was waiting for the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The reference may come back empty, so audioService can still be null after connecting; the
      // checks below allow for that.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist sync below, so isPlayingPlaylist still compares against the list
      // the service held on arrival.
      updateSeekBarAndTimes();
      // A service that is already paused on this playlist gets the blinking time label straight
      // away, as it would after a Paused broadcast.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null)
          titleBlinker.start();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, takes this screen's list. setShouldPlay(false)
        // and startIndex 0 go with every hand-off in this class before any play intent is sent.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Service has no current playlist, so hand it ours
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setShouldPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Copy the state from the service playlist
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setShouldPlay(false);
          // The adapter still holds the old object, so it is pointed at the adopted one to keep
          // the rows and the field in step.
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // autoPlayTrack comes from the launching intent and takes priority over playFirstPending.
        // Both are cleared so a later reconnect does not start the track again. Example: launched
        // with AutoPlayTrack 3, so playTrack(3) runs once here and autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // The icons are redrawn once the service is known, because getShuffleMode and getRepeatMode
      // fall back on the service's modes when no settings file is available.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, this stores it and asks it to select one fixed cache file and
   * preload another. A disconnect clears the bound flag and drops cacheRequest.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.preloadFile("Audio551288_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheRequest = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles replies from Audio551288_PlaylistManager. LOADED adopts the saved list and saves it
   * again, NOT_LOADED falls back to expanding the resource arrays, EXPANDED adopts the freshly
   * built list, and ERROR with ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. It is true when the service has no list or holds
        // one matching the old list, and later decides a second hand-off that happens even when
        // the sync block breaks out early.
        boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // Capture these from existing playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through a static current playlist rather than through
        // the broadcast intent; a null result leaves the screen unchanged.
        Playlist loadedPlaylist = Audio551288_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync current track
          loadedSync:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
              Playlist.prepare();
              // If the service playlist already equals the loaded one, the index sync is skipped.
              // If it is a different playlist altogether, the sync and the hand-off to the service
              // are skipped; the list is still shown and saved.
              if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                  break loadedSync;
                }
                // The service's index is kept only when it points at the item the service is
                // actually playing. Otherwise the playing item is looked up in the new list, first
                // as an item and then by URL. Example: the service plays an item that now sits at
                // position 5 of the new list, so currentIndex becomes 5.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem
                  .areSame(servicePlaylist.getItem(currentIndex),
                    audioService.getCurrentItem())) {
                  // Update current index to match the one playing in service
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                    currentIndex = playlist.indexOf(currentItem);
                    if (currentIndex == -1) {
                      // Try the URL
                      currentIndex = playlist.indexOf(currentItem.url);
                    }
                  } else {
                    // With nothing playing, -1 fails isValidIndex below and the new list keeps its
                    // own current index.
                    currentIndex = -1;
                  }
                }
                if (playlist.isValidIndex(currentIndex))
                  playlist.setCurrentIndex(currentIndex);
              }
              // Copy the playback state to the new playlist
              playlist.playbackState = audioService.getPlaybackState();
            }
            // Use the newly loaded playlist
            audioService.setPlaylist(playlist);
            // The service's start index goes back to 0 after each new list, matching the other
            // hand-offs.
            audioService.startIndex = 0;
          }
          // refreshTrackList also consumes autoPlayTrack and playFirstPending now that a list
          // exists, which can start playback.
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only this branch saves. The expand request asks the manager to save after expanding
          // through SAVE_AFTER_EXPANDING instead.
          savePlaylist();
          // Hands the list over again when the service was on the old list or had none. This
          // covers the case where the labelled block broke out before its own hand-off.
          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBarAndTimes();
          // After a reload the blinking label is restored when the service is paused on this list.
          if (audioService != null && isPlayingPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null)
              titleBlinker.start();
          }
        }
      } else if ("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from resources. The result comes back later
        // as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Update the repeat/shuffle mode before the playlist goes into the service
        boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio551288_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Sync current track
          syncBlock:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
              Playlist.prepare();
              if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                  // As in the PLAYLIST_LOADED branch, this only skips the service hand-off. The
                  // track list is still refreshed and the refresh action is still hidden below.
                  break syncBlock;
                }
                // Same index matching as in the PLAYLIST_LOADED branch: the service's index is
                // kept only when it names the playing item; otherwise the item, then its URL, is
                // looked up in the new list.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem
                  .areSame(servicePlaylist.getItem(currentIndex),
                    audioService.getCurrentItem())) {
                  // Update current index to match the one playing in service
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                    currentIndex = playlist.indexOf(currentItem);
                    if (currentIndex == -1) {
                      // Try the URL
                      currentIndex = playlist.indexOf(currentItem.url);
                    }
                  } else {
                    currentIndex = -1;
                  }
                }
                if (playlist.isValidIndex(currentIndex))
                  playlist.setCurrentIndex(currentIndex);
              }
              // Copy the playback state to the new playlist
              playlist.playbackState = audioService.getPlaybackState();
            }
            // Use the newly loaded playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs even when the manager had no playlist to give, so the spinner started by
        // expandPlaylist stops in every case.
        hideRefreshAction();
      } else if (!"com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status arrives as an enum name. valueOf throws IllegalArgumentException for a name
        // that PlaylistStatus does not define; a missing extra is skipped.
        String statusName = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
          }
        }
      }
    }
  }

  /**
   * Created with the activity on the main thread. Metadata results and fallback runnables are
   * posted here, so dialog and view changes run on that thread.
   */
  private final Handler handler = new Handler();

  // Service
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * True only between onServiceConnected and a disconnect or onStop. bindRequested covers the gap
   * between calling bindService and the connection arriving.
   */
  private boolean serviceBound;
  private boolean cacheBound;
  /**
   * Stops onStart from binding a second time while a bind is still pending. onStop resets it, and
   * playTrack sets it when it binds.
   */
  private boolean bindRequested;
  /**
   * Set in onServiceConnected and nulled in onDestroy. It may be null at any time before the
   * connection, so every use checks it.
   */
  private AudioService audioService;
  /**
   * Set only by cacheConnection. While null, download, delete and cancel actions fall back to
   * intents sent to AudioCacheService where the code provides one.
   */
  private AudioCacheService cacheService;
  private LocalBroadcastManager broadcastManager;

  /**
   * The ringtone choice awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 nothing
   * pending. The same number is used as the permission request code.
   */
  private int pendingPermissionType = -1;
  /**
   * The track position that goes with pendingPermissionType. Both are cleared together whenever a
   * request ends or is declined.
   */
  private int pendingPermissionTrack = -1;

  /**
   * Reloaded from PodcastPreferences on each onStart, so a change made elsewhere is picked up on
   * return.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private Playlist playlist;  ///< Current playlist
  /**
   * A track position from the launching intent, or -1. It is consumed once by refreshTrackList or
   * onServiceConnected, whichever finds both a playlist and a service first.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;
  /**
   * Asks for track 0 to start once a playlist and service exist. It is handled in the same places
   * as autoPlayTrack but has lower priority.
   */
  private boolean playFirstPending;
  /**
   * A single Toast is reused so quick repeated mode changes replace the message shown instead of
   * queueing several.
   */
  private Toast toast = null;

  // Views
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private MenuItem refreshMenuItem;

  /**
   * Mirrors the title text even while no title view is found. It is saved in the bundle and
   * compared with the no_track string to decide when the title may be replaced.
   */
  private String statusText;

  // UI
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The URL compared by isNewUrl; a live item whose URL equals it gets its info shown without a
   * new fetch. It is saved and restored across recreation.
   */
  volatile String lastBadUrl;
  /**
   * The track whose info is being fetched. When non-null at save time it goes into the bundle, so
   * onCreate knows a fetch was interrupted.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata fetch. It is cancelled from the progress dialog's cancel listener and in
   * onDestroy, and cleared once results are shown.
   */
  MetadataTask trackInfoTask;
  int trackInfoScrollY;
  private View trackInfoView;

  /**
   * Starting value only; applyThemeColors replaces it from the toolbar theme. It tints the play,
   * pause, prev and next icons, the time and title text, and the modes when they are on.
   */
  private int defaultIconColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons while that mode is off. applyThemeColors derives it from
   * the toolbar theme's secondary text color.
   */
  private int activeIconColor = -536870913;
  private int toolbarColor;

  /**
   * Each flag gates both the context menu entry that onCreateContextMenu adds and the action in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Controls whether the toolbar share action is pinned or removed in onCreateOptionsMenu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Flipped on every tick of titleBlinker, so the current time label alternates between shown and
   * hidden.
   */
  private boolean titleBlinkVisible = false;

  /**
   * True when the resource arrays need expanding through the playlist manager. It decides whether
   * onStop saves and onRestart reloads, and is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh action in the options menu. Set for expandable playlists and restored from
   * the bundle.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
   * replays it. It is saved so a restart during expansion shows the spinner again.
   */
  private boolean startProgressWhenReady;
  private CacheController cacheRequest;

  // Styles
  private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
  private static boolean enabled = true;

  private String describeTrack(AudioItem trackItem) {
    // For a title "Song" with album "A" and year "2001" the text is "Song (A, 2001)", followed by
    // a space and the URL when the item has one. Without a title the URL alone is used. The result
    // is wrapped in the listening_to format, or empty when there is neither, so that callers fall
    // back to the app name.
    String trackText = "";
    if (trackItem != null) {
      String name = trackItem.title;
      if (name != null && name.length() > 0) {
        String title = name;
        String album = trackItem.album;
        String artist = trackItem.artist;
        String year = trackItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Parts are joined with ", " in the order album, artist, year. Example with only artist
        // "B" and year "1999": "Song (B, 1999)". With only an album: "Song (A)".
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", ";
              title += artist;
            }
            if (hasYear) {
              title += ", ";
              title += year;
            }
          } else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", ";
                title += year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }
        trackText = title;
        // The URL follows the formatted title after one space, so a shared text carries both the
        // name and the link.
        if (trackItem.hasUrl()) {
          if (trackText.length() > 0)
            trackText += " ";
          trackText += trackItem.url;
        }
      } else {
        if (trackItem.url != null && trackItem.url.length() > 0)
          trackText = trackItem.url;
      }
    }
    // The empty string tells callers such as the share action to supply their own fallback text.
    return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
  }

  /**
   * Stores the request, then acts at once when WRITE_EXTERNAL_STORAGE is already granted.
   * Otherwise it asks through a rationale dialog or directly. The ringtone type doubles as the
   * request code, so onRequestPermissionsResult can map 1, 2 or 3 back to the RingtoneManager
   * type.
   */
  private void requestStoragePermission(int ringtoneType, int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = trackIndex;
    // If permission already granted, just proceed
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from the field when the user taps OK, so it is the type
                // stored at the top of this method.
                ActivityCompat.requestPermissions(Audio551288.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // The negative button and any other button share this path, so declining clears
                // the pending request.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // Already granted, proceed with requested ringtone
      switch (ringtoneType) {
        case 1:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Before API 23 the system-settings write permission is granted at install, so only newer
   * releases need the runtime check.
   */
  private boolean canWriteSettings() {
    boolean can = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      can = Settings.System.canWrite(this);
    return can;
  }

  /**
   * Shows a prompt and on OK opens the system screen for this app's write-settings permission. The
   * pending type and track stay set so onActivityResult can continue with the storage step.
   */
  private void requestSettingsPermission(int ringtoneType, int trackIndex) {
    // The request will be re-issued on return from the settings
    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's entry instead of a list
            // of all apps.
            intent.setData(Uri.parse("package:com.mivorio.dev614087.app993736"));
            startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults, which happens
   * when the request is interrupted, counts as a denial. The pending values are cleared after
   * every result, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen the storage step runs only when the permission is now
    // held and both a type and a track are still pending. Otherwise the request is dropped.
    if (requestCode == REQUEST_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Treats a device without telephony service as a phone
  private boolean isPhoneDevice() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // PHONE_TYPE_NONE means the device has no telephony radio, such as a Wi-Fi-only tablet. Those
    // devices get no ringtone entry and are refused in setRingtoneFromItem.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The item id carries the track position and the group id selects the action. Any matched group
   * counts as handled even when its feature flag is off; unknown groups and an item id of -1 go to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId != -1) {
      Intent intent;
      switch (item.getGroupId()) {
        case 1:  // Ringtone
          if (ringtoneMenuEnabled) {
            // The write-settings check comes first. Without that permission the user goes through
            // the settings screen, and the storage request follows from onActivityResult.
            if (canWriteSettings())
              requestStoragePermission(1, itemId);
            else
              requestSettingsPermission(1, itemId);
          }
          break;
        case 2: // Notification
          if (notificationMenuEnabled) {
            if (canWriteSettings())
              requestStoragePermission(2, itemId);
            else
              requestSettingsPermission(2, itemId);
          }
          break;
        case 3: // Alarm
          if (alarmMenuEnabled) {
            if (canWriteSettings())
              requestStoragePermission(3, itemId);
            else
              requestSettingsPermission(3, itemId);
          }
          break;
        case 4: // Share
          if (shareMenuEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
              if (trackItem != null) {
                String trackText = describeTrack(trackItem);
                // describeTrack returns empty for an item with neither title nor URL, so the share
                // text falls back to the app name.
                if (trackText.length() == 0) {
                  trackText = getString(R.string.listening_to, AppColors.getName(this, appThemeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
              } else {
                Toast.makeText(Audio551288.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio551288.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              startActivity(intent);
          }
          break;
        // Builds a play intent for AudioService and wraps it in a PendingIntent. The cache service
        // fires it when the download completes. The play intent also carries a PendingIntent for a
        // LOAD request of the saved playlist file.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
              // A fresh request code keeps this PendingIntent apart from earlier ones whose
              // intents compare equal, so an older entry's extras are not reused for this track.
              int executeId = IdGenerator.next();
              String title = trackItem.title;

              Intent playNow = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY", null, this,
                  AudioService.class);
              playNow.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", itemId);
              playNow.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
              if (playlist != null)
                playNow.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID", playlist.id);
              playNow.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio551288_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
                playNow.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", title);
              Intent playlistLoad = Audio551288_PlaylistManager
                  .createLoadIntent(this, "Audio551288_playlist.json");
              playNow.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), playlistLoad, 0));

              PendingIntent autoPlayIntent = PendingIntent.getService(this, executeId,
                  playNow, 0);

              if (autoPlayIntent != null) {
                // With the cache service connected the download starts by a direct call. Otherwise
                // a DOWNLOAD intent with the same URL, autoplay flag and PendingIntent starts the
                // service.
                if (cacheService != null) {
                  cacheService.startDownload(trackItem.url, false, true, autoPlayIntent);
                } else {
                  intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", trackItem.url);
                  intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Same filter as Download and play: only cacheable, non-live items are downloaded, this
        // time with no autoplay.
        case 12: // Download
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
              if (cacheService == null) {
                intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", trackItem.url);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.downloadFile(trackItem.url);
              }
            }
          }
          break;
        // Cancelling needs the connected cache service; without it the choice is ignored.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
            if (trackItem != null)
              cacheService.cancelDownload(trackItem.url);
          }
          break;
        case 14: // Play
        // Play and Start both go through playTrack, which hands the list to the service and starts
        // the chosen index.
        case 15: // Start
          playTrack(itemId);
          getEventPrefix();
          getActivityTitleForAnalytics();
          break;
        // Pausing acts only when the service holds this playlist and the position is playable. The
        // pause itself is sent as an intent with the service's own pause action.
        case 16: { // Pause
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isPlayableIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: { // Stop
          if (audioService != null &&
              playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isPlayableIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // For the playlist the service is on, this seeks to 0 and clears the stored item size. For
        // another list only the size is cleared, and only when the cache service is connected.
        // Rows are redrawn only when something changed.
        case 18: { // Reset
          boolean needRefresh = false;
          if (audioService != null &&
              playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isPlayableIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setShouldPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
                cacheService.setItemSize(playlist.uriAt(itemId), 0);
              needRefresh = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.uriAt(itemId), 0);
              needRefresh = true;
            }
            if (needRefresh) {
              RecyclerView recyclerView = trackList;
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Deletes the cached file for the item, directly or through a DELETE intent when the cache
        // service is not connected.
        case 19: // Delete
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
            if (trackItem != null) {
              if (cacheService == null) {
                intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", trackItem.url);
                startService(intent);
              } else {
                cacheService.deleteCachedFile(trackItem.url);
              }
            }
          }
          break;
        // Remembers the item and shows the progress dialog. Its onPrepareDialog starts the
        // metadata fetch for trackInfoItem.
        case 6:  // Track Info
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);  // Lookup as index
            if (trackItem != null) {
              trackInfoItem = trackItem;
              showDialog(D_PROGRESS);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    if (!handled)
      return super.onContextItemSelected(item);
    return true;
  }

  /**
   * Both buttons share one listener that tells them apart by the which argument. Back or a touch
   * outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String confirmPrompt,
                                 DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(confirmPrompt)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * An iconColor of -1 means the color is taken from the toolbar theme's primary text color; if no
   * toolbar theme resolves, the previous defaultIconColor stays. activeIconColor is then the
   * theme's secondary text color, with the default passed as fallback.
   */
  private void applyThemeColors(int iconColor) {
    if (iconColor == -1) {
      int toolbarTheme = ThemeUtils
          .resolveResourceId(this,
              R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        iconColor = ThemeUtils.getPrimaryTextColor(
            ThemeUtils.loadTheme(this, toolbarTheme));
        defaultIconColor = iconColor;
      }
    } else {
      defaultIconColor = iconColor;
    }
    activeIconColor = defaultIconColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeIconColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.loadTheme(this, toolbarTheme),
          defaultIconColor);
    }

    // Icons and text that show the default color are tinted first; the shuffle and repeat
    // indicators below use activeIconColor.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(defaultIconColor);
    }
    TextView currentText = (TextView) findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(defaultIconColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView) findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(defaultIconColor);
    }
  }

  /**
   * Checks in order: storage mounted, playlist present, index valid, item not live, and a phone
   * device for the ringtone type. Each failure shows its own toast; otherwise SetRingtoneService
   * receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (trackItem != null) {
          if (!trackItem.type.isLive()) {
            // Only the ringtone type needs telephony; notification and alarm sounds are set on any
            // device.
            if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra(
                  "com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra(
                  "com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra(
                  "com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          } else {
            Toast.makeText(Audio551288.this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Audio551288.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio551288.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio551288.this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Each entry uses its group id as the action code and the track position as its item id, which
   * onContextItemSelected reads back. Track info is offered only when the position holds an item.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone appears only on devices with telephony, matching the check in
      // setRingtoneFromItem.
      if (ringtoneMenuEnabled && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * statusText changes even when no title view is found, so the text can still be saved and shown
   * later. The view is looked up lazily because onStop and playTrack clear it.
   */
  private void setTrackTitle(String trackName) {
    statusText = trackName;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(trackName);
    }
  }

  /**
   * Called by the metadata callbacks, possibly off the main thread, so the work is posted to
   * handler. The fetch fields are cleared first so onSaveInstanceState no longer records an
   * unfinished fetch. Artist, album and year are blanked, so the dialog shows only title, stream
   * status and description.
   */
  void showTrackInfo(final AudioItem item, final ItemResult itemResult) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(D_PROGRESS);
          String statusStr = "";
          // The empty result is compared by reference. Any other result adds the stream title
          // under two line breaks, and builds five lines: online or offline, current and unique
          // listeners, peak, maximum and bitrate.
          if (itemResult != null && itemResult != ItemResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (itemResult.getStreamTitle().length() > 0)
              trackInfoTitle += separator + separator + itemResult.getStreamTitle();
            trackInfoShoutcast = getString(itemResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, itemResult.currentListeners, itemResult.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, itemResult.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, itemResult.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, itemResult.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = statusStr;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(D_TRACK_INFO);
          isNewUrl(item.url);
        }
      });
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
   * IllegalArgumentException; the callers here pass only the three types.
   */
  private String getRingtoneTypeName(int type) {
    int ringtoneTypeName = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(ringtoneTypeName);
  }

  /**
   * A background pass that brings cache item states in line with files on disk and with the
   * service's playback. The activity field must be set before execute. It returns whether any
   * state changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
    Audio551288 activity;

    @Override
    protected Boolean doInBackground(Void... args) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // The network rules decide whether a cached file may count as downloaded and whether
        // queued items may start downloading.
        boolean allowCached = NetworkState.isCacheAllowed();
        boolean autoDownload = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          // When the service is on another playlist, currentItem is the empty item, so no row of
          // this list is treated as the playing one.
          boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingPlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks for cancellation on each item, so cancelling in onStop ends the pass
          // early.
          for (int ix = 0; ix < count && !this.isCancelled(); ++ix) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.url;
              boolean sameItem = item.isSameAs(currentItem);
              if (activity.cacheService.isLoaded(uri)) {
                CacheItem cacheItem;
                cacheItem = activity.cacheService.getItem(uri);
                CacheItem.CacheState state = cacheItem.state;
                // A flagged item whose file is missing, or whose cache use is not allowed now,
                // keeps its entry but loses the flag.
                if (cacheItem.cached) {
                  boolean downloaded = false;
                  if (allowCached && activity.cacheService != null && cacheItem.key != null
                      && cacheItem.key.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(cacheItem.key)).exists())
                    downloaded = true;
                  if (!downloaded) {
                    // Keep the item but clear its flag
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else {
                  // A regular cached file may disappear
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean downloaded = false;
                    if (allowCached && activity.cacheService != null && cacheItem.key != null
                        && cacheItem.key.length() > 0 &&
                        new File(activity.cacheService.getCachedPath(cacheItem.key)).exists()) {
                      downloaded = true;
                    }
                    if (downloaded) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      // Set state to none, and lose downloaded icon
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                // If automatic download is enabled, queue up tracks for this playlist that
                // are queued but not loading
                state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLive())
                    activity.cacheService.downloadFile(item.url);
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && !(playingPlaylist && sameItem)) {
                  // Items that were playing, but are no longer the current item, should be stopped
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item follows the service: STREAMING or PLAYING while playing, PAUSED
              // while paused. A stopped service leaves its state as it is.
              if (playingPlaylist && sameItem) {
                // Update the state to show playing or paused
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Audio service is not running, so only the downloaded state needs checking
          int count = activity.playlist.size();
          for (int ix = 0; ix < count && !this.isCancelled(); ++ix) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.url;
              if (activity.cacheService.isLoaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean downloaded = false;
                  if (allowCached && activity.cacheService != null && cacheItem.key != null
                      && cacheItem.key.length() > 0 &&
                      new File(activity.cacheService.getCachedPath(cacheItem.key)).exists())
                    downloaded = true;
                  if (!downloaded) {
                    // Keep the item but clear its flag
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else {
                  // A regular cached file may disappear
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean downloaded = false;
                    if (allowCached && activity.cacheService != null && cacheItem.key != null
                        && cacheItem.key.length() > 0 &&
                        new File(activity.cacheService.getCachedPath(cacheItem.key)).exists()) {
                      downloaded = true;
                    }
                    if (downloaded) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      // Set state to none, and lose downloaded icon
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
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
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // The list is redrawn only when the pass completed without cancellation and changed
      // something.
      if (!this.isCancelled() && result == true && activity.trackList != null) {
        RecyclerView listView = activity.trackList;
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * The sync task in flight, cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventPrefix();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Play hands this list to the service and plays its current index; pause and stop send intents.
   * Prev and next go through the service when it holds this list, else they only move the list's
   * own index. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist may be null here, in which case track index 0 is sent.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          // Without the service on this list the step only moves the highlighted row; nothing
          // starts playing.
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        switch (getRepeatMode()) {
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
      }
    }
  }

  // Tell if the text changed or not
  private boolean isNewUrl(String url) {
    // Returns false for a null URL, and true only when it differs from lastBadUrl.
    boolean changed = false;
    if (url != null && !url.equals(lastBadUrl))
      changed = true;
    return changed;
  }

  // Updates the seek bar and the current time every second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Each run reschedules itself 1000 ms later while the service is playing, so the loop stops
      // on its own once playback stops. updateSeekBarAndTimes starts it again. A position of -1
      // shows "0:00".
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick shows or hides the current time label, then flips the flag for the next tick.
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Reacts to playback broadcasts from AudioService. It ignores them all while the service holds a
   * different playlist, so another screen's playback does not change this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist())
        return;
      if ("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
        // A state name that PlaybackState does not define makes valueOf throw, as does a missing
        // extra.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
        switch (newState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // onStop nulls seekBar, so it is looked up again before it is reset.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // A stop clears the title unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBarAndTimes();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null)
              titleBlinker.start();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their playing and paused marks follow the
        // service.
        RecyclerView listView = trackList;
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when absent, which resets the bar and label to the
          // start.
          int position = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          // A stopped player clears the title unless it already shows no track
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
      } else if (!"com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
        if (errorMsg != null)
          setTrackTitle(errorMsg);
      }
    }
  }

  /**
   * Stops the blinker and forces the label visible, so it is not left hidden halfway through a
   * blink.
   */
  private void resetTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set to the default app color in onCreate when still -1, and used for the app name in fallback
   * share texts.
   */
  int appThemeId = -1;

  /**
   * Creates the adapter on first use, otherwise points it at the current playlist, then restores
   * the saved scroll. Auto-play requests are consumed only when both a playlist and the service
   * exist; otherwise they wait for onServiceConnected.
   */
  private void refreshTrackList() {
    if (trackList == null)
      return;
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551288));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // autoPlayTrack is consumed even when nothing starts.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // playFirstPending starts track 0 under the same stopped-or-paused-elsewhere rule as
        // autoPlayTrack.
        if (playFirstPending) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            playTrack(0);
        } else {
          return;
        }
      }
      // Cleared on every path that reaches here, whether or not a track started.
      playFirstPending = false;
    }
  }

  /**
   * Publishes an empty placeholder playlist with this screen's name, id and modes as the manager's
   * current list. It then asks the manager to fill it from the four resource arrays and save it to
   * the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR arrives.
   */
  private void expandPlaylist() {
    Intent expandPlaylistService = new Intent("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio551288_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio551288/playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Playlist playlistTmp = builder.build();
    Audio551288_PlaylistManager.setCurrentPlaylist(playlistTmp);

    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551288_track_files);
    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551288_track_titles);
    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551288_track_descriptions);
    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551288_track_types);
    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551288_playlist.json");
    expandPlaylistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandPlaylistService);
    showRefreshAction();
  }

  /**
   * A color of -1 leaves the controls background as it is. The content color is passed on, where
   * -1 makes applyThemeColors resolve the color from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int contentColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(contentColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set title
    setToolbarTitle(R.string.Audio551288_activity_title);

    // Inflates the controls layout into the stub. NO_ID lets the inflated views keep their own
    // ids, which the later lookups rely on.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Play button
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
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

    // Track list
    trackList = (RecyclerView) findViewById(R.id.recycler);
    // Improve scroll performance by removing the need for the layout to resize itself
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (appThemeId == -1) {
      appThemeId = AppColors.getDefaultColor(this);
    }

    boolean needsReload = false;
    // needsReload is true when track info was showing or still being fetched. In that case the
    // playlist is loaded with a maximum age of 0 instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      needsReload = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
      if (trackInfoItem != null)
        needsReload = true;
      trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A track position to start once the service is ready; -1 when the intent has none.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;

    // When the manager is not already loading, an expandable list is loaded from its saved file
    // and a plain one is built from resources at once. While a load is running, the screen waits
    // for the manager's broadcast instead.
    if (!Audio551288_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio551288_track_types, R.array.Audio551288_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long timeInterval = (!showingTrackInfo && !needsReload) ? 86400000L : 0;
        loadPlaylist(timeInterval);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551288/playlist_0";
        builder = builder.fromResources(this, R.array.Audio551288_track_files, R.array.Audio551288_track_titles, R.array.Audio551288_track_descriptions, R.array.Audio551288_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        this.playlist = builder.build();
        refreshTrackList();
      }
    } else {  // Is loading
      // On a fresh start the refresh flags are worked out again; after recreation they come from
      // the bundle read above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio551288_track_types, R.array.Audio551288_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio551288_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to resolve icon colors from the toolbar theme until the toolbar
    // swatch callback supplies a color.
    applyThemeColors(-1);
  }

  /**
   * Binds AudioService with the START action and registers the three receivers. Each step runs
   * only when onStop has cleared it, so binds and registrations stay paired with onStop's undo.
   * updateSeekBarAndTimes shows the stopped look until the service connects.
   */
  @Override
  public void onStart() {
    super.onStart();

    // In case the preference changed while we were away
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    updateSeekBarAndTimes();
  }

  /**
   * D_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; OK and cancel clear showingTrackInfo so the dialog is not restored later.
   * D_PROGRESS cancels the running fetch when dismissed.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case D_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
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
      }
      case D_PROGRESS: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              // Removing the dialog makes the next showDialog create it again, so onPrepareDialog
              // starts a fresh fetch.
              removeDialog(D_PROGRESS);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. D_TRACK_INFO fills each section, hiding the heading, divider and
   * text of any empty field. D_PROGRESS starts the metadata fetch for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case D_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView text;
          text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            text.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                getString(R.string.track_has_no_title) :
                trackInfoTitle);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null)
              artistText.setVisibility(View.GONE);
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null)
              albumText.setVisibility(View.GONE);
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null)
              yearText.setVisibility(View.GONE);
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
              shoutcastText.setVisibility(View.GONE);
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted until after layout, so the position saved in
                // onSaveInstanceState survives a rotation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      }
      case D_PROGRESS: {
        // Assets are read through a file descriptor and other on-demand items over HTTP. Live
        // items use the tag task unless their URL equals lastBadUrl.
        final AudioItem trackItem = trackInfoItem;
        if (trackItem != null) {
          if (!trackItem.type.isLive()) {
            trackInfoItem = trackItem;
            Audio551288$TrackInfoLoadedCallback completed = new Audio551288$TrackInfoLoadedCallback(this, trackItem);
            if (trackItem.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(completed);
              trackInfoTask = assetTask;
              try {
                String trackUri = trackItem.url;
                // Assets are opened relative to the playlist folder. For example, folder "audio"
                // and url "a.mp3" open "audio/a.mp3". An empty folder, or a playlist not loaded
                // yet after a restart, leaves the url as it is.
                String playlistFolder = playlist != null ? playlist.folder : null;
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                  trackUri = playlistFolder + "/" + trackUri;
                }
                AssetFileDescriptor playerSource = getAssets().openFd(trackUri);
                assetTask.execute(playerSource);
              } catch (IOException ioex) {
                // A missing asset shows the track info that the item itself holds.
                ioex.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio551288$TrackInfoFallbackRunnable(this, trackItem));
                }
              }
            } else {
              // Assumes the file is available via HTTP
              HttpMetadataTask httpTask = new HttpMetadataTask(completed);
              trackInfoTask = httpTask;
              httpTask.execute(trackItem.url);
            }
          } else {
            // Getting shoutcast/icecast header stuff
            if (isNewUrl(trackItem.url)) {
              trackInfoItem = trackItem;
              AudioTagTask shoutcastTask = new AudioTagTask(new Audio551288$AudioTagListener(this, trackItem));
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(trackItem.url);
            } else {
              // A live URL equal to lastBadUrl gets no new fetch; the dialog shows only what the
              // item holds.
              showTrackInfo(trackItem, ItemResult.empty());
            }
          }
        } else {
          // With no item to fetch, the progress dialog is dismissed with a toast instead of waiting
          // forever.
          if (handler != null)
            handler.post(new Audio551288$TrackInfoErrorRunnable(this));
        }
        break;
      }
      default:
    }
  }

  /**
   * Each time the menu opens, this checks the submenu entry that matches the current shuffle and
   * repeat modes. An unknown repeat mode falls back to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = shuffleMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Share is pinned to the toolbar when enabled and removed otherwise. Refresh stays only while
   * needRefreshAction is set. Keeping refreshMenuItem lets showRefreshAction expand it, and a
   * spinner request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Refresh saves the scroll first so the list returns to it after reloading. Share prefers the
   * service's title and URL, then describeTrack of the current item, then the app name. Example:
   * title "Song" with URL "u" gives the listening_to text for "Song" followed by " u".
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        saveListScroll();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.hasUrl()) {
            if (title.length() > 0)
              title += " ";
            title += currentTrack.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem trackItem = playlist.getCurrentItem();
          title = describeTrack(trackItem);
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppColors.getName(this, appThemeId));
        }
        Intent intent;
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat choices are handled only when a playlist exists; otherwise the item goes to
        // the superclass.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      default:
        break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio551288_activity_title);
  }

  // Implementation for event logging
  private static String getEventPrefix() {
    // Lowercases the activity type, giving "audio_event".
    String activityType = "Audio".toLowerCase();
    String eventPrefix = activityType + "_event";
    return eventPrefix;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen is reachable only when the theme helper reports the "material" theme.
    return themeChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  /**
   * A fetch still in progress is saved as its item, so onCreate reloads with no age allowance. The
   * dialog's scroll position is read only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
      outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
    outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadUrl);
    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
    outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Only expandable lists are refreshed. An EXPANDED status rebuilds from resources; a SAVED
   * status reloads the file if it is less than a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio551288_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    // Saving the scroll here also stores the playback state and current index while the screen
    // leaves the front.
    super.onPause();

    saveListScroll();

    retainingInstance = false;
  }

  /**
   * The manager saves whatever list it holds as current, so this list is published to it before
   * the SAVE request is sent.
   */
  private void savePlaylist() {
    Intent playlistService = new Intent(
        "com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.action.SAVE", null,
        this, Audio551288_PlaylistManager.class);
    playlistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551288_playlist.json");
    Audio551288_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistService);
  }

  //Persist the currently selected user track list position
  private void saveListScroll() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, as with an empty list, and is stored as 0.
      int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topVisibleIndex == -1)
        topVisibleIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, topVisibleIndex);
          // Save the playback state here
          if (playlist != null) {
            editor.putString(PLAYBACK_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
          }
          // commit writes at once, so the values are in place before the activity can be stopped.
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads the row saved by saveListScroll from this activity's own preferences, with 0 when
   * nothing was saved.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollIndex = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  /**
   * True only when the service is connected and holds a list matching this screen's. Most playback
   * UI updates and receiver reactions depend on this.
   */
  private boolean isPlayingPlaylist() {
    // Consider if the player service is using the same playlist
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Saves an expandable list unless a save is already running, cancels the sync task, unbinds, and
   * unregisters every receiver. It drops the cached title and seek bar views so they are looked up
   * again, and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio551288_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still pending, or one whose service disconnected, is unbound too. Resetting
    // bindRequested lets the next onStart bind again.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled and the service reference dropped, so late callbacks on this instance
    // do not act on a service it no longer uses.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    resetTitleBlink();
    super.onDestroy();
  }

  /**
   * Expands the refresh item into its progress view if the menu exists. Otherwise it records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The age limit is passed in milliseconds; callers use one day, or 0 after an interrupted track
   * info fetch.
   */
  private void loadPlaylist(long notOlderThan) {
    Intent playlistService = new Intent(
        "com.mivorio.dev614087.app993736.Audio551288.PlaylistManager.action.LOAD", null,
        this, Audio551288_PlaylistManager.class);
    playlistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551288_playlist.json");
    playlistService.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", notOlderThan);
    startService(playlistService);
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      // A missing key yields SEQUENTIAL, so null comes back only when the settings file is
      // unavailable. A stored name that ShuffleMode does not define makes valueOf throw.
      String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    }
    return shuffleMode;
  }

  /**
   * The stored preference takes priority; the playlist, then the service, then SEQUENTIAL are used
   * only when no settings file is available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    return repeatMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same order as getShuffleMode: stored preference first, then playlist, service and OFF.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private SharedPreferences getSettingsPrefs() {
    // Shuffle and repeat choices live in this named file, separate from the activity's own
    // preferences that hold the scroll and playback index.
    return getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Moves the playlist index even when nothing can play. The item comes from the adapter, and only
   * with an item and a connected service is the list handed over and a play intent sent. If the
   * service is unbound, the same intent is used to bind it.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem trackItem = (adapter != null) ?
        (AudioItem) adapter.getItem(trackIndex) : null;
    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);

      audioService.startIndex = 0;
      audioService.setShouldPlay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);

      // Clearing titleView makes updateSeekBarAndTimes replace the title with the service's track
      // title.
      titleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBarAndTimes();
      }
    }
  }

  /**
   * With the service on this list, this enables the bar, sets its maximum to the duration, and
   * updates title, position and total. It starts progressUpdater while playing. Otherwise it shows
   * the stopped look with "0:00" times and the no_track title.
   */
  private void updateSeekBarAndTimes() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean enabled = false;
      if (audioService != null && isPlayingPlaylist()) {
        enabled = true;
        seekBar.setEnabled(enabled);
        if (audioService.hasTrack()) {
          // Connected, set the max from the service
          seekBar.setMax(audioService.getDuration());
          // The service title is taken only when the title view must be found again, nothing was
          // set, or the no_track text is showing, so an error or stream title is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getTrackTitle());
          int seconds = audioService.getPosition();
          if (seconds != -1) {
            seekBar.setProgress(seconds);
            setCurrentTimeText(TimeFormatter.format(seconds));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          seconds = audioService.getDuration();
          if (seconds != -1) {
            setTotalTimeText(TimeFormatter.format(seconds));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000l);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while the service plays this list; the label
            // follows the thumb either way.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingPlaylist()) {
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
        });
        // With the service on this list, the play and pause buttons follow its playing state.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // If the audio is not playing, show the stopped state
        seekBar.setEnabled(enabled);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView listView = trackList;
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The label is looked up once and kept; unlike titleView and seekBar it is not cleared in
   * onStop.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Applies the mode to this list and to the service's list, redraws the rows and icon, stores the
   * choice, then toasts. When hasSameTracks reports a match, the service list keeps its order;
   * otherwise it gets its own shuffle.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    Playlist servicePlaylist = (audioService != null) ?
        audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Empty or null messages are skipped. The shared Toast gets the new text and is shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Shuffle on keeps the current drawable with the default tint. Off, or any other mode, sets the
   * shuffle drawable with the muted active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pause is shown only when playback is on and the service holds this list; in every other case
   * Play is shown. Example: the service plays another screen's list, so Play stays visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playingPlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playingPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playingPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable. Both end
   * with the default tint from the final setColorFilter, while OFF ends with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    int iconColor;
    if (repeatIcon != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iconColor = defaultIconColor;
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils
              .resolveColor(Audio551288.this, R.attr.colorPrimary));
          iconColor = defaultIconColor;
          break;
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconColor = activeIconColor;
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconColor = activeIconColor;
          break;
      }
      repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on this list, redraws the icon, and stores the choice in the
   * settings file so getRepeatMode returns it later.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * Request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_SYSTEM_SETTINGS = 50;

  /**
   * Keys in the activity's own preferences, written by saveListScroll.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYBACK_STATE = "playerState";
  private static final String CURRENT_TRACK_INDEX = "currentTrack";
  /**
   * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
   */
  private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String BUNDLE_STATUS_TEXT = "StatusText";
  private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  static final int D_TRACK_INFO = 2;
  static final int D_PROGRESS = 3;

  /**
   * Keys in the settings preferences file that hold the shuffle and repeat mode names.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Launch intent extra naming the track to start once the service is ready.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
}
