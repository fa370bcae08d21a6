package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Context;

/**
 * The app's podcast settings, kept in its default shared preferences.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** STREAM unless the PLAYER_TYPE preference names another PlayerType. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
