/*
 * Lets a screen read and change cache entries keyed by string, and start, cancel, select or delete
 * downloads and cached files, without knowing how the cache stores them.
 */
package com.mivorio.dev614087.app993736;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the audio cache.
 */
interface CacheController {
    void setItemSize(String key, int size);

    void setItemProgress(String key, int progress, CacheItem.CacheState state);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    boolean startDownload(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void preloadFile(String name);

    void selectFile(String name);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String name);

    CacheItem getItem(String key);

    boolean isLoaded(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getCachedName(String key);
}
