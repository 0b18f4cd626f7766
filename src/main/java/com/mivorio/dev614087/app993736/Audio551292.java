/*
 * Lists a playlist, plays it through a bound AudioService and shows a track's info on request. On
 * start it registers local receivers and binds the service; with no playlist yet it asks
 * Audio551292_PlaylistManager to load the saved file, and a not-loaded reply makes it expand the
 * resource arrays instead. If the service already holds the same playlist, that instance replaces
 * the local one. Track info runs through managed dialogs: a context menu item opens progress
 * dialog 3, whose preparation starts a fetch, and every result path fills the trackInfo fields and
 * opens dialog 2.
 */
package com.mivorio.dev614087.app993736;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Plays the playlist that Audio551292_PlaylistManager keeps: loaded from its saved file, or else
 * expanded from the four track arrays and saved. A row's context menu shows its track info.
 */
public class Audio551292 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Shared start of the service's action, extra and broadcast names built below.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app993736.";
    /**
     * Every playlist manager action and broadcast name starts with this string, for example
     * MANAGER plus broadcast.PLAYLIST_LOADED.
     */
    private static final String MANAGER = PREFIX + "Audio551292.PlaylistManager.";
    /**
     * The same file name is passed to the manager to load the playlist and to save it after
     * expanding.
     */
    private static final String PLAYLIST_FILE = "Audio551292_playlist.json";
    /**
     * A file fetch that takes longer than this shows the item's own info instead.
     */
    private static final long TRACK_INFO_FALLBACK_DELAY = 10000;

    /**
     * Static, so one helper serves every instance; in this file only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    // Track info dialog (2), filled by the track info helpers.
    String trackInfoTitle;
    /**
     * An empty or null value hides that whole section in dialog 2; see showSection.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; its OK button and its cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The status URL whose lookup last failed with ERROR_MALFORMED or ERROR_NO_RESPONSE.
     * startTrackInfoFetch skips the network for a live item with this URL. The field is volatile,
     * so a write made on any thread is seen by later reads.
     */
    volatile String lastBadUrl;

    /**
     * The item picked from the context menu, read when dialog 3 is prepared. It is null when the
     * row had no item or when no fetch is waiting.
     */
    private AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so that removeTrackInfoFallbackCallback can cancel it.
     */
    private MetadataTask trackInfoTask;
    /**
     * The pending fallback posted on handler; removing it stops item-only info from appearing
     * later.
     */
    private Runnable trackInfoFallback;
    /**
     * Set when dialog 2 is created; onPrepareDialog and scrollTrackInfoToTop read it.
     */
    private View trackInfoView;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every posted runnable runs there.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;
    private RecyclerView trackList;
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so that onStop unbinds only a binding that exists.
     */
    private boolean bound = false;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference can yield null; the check below handles a null service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // A service that already plays this playlist keeps its own instance and position.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                setPlaylist(audioService.getPlaylist());
            }
            // Controls refresh on connect because the play state can be read only once the service
            // is reachable.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onClick then ignores every button, and updateControls treats playback as stopped.
            audioService = null;
        }
    };

    /**
     * The manager's results: a loaded or expanded list is shown; a list that could not be loaded
     * is expanded from the arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three manager results reach this receiver, per the filter built in onStart.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The manager holds the list, so both a load and an expansion show its current
                // playlist.
                setPlaylist(Audio551292_PlaylistManager.getCurrentPlaylist());
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
        }
    };

    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both state and now-playing-text broadcasts refresh the play and pause buttons and
            // the title.
            updateControls();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio551292_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the id that the inflated layout's root already has instead of assigning a
        // new one.
        controlsStub.setInflatedId(View.NO_ID);
        controlsStub.inflate();
        // This screen offers play, pause, previous and next only.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }
        // Clicks on these four buttons arrive in onClick, which branches on the view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio551292));

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered in onStart and removed in onStop, so broadcasts are handled
        // only between the two.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(MANAGER + "broadcast." + result);
        }
        // With the default category in the filter, intents that carry CATEGORY_DEFAULT still
        // match.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter audioFilter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        audioFilter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);

        // BIND_AUTO_CREATE creates the service if it is not running; the return value says whether
        // a connection will follow.
        bound = bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        // A playlist kept from an earlier start is not requested again.
        if (playlist == null) {
            startService(Audio551292_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioServiceReceiver);
        // Unbinding without a binding would throw, hence the flag.
        if (bound) {
            unbindService(audioConnection);
            bound = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops a pending fallback and cancels a running fetch, so nothing posts to this activity
        // after it is destroyed.
        removeTrackInfoFallbackCallback();
        super.onDestroy();
    }

    /**
     * Registers an empty playlist under this screen's id and name, then asks the manager to build
     * it from the four arrays and save it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio551292/playlist_1";
        builder.id = getClass().getName();
        Audio551292_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio551292_PlaylistManager.class);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio551292_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551292_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551292_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551292_track_types);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With this flag the expanded list is written to PLAYLIST_FILE, the same name that onStart
        // asks the manager to load.
        expand.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void setPlaylist(Playlist newPlaylist) {
        // The adapter gets the new list and redraws every row, since any number of items may
        // differ.
        playlist = newPlaylist;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        adapter.setPlaylist(playlist);
        adapter.notifyDataSetChanged();
    }

    private void play(int index) {
        // Does nothing until the service is bound and a playlist exists.
        if (audioService != null && playlist != null) {
            // The index goes both into the playlist handed to the service and into the play
            // intent's extra.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /**
     * Play or pause shows, and the title, as the service plays this playlist.
     */
    private void updateControls() {
        // For example, a service playing another playlist, or a paused one, shows play and hides
        // pause.
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && !audioService.isStopped() && !audioService.isPaused();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(audioService != null && audioService.hasTrack()
            ? audioService.getTrackTitle() : getString(R.string.no_track));
    }

    @Override
    public void onItemClick(int position) {
        play(position);
    }

    @Override
    public void onClick(View view) {
        // Without a bound service no button has any effect.
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // A current index below zero, such as -1, becomes 0 through Math.max, so play starts
            // at the first track.
            play(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.pause) {
            // Pause, previous and next send the action names that the service itself reports.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        } else if (id == R.id.next) {
            startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item id is the row position, so onContextItemSelected can look up the track.
        AudioItem trackItem = playlist != null ? playlist.getItem(position) : null;
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            // Group 6 marks this screen's track info item, which onContextItemSelected checks.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            // Items from other groups are left to the superclass.
            return super.onContextItemSelected(item);
        }
        // The list may have changed since the menu opened: a row that is gone leaves no item, and
        // the progress dialog then closes with a toast.
        gettingTrackInfo = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // Showing dialog 3 calls onPrepareDialog, which starts the fetch for gettingTrackInfo.
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView because the same view is refilled each time dialog 2 is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is marked closed either
                        // way.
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
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the fetch reports no progress.
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The task and its fallback are stopped first, so no result reopens info after
                    // cancelling; the dialog is then discarded so the next request builds a new
                    // one.
                    removeTrackInfoFallbackCallback();
                    clearGettingTrackInfo();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are created once, but this runs before every showing, so content always
        // comes from the current fields.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section shows only when it has text; for example, a year of "" hides the year
            // heading, line and text.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3) {
            // Starting here rather than in onContextItemSelected ties each fetch to a showing of
            // the progress dialog.
            startTrackInfoFetch(gettingTrackInfo);
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text are treated alike, and both give GONE.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    /**
     * A live stream's status comes from its server, unless that server failed before; a file's
     * tags are read, with the item's own info as the fallback.
     */
    private void startTrackInfoFetch(final AudioItem item) {
        if (item == null) {
            // Posted rather than run directly, so the error runnable runs after this
            // onPrepareDialog call has returned.
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.type.isLive()) {
            // Example: once a malformed response sets lastBadUrl to a stream's URL, the next
            // request for that stream skips the network and shows only the item's own info. A null
            // URL takes the same path.
            if (item.url != null && !item.url.equals(lastBadUrl)) {
                AudioTagTask task = new AudioTagTask(new AudioTagListener(this, item));
                // Stored so that cancelling the progress dialog can cancel the lookup.
                trackInfoTask = task;
                task.execute(item.url);
            } else {
                updateItemAndUiWithResult(item, ItemResult.empty());
            }
        } else {
            // The same item-only fallback covers both a timeout and an asset that cannot be
            // opened.
            trackInfoFallback = new TrackInfoFallbackRunnable(this, item);
            TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
            if (item.isAsset()) {
                try {
                    String folder = playlist.folder;
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    // Example: folder "music" with url "a.mp3" opens "music/a.mp3"; a null or
                    // empty folder opens "a.mp3".
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
                    trackInfoTask = task;
                    // If no tags arrive within ten seconds, the fallback shows the item's own
                    // info.
                    handler.postDelayed(trackInfoFallback, TRACK_INFO_FALLBACK_DELAY);
                } catch (IOException e) {
                    // An asset that cannot be opened shows the fallback at once, with no delay.
                    handler.post(trackInfoFallback);
                }
            } else {
                // File tracks that are not assets are read from their URL, under the same
                // ten-second fallback.
                HttpMetadataTask task = new HttpMetadataTask(callback);
                task.execute(item.url);
                trackInfoTask = task;
                handler.postDelayed(trackInfoFallback, TRACK_INFO_FALLBACK_DELAY);
            }
        }
    }

    /**
     * Shows a live stream's status in the track info dialog; the empty result shows the item's
     * own info only.
     */
    void updateItemAndUiWithResult(final AudioItem item, final ItemResult result) {
        // Cleared first because the lookup is over, so a later removeTrackInfoFallbackCallback
        // does not cancel it.
        trackInfoTask = null;
        // The dialog work is posted to handler, so it runs on the main thread whatever thread
        // delivered the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // Example: title "Radio" with stream title "Song" gives "Radio", two line
                // separators, then "Song".
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // A null or empty result keeps the item's own title and leaves the status blank.
                if (result != null && result != ItemResult.empty()) {
                    if (result.getStreamTitle().length() > 0) {
                        trackInfoTitle += separator + separator + result.getStreamTitle();
                    }
                    // A nonzero online field picks the online text. The lines that follow give
                    // current and unique listeners, peak, maximum and bitrate, each on its own
                    // line.
                    trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A live stream has no file tags, so these stay blank.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Dialog 2's view is reused, so without this it would keep the previous track's
                // scroll position.
                scrollTrackInfoToTop();
                showingTrackInfo = true;
                clearGettingTrackInfo();
                showDialog(2);
            }
        });
    }

    /**
     * The fetch is over: its fallback and its task are dropped, so the dialog shows only once.
     */
    void removeTrackInfoFallbackCallback() {
        // Repeat calls find both fields null and do nothing.
        if (trackInfoFallback != null) {
            handler.removeCallbacks(trackInfoFallback);
            trackInfoFallback = null;
        }
        if (trackInfoTask != null) {
            // The task is cancelled with true, and the field is cleared so the same task is not
            // cancelled again.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * No track waits for its info any more.
     */
    void clearGettingTrackInfo() {
        gettingTrackInfo = null;
    }

    /**
     * A new result opens scrolled to the top.
     */
    void scrollTrackInfoToTop() {
        // Null until dialog 2 has first been created, when there is nothing to scroll.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551292_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the helper reports the "material" theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background as it is; any other value becomes the
        // controls bar colour.
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
    }
}
