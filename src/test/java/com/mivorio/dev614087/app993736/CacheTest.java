/*
 * Tests FileDownloader and AudioCacheService against a loopback HTTP server that serves a 3 MiB
 * track, a track that stalls before its last kilobyte, and an HTML page. Services started by the
 * code are not run automatically, so runStartedServices takes each started intent and runs its
 * IntentService by hand. A local receiver records the last segment of every downloader and cache
 * broadcast action. setUp resets static singletons first, and tearDown releases the stalled
 * handler before stopping the server.
 */
package com.mivorio.dev614087.app993736;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String EXTRA = "com.mivorio.dev614087.app993736.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, all set to 7 in setUp, so a downloaded copy can be
     * compared byte for byte.
     */
    private final byte[] track = new byte[3 * 1024 * 1024];
    /**
     * Holds the slow handler before its last 1024 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test: services of earlier tests would still hear the broadcasts.
        for (Class<?> owner : new Class<?>[]{LocalBroadcastManager.class, AudioCacheService.class}) {
            // Both fields are private statics: mInstance in LocalBroadcastManager and caches in
            // AudioCacheService. Nulling them gives each test a new broadcast manager and no
            // registered caches.
            Field field = owner.getDeclaredField(owner == LocalBroadcastManager.class ? "mInstance" : "caches");
            field.setAccessible(true);
            field.set(null, null);
        }
        Arrays.fill(track, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The declared length is the full track even here, so the client keeps waiting for the
            // missing kilobyte instead of seeing the body end early.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track, 0, track.length - 1024);
                out.flush();
                // The wait lasts at most ten seconds, after which the last kilobyte is written; an
                // interrupt instead restores the thread's flag and skips that write.
                release.await(10, TimeUnit.SECONDS);
                out.write(track, track.length - 1024, 1024);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 4 matches "<p/>"; the HTML content type is what the downloader is told to
            // refuse.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Covers each downloader state plus the cache's DELETED action; the receiver keeps only
        // the text after the last dot, for example DOWNLOADED.
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast." + action);
        }
        filter.addAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.DELETED");
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler still blocked in the slow context, so it is not
        // left waiting after the server stops.
        release.countDown();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what the system does with the services that the code started: runs each one.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // The first idle lets the code under test post its start calls. Each handled service is
        // followed by another idle, because it may broadcast or start further services, which the
        // loop then picks up.
        idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());

            // handleIntent runs onHandleIntent on the test thread, so the service's work is
            // complete when this returns.
            Robolectric.buildIntentService(service, started).create().handleIntent();
            idle();
        }
    }

    /**
     * Passes the source URL, the target path and a one-entry list of refused MIME types,
     * text/html.
     */
    private Intent download(String path, File to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
    }

    @Test
    public void fileDownloaderDownloadsRefusesAndCancels() throws Exception {
        File to = new File(context.getCacheDir(), "tone.wav");
        Robolectric.buildIntentService(FileDownloader.class, download("/tone.wav", to)).create().handleIntent();
        idle();
        // The 3 MiB download reports progress twice between its start and end broadcasts.
        assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED]", events.toString());
        assertArrayEquals(track, Files.readAllBytes(to.toPath()));

        events.clear();
        Robolectric.buildIntentService(FileDownloader.class, download("/page", new File(context.getCacheDir(), "page"))).create().handleIntent();
        idle();
        // The page is refused for its type after DOWNLOADING, so ERROR follows and no file is
        // reported downloaded.
        assertEquals("[DOWNLOADING, ERROR]", events.toString());

        events.clear();
        final File slow = new File(context.getCacheDir(), "slow.wav");
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onHandleIntent runs on a plain thread so the test thread stays free to send CANCEL while
        // the transfer is stalled by the server.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download("/slow.wav", slow)));
        worker.start();
        // Polls until DOWNLOADING and the first PROGRESS have arrived, idling each round because
        // local broadcasts are delivered through the main looper.
        while (events.size() < 2) {
            Thread.sleep(20);
            idle();
        }
        // The cancel names the same URL and is sent before the latch is released. The expected
        // events still show CANCELLED twice and no DOWNLOADED, and the partial file is gone.
        downloader.onStartCommand(new Intent("com.mivorio.dev614087.app993736.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", base + "/slow.wav"), 0, 2);
        release.countDown();
        worker.join(10000);
        idle();
        assertEquals("[DOWNLOADING, PROGRESS, CANCELLED, CANCELLED]", events.toString());
        assertFalse(slow.exists());

        // A cancel with no extras at all cancels whatever runs.
        events.clear();
        downloader.onStartCommand(new Intent("com.mivorio.dev614087.app993736.FileDownloader.action.CANCEL"), 0, 3);
        idle();
        assertEquals("[CANCELLED]", events.toString());
    }

    @Test
    public void cacheServiceDownloadsAndSavesTheIndex() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the index file leaves started work behind, which runStartedServices runs
        // before the download request.
        cache.selectFile("audio_cache.dat");
        runStartedServices();
        String url = base + "/tone.wav";
        // The download happens in services started from here, which runStartedServices runs before
        // the cache is checked.
        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url), 0, 1);
        runStartedServices();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
        String index = new String(Files.readAllBytes(context.getFileStreamPath("audio_cache.dat").toPath()));
        // The index stores each slash of the URL escaped as \/, so the expected text is escaped
        // the same way.
        assertTrue(index.contains(url.replace("/", "\\/")));
        // Asked again, the cached file is reused and the download notification goes away.
        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // isForegroundStopped reports whether the service has called stopForeground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheServiceLoadsSavesSetsAndDeletes() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile("one.dat");
        runStartedServices();
        // The file is written into the cache directory and registered with setItemFlag and
        // setFileName, so the saved index holds one cached entry pointing at a1.wav.
        File file = new File(cache.getCacheDirectory(), "a1.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), track);
        cache.setItemFlag("http://host/a.wav", true);
        AudioCacheService.getCache("one.dat").setFileName("http://host/a.wav", "a1.wav");
        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();

        // Registering null under the file name drops the in-memory map, so the following LOAD must
        // rebuild it from one.dat.
        AudioCacheService.registerCache("one.dat", null);
        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.LOAD_CACHE"), 0, 2);
        runStartedServices();
        assertTrue(cache.isCached("http://host/a.wav"));
        // The cached path is the cache directory joined with the stored file name.
        assertEquals(file.getPath(), cache.getCachedPath("http://host/a.wav"));
        // A file other than the selected one loads, and can be loaded again.
        new AudioCacheMap(AudioCacheService.getCacheCapacity(), null).writeTo(context.getFileStreamPath("two.dat"));
        Intent loadTwo = new Intent("com.mivorio.dev614087.app993736.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "two.dat");
        cache.onStartCommand(loadTwo, 0, 5);
        runStartedServices();
        // Loading a file that is already loaded still starts a service, as the non-null check
        // shows.
        cache.onStartCommand(loadTwo, 0, 6);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        runStartedServices();

        // SET_ITEM takes effect inside onStartCommand with no service left to run, turning the
        // STATUS text into the matching CacheState.
        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.SET_ITEM")
                .putExtra(EXTRA + "FROM_URI", "http://host/a.wav").putExtra(EXTRA + "STATUS", "PAUSED"), 0, 3);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem("http://host/a.wav").state);

        cache.onStartCommand(new Intent("com.mivorio.dev614087.app993736.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", "http://host/a.wav"), 0, 4);
        // The simulated wait, the real sleep and the final idle together let the delete remove the
        // file and deliver its DELETED broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Thread.sleep(100);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached("http://host/a.wav"));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void aBoundScreenSelectsAndPreloadsIndexFiles() throws Exception {
        // Writes an index under another screen's file name with one cached entry stored as a9.wav.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        old.setCached("http://host/old.wav", true);
        old.setFileName("http://host/old.wav", "a9.wav");
        old.writeTo(context.getFileStreamPath("Audio551288_cache.dat"));

        // Reaches the service the way a bound screen does, through the ServiceBinder returned by
        // onBind and its serviceRef.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) Robolectric.buildService(AudioCacheService.class)
                .create().get().onBind(null)).serviceRef.get();
        cache.selectFile("audio_cache.dat");
        // Preloading reads the extra index, so its entries answer isLoaded and getCachedPath
        // alongside the selected file's entries.
        cache.preloadFile("Audio551288_cache.dat");
        runStartedServices();
        assertTrue(cache.isLoaded("http://host/old.wav"));
        assertTrue(cache.getCachedPath("http://host/old.wav").endsWith("/audio/a9.wav"));
        // An unknown URL yields an empty path rather than null.
        assertEquals("", cache.getCachedPath("http://host/unknown.wav"));
    }
}
