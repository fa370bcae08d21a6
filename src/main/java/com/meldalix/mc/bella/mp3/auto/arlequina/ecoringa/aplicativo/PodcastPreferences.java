package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in its default shared preferences.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** STREAM unless the PLAYER_TYPE preference names another PlayerType. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
