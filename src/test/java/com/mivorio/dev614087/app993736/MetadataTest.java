/*
 * Runs the three metadata tasks to completion. AssetMetadataTask and HttpMetadataTask read tags
 * through the MediaMetadataRetriever shadow. AudioTagTask queries a live RadioServer, or a server
 * that answers with a plain page. Each listener appends to results, and finish waits for the task
 * and then idles the main looper so the posted result has been delivered.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.mivorio.dev614087.app993736.radio.RadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<Object>();

    /**
     * get waits for the background part; the idle then runs the completion on the main looper,
     * where the listener is called.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats a TrackInfo as artist/album/year, or gives null when the task yields none.
     */
    private static String describe(TrackInfo info) {
        return info == null ? null : info.artist + "/" + info.album + "/" + info.year;
    }

    @Test
    public void readsTheTagsOfABundledTrack() throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd("audio/tone_a.wav");
        // Metadata is keyed by the descriptor, offset and length, so the task must open the same
        // asset range to receive it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new AssetMetadataTask(info -> results.add(describe(info))).execute(asset));
        assertEquals("[Tone Band/Sines/2001]", results.toString());
    }

    @Test
    public void readsTheTagsOfARemoteFileOrNone() throws Exception {
        String tagged = "http://127.0.0.1:8765/audio/tone_e.wav";
        DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
        // The album-artist tag fills the artist field, as "Remote" in the expected output shows;
        // the album stays null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new HttpMetadataTask(info -> results.add(describe(info))).execute(tagged));

        String untagged = "http://127.0.0.1:8765/audio/tone_c.wav";
        // A source tagged only with a title yields no TrackInfo at all, hence the second null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(untagged, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "C");
        finish(new HttpMetadataTask(info -> results.add(describe(info))).execute(untagged));
        assertEquals("[Remote/null/1999, null]", results.toString());
    }

    private AudioTagTask.Listener recorder() {
        return new AudioTagTask.Listener() {
            @Override
            public void onResult(ItemResult result) {
                // The comparison is by identity, and the expected "empty" entries show that
                // empty() returns the same instance each time; any other result has its seven
                // fields joined with commas.
                results.add(result == ItemResult.empty() ? "empty" : result.currentListeners + "," + result.online + ","
                        + result.peakListeners + "," + result.maxListeners + "," + result.uniqueListeners + ","
                        + result.bitrate + "," + result.getStreamTitle());
            }

            @Override
            public void onError(String url, int code) {
                results.add(code + " " + url);
            }
        };
    }

    @Test
    public void readsALiveStreamsStatusOrReportsTheError() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort.
        RadioServer radio = new RadioServer(0, new File("src/main/assets"), 32, 64, "Tone, live", "audio/tone_a.wav");
        radio.start();
        String stream = "http://127.0.0.1:" + radio.getPort() + "/stream";
        // Opening and reading the stream makes one connected listener, so the status shows 1
        // current, peak and unique listener, next to the 32 and 64 given to the server.
        try (InputStream listener = new URL(stream).openStream()) {
            listener.read(new byte[1024]);
            finish(new AudioTagTask(recorder()).execute(stream));
        } finally {
            radio.stop();
        }
        assertEquals("[1,1,1,32,1,64,Tone, live]", results.toString());

        results.clear();
        // With the server stopped, the task reports code -1 with the URL and then an empty result.
        finish(new AudioTagTask(recorder()).execute(stream));
        assertEquals("[-1 " + stream + ", empty]", results.toString());

        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, with a page containing no status; the task reports -3 with the
        // URL and then an empty result.
        broken.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>not a status</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        String brokenStream = "http://127.0.0.1:" + broken.getAddress().getPort() + "/stream";
        results.clear();
        try {
            finish(new AudioTagTask(recorder()).execute(brokenStream));
        } finally {
            broken.stop(0);
        }
        assertEquals("[-3 " + brokenStream + ", empty]", results.toString());
    }
}
