/*
 * Stands in for the Android system around one player screen so that tests can drive it end to end.
 * The constructor clears leftover broadcast state, fixes what the media shadows report, creates
 * the single AudioService and registers its binder, and only then launches the screen. settle then
 * pumps the main looper and hands each started service its intent. The other helpers read the
 * screen: text and visibility by view id, the list's row titles after a forced layout,
 * context-menu picks, and the fields of the latest track-info dialog. All of them go through
 * controller.get(), so after recreate they see the new screen instance.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays the part of the Android system for a screen: starts it from its launcher entry, hands it
 * the playback service it binds to, and runs each service that the app starts.
 */
final class ScreenHost<T extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final ActivityController<T> controller;
    /**
     * Start ids handed to AudioService.onStartCommand, rising by one with each delivered intent.
     */
    private int startId = 1;

    ScreenHost(Class<T> screen) {
        try {
            // Static state outlives a test: receivers of earlier runs would still hear the broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, so the target is null; the next getInstance call builds a fresh
            // manager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The host's media: every track lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A bundled track is known by where it starts in the APK, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // Reported as mounted, so code that checks the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One service instance serves the whole host: every bind and every start below reaches
        // this same object, so tests can inspect it directly.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered before the screen starts, so the screen's bindService call connects to the
        // binder of the instance above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.getName());
        // setup runs the screen through create, start and resume; settle then lets the first bind,
        // broadcasts and service starts finish.
        controller = Robolectric.buildActivity(screen, launch).setup();
        settle();
    }

    T screen() {
        return controller.get();
    }

    /**
     * Lets the looper run and the started services do their work, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        // The loop runs at most 20 rounds of 100 ms each, so a run that keeps starting services
        // stops after that instead of looping forever. Each round first lets queued main-thread
        // work run, since that work is what starts the services.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            try {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                // A service of any other kind is taken off the queue and not run.
                if (AudioService.class.isAssignableFrom(service)) {
                    // Intents for the playback service go to the one shared instance instead of a
                    // new service.
                    audioService.onStartCommand(started, 0, startId++);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    // Any IntentService is built fresh for its intent, and its work runs here on
                    // the test thread before the next round.
                    Robolectric.buildIntentService((Class<? extends IntentService>) service, started).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        View view = screen().findViewById(id);
        // Returns null when the id is missing or the view shows no text.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    boolean shown(int id) {
        View view = screen().findViewById(id);
        // isShown needs the view and all of its ancestors to be visible.
        return view != null && view.isShown();
    }

    /**
     * The titles of the rows the list shows.
     */
    String rows() {
        // An exact layout 1600 pixels tall makes the list bind its rows; titles are read in child
        // order, which matches row positions only while the list is not scrolled.
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return rows.toString();
    }

    View row(int position) {
        // Lays the list out first so the child exists; the child index equals the row position
        // only while the list is not scrolled.
        rows();
        return ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * Picks a row's context-menu item, as a long press on the row and a tap on the item do.
     */
    void select(int group, int position) {
        // The menu item's id carries the row position and its group id the given group; settle
        // then runs whatever the pick started.
        screen().onContextItemSelected(new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
        settle();
    }

    /**
     * The fields the open track-info dialog shows, "|" after each.
     */
    String trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test at once if no dialog is open, instead of reading a closed one.
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            View view = dialog.findViewById(id);
            // A hidden field adds only its separator, so "C tone|Tone Band||||" means title and
            // artist are set and the other three are empty or hidden.
            text.append(view.isShown() ? ((TextView) view).getText() : "").append('|');
        }
        return text.toString();
    }
}
