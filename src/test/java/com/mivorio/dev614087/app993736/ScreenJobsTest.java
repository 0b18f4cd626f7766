/*
 * Runs the same user-level checks against each of six player screens, and open gives each test a
 * fresh ScreenHost so no receivers or service state carry over. The parameter names a screen
 * class. Three of them are live screens: their list adds an "E tone (remote)" row and a "Test
 * radio" row, and they save the list to a JSON file. Tests tap rows and buttons or pick menu
 * items, then call settle so the playback service and any started IntentService finish before the
 * assertions read the screen or the shared AudioService.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs that every player screen does, each run through the screen as a user starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is at once the screen's class name and the prefix of its title string and its
        // playlist file.
        return Arrays.asList(new Object[][]{{"Audio551288"}, {"Audio551289"}, {"Audio551290"}, {"Audio551291"}, {"Audio551293"}, {"Audio551295"}});
    }

    private final Class<? extends Activity> screenClass;
    private final boolean live;
    private ScreenHost<? extends Activity> host;

    @SuppressWarnings("unchecked")
    public ScreenJobsTest(String screen) throws ClassNotFoundException {
        screenClass = (Class<? extends Activity>) Class.forName("com.mivorio.dev614087.app993736." + screen);
        // live picks out the screens whose lists add the remote and radio rows and whose playlist
        // is saved to a file; several assertions branch on it.
        live = Arrays.asList("Audio551288", "Audio551290", "Audio551293").contains(screen);
    }

    private Activity open() {
        // Each call builds a new host, and with it a new AudioService and a new screen, so a
        // second call in one test acts as starting the app again.
        host = new ScreenHost<>(screenClass);
        return host.screen();
    }

    /**
     * Each action is followed by settle, so its effects on the service and the screen are complete
     * before the next check.
     */
    private void click(int id) {
        host.screen().findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        host.screen().onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() {
        Activity screen = open();
        // The action bar title must be the string named after the screen class with an
        // _activity_title suffix.
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title",
                "string", screen.getPackageName())), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(live ? "A tone, C tone, E tone (remote), Test radio" : "A tone, C tone, E tone", host.rows());
        // Only live screens write their playlist file on opening.
        assertEquals(live, screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

        // Opened again while the service holds another screen's list, it lists its own tracks.
        host.audioService.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // recreate runs the screen's create path again while the service still holds the "other"
        // list.
        host.controller.recreate();
        host.settle();
        assertEquals(live ? "A tone, C tone, E tone (remote), Test radio" : "A tone, C tone, E tone", host.rows());
    }

    @Test
    public void upLeadsToTheParentScreen() {
        Activity screen = open();
        // The home button must be set to show as Up.
        assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        Intent parent = shadowOf(screen).getNextStartedActivity();
        if (screenClass == Audio551288.class) {
            // The first screen is its own parent: Up just closes it.
            assertEquals(null, parent);
        } else {
            // Every other screen starts Audio551288 as its parent; either way the screen finishes.
            assertEquals(Audio551288.class.getName(), parent.getComponent().getClassName());
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsATappedTrackAndFollowsTheControls() {
        open();
        // Row 1 is the second track, C tone.
        host.row(1).performClick();
        host.settle();
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals("C tone", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        // The host makes every track last ten seconds, so the total reads 0:10 and the seek bar's
        // range is 10000 milliseconds.
        assertEquals("0:10", host.text(R.id.time_total));
        assertEquals(10000, ((SeekBar) host.screen().findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(host.shown(R.id.play));
        // While paused, the current time blinks: its visibility must differ after 500 ms from what
        // it was before.
        boolean visible = host.shown(R.id.time_current);
        host.idle(500);
        assertTrue(visible != host.shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        // next moves from C to E; on live screens that track's title carries the (remote) suffix.
        assertEquals("E tone" + (live ? " (remote)" : ""), host.text(R.id.track_title));
        click(R.id.prev);
        // prev returns to C; here the service is checked rather than the screen.
        assertEquals("C tone", service.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(host.shown(R.id.play));

        // Leaving the screen while paused ends the blink.
        host.row(0).performClick();
        host.settle();
        click(R.id.pause);
        View time = host.screen().findViewById(R.id.time_current);
        // The screen is paused, stopped and destroyed while the track is still paused.
        host.controller.pause().stop().destroy();
        host.idle(500);
        // After destruction the time stays visible across two 500 ms steps, so the blink no longer
        // hides it.
        assertEquals(View.VISIBLE, time.getVisibility());
        host.idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Joins the titles in playlist order with the same separator that rows() uses, so the two
     * strings can be compared directly.
     */
    private static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(playlist.getItem(i).title);
        }
        return titles.toString();
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndOutliveARestart() {
        open();
        host.row(0).performClick();
        host.settle();
        // From the starting state, one tap on the repeat indicator selects ONE_TRACK and shows its
        // toast.
        click(R.id.indicator_repeat);
        assertEquals(host.screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The row order before shuffling, kept to tell when a shuffle has changed it.
        String shown = host.rows();
        click(R.id.indicator_shuffle);
        assertEquals(host.screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // Once the order changes, the rows show it, and a tapped row plays the track it shows.
        Playlist playing = host.audioService.getPlaylist();
        // A shuffle can leave the order as it was, so the shuffle menu item is picked again until
        // the playlist titles differ from the rows taken before.
        while (titles(playing).equals(shown)) {
            menu(R.id.shuffle_mode_on);
        }
        assertEquals(titles(playing), host.rows());
        // The title is read from the row, not from the playlist, so the check below proves that
        // the tap plays what the row shows.
        String tapped = ((TextView) host.row(1).findViewById(R.id.row_title)).getText().toString();
        host.row(1).performClick();
        host.settle();
        assertEquals(tapped, host.audioService.getCurrentItem().title);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        menu(R.id.shuffle_mode_off);

        // After ALL_TRACKS is chosen, the screen is torn down and a new host opens it. A tap on
        // repeat must then report repeat off; had the mode been lost, the tap would start from the
        // first state again and show the repeating-current-song toast.
        host.controller.pause().stop().destroy();
        open();
        host.settle();
        host.screen().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(host.screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOfABundledTrackAndReportsAFailure() throws Exception {
        Activity screen = open();
        // The bundled track is opened from the assets; the host names a descriptor source by its
        // start offset, so this key matches the app's own opening of the same asset.
        AssetFileDescriptor asset = screen.getAssets().openFd("audio/tone_c.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Only the artist tag is registered, so the dialog should show the title C tone and this
        // artist, with the other three fields empty.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        // This pick, for row 1, leads to the track-info dialog checked below.
        host.select(6, 1);
        // The host reads the tags on its worker thread.
        Thread.sleep(300);
        host.settle();
        assertEquals("C tone|Tone Band||||", host.trackInfoDialog());

        ShadowDialog.getLatestDialog().dismiss();
        // The list changed under an open menu: the row is gone, and nothing is fetched.
        host.select(6, 9);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog shown again with no track to fetch closes with the toast.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsAfterThePermissionsAndRefusesAStream() {
        Activity screen = open();
        host.select(3, 0);
        // Storage access is asked for first; the sound is set once it is granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded and the result delivered by hand, since no permission prompt runs
        // under Robolectric.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued, so settle below still runs the service.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The pick on row 0 asks for the alarm type.
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", 0));
        host.settle();
        // Once the service has run, an alarm sound is set as the default.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        if (live) {
            // Row 3 exists only on live screens; picking the radio stream there is refused with a
            // toast that names the notification sound.
            host.select(2, 3);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sharesWhatItIsListeningTo() {
        Activity screen = open();
        host.select(4, 1);
        // The share may come wrapped in a chooser; the inner ACTION_SEND intent is taken out of
        // it.
        Intent share = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared from row 1's menu, the text starts with the listening_to string for C tone.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "C tone")));

        host.row(0).performClick();
        host.settle();
        // From the options menu, the share names the playing track, which is A tone after row 0
        // was tapped.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("A tone"));
    }

    @Test
    public void goesToTheCurrentTrackAndRefreshesAnExpandableList() {
        Activity screen = open();
        menu(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        if (live) {
            // The saved playlist is removed, so the check below shows that refresh writes it
            // again.
            new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").delete();
            menu(R.id.refresh);
            assertTrue(screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
        }
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void aConfigurationChangeKeepsTheTrackInfoDialogAndTheScroll() throws Exception {
        // On this short screen the list shows two rows at most, so it scrolls.
        open();
        // Row 0's track info is opened and read before the change, to compare with after it.
        host.select(6, 0);
        Thread.sleep(300);
        host.settle();
        String shown = host.trackInfoDialog();
        ((RecyclerView) host.screen().findViewById(R.id.recycler)).scrollToPosition(2);
        host.settle();
        // recreate is the configuration change: the dialog must come back with the same fields,
        // and the list with the same first fully visible row.
        host.controller.recreate();
        host.settle();
        assertEquals(shown, host.trackInfoDialog());
        RecyclerView list = (RecyclerView) host.screen().findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The screen is rebuilt, not closed.
        assertFalse(host.screen().isFinishing());
    }

    @Test
    public void aRestartWhileReadingTagsShowsTheTrackBeforeTheListLoads() {
        open();
        // The pick is made without settle, so the tag reading is still pending when the screen is
        // recreated.
        host.screen().onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        host.controller.recreate();
        // The system prepares the restored progress dialog before the list has loaded; under
        // Robolectric the screen shows it again itself.
        host.screen().showDialog(3);
        host.settle();
        // The restored dialog still shows the picked track's title, A tone for row 0.
        assertTrue(host.trackInfoDialog().startsWith("A tone|"));
    }
}
