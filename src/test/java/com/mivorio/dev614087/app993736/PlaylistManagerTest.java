/*
 * Runs LOAD, EXPAND and SAVE through each screen's playlist manager, loaded by name and driven as
 * an IntentService. handle registers a local receiver for the one broadcast expected, sets the
 * action under the screen's prefix, runs the intent synchronously and idles to deliver the
 * broadcast. Receivers stay registered for the rest of a test, so broadcasts grows by one per
 * call. The manager's static current playlist is set and read by reflection.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * LOAD, EXPAND and SAVE through each of the seven playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for every manager, while actions and broadcasts use the
     * per-screen prefix built in handle.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app993736.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<Object[]>();
        for (String screen : Arrays.asList("88", "89", "90", "91", "92", "93", "95")) {
            // Each suffix becomes a full screen name; "88" gives Audio551288.
            managers.add(new Object[]{"Audio5512" + screen});
        }
        return managers;
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    private void handle(String action, String broadcast, Intent intent) throws Exception {
        handle(action, broadcast, intent, false);
    }

    /**
     * With cancelFirst, a CANCEL reaches the manager before it handles the intent.
     */
    @SuppressWarnings("unchecked")
    private void handle(String action, String broadcast, Intent intent, boolean cancelFirst) throws Exception {
        // For Audio551288 the prefix is
        // com.mivorio.dev614087.app993736.Audio551288.PlaylistManager., and the class is
        // Audio551288_PlaylistManager.
        String prefix = "com.mivorio.dev614087.app993736." + screen + ".PlaylistManager.";
        Class<? extends IntentService> manager = (Class<? extends IntentService>)
                Class.forName("com.mivorio.dev614087.app993736." + screen + "_PlaylistManager");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent received) {
                broadcasts.add(received);
            }
        }, filter(prefix + "broadcast." + broadcast));
        intent.setAction(prefix + "action." + action);
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
        // The CANCEL passes through the created service's onStartCommand before handleIntent runs,
        // so the cancel is already in place when the work begins.
        if (cancelFirst) {
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static Intent withFile(String fileName) {
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, given as the file's maximum age.
        return new Intent().putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void loadsAFreshFileAndReportsAMissingOne() throws Exception {
        Playlist playlist = AudioServiceTest.tones(context);
        // Saves the tones playlist under the screen's name so the loaded broadcast can be checked
        // for its id.
        new Playlist.PlaylistFile(playlist).save(context, screen + "_playlist.json");
        handle("LOAD", "PLAYLIST_LOADED", withFile(screen + "_playlist.json"));
        assertEquals(1, broadcasts.size());
        assertEquals(playlist.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        // This call's receiver hears only PLAYLIST_NOT_LOADED; the count reaches 2 because the
        // first receiver and its broadcast are kept.
        handle("LOAD", "PLAYLIST_NOT_LOADED", withFile("missing.json"));
        assertEquals(2, broadcasts.size());
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * setCurrentPlaylist is static and not public, so it is invoked by reflection with a null
     * receiver; the builder is returned so the id can be compared after expansion.
     */
    private Playlist.PlaylistBuilder setEmptyCurrentPlaylist(Class<?> manager) throws Exception {
        Method setCurrent = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setCurrent.setAccessible(true);
        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder(context);
        empty.id = "com.mivorio.dev614087.app993736." + screen;
        empty.name = screen + "/playlist_1";
        setCurrent.invoke(null, empty.build());
        return empty;
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws Exception {
        Class<?> manager = Class.forName("com.mivorio.dev614087.app993736." + screen + "_PlaylistManager");
        Playlist.PlaylistBuilder empty = setEmptyCurrentPlaylist(manager);

        // Every manager expands from the Audio551288 arrays, which hold four tracks, and is given
        // an empty FILENAME.
        handle("EXPAND", "PLAYLIST_EXPANDED", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551288_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551288_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551288_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551288_track_types)
                .putExtra(EXTRA + "FILENAME", ""));
        assertEquals(1, broadcasts.size());
        Method getCurrent = manager.getDeclaredMethod("getCurrentPlaylist");
        getCurrent.setAccessible(true);
        // The expanded playlist keeps the id of the empty one set before, now with four items.
        Playlist expanded = (Playlist) getCurrent.invoke(null);
        assertEquals(4, expanded.size());
        assertEquals(empty.id, expanded.id);

        handle("SAVE", "PLAYLIST_SAVED", new Intent().putExtra(EXTRA + "FILENAME", screen + "_saved.json"));
        assertEquals(2, broadcasts.size());
        assertTrue(new File(context.getFilesDir(), screen + "_saved.json").exists());
    }

    @Test
    public void aCancelledExpandEndsOnceAsCancelled() throws Exception {
        setEmptyCurrentPlaylist(Class.forName("com.mivorio.dev614087.app993736." + screen + "_PlaylistManager"));
        // The intent carries no array ids and the cancel arrives first, so the manager sends
        // exactly one ERROR with CANCELLED_EXPANDING as its status.
        handle("EXPAND", "ERROR", new Intent(), true);
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
