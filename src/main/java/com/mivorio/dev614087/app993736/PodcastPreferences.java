/*
 * Reads the player type from the default shared preferences under "player_type", defaulting to
 * STREAM; a stored name matching no constant makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev614087.app993736;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
