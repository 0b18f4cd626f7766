/*
 * Background service that marks one URL as downloaded in the cache index named by
 * AUDIO_CACHE_FILENAME and writes that index back to disk. When AudioCacheService holds no such
 * index, it loads one from disk or creates an empty one and registers it first. The outcome goes
 * out as a local broadcast with the request's extras, and a foreground notification shows while
 * the service works.
 */
package com.mivorio.dev614087.app993736;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an index other than the current one, and saves that index.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev614087.app993736.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev614087.app993736.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A new index is registered, so later callers share this instance instead of
                // reading the file again.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                AudioCacheService.registerCache(fileName, cache);
            }
            cache.setCached(key, true);
            // Only the file's name is kept. getCachedPath rebuilds the full path under
            // getDirectory, so the download must sit in that folder.
            cache.setFileName(key, new File(path).getName());
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
