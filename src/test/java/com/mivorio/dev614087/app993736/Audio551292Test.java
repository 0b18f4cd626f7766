/*
 * Drives the Audio551292 screen through ScreenHost. Building the screen expands and saves its
 * playlist. Tapping rows and the control buttons steers the audio service. A context-menu pick
 * opens a track-info dialog filled from the metadata retriever shadow. The host is settled after
 * each step so posted work has landed before the views or the service are read.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio551292Test {

    /**
     * Selects a context-menu item whose id is the row position and whose group id is fixed at 6,
     * then settles so the resulting dialog or toast exists before the caller checks it.
     */
    private static void trackInfo(ScreenHost<Audio551292> host, final int position) {
        host.screen().onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        host.settle();
    }

    @Test
    public void expandsAndSavesItsPlaylistThenLoadsIt() {
        ScreenHost<Audio551292> host = new ScreenHost<Audio551292>(Audio551292.class);
        assertEquals("Tones 5", host.screen().getSupportActionBar().getTitle());
        assertEquals("A tone, C tone, E tone", host.rows());
        assertEquals(PlaylistStatus.SAVED, Audio551292_PlaylistManager.readStatus(host.app));

        // Destroying the screen and clearing the manager's static current playlist forces the next
        // host to read the file the first screen saved, which is why the status turns from SAVED
        // to FRESH.
        host.controller.pause().stop().destroy();
        Audio551292_PlaylistManager.setCurrentPlaylist(null);
        host = new ScreenHost<Audio551292>(Audio551292.class);
        assertEquals("A tone, C tone, E tone", host.rows());
        assertEquals(PlaylistStatus.FRESH, Audio551292_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void playsATappedTrackAndFollowsItsControls() {
        ScreenHost<Audio551292> host = new ScreenHost<Audio551292>(Audio551292.class);
        // Row 2 is the third entry, E tone; previous then steps back to C tone and next returns to
        // E tone.
        host.row(2).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("E tone", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        host.screen().findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audioService.isPaused());
        assertTrue(host.shown(R.id.play));
        host.screen().findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("C tone", host.text(R.id.track_title));
        host.screen().findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("E tone", host.audioService.getCurrentItem().title);
    }

    @Test
    public void showsTrackInfoThroughItsHelpers() throws Exception {
        ScreenHost<Audio551292> host = new ScreenHost<Audio551292>(Audio551292.class);
        AssetFileDescriptor asset = host.app.getAssets().openFd("audio/tone_a.wav");
        // The metadata is keyed by the same descriptor, offset and length as row 0's asset, so the
        // retriever shadow returns the album when the dialog asks for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        trackInfo(host, 0);
        // The real sleep gives work running off the main looper time to post back before settle
        // drains the looper.
        Thread.sleep(300);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sines", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        // The callback removed the fallback: nothing shows the dialog again.
        dialog.dismiss();
        // Eleven simulated seconds run any delayed re-show that could still be queued, so a dialog
        // that stays hidden proves none remains.
        host.idle(11000);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // A row that is gone leaves nothing to fetch.
        trackInfo(host, 7);
        assertEquals(host.screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
