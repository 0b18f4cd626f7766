/*
 * Each field is null until a reader sets it.
 */
package com.mivorio.dev614087.app993736;

/**
 * The tags read from a track file.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
