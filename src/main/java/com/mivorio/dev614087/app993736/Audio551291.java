/*
 * Shows a list of audio tracks and plays them through a bound AudioService, keeping a control bar
 * (seek bar, times, title, play/pause, previous/next, shuffle and repeat indicators) in step with
 * the service's local broadcasts. The list is either built from resource arrays in onCreate or,
 * when expandable, loaded, expanded and saved by Audio551291_PlaylistManager. The list passes to
 * and from that service through its static current-playlist slot, and results come back as
 * broadcasts. Binding and all three receivers are set up in onStart and released in onStop.
 * Per-track context actions cover track info dialogs, ringtone, notification and alarm sounds
 * behind permission steps, sharing and cache downloads, while shuffle and repeat modes persist in
 * shared preferences.
 */
package com.mivorio.dev614087.app993736;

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
 * Receives clicks from the control bar and row clicks and context-menu requests from
 * PlaylistAdapter. The activity keeps its own Playlist in the playlist field. When the service
 * turns out to be playing the same list, that field is swapped for the service's own object, so
 * the index and state changes made by either side are seen by both.
 */
public class Audio551291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Shared helper used only by isParentReachable, to ask whether the activity runs under the
     * "material" theme.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new ActivityHelper();

    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefaultColor. The share
     * actions use it through AppColors.getName as the fallback text when there is nothing else to
     * share.
     */
    int themeColor = -1;
    private static boolean enabled = true;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Together with pendingTrackIndex, this holds one ringtone request across the permission
     * dialog, the system permission prompt and the write-settings screen. -1 means no request is
     * pending. The value is the context-menu type (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart with the value from PodcastPreferences, so this initial value is only
     * seen before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way, and onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheServiceConnection. audioCacheService is the reference that is actually checked
     * before each cache call.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Both colours share one starting value until applyToolbarColors, called at the end of
     * onCreate and again from onToolbarSwatchReady, replaces them. activeColor tints the main
     * controls and "on" mode indicators; inactiveColor tints "off" indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each flag gates both adding the matching context-menu entry in onCreateContextMenu and
     * carrying it out in onContextItemSelected. All of them start true and are not changed here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheController cacheTaskHandle;
    /**
     * Cancelled and dropped in onStop, so a running sync does not redraw the list after the
     * activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean statusVisible = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created along with the activity, so runnables posted to it from the metadata tasks'
     * callbacks run on that same thread and can safely touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides currentTimeView according to statusVisible, then flips the flag,
     * which makes the time blink. It is started when the service reports Paused for this list and
     * stopped by stopStatusBlink, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Audio551291.this.currentTimeView != null) {
                Audio551291.this.currentTimeView.setVisibility(Audio551291.this.statusVisible ? View.VISIBLE : View.INVISIBLE);
                Audio551291.this.statusVisible = !Audio551291.this.statusVisible;
            }

        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once per id,
     * and onPrepareDialog refreshes its contents every time it is shown.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private SeekBar seekBar;
    /**
     * Context-menu group ids. The group selects the action and the item id carries the track
     * index, so onContextItemSelected can recover both from one MenuItem. The groups 11, 12, 13
     * and 19 handled there are written as literals.
     */
    private static final int RINGTONE_MENU_ID_BASE = 1;
    private static final int NOTIFICATION_MENU_ID_BASE = 2;
    private static final int ALARM_MENU_ID_BASE = 3;
    private static final int SHARE_MENU_ID_BASE = 4;
    private static final int TRACK_INFO_MENU_ID_BASE = 6;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_ENQUEUE = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_CLEAR_CACHE = 18;
    /**
     * Asks for track 0 to start as soon as both the list and the service are available. Whichever
     * of refreshPlaylistView or onServiceConnected finds both first consumes it.
     */
    private boolean startPlaybackPending;
    /**
     * True when the track list goes through Audio551291_PlaylistManager instead of being built
     * directly. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh action should show progress but the menu item did not exist yet.
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so only expandable lists offer a
     * manual refresh.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is saved in the bundle so the
     * dialog's contents are filled again after recreation, and cleared when the user closes the
     * dialog.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;

    /**
     * Builds share text as "title (artist, album, year) url" and wraps it in the listening_to
     * string. For example, title "Song", no artist, album "LP", year "1999" and a URL u give "Song
     * (LP, 1999) u". A null item yields listening_to formatted with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String shareText = "";
        if(item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if(title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                shareText = shareText + title;
                // The parentheses appear only when at least one of the three parts is non-empty.
                // The parts keep the fixed order artist, album, year and are joined with ", ", so
                // a lone year gives "Song (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    shareText = shareText + " (";
                    if(hasArtist) {
                        shareText = shareText + artist;
                        if(hasAlbum) {
                            shareText = shareText + ", " + album;
                        }

                        if(hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        shareText = shareText + album;
                        if(hasYear) {
                            shareText = shareText + ", " + year;
                        }
                    } else if(hasYear) {
                        shareText = shareText + year;
                    }

                    shareText = shareText + ")";
                }

                // The URL is added only if hasUrl allows it, separated from any text before it by
                // a single space.
                if(item.hasUrl()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + item.url;
                }
            } else {
                // Without a title, the text is the bare URL, or nothing at all when the URL is
                // null or empty.
                String url = item.url;
                if(url != null && url.length() > 0) {
                    shareText = shareText + item.url;
                }
            }
        }

        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before calling
     * setRingtone. The type (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. When the permission is already held,
     * the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation first, a dialog is shown. Only its positive
            // button goes on to the system prompt; cancelling or the negative button clears the
            // pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any way out other than the positive button drops the request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio551291.this.pendingRingtoneType = -1;
                                Audio551291.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request code from the field instead of the local type;
                                // both hold the same value, since the field was set at the start
                                // of the method.
                                ActivityCompat.requestPermissions(Audio551291.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio551291.this.pendingRingtoneType);
                                break;
                            default:
                                Audio551291.this.pendingRingtoneType = -1;
                                Audio551291.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio551291.this.pendingRingtoneType = -1;
                        Audio551291.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No explanation is needed, so the system prompt is shown directly. The answer
                // arrives in onRequestPermissionsResult with the type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the menu type to RingtoneManager's constants: 1 gives TYPE_RINGTONE, 2 gives
            // TYPE_NOTIFICATION and 3 gives TYPE_ALARM. Any other type sets nothing.
            switch(type) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path so a later onActivityResult with code 50 does not
            // repeat this request.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the theme helper reports the "material"
        // theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio551291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting a file no older
     * than maxAgeMilliSecs. The outcome arrives as a PLAYLIST_LOADED broadcast, which installs the
     * list, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.action.LOAD", null, this, Audio551291_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551291_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(serviceIntent);
    }

    /**
     * Here type is a RingtoneManager constant (1 ringtone, 2 notification, 4 alarm), as
     * getRingtoneTypeName expects. The checks run in order: external storage mounted, a list
     * present, a valid index, not a live stream, and a phone for ringtones. Each failure shows a
     * toast; otherwise SetRingtoneService receives the item, the list folder and the type, and
     * reports back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int position, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An invalid index is turned into a null item, so it takes the same error toast as
                // a missing item instead of reaching getItem.
                AudioItem item = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
                if(item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if(item.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if(!this.hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Also records the text in statusText, which is saved in the bundle and compared with the
     * no_track string elsewhere. The view is looked up once and cached; onStop and playTrack clear
     * the cache so a fresh lookup happens.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Looks the view up only while it is not cached. The cached view is also the one
     * stopStatusBlink and the blink timer act on.
     */
    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Same lazy lookup as the other labels; nothing happens if the layout has no total-time view.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Used when the service reports Stopped: moves the seek bar to 0 and shows "0:00" without
     * touching the total time or the seek bar's maximum.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the file at the
     * path that the cache service maps the name to must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Gives a newly loaded or expanded list to the service while keeping its place. If the service
     * list differs from the new one but counts as the same list, the current index is carried
     * over: the service's index if it still points at the service's current item, else that item
     * is searched in the new list by item and then by URL. The playback state is then copied. When
     * the lists do not count as the same list, the method returns early and the service keeps its
     * own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // At the two call sites this.playlist has already been set to newPlaylist, so this
                // compares the service's list with the new one.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service list's index 3 no longer holds the item being
                    // played, the item is searched for and may be found at index 5 of the new
                    // list. If neither search finds it, the index stays -1 and is not applied.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service holds no list yet, in which case the new list is
            // handed over with no index or state to carry.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Marks the position as current on the local list, hands that list to the service and starts
     * the service's play action with TRACK_INDEX set. The adapter's item is fetched only as a
     * check: a null adapter, a position with no item, or no service means nothing is started,
     * although the local index has already moved.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(position):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // setShouldPlay(false) comes before the explicit play intent, which carries the track
            // index.
            this.audioService.setShouldPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and write
            // the service's current title into it.
            this.trackTitleView = null;
            // When no connection exists yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI once the service arrives.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Named preferences that hold the shuffle and repeat modes, separate from getPreferences,
     * which keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Puts an empty, named list carrying the current modes into the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save it as JSON. The refresh
     * action shows progress until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
     * collapses it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio551291_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551291/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // Uses the same id as the list built from resources in onCreate, so both ways of obtaining
        // the list give it the same id.
        builder.id = this.getClass().getName();
        Audio551291_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551291_track_files);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551291_track_titles);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551291_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551291_track_types);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551291_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.expandRefreshAction();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current list, then restores
     * the scroll position. If a track was requested, it plays it only when the service is stopped,
     * or paused on a different list, so playback already running is not interrupted. The request
     * is consumed either way, so it is acted on only once.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio551291);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    Playlist playlist = this.audioService.getPlaylist();
                    boolean sameList = this.playlist.isSameAs(playlist);
                    // && binds tighter than ||, so this reads "stopped, or (paused and on another
                    // list)". A playing service is left alone.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.startPlaybackPending = false;
                } else if(this.startPlaybackPending) {
                    Playlist playlist = this.audioService.getPlaylist();
                    boolean sameList = this.playlist.isSameAs(playlist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }

                    this.startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the position saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * player state and current track are saved only while a list exists. commit writes
     * synchronously, so the value is on disk before expandPlaylist replaces the list.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * with back or outside the dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so quick successive messages such as repeated mode taps replace its text
     * instead of queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Finds the seek bar again on every call. Without a service, or when the service plays another
     * list, the controls are reset to a disabled "no track" state and the rows are redrawn.
     * Otherwise the maximum, position, times and title are taken from the service, the
     * once-per-second updater is scheduled while playing, and a user-drag listener is attached.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached or the text is unset
                    // or the no_track placeholder, so text already set by a now-playing broadcast
                    // is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    String currentTime = "0:00";
                    // A position of -1 is treated as unknown: progress goes to 0 and the label
                    // stays "0:00".
                    int duration = this.audioService.getPosition();
                    if(duration != -1) {
                        this.seekBar.setProgress(duration);
                        currentTime = TimeFormatter.format(duration);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    duration = this.audioService.getDuration();
                    if(duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    this.setTotalTime(totalTime);
                    if(this.audioService.isPlaying()) {
                        // progressUpdater re-posts itself every second only while the service is
                        // playing, so the chain ends by itself once playback stops or pauses.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only changes made by the user act: the service seeks only if it plays this list,
                // while the time label follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean byUser) {
                        if(byUser && Audio551291.this.audioService != null) {
                            if(Audio551291.this.isServicePlayingPlaylist()) {
                                Audio551291.this.audioService.seekTo(progress);
                            }

                            Audio551291.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                // Run after the listener is attached, so the play/pause pair matches the service's
                // current state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Stops the blink and forces the time label visible, so it cannot be left hidden. It does
     * nothing while the label has not been looked up yet.
     */
    private void stopStatusBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A color of -1 means "derive it": the active colour becomes the toolbar theme's primary text
     * colour when that theme attribute resolves. The inactive colour is the theme's secondary text
     * colour derived from the active one, and equals the active colour when the theme is missing.
     * Transport controls and text take the active colour, the shuffle and repeat indicators the
     * inactive one, until updateShuffleIndicator and updateRepeatIndicator set them by mode.
     */
    private void applyToolbarColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        // Starts equal to the active colour, so the indicators stay readable when no toolbar theme
        // resolves.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarTheme), this.activeColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentText = (TextView)this.findViewById(R.id.time_current);
        if(currentText != null) {
            currentText.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)this.findViewById(R.id.time_total);
        if(totalText != null) {
            totalText.setTextColor(this.activeColor);
        }

    }

    /**
     * The pause button shows only when playing is true and the service plays this list; otherwise
     * the play button shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pause = playing && this.isServicePlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(pause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * If the menu is not built yet, progressPending is set so onCreateOptionsMenu expands the
     * action once the item exists.
     */
    private void expandRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not start the
     * progress again.
     */
    private void collapseRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches on the view id. Play hands the local list to the service and plays its current
     * index, or index 0 without a list. Previous and next go to the service when it plays this
     * list; otherwise they only move the local current index and redraw the rows. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play, pause and stop all need a connected service; before onServiceConnected
                // these clicks do nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // With no service playing this list, the change is only to the highlighted
                    // track, which a later play click then starts.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                switch(this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores saved state, reads
     * the auto-play extra and then obtains the playlist. The tail sets the volume stream, the ad
     * banner, the display rotation and the toolbar-derived colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio551291_activity_title);
        ViewStub playerControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            playerControls.setInflatedId(View.NO_ID);
            View v = playerControls.inflate();
            if(v == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // layoutManager is kept in a field because saveListState and restoreListScroll read and
        // move its position.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;
        // Reads the keys written by onSaveInstanceState. A saved trackInfoItem means a metadata
        // fetch was still running when the activity went away, and gettingTrackInfo records that
        // for the load below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastBadUrl is stored under the key "LastBad7Html", the same key onSaveInstanceState
            // writes.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 means no track was requested. refreshPlaylistView or onServiceConnected plays it,
            // whichever first finds both the list and the service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        // There are three paths. With the manager idle and the list expandable, the saved JSON is
        // loaded. With the manager idle and the list not expandable, it is built here from the
        // resource arrays and shown. With the manager busy, the activity waits for its broadcast:
        // flags are recomputed only on a fresh start, since restored state already carries them,
        // and progress is shown if it is expanding.
        if(!Audio551291_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551291_track_types, R.array.Audio551291_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While the track info dialog is shown or a fetch was
                // pending, 0 is passed instead.
                long maxAgeMillis = !this.showingTrackInfo && !gettingTrackInfo?86400000L:0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio551291/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio551291_track_files, R.array.Audio551291_track_titles, R.array.Audio551291_track_descriptions, R.array.Audio551291_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551291_track_types, R.array.Audio551291_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio551291_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // The colours come from the theme here; onToolbarSwatchReady may later replace them with
        // the swatch's foreground colour.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is placed again once delayed ad loading finishes.
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the submenu entries that match the current
        // shuffle and repeat modes, so outside changes such as the indicator buttons show up
        // there.
        MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
        if(playlistModeMenu != null) {
            SubMenu playlistModeItem = playlistModeMenu.getSubMenu();
            if(playlistModeItem != null) {
                MenuItem playlistModeChoice = playlistModeItem.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(playlistModeChoice != null) {
                    playlistModeChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatModeChoice = this.getRepeatMode();
                // OFF is the default entry, used for OFF and any other value.
                int repeatId = R.id.repeat_mode_off;
                switch(repeatModeChoice) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's track: its title, unless it is the no_track
                // placeholder, followed by the item's URL. Without a service track, the local
                // list's current item is used through getNowPlayingText. If both give nothing, the
                // fallback names the theme colour.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppColors.getName(this, this.themeColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The saved preference wins. Because it is read with SEQUENTIAL as its default, a value comes
     * back whenever getPrefs returns preferences, and the fallbacks (local list, then service,
     * then SEQUENTIAL) apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: the saved value or OFF from the preferences, then the local
     * list, the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Reads the key that setShuffleMode writes; a missing key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling on SHUFFLE. The
     * service's list is only reshuffled when it holds other tracks than the local one, or when
     * there is no local list. The mode is then stored under "PLAYLIST_MODE", so getShuffleMode returns
     * it from now on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The service's list is a separate object unless onServiceConnected made the two fields
        // share one, so it is updated on its own.
        Playlist playlist1 = this.audioService != null?this.audioService.getPlaylist():null;
        if(playlist1 != null) {
            playlist1.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(this.playlist != null) {
                    if(!playlist1.hasSameTracks(this.playlist)) {
                        playlist1.shuffle();
                    }
                } else {
                    playlist1.shuffle();
                }
            }
        }

        // Runs even when neither list exists, so the indicator and the stored preference still
        // change.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * SHUFFLE keeps the current icon and takes the active colour. SEQUENTIAL and any other value
     * reset the shuffle icon and take the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int bg;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    bg = this.inactiveColor;
                    break;
                case SHUFFLE:
                    bg = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    bg = this.inactiveColor;
                    break;
            }

            shuffleButton.setColorFilter(bg, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the mode on the service and on the local list, updates the indicator, stores it under
     * "REPEAT_MODE" for getRepeatMode and shows the optional toast. A null or empty message shows
     * nothing, which the menu items use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF, ALL_TRACKS and any other value show the plain
     * repeat icon. ONE_TRACK and ALL_TRACKS use the active colour, everything else the inactive
     * one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            int bg;
            switch(mode) {
                case OFF:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bg = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    bg = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(colorPrimary);
                    bg = this.activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bg = this.inactiveColor;
                    break;
            }

            // Applied with SRC_IN, so the whole icon takes the chosen colour.
            repeatImage.setColorFilter(bg, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * TRACK_INFO_DIALOG_ID shows trackInfoView. Closing it by button or by cancel clears
     * showingTrackInfo, so it is not shown again after recreation. GET_TRACK_INFO_DIALOG_ID is the
     * indeterminate progress dialog shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio551291.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio551291.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio551291.this.trackInfoTask != null) {
                            // Cancelling the progress dialog aborts the running fetch, forgets the
                            // requested item so it is not saved for a refetch, and removes the
                            // dialog so the next request builds a fresh one. Nothing happens when
                            // no task is running.
                            Audio551291.this.trackInfoTask.cancel(true);
                            Audio551291.this.trackInfoTask = null;
                            Audio551291.this.trackInfoItem = null;
                            Audio551291.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {
                // Contents are filled only after showTrackInfo sets showingTrackInfo and the
                // dialog view has been inflated.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty or missing title is replaced with the track_has_no_title
                        // string.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if(descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if(descText != null) {
                            descText.setText(this.trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll happens after the text is laid out. The
                                // offset is 0 for fresh info, or the value saved in the bundle
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio551291.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if(descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if(descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                // trackInfoItem is set by the context menu or restored from the bundle; null means
                // there is nothing to fetch. Live streams skip the tag fetch when their URL equals
                // lastBadUrl, and show the dialog without metadata.
                AudioItem trackInfoItem = this.trackInfoItem;
                if(trackInfoItem == null) {
                    if(this.handler != null) {
                        // Without an item there is nothing to fetch, so the error runnable is
                        // posted instead.
                        this.handler.post(new Audio551291$TrackInfoErrorRunnable(this));
                    }

                } else if(trackInfoItem.type.isLive()) {
                    // Only a URL different from lastBadUrl is queried with AudioTagTask, and its
                    // listener receives the item.
                    if(this.isNewUrl(trackInfoItem.url)) {
                        this.trackInfoItem = trackInfoItem;
                        Audio551291$AudioTagListener attempt1Listener = new Audio551291$AudioTagListener(this, trackInfoItem);
                        AudioTagTask audioTagTask = new AudioTagTask(attempt1Listener);
                        this.trackInfoTask = audioTagTask;
                        audioTagTask.execute(new String[]{trackInfoItem.url});
                    } else {
                        this.showTrackInfo(trackInfoItem, ItemResult.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    Audio551291$TrackInfoLoadedCallback attempt2Listener = new Audio551291$TrackInfoLoadedCallback(this, trackInfoItem);
                    // Assets are read through an AssetFileDescriptor opened from the APK's assets;
                    // other items are fetched over HTTP from their URL.
                    if(trackInfoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(attempt2Listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = trackInfoItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
                            // folder, or no playlist yet, gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio551291$TrackInfoFallbackRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(attempt2Listener);
                        this.trackInfoTask = httpTask;
                        httpTask.execute(new String[]{trackInfoItem.url});
                    }
                }
                break;
            }
        }

    }

    /**
     * False without a service or a local list; otherwise Playlist.isSameAs decides. Most UI
     * updates and seek, skip and rewind commands are gated on this check.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playingPlaylist = false;
        if(this.audioService != null && this.playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            playingPlaylist = this.playlist.isSameAs(serviceList);
        }

        return playingPlaylist;
    }

    /**
     * Reloads the player type, binds to AudioService with the START action unless already bound or
     * binding, and registers the three local receivers. Each receiver is created only while its
     * field is null, matching onStop, which nulls the fields. The UI refresh runs before the
     * connection arrives, so it may first show the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The value read here is stored only; the intents below still send PLAYER_TYPE 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the activity leaves the foreground, so
        // restoreListScroll can return to it.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving. It then cancels the cache
        // sync, unbinds, unregisters the receivers and drops the cached views so the next start
        // looks them up again. Collapsing the refresh action also clears any pending progress.
        super.onStop();
        if(this.playlistExpandable && !Audio551291_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Checking serviceBinding as well releases a bind whose connection has not arrived yet,
        // and both flags reset so onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }

    /**
     * For expandable lists, the manager's saved status decides what happens: EXPANDED expands
     * again, SAVED reloads the file with a 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio551291_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                this.loadPlaylist(maxAgeMillis);
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background.
        if(toolbarBgColor != -1) {
            this.toolbarColor = toolbarBgColor;
            LinearLayout playerControlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if(playerControlsContainer != null) {
                playerControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(toolbarFgColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the
        // live scroll view only while it is shown; otherwise the key is left out and onCreate
        // reads 0.
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running; onCreate uses its presence to detect an
        // unfinished fetch.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only calls super; the activity reads its own saved fields in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when a metadata fetch ends, with ItemResult.empty() when there is no metadata. The
     * request fields are cleared at once, so saved state stops asking for a refetch. The dialog
     * work is posted to the handler created with the activity. With metadata, the title gains the
     * stream title after a blank line when one exists. The stream section then lists status,
     * current and total listeners, peak, maximum and bitrate, one per line. Artist, album and year
     * are cleared, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio551291.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String title;
                    String description;
                    // The metadata fields are read only when a real result came back.
                    // ItemResult.empty() and null both take the plain path, which shows the item's
                    // own title with no stream section.
                    if(result != null && result != ItemResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        boolean hasShoutcast = result.getStreamTitle().length() > 0;
                        title = hasShoutcast?item.title + nl + nl + result.getStreamTitle():item.title;
                        description = Audio551291.this.getString(result.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + nl + Audio551291.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + Audio551291.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + Audio551291.this.getString(R.string.metadata_max_listeners, result.maxListeners) + nl + Audio551291.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        description = "";
                    }

                    // These fields are what onPrepareDialog reads, so they are set before
                    // showDialog triggers it.
                    Audio551291.this.trackInfoTitle = title;
                    Audio551291.this.trackInfoShoutcast = description;
                    Audio551291.this.trackInfoArtist = "";
                    Audio551291.this.trackInfoAlbum = "";
                    Audio551291.this.trackInfoYear = "";
                    Audio551291.this.trackInfoDescription = item.description;
                    Audio551291.this.trackInfoScrollY = 0;
                    Audio551291.this.showingTrackInfo = true;
                    Audio551291.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio551291.this.isNewUrl(item.url);
                }
            });
        }

    }

    /**
     * False for a null URL or one equal to lastBadUrl, in which case onPrepareDialog skips the tag
     * fetch and shows the dialog without stream metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not touch a destroyed activity, then drops
        // the service reference and stops the blink.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        this.stopStatusBlink();
        super.onDestroy();
    }

    /**
     * Puts the current list into the manager's static slot before starting the SAVE action; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.action.SAVE", null, this, Audio551291_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551291_playlist.json");
        Audio551291_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change and cleared again in
        // onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * From API 23 (M) on, changing system settings needs the special write-settings grant; on
     * earlier versions it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the request and asks first. The positive button opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there. Any
     * other way out clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio551291.this.pendingRingtoneType = -1;
                        Audio551291.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app993736"));
                        Audio551291.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio551291.this.pendingRingtoneType = -1;
                        Audio551291.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio551291.this.pendingRingtoneType = -1;
                Audio551291.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, okListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the write-settings screen. If the grant now holds and a request is
        // pending, the flow continues into setRingtoneWithPermission, which may still ask for
        // storage access; otherwise the request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateContextMenu and the group id selects the
        // action. Ids of -1 and unknown groups go to the superclass.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        if(groupId == TRACK_INFO_MENU_ID_BASE) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if(audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        Intent intent;
        AudioItem audioItem;
        switch(groupId) {
            case RINGTONE_MENU_ID_BASE:
                // Ringtone, notification and alarm need the write-settings grant first, then
                // storage access inside setRingtoneWithPermission.
                if(this.ringtoneAllowed) {
                    if(!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(1, index);
                    } else {
                        this.setRingtoneWithPermission(1, index);
                    }
                }
                break;
            case NOTIFICATION_MENU_ID_BASE:
                if(this.notificationAllowed) {
                    if(!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(2, index);
                    } else {
                        this.setRingtoneWithPermission(2, index);
                    }
                }
                break;
            case ALARM_MENU_ID_BASE:
                if(this.alarmAllowed) {
                    if(!this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(3, index);
                    } else {
                        this.setRingtoneWithPermission(3, index);
                    }
                }
                break;
            // Shares the long-pressed item's text, using the theme-colour fallback when that text
            // is empty. A missing list or item gives an error toast and no share.
            case SHARE_MENU_ID_BASE:
                if(this.shareAllowed) {
                    String message;
                    intent = null;
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            message = this.getNowPlayingText(audioItem);
                            if(message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppColors.getName(this, this.themeColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download, then play: builds a PendingIntent for AudioService's PLAY action with the
            // index, list id, manager prefix and optional title. It also nests a PendingIntent
            // that reloads the playlist JSON, so the service can rebuild the list when the
            // download finishes. That play intent is given to the cache download as its auto-play
            // callback.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Two separate IdGenerator values are used as request codes, keeping the
                        // load and play PendingIntents from matching each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX", Audio551291_PlaylistManager.getPackagePrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio551291_PlaylistManager.createLoadIntent(this, "Audio551291_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // Uses the bound cache service when available, otherwise starts
                            // AudioCacheService with the DOWNLOAD action and the auto-play extras.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same eligibility check as above (cacheable, not live) but with
            // AUTOPLAY false and no play intent.
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; without one the item is left as
            // it is.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Play and enqueue both go through playTrack.
            case MENU_ID_PLAY:
            case MENU_ID_ENQUEUE:
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case MENU_ID_PAUSE:
                // Pause and stop act only when the service plays this list and the index is
                // playable. The command goes to the service as a whole; the index is only checked,
                // not sent.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setShouldPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case MENU_ID_STOP:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setShouldPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Resets the item's cached size to 0. When the service plays this list and the index
            // is playable, it also rewinds playback to 0, even without a cache service. The rows
            // redraw only when something changed.
            case MENU_ID_CLEAR_CACHE:
                if(this.audioService != null && this.playlist != null) {
                    boolean cleared = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setShouldPlay(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.uriAt(index), 0);
                        }
                        cleared = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.uriAt(index), 0);
                        cleared = true;
                    }

                    if(cleared) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file through the bound cache service, or through a DELETE
            // intent to AudioCacheService when none is bound.
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean found = true;
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            found = false;
        }

        return found;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount, for instance, returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expects RingtoneManager constants: 1 ringtone, 2 notification, 4 alarm. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Started by refreshPlaybackUi through seekBar.postDelayed. Each run copies the service
     * position into the seek bar and the time label, and re-posts itself one second later only
     * while the service is still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Audio551291.this.audioService != null && Audio551291.this.seekBar != null) {
                int position = Audio551291.this.audioService.getPosition();
                if(position != -1) {
                    Audio551291.this.seekBar.setProgress(position);
                    Audio551291.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio551291.this.seekBar.setProgress(position);
                    Audio551291.this.setCurrentTime("0:00");
                }

                if(Audio551291.this.audioService.isPlaying()) {
                    Audio551291.this.seekBar.postDelayed(Audio551291.this.progressUpdater, 1000L);
                }

            }
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is obtained from the reference the binder holds.
            Audio551291.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio551291.this.serviceBound = true;
            Audio551291.this.refreshPlaybackUi();
            // Resumes the paused blink when the service is paused on this very list.
            if(Audio551291.this.audioService != null && Audio551291.this.isServicePlayingPlaylist() && Audio551291.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio551291.this.blinkTimer != null) {
                Audio551291.this.blinkTimer.start();
            }

            // If the service already holds this same list, the activity adopts the service's
            // object so both share index and state, and the adapter is pointed at it. If the
            // service holds no list or an empty one, it receives the local list. A different
            // non-empty service list is left alone.
            if(Audio551291.this.playlist != null && Audio551291.this.audioService != null) {
                Playlist serviceList = Audio551291.this.audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(Audio551291.this.playlist.isSameAs(serviceList)) {
                        Audio551291.this.playlist = serviceList;
                        Audio551291.this.audioService.startIndex = 0;
                        Audio551291.this.audioService.setShouldPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio551291.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio551291.this.audioService.setPlaylist(Audio551291.this.playlist);
                    Audio551291.this.audioService.startIndex = 0;
                    Audio551291.this.audioService.setShouldPlay(false);
                }

                // A track requested in the intent takes precedence over a pending start of track
                // 0, and both are cleared once handled.
                if(Audio551291.this.autoPlayTrack >= 0) {
                    Audio551291.this.playTrack(Audio551291.this.autoPlayTrack);
                    Audio551291.this.autoPlayTrack = -1;
                    Audio551291.this.startPlaybackPending = false;
                } else if(Audio551291.this.startPlaybackPending) {
                    Audio551291.this.playTrack(0);
                    Audio551291.this.startPlaybackPending = false;
                }
            }

            // Indicators are updated even when no list exists yet, from the saved or default
            // modes.
            Audio551291.this.updateShuffleIndicator(Audio551291.this.getShuffleMode());
            Audio551291.this.updateRepeatIndicator(Audio551291.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            Audio551291.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // After connecting, the service is pointed at "audio_cache.dat" and
            // "Audio551291_cache.dat" is preloaded.
            Audio551291.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio551291.this.cacheServiceBound = true;
            Audio551291.this.audioCacheService.selectFile("audio_cache.dat");
            Audio551291.this.audioCacheService.preloadFile("Audio551291_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio551291.this.cacheServiceBound = false;
            // Clearing the flag and the task handle on disconnect leaves audioCacheService as it
            // was.
            Audio551291.this.cacheTaskHandle = null;
        }
    };
    /**
     * Scroll offset of the info dialog's description, saved in the bundle and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by showTrackInfo, saved in the bundle and shown by
     * onPrepareDialog; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info was requested; non-null from the context-menu choice until the fetch
     * ends or fails.
     */
    AudioItem trackInfoItem;
    /**
     * volatile, so a value written on another thread is seen by isNewUrl on the UI
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is available.
     */
    private int displayRotation = -1;
    /**
     * Index of a track to play once the list and the service are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text set as the track title; saved in the bundle and compared with no_track to decide
     * whether a title may be replaced.
     */
    private String statusText;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap starts that track through playTrack.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ID_BASE, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(RINGTONE_MENU_ID_BASE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(NOTIFICATION_MENU_ID_BASE, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(ALARM_MENU_ID_BASE, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(SHARE_MENU_ID_BASE, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Runs in the background, walking every list item that the cache service has loaded and
     * bringing its cached flag and state in line with the files on disk and the network rules. It
     * returns true when anything changed, so onPostExecute redraws the rows. With a service, it
     * also starts queued downloads and tracks the current item's playing state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551291 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retVal = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isCacheAllowed();
                boolean networkOnline = NetworkState.isDownloadAllowed();
                int count;
                if(this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands for "no
                    // current item", so no row counts as current.
                    AudioItem currentItem = isServicePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    count = this.activity.playlist.size();

                    for(int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem audioItem = this.activity.playlist.getItem(position);
                        if(audioItem != null) {
                            String key = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if(cacheItem.cached) {
                                    // A row flagged as cached loses the flag when caching is not
                                    // allowed or its file is gone.
                                    if(!(wifiConnected && this.activity.cachedFileExists(cacheItem.key))) {
                                        this.activity.audioCacheService.setItemFlag(key, false);
                                        retVal = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(wifiConnected && this.activity.cachedFileExists(cacheItem.key)) {
                                        this.activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    retVal = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while downloads are allowed
                                // and the item is cacheable and not live.
                                if(networkOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused. A stopped service leaves the row untouched
                            // through continue.
                            if(isServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState nextState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    nextState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(key, nextState);
                                retVal = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run, so playing states stay
                    // as they are.
                    count = this.activity.playlist.size();

                    for(int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem audioItem = this.activity.playlist.getItem(position);
                        if(audioItem != null) {
                            String key = audioItem.url;
                            if(this.activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if(cacheItem.cached) {
                                    if(wifiConnected && this.activity.cachedFileExists(cacheItem.key)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(wifiConnected && this.activity.cachedFileExists(cacheItem.key)) {
                                        this.activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                retVal = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return Boolean.valueOf(retVal);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // A cancelled task, for example after onStop, does not redraw the rows.
            if(!this.isCancelled()) {
                if(result.booleanValue() && this.activity.recyclerView != null) {
                    RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's list, so another list's
     * playback never alters these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio551291.this.isServicePlayingPlaylist()) {
                if("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: shows the service's title and the pause button, stops any
                        // blink and resets the position to 0.
                        case Preparing:
                            if(Audio551291.this.audioService != null) {
                                Audio551291.this.setTrackTitle(Audio551291.this.audioService.getCurrentTitle());
                            }

                            Audio551291.this.updatePlayPauseButtons(true);
                            Audio551291.this.stopStatusBlink();
                            if(Audio551291.this.seekBar != null) {
                                Audio551291.this.seekBar.setProgress(0);
                            }

                            Audio551291.this.setCurrentTime("0:00");
                            break;
                        // Stopped: resets progress and the buttons, and clears the title to an
                        // empty string unless it is already the no_track placeholder.
                        case Stopped:
                            Audio551291.this.resetProgress();
                            Audio551291.this.updatePlayPauseButtons(false);
                            Audio551291.this.stopStatusBlink();
                            if(Audio551291.this.statusText != null && !Audio551291.this.statusText.equals(Audio551291.this.getString(R.string.no_track))) {
                                Audio551291.this.setTrackTitle("");
                            }
                            break;
                        // Playing: reloads everything from the service, which also restarts the
                        // once-per-second updater.
                        case Playing:
                            Audio551291.this.refreshPlaybackUi();
                            Audio551291.this.updatePlayPauseButtons(true);
                            Audio551291.this.stopStatusBlink();
                            break;
                        // Paused: shows the play button and starts the time-label blink.
                        case Paused:
                            Audio551291.this.updatePlayPauseButtons(false);
                            if(Audio551291.this.blinkTimer != null) {
                                Audio551291.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so the current-row marker follows.
                    RecyclerView.Adapter adapter = Audio551291.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio551291.this.seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
                        Audio551291.this.seekBar.setProgress(position);
                        Audio551291.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track placeholder. Non-empty text is
                    // blanked while the service is stopped and a real title is showing, so a
                    // stopped player does not show stale now-playing text.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Audio551291.this.audioService != null && Audio551291.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio551291.this.statusText != null && !Audio551291.this.statusText.equals(Audio551291.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio551291.this.getString(R.string.no_track);
                    }

                    Audio551291.this.setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio551291.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * LOADED and EXPANDED both take the list from the manager's static slot, apply the current
     * modes, pass it to syncServicePlaylist, refresh the list and the indicators, and hand it to
     * the service if serviceFollows. LOADED also saves it and refreshes the playback controls;
     * EXPANDED collapses the refresh progress even when no list came back. NOT_LOADED falls back
     * to expansion, and an ERROR carrying ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = Audio551291.this.audioService;
                // Computed before the local list is replaced: true when the service has no list or
                // one that counts as the same as the old local list, false with no service at all.
                boolean serviceFollows = false;
                if(service != null) {
                    Playlist servicePlaylist = Audio551291.this.audioService.getPlaylist();
                    if(servicePlaylist != null && !servicePlaylist.isSameAs(Audio551291.this.playlist)) {
                        serviceFollows = false;
                    } else {
                        serviceFollows = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio551291.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio551291.this.getShuffleMode();
                Playlist playlist = Audio551291_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio551291.this.playlist = playlist;
                    Audio551291.this.playlist.repeatMode = repeatMode;
                    Audio551291.this.playlist.shuffleMode = shuffleMode;
                    Audio551291.this.syncServicePlaylist(Audio551291.this.playlist);
                    Audio551291.this.refreshPlaylistView();
                    Audio551291.this.updateShuffleIndicator(Audio551291.this.getShuffleMode());
                    Audio551291.this.updateRepeatIndicator(Audio551291.this.getRepeatMode());
                    // Saving right after a load writes the list back with the modes just applied.
                    Audio551291.this.savePlaylist();
                    if(serviceFollows) {
                        Audio551291.this.audioService.setPlaylist(Audio551291.this.playlist);
                        Audio551291.this.audioService.startIndex = 0;
                    }

                    Audio551291.this.refreshPlaybackUi();
                    // Resumes the blink if the service turns out to be paused on the newly
                    // installed list.
                    if(Audio551291.this.audioService != null && Audio551291.this.isServicePlayingPlaylist() && Audio551291.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio551291.this.blinkTimer != null) {
                        Audio551291.this.blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio551291.this.expandPlaylist();
            } else if("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService service = Audio551291.this.audioService;
                boolean serviceFollows = false;
                if(service != null) {
                    Playlist servicePlaylist = Audio551291.this.audioService.getPlaylist();
                    if(servicePlaylist != null && !servicePlaylist.isSameAs(Audio551291.this.playlist)) {
                        serviceFollows = false;
                    } else {
                        serviceFollows = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio551291.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio551291.this.getShuffleMode();
                Playlist playlist = Audio551291_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio551291.this.playlist = playlist;
                    Audio551291.this.playlist.repeatMode = repeatMode;
                    Audio551291.this.playlist.shuffleMode = shuffleMode;
                    Audio551291.this.syncServicePlaylist(Audio551291.this.playlist);
                    Audio551291.this.refreshPlaylistView();
                    Audio551291.this.updateShuffleIndicator(Audio551291.this.getShuffleMode());
                    Audio551291.this.updateRepeatIndicator(Audio551291.this.getRepeatMode());
                    if(serviceFollows) {
                        Audio551291.this.audioService.setPlaylist(Audio551291.this.playlist);
                        Audio551291.this.audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a list came back, so the refresh progress always ends on
                // this broadcast.
                Audio551291.this.collapseRefreshAction();
            } else if("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev614087.app993736.Audio551291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio551291.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
