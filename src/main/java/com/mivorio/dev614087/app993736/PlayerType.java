/*
 * Has one constant; PodcastPreferences falls back to its name when no player type is stored.
 */
package com.mivorio.dev614087.app993736;

/**
 * How the screens play remote tracks: streamed from the network.
 */
public enum PlayerType {
    STREAM
}
