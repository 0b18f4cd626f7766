/*
 * Holds one cache entry's file name, cached flag, state, size and progress, all changeable in
 * place except the key.
 */
package com.mivorio.dev614087.app993736;

/**
 * One entry of an audio cache index, keyed by the track's URL.
 */
class CacheItem {

    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY }

    /**
     * A single shared instance with a null key, returned by empty() so callers can test identity.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    final String key;
    String fileName;
    boolean cached;
    CacheState state = CacheState.NONE;
    /**
     * The stored position; "reset" sets it to 0.
     */
    int size;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field, giving the caller a snapshot that later changes to this entry do not
     * reach.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem(key);
        copy.fileName = fileName;
        copy.cached = cached;
        copy.state = state;
        copy.size = size;
        copy.progress = progress;
        return copy;
    }
}
