/*
 * Reads the player type from the default shared preferences.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /**
     * The player type kept in the default preferences, STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
