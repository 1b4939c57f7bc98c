/*
 * Reads the stored player type from private shared preferences, giving STREAM when nothing is
 * stored or the stored name matches no PlayerType constant.
 */
package com.evsania.kayaahmet.sarkilar;

import android.content.Context;

/**
 * Reads the player settings that the audio screens share.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.evsania.kayaahmet.sarkilar.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
