/*
 * Receives the key of the cached item and its new state.
 */
package com.mivorio.dev614087.app993736;

/**
 * Hears of each change of a cached item's state.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
