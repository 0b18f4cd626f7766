/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. A control
 * bar with play/pause, previous/next, shuffle, repeat, a seek bar and time labels reflects the
 * service's state. The list is either built straight from string-array resources or, when the
 * tracks are expandable, obtained from a playlist manager service that loads, expands and saves a
 * JSON playlist file and answers by local broadcast. onStart binds the audio service and registers
 * three local receivers, and onStop undoes both, so service-driven UI updates only happen in
 * between. Row context actions set a track as a ringtone, notification or alarm sound after a
 * chain of write-settings and storage permission checks, share it, or fetch its metadata into a
 * two-step dialog. Shuffle and repeat modes are persisted in a named preference file and mirrored
 * onto both the activity's playlist and the service's.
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
 An activity that lists the tracks of a {@link Playlist} and controls their playback
 through the {@link AudioService}.
 */
public class Audio551289 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity has the theme named
     * "material".
     */
    private static MivorioActivity.ActivityHelper
            themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
     * onStop, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text written by setTrackTitle, recorded even when the title view is missing. It is
     * saved as "StatusText" and compared against the no_track string to decide whether the title
     * should be rewritten or blanked.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * An in-flight cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private Audio551289.CacheSyncTask cacheTask;

    // These are the indexes for the menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    /**
     * Context-menu items carry one of these values as their group id and the row position as their
     * item id. onContextItemSelected switches on the group and uses the id as the playlist index.
     */
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;

    // These are the indexes for the playback and download menu group items
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_ALT = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_DELETE = 19;

    // Main dialog and permission request codes
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed showDialog mechanism. The GETTING_TRACK_INFO_DIALOG progress dialog
     * starts the metadata fetch in its prepare step, and TRACK_INFO_DIALOG shows the result.
     */
    final static int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Permission request codes double as the pending action type. requestStorageThenSet passes its
     * type straight to requestPermissions, and onRequestPermissionsResult switches on the same
     * values to choose the RingtoneManager type. They reuse numbers from the dialog ids above, but
     * dialogs and permission results arrive through separate callbacks.
     */
    private final static int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private final static int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private final static int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen opened by requestSettingsThenSet. It is
     * distinct from the storage codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // Track information dialog
    private View trackInfoView;
    /**
     * State of the track info dialog. showTrackInfo fills it and onPrepareDialog reads it. Every
     * field is saved in onSaveInstanceState and restored in onCreate, so the dialog reappears with
     * the same text and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown
     * and read by that dialog's prepare step. It is saved as a parcelable, so a recreated activity
     * runs the fetch again. It is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask metadataTask;

    /**
     * URL checked by isNewUrl. A live item whose url equals this value skips the tag fetch and
     * gets an empty result. Because the field is volatile, a write made on one thread is visible
     * to other threads.
     */
    volatile String lastBadUrl;

    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     * onPrepareDialog fills the view only when it is set, and onSaveInstanceState records the
     * scroll offset only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track resources need the playlist manager. When true, the playlist is loaded
     * from or expanded into a JSON file and saved again in onStop. When false, onCreate builds it
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0 if the service is
     * stopped, or paused on another playlist; it is reset once used.
     */
    private boolean reloadPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a request for the refresh spinner made before the options menu exists.
     * onCreateOptionsMenu starts the spinner once refreshMenuItem has been found. The flag is
     * saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * The refresh menu action is kept only when this is set, which happens for expandable
     * playlists; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. onServiceConnected may swap in the service's own object when
     * both describe the same playlist, and the load or expand broadcasts replace it with the
     * manager's current playlist.
     */
    private Playlist playlist;

    private CacheController pendingLoad;

    /**
     * Cached view lookups. updatePlayPauseButtons shows play and pause one at a time. seekBar and
     * titleView are nulled in onStop (titleView also in playTrack) and looked up again when next
     * needed.
     */
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;
    private TextView titleView, currentTimeView, totalTimeView;

    // Certain menu items require the WRITE_EXTERNAL_STORAGE permission
    private int pendingType = -1, pendingIndex = -1;

    // These indicate the current playback engine
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar. activeTint colors the buttons, the times, the title and an
     * enabled shuffle or repeat indicator; inactiveTint colors a disabled indicator. Both start
     * out equal until applyToolbarTheme derives them from the toolbar theme or the accent.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * -1 means no accent has been chosen yet; onCreate replaces it with AppColors.getDefaultColor.
     * The share fallback passes it to AppColors.getName.
     */
    int accentColor = -1;

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect. serviceBinding is set
     * as soon as bindService is called, so onStart and playTrack do not bind again while a
     * connection is pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true,
            shareMenuEnabled = true, shareActionEnabled = true;
    /**
     * Phase of the blink timer: the next tick makes the current-time label visible when this is
     * true and invisible when it is false.
     */
    private boolean titleBlinkOn = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of setupAdapter or onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int swatchColor;
    private int displayRotation = -1;

    /**
     * Lowercasing the literal makes the result "audio_event" in every case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes index the current track in the activity's playlist, gives that playlist to the
     * service, and sends a PLAY intent carrying TRACK_INDEX. When the adapter has no item at index
     * or the service is not bound yet, only the cursor moves. Starting the service before binding
     * keeps it running after onStop unbinds, as Android keeps started services alive.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The same reset used at every playlist hand-over in this class (startIndex 0,
            // shouldPlay false); the explicit PLAY intent then does the actual starting.
            audioService.startIndex = 0;
            audioService.setShouldPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio551289.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take its title branch and
            // write the new track's title, because it rewrites the title whenever titleView is
            // null.
            titleView = null;

            if (!serviceBound) {
                // Bind so the UI can follow the service
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // Update the UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the control bar from the service. When this playlist is the service's, the seek bar
     * is enabled and set to the service's duration and position, both times are formatted, a
     * one-second tick is scheduled while playing, and a seek listener is installed. Otherwise
     * every control returns to its idle values and the list is redrawn. Returns at once when the
     * layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            // Without a loaded track only the progress is reset; the bar's maximum and the time
            // labels keep their previous values.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was dropped, nothing has been
                // recorded, or it still reads no_track. A status or error message set by a
                // broadcast therefore survives later refreshes.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPosition = audioService.getPosition();
                String currentTime;

                // A position of -1 means none is available, so the bar and the label fall back to
                // zero.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);
                int dur = audioService.getDuration();

                if (dur != -1)
                    currentTime = TimeFormatter.format(dur);
                else
                    currentTime = "0:00";

                setTotalTime(currentTime);

                // Starts the one-second tick in progressRunnable, which reposts itself only while
                // the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // Each refresh installs a new listener in place of the old one. Only user drags are
            // handled: the service seeks only if this playlist is still the service's, while the
            // time label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);

                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Second step of the set-as-sound chain. It records type and index as the pending action. If
     * WRITE_EXTERNAL_STORAGE is already granted, it sets the sound at once. Otherwise it requests
     * the permission, first showing an OK/Cancel explanation when the platform says a rationale is
     * due. The type is used as the request code, so onRequestPermissionsResult knows which sound
     * to set for pendingIndex.
     */
    private void requestStorageThenSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener. Only OK continues, using
                            // pendingType as the request code; any other button clears the pending
                            // action.
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio551289.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted, so the sound is set immediately. A type outside the three cases
            // sets nothing but still clears the pending action.
            switch (type) {
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing maxAge in the
     * MAX_AGE_MILLISECS extra; for example, 86400000 ms is 24 hours, and onCreate passes 0 when
     * restoring a track info dialog. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.action.LOAD", null,
                Audio551289.this, Audio551289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551289_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a metadata result into the track info dialog. The task and pending item are cleared at
     * once. All view work runs in a runnable posted to the main-thread handler, so it happens on
     * that thread whatever thread calls this. The progress dialog is removed before
     * TRACK_INFO_DIALOG is shown, and that dialog's prepare step reads the fields set here.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) handler.post(
            new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // ItemResult.empty() is compared by reference, so only null or that exact
                    // instance counts as no result. In that case the dialog shows just the item
                    // title and leaves the stream section blank.
                    if (result == null || result == ItemResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle();

                        // Example: item title "Radio" with stream title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty stream title leaves only "Radio".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block puts online or offline first, then current and unique
                        // listeners, peak, maximum and bitrate, one item per line.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast +=
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.url);
                }
            });
    }

    /**
     * Tints the shuffle button: the active tint for SHUFFLE, and the inactive tint for SEQUENTIAL
     * and any other mode. SHUFFLE keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in every place it is held. The activity's playlist is updated and
     * reshuffled when shuffle turns on, then the list is redrawn. The service's playlist, the
     * indicator and the PLAYLIST_MODE preference are updated too, and message is shown when it is
     * not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        Playlist p = null;

        if (audioService != null)
            p = audioService.getPlaylist();

        if (p != null) {
            p.shuffleMode = shuffleMode;

            // The service's playlist is shuffled only when it does not hold the same tracks as the
            // activity's playlist, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameTracks(playlist))
                    p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and every other mode gets the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end with the active tint and OFF with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the indicator,
     * stores it as REPEAT_MODE and shows message if one is given. Unlike shuffle, the service
     * receives it through setRepeatMode rather than through a playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share listener, which tells them apart by its which argument. Dismissing the
     * dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument means "playing". Pause is shown and play hidden only when it is true and this
     * playlist is the service's; otherwise play is shown. Both views are looked up on first use
     * and kept.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = (visible && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null; true for any url other than lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * True only when the cache service is bound, key is non-empty, and a file exists at the path
     * the service maps the key to.
     */
    private boolean hasCachedFile(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachedPath(key)).exists();
    }

    /**
     * Only checks that the service holds a playlist isSameAs the activity's, so it is also true
     * while paused or stopped. Many UI paths use it to ignore a service that is busy with another
     * playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index in this activity's own preferences. Runs in onPause and
     * before a refresh; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences file that holds the list state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app993736.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved listIndex, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Creates the list adapter on first use and otherwise points it at the current playlist, then
     * restores the scroll position. Once both a playlist and the service exist, it uses up a
     * pending auto-play or reload request. Without the service, the request stays pending for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio551289));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A track requested through the launch intent is waiting...
            if (autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist.
                boolean sameAsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsActive)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing played, so a launch request is tried only once. For
                // example, with the service paused on this same playlist, the requested track is
                // not started and the request is dropped.
                autoPlayTrack = -1;
            } else {
                // Start from the first track after a reload
                if (!reloadPending)
                    return;

                boolean sameAsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsActive))
                    playTrack(0);
            }

            // Reached after an auto-play attempt or a reload; the early return above leaves
            // reloadPending untouched when no reload was pending.
            reloadPending = false;
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, so the result is null only when there
     * are no preferences. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Order of precedence: the saved preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. Since the saved read has a default, the fallbacks apply only when
     * getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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

    /**
     * Same pattern as getSavedShuffleMode, applied to REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * Same order as getEffectiveShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tapping a row plays it. Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for a valid row, with the action as each item's group and the position as
     * its id. A row without an item gets the generic header and no track info entry. The ringtone
     * entry also requires a device with phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. Unknown groups and
     * items with id -1 go to the superclass. Every known group returns true, whether or not it
     * acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroup = item.getGroupId();

            switch (itemGroup) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Set-as-sound entries need write-settings access first. With it, the
                        // storage permission step runs straight away. Without it, the user is sent
                        // to the system settings screen and the chain continues in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                        } else {
                            requestSettingsThenSet(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                        }
                    }

                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                        } else {
                            requestSettingsThenSet(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                        }
                    }

                    break;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                        } else {
                            requestSettingsThenSet(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                        }
                    }

                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is parked in pendingItem for the progress dialog's prepare
                            // step, which starts the metadata fetch.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                // When the built text is empty, a generic listening message is
                                // shared instead.
                                String shareMsg = buildNowPlayingText(audioItem);

                                if (shareMsg.length() == 0)
                                    shareMsg = getString(R.string.listening_to, AppColors.getName(this, accentColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable, non-live items can be downloaded; other items are
                        // skipped without a message.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Intents to the same service with the same action match even when
                            // only their extras differ, so reusing a code with flag 0 would return
                            // the older intent with its old extras.
                            int rc = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev614087.app993736.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);

                            if (p != null)
                                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_ID", p.id);

                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio551289_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev614087.app993736.extra.TITLE", title);

                            // Besides the playlist id and the manager prefix, the play intent
                            // carries a second PendingIntent that reloads this activity's playlist
                            // file through the manager.
                            Intent loadIntent = Audio551289_PlaylistManager.createLoadIntent(this,
                                    "Audio551289_playlist.json");
                            playIntent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, rc, playIntent, 0);

                            // With the cache service bound, the download starts directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set and the play PendingIntent attached.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                                else {
                                    intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
                                            Audio551289.this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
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
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                            // Plain download: the same cacheability rule, AUTOPLAY false and no
                            // play intent.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.url);
                            else {
                                intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD", null,
                                        Audio551289.this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_ALT:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, stop and reset act on the service only when this playlist is the
                    // service's and itemId is a playable index.
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayableIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio551289.this, audioService.getClass()));
                        }
                    }

                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayableIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio551289.this, audioService.getClass()));
                        }
                    }

                    break;
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayableIndex(itemId))) {
                            audioService.startIndex = 0;
                            audioService.setShouldPlay(false);
                            // Reset rewinds the service to 0 and zeroes the track's cached size
                            // record. For a track whose playlist is not the service's, only the
                            // size record is zeroed. The list is redrawn only when one of these
                            // ran.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String track = playlist.uriAt(itemId);
                                audioCacheService.setItemSize(track, 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            String track = playlist.uriAt(itemId);
                            audioCacheService.setItemSize(track, 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Deletes the cached copy directly, or through a DELETE intent to the
                            // cache service when it is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.url);
                            else {
                                intent = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE", null,
                                        Audio551289.this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", audioItem.url);

                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the visible text
     * rather than queueing behind it. Empty or null messages are ignored.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and an action is
     * still pending, the chain continues with the storage check; otherwise the pending action is
     * dropped. All request codes are also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestStorageThenSet(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each time the activity leaves the foreground, saves the list position and playback cursor
     * and clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state with an expandable playlist, refreshes the ad manager and
     * acts on the manager's stored status. EXPANDED expands again, SAVED reloads the file with a
     * 24-hour (86400000 ms) maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio551289_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Fills contentAdLayout with a banner once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch, clears the pending item, drops the service reference and
     * stops the blink; unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    /**
     * Final step of the set-as-sound chain. On a granted result, the request code selects the
     * ringtone, notification or alarm type for pendingIndex. The pending values are cleared
     * afterwards in every case, including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Inflates the options menu and pins the share action when it is enabled. The refresh action
     * is kept only when needRefreshAction is set. If the spinner was requested before the menu
     * existed, it starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * effective modes, so they follow changes made with the indicator buttons. Any shuffle mode
     * other than SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.shuffle_mode);

        if (settingsItem != null) {
            MenuItem child;
            SubMenu submenu = settingsItem.getSubMenu();

            if (submenu != null) {
                int itemId = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                child = submenu.findItem(itemId);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        settingsItem = menu.findItem(R.id.repeat_mode);

        if (settingsItem != null) {
            MenuItem child;
            SubMenu submenu = settingsItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                child = submenu.findItem(itemId);

                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, go-to-current, shuffle, repeat, refresh and share. Unlisted items and the
     * shuffle entries, which leave handled false, continue to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String message;
        Intent intent;

        switch (itemId) {
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Audio551289.this, audioService.getClass()));

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
            break;
        // Repeat entries act only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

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
        case R.id.refresh:
            // Refresh saves the scroll position and then rebuilds the playlist from resources; the
            // spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.share:
            message = "";

            // The share text comes from the service's current title plus url when the service has
            // a track, otherwise from the playlist's current item, otherwise from a generic
            // message. Example: title "Song" and url "u" give the listening_to text for "Song"
            // followed by " u".
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getTrackTitle();

                if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, track);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = buildNowPlayingText(currentItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppColors.getName(this, accentColor));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            startActivity(intent);
            handled = true;
            break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as its title, then album, artist and year joined by commas in parentheses,
     * then its url, and wraps the result in the listening_to string. Example: title "T", album
     * "A", artist "B", no year and url "u" give "T (A, B) u". With no title only the url is used;
     * with neither, an empty value is formatted.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean hasInfo = (hasAlbum || hasArtist || hasYear);
                nowPlaying = title;

                if (hasInfo) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist)
                            nowPlaying += ", " + artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.url;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                nowPlaying = item.url;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Looks up the total-time label once and writes to it; does nothing when the layout lacks that
     * label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager type to the label used in messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only, removed and unmounted storage all count as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Sends the track at index to SetRingtoneService together with the playlist folder and the
     * sound type. Before that it checks that storage is mounted, the playlist and item exist, the
     * item is not a live stream, and, for ringtones, that the device has phone service. Each
     * failed check shows a toast instead.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an empty playlist descriptor with this activity's name, id, AUTOMATIC source and
     * effective modes, and makes it the manager's current playlist. It then asks the manager to
     * fill it from the four track resource arrays and save it to the JSON file. The spinner
     * started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551289_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551289/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        // The class name is used as the playlist id here and in onCreate, so expanded, loaded and
        // directly built playlists all carry the same id.
        builder.id = this.getClass().getName();
        Audio551289_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551289_track_files);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551289_track_titles);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551289_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551289_track_types);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551289_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills their content each time they are
     * shown. Cancelling the progress dialog tears things down only when a metadata task exists: it
     * cancels the task, clears the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });

                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title and shows each of artist,
     * album, year, stream and description, with heading and divider, only when its text is
     * non-empty. For the progress dialog it starts the kind of metadata fetch that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading, line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting delays the scroll until after the view has taken the new
                                // text, and restores the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams use a tag fetch keyed on the url, or an immediate empty result
                    // when the url equals lastBadUrl. Other items read metadata from the app's
                    // assets or over HTTP.
                    if (item.type.isLive()) {
                        if (isNewUrl(item.url)) {
                            pendingItem = item;

                            AudioTagTask tagTask = new AudioTagTask(new Audio551289$AudioTagListener(this, item));
                            metadataTask = tagTask;

                            tagTask.execute(new String[] {item.url});
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio551289$TrackInfoLoadedCallback processor = new Audio551289$TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(processor);
                            metadataTask = assetTask;

                            try {
                                String path = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                // The playlist folder is prefixed to asset paths; with folder
                                // "audio" and url "a.mp3" the opened path is "audio/a.mp3", and a
                                // null or empty folder, or no playlist yet, leaves the url
                                // unchanged.
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task is dropped and a
                                // posted fallback runnable takes over for this item.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio551289$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(processor);
                            metadataTask = httpTask;
                            httpTask.execute(new String[] {item.url});
                        }
                    }
                } else {
                    // With nothing pending the progress dialog is removed by a posted call,
                    // outside the prepare callback, with a toast.
                    if (handler != null) {
                        // Posted rather than run inline, so it runs after the prepare callback has
                        // returned.
                        handler.post(new Audio551289$TrackInfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    /**
     * Created along with the activity on the main thread, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * From API 23 (M), the WRITE_SETTINGS grant is checked with Settings.System.canWrite; on
     * earlier versions it is granted at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the set-as-sound chain when write-settings access is missing. It records the
     * pending action, explains the request, and on OK opens this package's system settings page
     * with REQUEST_WRITE_SETTINGS; the chain continues in onActivityResult. Cancel, any other
     * button, or dismissal clears the pending action.
     */
    private void requestSettingsThenSet(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;

                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev614087.app993736");
                                settings.setData(uri);
                                startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned. Devices without a phone radio get false and lose the ringtone
     * option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always cancels a deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the manager to
     * write it to the JSON file. The PLAYLIST_SAVED broadcast that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.action.SAVE", null,
                Audio551289.this, Audio551289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.FILENAME", "Audio551289_playlist.json");
        Audio551289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the current track when the playlists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // A service playlist equal to the activity's needs no cursor fix-up. If it is only
                // the same playlist, the service playlist's cursor is carried over. The cursor is
                // first recomputed from the service's current item, by item and then by url, when
                // it is unset or points at a different item.
                if (!current.isEqualTo(playlist)) {
                    // A service busy with a different playlist keeps it, and nothing is handed
                    // over.
                    if (!current.isSameAs(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Whenever the service already had a playlist and no early return occurred, the
                // new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns what themeChecker.hasTheme reports for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the accent is passed to
     * applyToolbarTheme in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout ctrlLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (ctrlLayout != null)
                ctrlLayout.setBackgroundColor(swatchColor);
        }

        applyToolbarTheme(accent);
    }

    /**
     * Works out the two tints and applies them to the control bar. With accent -1, the active tint
     * becomes the toolbar theme's primary text color, or stays unchanged when the theme attribute
     * does not resolve; otherwise the accent itself is used. The inactive tint starts equal to the
     * active one and becomes the theme's secondary text color when the theme resolves.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        } else {
            activeTint = accent;
        }

        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, toolbarThemeId), activeTint);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeTint);

        TextView current = (TextView) this.findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(activeTint);

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; their indicator updates switch to the
        // active tint when the mode is on.
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) this.findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(activeTint);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state, and then gets the
     * playlist. With an idle manager and expandable tracks, it starts a load. With an idle manager
     * and plain tracks, it builds the playlist from resources and sets up the adapter. With a busy
     * manager, it waits for the broadcast and shows the spinner while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551289_activity_title);


        // Setting NO_ID makes the inflated root keep the id from its own layout rather than taking
        // one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getDefaultColor(this);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys. A restored pendingItem
        // means a metadata fetch was in progress; it runs again when the progress dialog is
        // prepared.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A non-negative AutoPlayTrack extra asks for that track to start once both the
            // playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // Only an idle manager receives a new request; while it is loading or expanding, this
        // instance waits for that broadcast.
        if (!Audio551289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio551289_track_types,
                    R.array.Audio551289_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to 24 hours (86400000 ms) old is acceptable; 0 is
                // passed instead while a track info dialog or its fetch is being restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;

                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays, so
                // the adapter can be set up at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio551289/playlist_1";
                Playlist.PlaylistBuilder filled = builder
                        .fromResources(this, R.array.Audio551289_track_files,
                                R.array.Audio551289_track_titles,
                                R.array.Audio551289_track_descriptions,
                                R.array.Audio551289_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getEffectiveShuffleMode();
                filled.repeatMode = getEffectiveRepeatMode();
                filled.id = this.getClass().getName();
                playlist = filled.build();

                setupAdapter();
            }
        } else {
            // In this branch, expandability is recomputed only on a fresh launch; after recreation
            // the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551289_track_types,
                        R.array.Audio551289_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio551289_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * Reads the player type preference and binds the audio service with a START intent unless a
     * binding exists or is pending. It registers the three local receivers if they are absent and
     * refreshes the control bar. onStop undoes the binding and the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // We're going to start the service and bind it
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app993736.audio.action.START", null,
                    Audio551289.this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                            BIND_AUTO_CREATE);
        }

        // A receiver is created only when none exists, so repeated onStart calls without an onStop
        // never register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app993736.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the service, unregisters the receivers, drops the cached
     * title and seek views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio551289_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds after any bindService, whether or not onServiceConnected has run.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These views are looked up again on the next refresh, and the null titleView makes
        // refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys. The info dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise no offset is stored
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control bar. Play gives the activity's playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go through the service when this
     * playlist is the service's; otherwise they only move the playlist's cursor and redraw the
     * list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Unlike playTrack, this acts only when the service is already bound, and it
                    // does not refresh the control bar itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio551289.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio551289.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio551289.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null,
                            Audio551289.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null,
                            Audio551289.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Looks up the current-time label on first use; the blink timer toggles this same view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Records the text in statusText even when the title view is missing, so the text can still be
     * saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Stops the blink and makes the current-time label visible again, so a pause blink never
     * leaves it hidden. Does nothing until the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-second position poll. It copies the service's position into the bar and the label, and
     * reposts itself only while the service is playing, so the loop ends after a pause or stop. It
     * also stops once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Updates the playback controls from the broadcasts of the {@link AudioService}.
     *
     * This broadcast receiver is registered in the {@link #onStart} method and unregistered
     * in the {@link #onStop} method.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless this playlist is the service's, so a service playing
         * another playlist never changes this control bar. STATE_CHANGED updates buttons, title
         * and blink and redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
         * sets the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev614087.app993736.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATE");

                intent.getIntExtra("com.mivorio.dev614087.app993736.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    // On stop, the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing starts the current-time blink, which the next Preparing, Stopped or
                    // Playing state stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinkTimer != null)
                            titleBlinkTimer.start();

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev614087.app993736.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app993736.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.mivorio.dev614087.app993736.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev614087.app993736.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app993736.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop has dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    // The bound playback service; null until the connection is made.
    private AudioService audioService;

    /**
     * On connect, takes the service from the binder, redraws, resumes the pause blink and
     * reconciles the two playlists. It then uses up a pending auto-play or reload and syncs the
     * indicators. On disconnect only serviceBound is cleared, and audioService keeps its last
     * value.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null)
                    titleBlinkTimer.start();
            }

            // Give the service our playlist if it has none; if it already plays
            // the same playlist, use the service's playlist object.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setShouldPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setShouldPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // Auto-play here starts the track without conditions, unlike setupAdapter, which
                // first checks that the service is stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Records the cache service, then selects and preloads its data files. On disconnect it clears
     * cacheBound and the pending load.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio551289_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible according to
     * titleBlinkOn. It is started on pause and stopped by stopTitleBlink.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk,
     * the network policy and the service's playback, and returns whether any record changed.
     * onPostExecute then redraws the list unless the task was cancelled. The loop checks
     * isCancelled for each item, so a cancel from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; every branch of doInBackground
         * dereferences it.
         */
        Audio551289 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    boolean sameAsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    if (sameAsCurrent)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem item = null;
                    String url;
                    CacheItem cacheItem;
                    boolean isCurrent;
                    CacheItem.CacheState state;

                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.url;
                            isCurrent = item.isSameAs(currentItem);

                            // For a loaded record, a cached flag is cleared when caching is not
                            // allowed or the file is gone. A DOWNLOADED record without the flag
                            // gets it back when caching is allowed and the file exists; otherwise
                            // it drops to NONE.
                            if (activity.audioCacheService.isLoaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.hasCachedFile(cacheItem.key))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.key)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;

                                // QUEUED records of cacheable, non-live items start downloading
                                // when the network allows it. PLAYING or STREAMING records that
                                // are not the service's current item are marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.audioCacheService.downloadFile(item.url);
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsCurrent || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped item keeps its record.
                            if (sameAsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    AudioItem item = null;
                    String url;
                    CacheItem cacheItem;

                    for (int i = 0; i < count && !isCancelled(); i ++) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.url;

                            if (activity.audioCacheService.isLoaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.hasCachedFile(cacheItem.key))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.key)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * result is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's, takes
     * the effective shuffle and repeat modes, is synced into the service and shown. NOT_LOADED
     * starts an expansion, an expanding error stops the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // either has no playlist or holds one isSameAs the old playlist, so the service
                // follows a reload of the list it was already using.
                boolean serviceUpToDate = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist p = Audio551289_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded playlist is written back to the file straight away, whereas
                    // the expand request already carries SAVE_AFTER_EXPANDING true.
                    savePlaylist();

                    if (serviceUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTimer != null)
                            titleBlinkTimer.start();
                    }
                }

            } else if ("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUpToDate = !((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist p = Audio551289_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (serviceUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The spinner stops even when the manager has no current playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app993736.Audio551289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app993736.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in cacheServiceConnection. Each use in this class checks it for null and falls back to
     * an intent to AudioCacheService where one exists.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly from its registration in onStart until its unregistration
     * in onStop.
     */
    private Audio551289.AudioServiceReceiver audioServiceReceiver;
    private Audio551289.SetRingtoneReceiver setRingtoneReceiver;
    private Audio551289.PlaylistManagerReceiver playlistManagerReceiver;
}
