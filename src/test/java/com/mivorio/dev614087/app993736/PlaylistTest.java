/*
 * Checks Playlist against a four-track list that is built from parallel resource arrays. It covers
 * item fields and types, lookups past the end, a JSON save and load, how the index moves under
 * each repeat mode, shuffling, and the RecyclerView adapter's row binding and callbacks. Every
 * test builds its own playlist through build88, so no playlist state carries over from one test to
 * the next.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the shared fixture: name and id go on the builder first, then fromResources reads
     * four arrays where item i takes entry i of each, and build produces the playlist; the first
     * test expects four items from them.
     */
    private Playlist build88() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio551288/playlist_1";
        builder.id = "com.mivorio.dev614087.app993736.Audio551288";
        return builder.fromResources(context, R.array.Audio551288_track_files, R.array.Audio551288_track_titles,
                R.array.Audio551288_track_descriptions, R.array.Audio551288_track_types).build();
    }

    @Test
    public void aPlaylistBuiltFromFourArraysHasOneItemPerPosition() {
        Playlist playlist = build88();
        assertEquals(4, playlist.size());
        // The folder is never set on the builder here, yet the built playlist reports "audio".
        assertEquals("audio", playlist.folder);
        assertEquals("com.mivorio.dev614087.app993736.Audio551288", playlist.id);
        assertEquals("tone_a.wav", playlist.getItem(0).url);
        assertEquals("A tone", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).type.isLive());
        assertFalse(playlist.getItem(3).isCacheable());
        // Past the last item getItem returns null rather than throwing, and a fresh playlist has
        // no current item, so its index is -1.
        assertNull(playlist.getItem(4));
        assertEquals(-1, playlist.getCurrentIndex());
        // indexOf finds an item by its url: the url of item 2 gives back 2.
        assertEquals(2, playlist.indexOf(playlist.getItem(2).url));
        // The Audio551288 arrays count as expandable, while the Audio551289 ones do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio551288_track_types, R.array.Audio551288_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio551289_track_types, R.array.Audio551289_track_files));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqualWithItsTimestamp() throws Exception {
        Playlist playlist = build88();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Taken before saving, so the stored timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "saved.json");

        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(context, "saved.json");
        assertFalse(loader.isFailed());
        // The timestamp must fall between the moment before save and now, so it records when the
        // file was written.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.toPlaylist(context);
        // isEqualTo compares the loaded list with the saved one; folder and repeat mode are
        // checked as well, because they must also survive the round trip.
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // Loading a name that was never saved must throw FileNotFoundException; reaching fail
        // means no exception was raised.
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build88();
        // With repeat off, a completed last track has nowhere to go: next returns false and the
        // index stays at 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK replays the same track when it completes, but a manual next still moves on,
        // here from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completing track 3 goes to 0, and previous from 0 goes back
        // to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // With repeat off, previous at the first track returns false and leaves the index at 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleReordersAndKeepsTheCurrentTrack() {
        Playlist playlist = build88();
        // A second, untouched build is the reference for the tracks as they were before any
        // shuffle.
        Playlist same = build88();
        assertTrue(playlist.hasSameTracks(same));
        AudioItem current = playlist.getItem(2);
        playlist.setCurrentIndex(2);
        Set<String> orders = new HashSet<String>();
        for (int i = 0; i < 30; i++) {
            playlist.shuffle();
            // Identity, not equality: shuffling must keep the very same current item object,
            // wherever it lands in the order.
            assertTrue(playlist.getCurrentItem() == current);
            // The titles joined with slashes form a key for each order, so the set counts the
            // distinct orders seen.
            StringBuilder order = new StringBuilder();
            for (int j = 0; j < playlist.size(); j++) {
                order.append(playlist.getItem(j).title).append('/');
            }
            orders.add(order.toString());
        }
        // Across 30 shuffles at least two orders must appear; a shuffle that never moved anything
        // would leave only one.
        assertTrue(orders.size() > 1);
        assertEquals(4, playlist.size());
        // After all the shuffles the list still holds the same tracks as the fresh build.
        assertTrue(playlist.isSameAs(same));
    }

    @Test
    public void theAdapterShowsTitlesAndPassesRowPositionsOn() {
        // Each listener appends to this list, so the order of the callbacks can be checked at the
        // end.
        final List<String> calls = new ArrayList<String>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The first lambda is the click listener, which takes a row position; the second is the
        // context-menu listener, which takes the menu and the position.
        recycler.setAdapter(new PlaylistAdapter(activity,
                position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> calls.add("menu " + position),
                build88(), R.layout.audio_list_row_audio551288));
        activity.setContentView(recycler);
        // Robolectric lays nothing out on its own; an exact 480 by 800 measure and layout makes
        // the RecyclerView bind its rows, with room for all four.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(4, recycler.getChildCount());
        // Child 1 is position 1 because the list is unscrolled, and it shows the second track's
        // title.
        assertEquals("C tone", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        recycler.getChildAt(1).performClick();
        recycler.getChildAt(2).performLongClick();
        // The click on row 1 and the long click on row 2 must reach the listeners as those
        // positions, in that order.
        assertEquals("[click 1, menu 2]", calls.toString());
    }
}
