/*
 * Looks up the screen class named by the "screen" system property in this package and, when that
 * screen's track types include "stream", starts a radio server before the screen opens. ScreenHost
 * opens the screen, and the run prints its title, row count, now-playing text and the controls it
 * shows. The window is then laid out at 480 by 800, drawn into a bitmap and written as a PNG under
 * target. The radio server is stopped in finally, even when the screen fails to start.
 */
package com.mivorio.dev614087.app993736;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mivorio.dev614087.app993736.radio.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts a screen as a user opens it, under Robolectric, the host that runs this Android code
 * here: mvn -q test -Dscreen=Audio551288. It prints what the screen shows and writes
 * target/Audio551288.png. This is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("screen");
        // A missing property gives the class name ending in "null", so Class.forName throws
        // ClassNotFoundException.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        RadioServer radio = null;
        // A screen that lists live streams needs the radio server first.
        int types = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name + "_track_types", "array", getClass().getPackage().getName());
        if (Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(types)).contains("stream")) {
            // Listens on port 8765 and serves files from src/main/assets.
            radio = new RadioServer(8765, new File("src/main/assets"), 32, 64, "Test tone radio", "audio/tone_a.wav");
            radio.start();
        }
        try {
            ScreenHost<? extends Activity> host = new ScreenHost<>(screen);
            Activity activity = host.screen();
            // Assumes an AppCompatActivity with a support action bar; any other screen fails here.
            System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            System.out.println("Tracks: " + host.rows());
            System.out.println("Now playing: " + host.text(R.id.track_title) + "  " + host.text(R.id.time_current)
                    + " / " + host.text(R.id.time_total));
            StringBuilder controls = new StringBuilder();
            // names and ids are parallel arrays: names[i] labels ids[i], so a new control needs an
            // entry in both.
            String[] names = {"play", "pause", "previous", "next", "shuffle", "repeat", "seek bar"};
            int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
            for (int i = 0; i < ids.length; i++) {
                if (host.shown(ids[i])) {
                    // Only the first shown control is written without a leading comma.
                    controls.append(controls.length() == 0 ? "" : ", ").append(names[i]);
                }
            }
            System.out.println("Controls: " + controls);
            View root = activity.getWindow().getDecorView();
            // Measuring both sides exactly and laying out at the same size makes the drawing fill
            // the 480 by 800 bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/" + name + ".png");
            // FileOutputStream replaces any earlier picture of the same screen.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getPath());
        } finally {
            if (radio != null) {
                radio.stop();
            }
        }
    }
}
