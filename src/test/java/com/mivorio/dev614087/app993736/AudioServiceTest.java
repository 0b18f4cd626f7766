/*
 * Exercises AudioService and SoundboardService directly, feeding them start intents built from
 * their action getters and advancing the main looper's clock to let playback run. setUp gives
 * every media source a fixed length through the MediaPlayer shadow. It also records each
 * state-change broadcast in order, so a test can check both the service's getters and the sequence
 * of states it announced. The tones helper is shared with PlaylistManagerTest.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.mivorio.dev614087.app993736.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();

    @Before
    public void setUp() {
        // The host's media: every track lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Local broadcasts are delivered through the main looper, so states fills only after an
        // idle.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, new IntentFilter(PREFIX + "broadcast.STATE_CHANGED"));
    }

    /**
     * Builds the Audio551289 playlist from its resource arrays, with the id and name set before
     * fromResources; index 1 is C tone, and the repeat test shows index 2 is the last of three
     * tracks.
     */
    static Playlist tones(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "com.mivorio.dev614087.app993736.Audio551289";
        builder.name = "Audio551289/playlist_1";
        return builder.fromResources(context, R.array.Audio551289_track_files, R.array.Audio551289_track_titles,
                R.array.Audio551289_track_descriptions, R.array.Audio551289_track_types).build();
    }

    /**
     * Advances the main looper's simulated clock and runs everything due by then; this is how
     * playback time passes in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only play intents carry a track index; pause, stop, skip and rewind intents are sent without
     * one.
     */
    private static Intent action(String action, int index) {
        return new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index);
    }

    @Test
    public void playsTrackNAndPausesResumesAndStops() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tones(context);
        service.setPlaylist(playlist);
        service.onStartCommand(action(service.getPlayAction(), 1), 0, 1);
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("C tone", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        // Playing the same index again resumes rather than restarts, as the recorded states show:
        // no second Preparing between Paused and Playing.
        service.onStartCommand(action(service.getPlayAction(), 1), 0, 3);
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent(service.getStopAction()), 0, 4);
        assertTrue(service.isStopped());
        // The short idle delivers the queued local broadcasts so states holds the full sequence.
        idle(10);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void onCompletionItFollowsTheRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tones(context);
        service.setPlaylist(playlist);
        service.onStartCommand(action(service.getPlayAction(), 1), 0, 1);
        // With one-second tracks, index 1 starts at 0 and ends at 1000, moving to index 2, and
        // each check lands 100 ms into a track. At 2100, ONE_TRACK has replayed index 2. At 3100,
        // ALL_TRACKS has wrapped to 0. With OFF, tracks 0, 1 and 2 play, and playback stops after
        // 2 at 6000, before the check at 6100.
        idle(1100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(3000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousActionsMoveThroughThePlaylist() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = tones(context);
        service.setPlaylist(playlist);
        service.onStartCommand(action(service.getPlayAction(), 0), 0, 1);
        idle(100);
        service.onStartCommand(new Intent(service.getSkipAction()), 0, 2);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("C tone", service.getCurrentItem().title);
        service.onStartCommand(new Intent(service.getRewindAction()), 0, 3);
        idle(100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPermanentFocusLossIsAskedAgainOnPlayAndATransientOneResumes() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(tones(context));
        service.onStartCommand(action(service.getPlayAction(), 0), 0, 1);
        idle(100);
        ShadowAudioManager audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest request = audioManager.getLastAudioFocusRequest();
        // A transient loss pauses playback and a regain on the same focus request resumes it.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a permanent loss, play asks for focus again, so the latest request is a different
        // object from the first.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.onStartCommand(action(service.getPlayAction(), 0), 0, 2);
        assertTrue(service.isPlaying());
        assertNotSame(request, audioManager.getLastAudioFocusRequest());
    }

    @Test
    public void soundboardPlaysRestartsAndPausesWhenNoisy() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(tones(context));
        // The soundboard uses its own action prefix. Sending the same PLAY for index 2 twice
        // restarts the track, putting the position under 100 ms instead of past 500.
        service.onStartCommand(action("com.mivorio.dev614087.app993736.soundboard.action.PLAY", 2), 0, 1);
        idle(600);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 500);

        service.onStartCommand(action("com.mivorio.dev614087.app993736.soundboard.action.PLAY", 2), 0, 2);
        idle(10);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);

        // The noisy broadcast goes through the context, not LocalBroadcastManager, so it reaches a
        // receiver registered on the context rather than a local one.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(10);
        assertTrue(service.isPaused());
    }
}
