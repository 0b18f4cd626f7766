/*
 * Keeps an in-memory audio cache map for the currently selected cache file and coordinates the
 * services that load, save, download into and update such files. Work is started with intents to
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, and their outcomes come
 * back as local broadcasts to four inner receivers, which update the map and re-announce results
 * as this service's own AudioCache broadcasts. Shared state ties these together: currentName and
 * currentCache, at most one tracked load and one tracked save, a set of awaited download keys, and
 * a counter that holds the foreground notification. onCreate must run first, because it assigns
 * the broadcast manager and registers every receiver.
 */
package com.mivorio.dev614087.app993736;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by applying each call to currentCache. Clients reach it through the
 * binder from onBind, or through start intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Handles results from AudioCacheLoader. A result counts only when its file name matches the
     * selected name or the tracked pending load. Preloads sent by preloadFile carry the
     * MERGE_AND_DELETE flag and are handled separately on every outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Preload path: the loaded map takes over the current entries, becomes the
                    // current map, and its source file is then removed so the same data is not
                    // merged again.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.MERGE_AND_DELETE", false)) {
                        // merge cache with current one
                        if (fileName.length() == 0 || fileName.equals(currentName))
                            return;

                        // The loaded map is looked up in the process-wide registry under the
                        // file's own name; if nothing is registered there, the broadcast changes
                        // nothing.
                        AudioCacheMap cache = AudioCacheService.getCache(fileName);
                        if (cache == null)
                            return;

                        if (cache != null) {
                            cache.statusListener = statusForwarder;
                            cache.deletionListener = deletionListener;

                            // merge pulls the entries of the map being replaced into the loaded
                            // map. It is skipped when both are the same object, so a map is never
                            // merged into itself.
                            if (cache != currentCache && currentCache != null) {
                                cache.merge(currentCache);
                            }

                            currentCache = cache;

                            // register the merged cache under the current name
                            AudioCacheService.registerCache(currentName, currentCache);
                        }

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory, where the loaded cache file lives.
                        final File dst = getFileStreamPath(fileName);
                        final String dstPath = dst.getAbsolutePath();
                        if (dst.exists()) {
                            // delete the loaded file (everything gets merged with the current one at load)
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteCompleted(boolean deleted) {
                                }
                            }).execute(dstPath);
                        }

                        markNotFound(AudioCacheService.this, fileName);

                        // Drops only the registry entry under the preloaded name. The same map
                        // stays reachable as currentCache and under currentName.
                        if (caches != null)
                            caches.remove(fileName);

                        // Moving lastChangeTime past lastSaveTime makes hasUnsavedChanges true, so
                        // the next saveIfModified writes the merged result under currentName.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    } else if (fileName.equals(currentName)) {
                        // With restore true, switchCache merges the current entries into the
                        // registered map for this name. If no map is registered, switchCache calls
                        // loadFile, but pendingLoadName still equals this name at that point and
                        // is cleared only afterwards, so no second load starts.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedName))
                            queuedName = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        pendingLoadName = "";
                    } else if (fileName.equals(pendingLoadName)) {
                        // A file that is no longer selected stays registered under its name, and
                        // its load has ended.
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is passed on only for the tracked load; cancels for superseded loads
                // are dropped.
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                // A preloaded file that does not exist is marked so preloadFile skips the name
                // from then on. For a normal load, only the tracked load produces an error
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                // Load errors for preloads are dropped without a broadcast and leave no not-found
                // mark, so a later preloadFile can try the same name again.
                if (!intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the tracked save only. Every outcome ends the
     * tracked save and then starts the load of a queued name, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // lastSaveTime moves only on success. After a cancel or error,
                    // hasUnsavedChanges stays true, so the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        // loadFile clears queuedName itself when the names match; the next line
                        // clears it in every case.
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to currentCache when its
     * AUDIO_CACHE_FILENAME extra equals currentName, which startDownload writes into each request,
     * or when the current map already holds the URI. An event whose extra is missing matches only
     * through the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.AUDIO_CACHE_FILENAME");
            // The match also holds when both strings are empty, as for a download started before
            // any file was selected.
            boolean isCurrentFile = fileName != null && fileName.equals(currentName);

            // Marks the item as downloading and adds its key to the awaited set. A key that is
            // already in the set stays a single entry.
            if ("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasKey(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.TO_PATH");
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // A finished download marks the item cached and downloaded, fires the optional
            // autoplay PendingIntent, ends the tracking for this key and re-broadcasts the result.
            if ("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the key leaves the awaited set, because
                        // isPendingDownload returns false once it is removed.
                        boolean wasPending = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null; isPendingDownload and
                            // addPendingDownload both handle the null case.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the counter. For example, with two
                        // downloads active the first completion moves it from 2 to 1; the second
                        // moves it to 0, which saves pending changes and removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file name is recorded in that file
                    // through AudioCacheUpdater. This also runs when the current map holds the
                    // same URI, so both the current map and that file get updated.
                    if (!isCurrentFile) {
                        // record the download in the cache file it was started for
                        String toPath = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Every extra of the incoming broadcast is copied first, such as
                            // autoplay and the PendingIntent, and then the three extras the
                            // updater needs are written over it.
                            final Intent save_intent = new Intent("com.mivorio.dev614087.app993736.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                save_intent.putExtras(intent.getExtras());
                            save_intent.putExtra("com.mivorio.dev614087.app993736.extra.AUDIO_CACHE_FILENAME", fileName);
                            save_intent.putExtra("com.mivorio.dev614087.app993736.extra.KEY", fromUri);
                            save_intent.putExtra("com.mivorio.dev614087.app993736.extra.PATH", toPath);
                            // startForegroundService lets AudioCacheUpdater be started while the
                            // app is in the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the download notification with byte progress and the last path segment.
                // For example "/files/audio/track.mp3" shows as "track.mp3"; a path without '/' is
                // split at its last backslash, and a path with neither separator is shown whole.
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasKey(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app993736.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app993736.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.TO_PATH");
                    if (path == null)
                        path = "";
                    else {
                        int sepIdx = path.lastIndexOf('/');
                        if (sepIdx < 0)
                            sepIdx = path.lastIndexOf('\\');
                        if (sepIdx >= 0)
                            path = path.substring(sepIdx + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posting under the id used by startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev614087.app993736.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel does the same bookkeeping as a finished download, but it sends no
                // broadcast of its own and records CANCELLED as the item state.
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasKey(fromUri))) {
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasKey(fromUri))) {
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty message from the downloader is passed on; otherwise a plain
                    // error broadcast with an empty FILE extra is sent.
                    String errMsg = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0)
                        broadcastErrorMessage(errMsg);
                    else
                        broadcastError();

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the selected one. Only keys still awaited lower the counter; a SAVED result is
     * re-broadcast as downloaded in both cases.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
                    // The autoplay extras read here are the ones the downloader receiver copied
                    // into the update request.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if ((isPendingDownload(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.KEY");
                if (key != null && key.length() > 0) {
                    if ((isPendingDownload(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.KEY");
                if (key != null && key.length() > 0) {
                    if ((isPendingDownload(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Preferences file holding one boolean per cache file name that turned out to be missing.
     */
    private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
    /**
     * Prefix of those keys; for example the name "songs" is stored as "notfound_songs".
     */
    private static final String PREFS_KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Process-wide registry of maps by cache file name. It is static, so it outlives any single
     * service instance while the process lives, and it is created as a ConcurrentHashMap on first
     * registration.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        // stores up to 1k items
        return 1024;
    }

    /**
     * Maps a name to a map, or removes the name when the map is null. Null or empty names are
     * ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null)
            return null;
        return caches.get(filename);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putBoolean(PREFS_KEY_NOTFOUND_PREFIX + filename, true);
                e.apply();
            }
        }
    }

    /**
     * Nothing in this class clears the flag, so a marked name stays skipped by preloadFile.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean(PREFS_KEY_NOTFOUND_PREFIX + filename, false);
    }

    /**
     * An empty name means no named cache is selected yet; entries then live only in currentCache.
     */
    private String currentName = "";
    /**
     * Name waiting to be loaded once the tracked save ends; empty means nothing is waiting.
     */
    private String queuedName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Change and save timestamps in epoch milliseconds; a change newer than the last successful
     * save means unsaved data.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the single tracked save; empty means none. A newer save request replaces it, so
     * results for the older name are ignored.
     */
    private String pendingSaveName;
    /**
     * Name of the single tracked load; empty means none. It follows the same replacement rule as
     * pendingSaveName.
     */
    private String pendingLoadName;
    /**
     * URIs whose download results are still awaited; null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;

    /**
     * Counts downloads holding the foreground notification. It is raised once per startDownload
     * call that gets past the pending check, lowered on each terminal event of a tracked download
     * or at once when the call starts none, and clamped at zero. Reaching zero saves pending
     * changes and leaves the foreground state.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates keep the title, icon and channel and change only
     * the text and progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Adds one to the counter before each startForeground call. Repeated calls replace the
     * notification under the same id.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes showForegroundNotification for a request that starts no download.
     */
    private void hideForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Turns per-key file deletion results from a map into DELETED or ERROR broadcasts. It is given
     * to every map this service creates and attached to maps taken from the registry.
     */
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so deletionListener must be declared above this line
     * to be non-null here. The status listener is attached later in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deletionListener);

    /**
     * Any status change counts as an unsaved change, is broadcast as STATUS_CHANGE, and is then
     * passed to the optional statusListener.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(name, state);
            if (statusListener != null)
                statusListener.onStatusChanged(name, state);
        }
    };
    private StatusListener statusListener;

    /**
     * Starts loading the named cache file unless that load is already pending.
     */
    final void loadFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(pendingLoadName))
            return;

        // pendingLoadName is set before the loader starts, so the load result can be matched
        // against it. A later call for another name replaces it, and results for the earlier name
        // are then ignored.
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", fileName);
        pendingLoadName = fileName;
        startService(intent);

        if (fileName.equals(queuedName))
            queuedName = "";
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (currentCache != null)
            currentCache.setItemSize(key, size);
    }

    @Override
    public final void setItemProgress(String key, int progress, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setItemProgress(key, progress, state);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setItemStatus(key, state);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null)
            currentCache.setCached(key, flag);
    }

    @Override
    public final boolean startDownload(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning before the counter is raised keeps a repeated request from adding a count that
        // no later result would lower.
        if (isPendingDownload(fileUrl))
            return true; // already handled

        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentCache != null && fileUrl != null && fileUrl.length() > 0) {

            if (!overwrite && currentCache.isCached(fileUrl)) {
                String path = currentCache.getCachedPath(fileUrl);
                if (new File(path).exists()) {
                    currentCache.setItemStatus(fileUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fileUrl, path);    // already downloaded
                    // Keeps the counter balanced: 0 becomes 1 when the notification is shown and 0
                    // again here, which saves pending changes and leaves the foreground state.
                    hideForegroundNotification();
                    return true;
                }
            }

            // When offline, the method falls through to the final hide and returns false, leaving
            // the item status unchanged.
            if (NetworkState.isConnected()) {
                currentCache.setItemStatus(fileUrl, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; mkdirs does nothing when it already
                // exists.
                new File(currentCache.getDirectory()).mkdirs();
                String filename = currentCache.generateFileName(fileUrl);
                // The name is reserved before TO_PATH is read, so getCachedPath on the next lines
                // returns the path of the new file.
                currentCache.setFileName(fileUrl, filename); // reserve a filename for the download
                final Intent download_intent = new Intent(this, FileDownloader.class);
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fileUrl);
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", currentCache.getCachedPath(fileUrl));
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.ACCEPT_HEADER", "audio/*");
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file active now. The receivers compare this tag
                // with currentName, so results that arrive after a selectFile switch go to the
                // file the download was started for.
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.AUDIO_CACHE_FILENAME", currentName);
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    download_intent.putExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT", autoplayIntent);
                download_intent.putExtra("com.mivorio.dev614087.app993736.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download_intent.putStringArrayListExtra("com.mivorio.dev614087.app993736.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(download_intent);
                // Added after the service starts; the DOWNLOADING broadcast adds the same key
                // again without creating a duplicate.
                addPendingDownload(fileUrl);
                return true;
            }
        }

        hideForegroundNotification();
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * All broadcast helpers send through LocalBroadcastManager, so only receivers in this process
     * get them. Each adds CATEGORY_DEFAULT so that filters requiring the category match.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key goes out in the FROM_URI extra and the deleted file's path in TO_PATH.
     */
    final void broadcastDeleted(String fileName, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fileName);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is left empty because the error belongs to no single key.
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Message-only variant, used for downloader errors; it sets no FILE extra.
     */
    void broadcastErrorMessage(String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Variant that names the affected key in FILE, used for failed deletions.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatus(String fileName, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, the same form that SET_ITEM in onStartCommand turns
        // back with valueOf.
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.STATUS", state.name());
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fileName, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app993736.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", fileName);
        broadcast.putExtra("com.mivorio.dev614087.app993736.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Registers the current map under the current name and then saves it; selectFile uses this
     * just before switching away.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCache(currentName, currentCache);
        saveNamedCache(currentName);
    }

    /**
     * Writes the current map under any given name, so a SAVE_CACHE request with an explicit name
     * stores the current entries under that name.
     */
    private void saveNamedCache(String filename) {
        saveCache(filename, currentCache);
    }

    private void saveCache(String filename, AudioCacheMap cache) {
        // A request for the name already being saved is dropped rather than queued; a request for
        // another name replaces the tracked save.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(pendingSaveName))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is put into the registry under the target name before the saver starts, so
        // getCache returns it for that name from then on.
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", filename);
        pendingSaveName = filename;
        // startForegroundService lets the saver be started while the app is in the background on
        // newer Android versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the current map under currentName only when there are unsaved changes; saveCache
     * ignores an empty currentName.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            saveCache(currentName, currentCache);
        }
    }

    /**
     * For example, a change at time 1000 after a save at 900 gives true; a SAVED result at 1200
     * sets lastSaveTime above 1000 and gives false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Returns false for a null URI or when nothing is awaited.
     */
    final boolean isPendingDownload(String fileUrl) {
        return (pendingDownloads != null && fileUrl != null && pendingDownloads.contains(fileUrl));
    }

    private void addPendingDownload(String fileUrl) {
        if (pendingDownloads == null) {
            // ArraySet keeps the usually small set compact; the set is created on first use.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUrl);
    }

    /**
     * Makes the named map current. An unknown name gets a fresh empty map that is registered at
     * once, and its load is requested. A known map gets this service's listeners, and with restore
     * true it also takes over the entries of the outgoing map. With restore false the outgoing
     * entries are simply dropped from currentCache.
     */
    private void switchCache(String name, boolean restore) {
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deletionListener);
            currentCache.statusListener = statusForwarder;
            AudioCacheService.registerCache(name, currentCache);
            loadFile(name);
        } else {
            cache.deletionListener = deletionListener;
            cache.statusListener = statusForwarder;
            if (restore && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentName = name;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate, or the notification has no
            // channel on Android 8 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    @Override
    public final void preloadFile(String name) {
        if (name.length() > 0 && !isMarkedNotFound(this, name) && !name.equals(currentName)) {
            final Intent load_intent = new Intent(this, AudioCacheLoader.class);
            load_intent.putExtra("com.mivorio.dev614087.app993736.extra.FILENAME", name);
            load_intent.putExtra("com.mivorio.dev614087.app993736.extra.MERGE_AND_DELETE", true);
            startService(load_intent);
        }
    }

    @Override
    public final void selectFile(String name) {
        if (name.length() > 0) {
            if (currentCache != null) {
                if (name.equals(currentName)) {
                    return;
                } else if (currentName == null || currentName.length() <= 0) {
                    // no named cache yet: keep the current entries in the new one
                    switchCache(name, true);
                    return;
                }
                // save the old cache
                saveCurrentCache();
            }
            // Also reached when currentCache is null after onDestroy; the switch then creates or
            // fetches a map without saving anything first.
            switchCache(name, false);
        }
    }

    @Override
    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = currentCache.getItemStatus(uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent cancel_intent = new Intent("com.mivorio.dev614087.app993736.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel_intent.putExtra("com.mivorio.dev614087.app993736.extra.FROM_URI", uri);
                cancel_intent.putExtra("com.mivorio.dev614087.app993736.extra.TIMESTAMP", System.currentTimeMillis());
                cancel_intent.putExtra("com.mivorio.dev614087.app993736.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancel_intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String name) {
        if (currentCache != null && name != null && name.length() > 0 && NetworkState.isConnected()) {
            if (currentCache.isCached(name)) {
                final String path = currentCache.getCachedPath(name);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteCompleted(boolean deleted) {
                                if (deleted) {
                                    currentCache.setCached(name, false);
                                    currentCache.setItemStatus(name, CacheItem.CacheState.READY);
                                    broadcastDeleted(name, path);
                                } else {
                                    broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setCached(name, false);
                        currentCache.setItemStatus(name, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(String key) {
        if (currentCache != null)
            return currentCache.hasKey(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    @Override
    public final String getCachedPath(String key) {
        if (currentCache != null)
            return currentCache.getCachedPath(key);
        return "";
    }

    @Override
    public final String getCachedName(String key) {
        if (currentCache != null)
            return currentCache.getCachedName(key);
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Assigned in onCreate; every broadcast and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Hides the download notification on the lock screen and turns off badges, lights and
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so a new map is made here only when that
        // one is null or is the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deletionListener);
        }
        // Attached here rather than in the initializer because statusForwarder is declared after
        // currentCache.
        currentCache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app993736.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saver and loader pending names start empty here, so the first save and load
                // requests are never dropped as duplicates.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deletionListener = null;
        }
        // Later controller calls see a null map and use their empty fallbacks.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ("com.mivorio.dev614087.app993736.AudioCache.action.START".equals(action)) {
        } else if ("com.mivorio.dev614087.app993736.AudioCache.action.SAVE_CACHE".equals(action)) {
            String name = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
            // A missing or empty name falls back to currentName; if that is empty too, saveCache
            // ignores the request.
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                name = currentName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveNamedCache(name);
        } else if ("com.mivorio.dev614087.app993736.AudioCache.action.LOAD_CACHE".equals(action)) {
            String name = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                name = currentName;
            // Uses the same name fallback as SAVE_CACHE; loadFile ignores an empty name or one
            // already being loaded.
            loadFile(name);
        } else if ("com.mivorio.dev614087.app993736.AudioCache.action.SET_ITEM".equals(action)) {
            // Sets the state of the item for FROM_URI to the STATUS name.
            String uri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
            String status = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.STATUS");
            // An unknown status name makes valueOf throw IllegalArgumentException.
            if (uri != null && status != null)
                setItemStatus(uri, CacheItem.CacheState.valueOf(status));
        } else if ("com.mivorio.dev614087.app993736.AudioCache.action.DOWNLOAD".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app993736.extra.AUTOPLAY_INTENT");
            // Goes through the same path as downloadFile, but with the overwrite and autoplay
            // options taken from the intent.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if ("com.mivorio.dev614087.app993736.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }
}
