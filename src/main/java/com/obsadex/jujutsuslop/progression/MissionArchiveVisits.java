/*
 * Keeps one bit per archive 0 to 7 in the player's progression data and saves the player right
 * after setting a bit.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.mixin.ProgressionServerAccess;

import net.minecraft.server.level.ServerPlayer;

/** Tracks, as a bitmask, which archives' mission introductions a player has seen. */
public final class MissionArchiveVisits {
    public static final String KEY = "missionIntroSeen";

    public static int mask(ServerPlayer player) {
        return PlayerProgression.data(player).m_128451_(KEY) & 255;
    }

    public static void mark(ServerPlayer player, int archive) {
        // Out-of-range archives and disabled progression are ignored; e.g. mask 0b0101 with
        // archive 1 becomes 0b0111.
        if (archive < 0 || archive >= 8 || !PlayerProgression.enabled(player)) return;
        PlayerProgression.data(player).m_128405_(KEY, mask(player) | 1 << archive);
        ((ProgressionServerAccess) player.f_8924_).jslop$playerStorage().m_78433_(player);
    }

    private MissionArchiveVisits() {}
}
