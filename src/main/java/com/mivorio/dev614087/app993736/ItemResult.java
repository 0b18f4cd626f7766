/*
 * Carries the parsed status-page numbers and song title, with one shared empty instance standing
 * for no result.
 */
package com.mivorio.dev614087.app993736;

/**
 * A live stream's status, as its server's status page gives it.
 */
class ItemResult {

    private static final ItemResult EMPTY = new ItemResult();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts non-null, so getStreamTitle on the empty result needs no null check.
     */
    String streamTitle = "";

    /**
     * The shared "no result", compared by identity.
     */
    static ItemResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
