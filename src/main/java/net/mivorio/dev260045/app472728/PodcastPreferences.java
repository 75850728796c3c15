/*
 * Reads the stored player type from the shared settings file, using STREAM when none is stored.
 */
package net.mivorio.dev260045.app472728;

import android.content.Context;

/** The player preferences, in the "net.mivorio.dev260045.app472728.AudioActivity" settings file. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("net.mivorio.dev260045.app472728.AudioActivity", Context.MODE_PRIVATE)
                             .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType.
        return PlayerType.valueOf(name);
    }
}
