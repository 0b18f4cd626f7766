/*
 * Checks three helpers on their own: the time formatter, the blink timer on the main looper, and
 * SetRingtoneService run directly with its intent extras. setSound listens for the service's two
 * result broadcasts around one synchronous run and returns the action suffixes it heard. Each test
 * can therefore assert on success, refusal or failure as a string.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app993736.radio.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        // Negative times show as 0:00 and milliseconds are cut, not rounded: 59999 is 59 s, 725000
        // is 12 min 5 s, and from one hour on an hours field is added.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    @Test
    public void blinkTimerTicksWhileStartedOnly() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // Starting twice must not schedule twice: 1.6 s of looper time gives three ticks, not six.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        // After stop, two more seconds add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }

    private String setSound(AudioItem item, int type) {
        final List<String> results = new ArrayList<String>();
        // Both result actions are heard, the success one and the error one.
        IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev614087.app993736.SetRingtoneService.ERROR");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot, so the full action name shrinks to
                // RINGTONE_SET or ERROR.
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        };
        // Registered before the run, so a broadcast sent during handleIntent is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.mivorio.dev614087.app993736.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread and returns when it is done.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts reach receivers through the main looper, so it is idled before the
        // results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so that a later call does not collect into this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return results.toString();
    }

    @Test
    public void setRingtoneServiceSetsABundledTrackAndRefusesAStream() {
        // A fixture from AudioServiceTest; its first two items are set as sounds here.
        Playlist playlist = AudioServiceTest.tones(context);
        assertEquals("[RINGTONE_SET]", setSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone != null);

        assertEquals("[RINGTONE_SET]", setSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The alarm gets its own URI and leaves the ringtone as it was.
        assertFalse(alarm.equals(ringtone));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        AudioItem stream = new AudioItem();
        stream.url = "http://127.0.0.1:8765/stream";
        stream.type = AudioItem.Type.STREAM;
        // A stream item is refused with an ERROR broadcast.
        assertEquals("[ERROR]", setSound(stream, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void setRingtoneServiceLeavesNoSoundBehindForATrackItCantRead() throws Exception {
        // The port is read back with getPort below; missing.wav in the url is a file the served
        // folder is expected not to hold.
        RadioServer radio = new RadioServer(0, new File("src/main/assets"), 32, 64, "Tone live", "audio/tone_a.wav");
        radio.start();
        AudioItem missing = new AudioItem();
        missing.title = "Missing tone";
        missing.url = "http://127.0.0.1:" + radio.getPort() + "/audio/missing.wav";
        missing.type = AudioItem.Type.FILE;
        try {
            assertEquals("[ERROR]", setSound(missing, RingtoneManager.TYPE_RINGTONE));
        } finally {
            radio.stop();
        }
        // No insert reached the content resolver, so the failed track left no sound entry behind.
        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
    }
}
