/*
 * Runs one test against three live-stream screens, each loaded by name. It checks that a screen's
 * track-info dialog shows the title and bitrate read from a running RadioServer. The server is
 * stopped in finally even when no dialog appears.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivorio.dev614087.app993736.radio.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The job of the screens that list a live stream: the stream's status, from its server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio551288"}, {"Audio551290"}, {"Audio551293"}});
    }

    private final Class<? extends Activity> screenClass;

    @SuppressWarnings("unchecked")
    public LiveScreenJobsTest(String screen) throws ClassNotFoundException {
        screenClass = (Class<? extends Activity>) Class.forName("com.mivorio.dev614087.app993736." + screen);
    }

    @Test
    public void showsALiveStreamsStatusFromItsServer() throws Exception {
        ScreenHost<? extends Activity> host = new ScreenHost<>(screenClass);
        // The port is fixed at 8765; MetadataTest reads back 32 as the maximum listener count and
        // 64 as the bitrate.
        RadioServer radio = new RadioServer(8765, new File("src/main/assets"), 32, 64, "Tone live", "audio/tone_a.wav");
        radio.start();
        try {
            host.select(6, 3);
            // Polls up to 50 times, 100 ms apart (about five seconds), until a dialog with a title
            // view exists, settling each round.
            for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
                Thread.sleep(100);
                host.settle();
            }
        } finally {
            radio.stop();
        }
        String shown = host.trackInfoDialog();
        // The text must open with the station name, a blank line and the stream title, and must
        // contain the line for a 64 bitrate.
        assertTrue(shown, shown.startsWith("Test radio\n\nTone live|"));
        assertTrue(shown, shown.contains(host.screen().getString(R.string.metadata_bitrate, 64)));
    }
}
