/*
 * Decides whether a selected technique slot is one of Rika's two strikes and how long the player
 * must wait before using it. Each strike has its own cooldown, stored as an absolute game-time
 * tick: on the server under a per-strike key, on the client in a two-slot array filled by
 * clientCooldown. The wait is the larger of that and jujutsucraft's shared cooldown effect.
 * Creative players never wait.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.TechniqueGate;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/** Selection and cooldown rules for Rika's strikes. */
public final class RikaStrikeRules {
    /**
     * The ids are consecutive, so select - SMASH indexes CLIENT: 12 maps to 0 and 13 maps to 1.
     */
    public static final int SMASH = 12, GRAB = 13;
    public static final String SMASH_NAME = "Rika: Smash", GRAB_NAME = "Rika: Embrace";
    public static final double COST = 200;
    public static final int COOLDOWN = 200;
    static final String COOLDOWN_KEY = "jslop_rika_strike_cd_";
    /**
     * The values are static, so they stay until clientCooldown replaces them or clearClient zeroes
     * them.
     */
    private static final long[] CLIENT = new long[2];

    private RikaStrikeRules() {
    }

    public static boolean strike(double select) {
        return select == SMASH || select == GRAB;
    }

    public static String name(int select) {
        // Any id other than SMASH, valid or not, gets GRAB_NAME.
        return select == SMASH ? SMASH_NAME : GRAB_NAME;
    }

    public static void clientCooldown(int select, long until) {
        if (strike(select)) {
            CLIENT[select - SMASH] = until;
        }
    }

    public static void clearClient() {
        CLIENT[0] = CLIENT[1] = 0;
    }

    /** Ticks left on this strike's own cooldown; the client reads its mirrored copy. */
    public static long own(Player player, int select) {
        if (!strike(select) || player.m_7500_()) {
            return 0;
        }
        long until = player.m_9236_().m_5776_() ? CLIENT[select - SMASH]
            : player.getPersistentData().m_128454_(COOLDOWN_KEY + select);
        // until is an absolute game time: until 5200 at game time 5050 leaves 150 ticks, while a
        // past or missing (0) value clamps to 0.
        return Math.max(0, until - player.m_9236_().m_46467_());
    }

    /** Remaining ticks of jujutsucraft's shared cooldown effect. */
    public static int rika(Player player) {
        if (player.m_7500_()) {
            return 0;
        }
        MobEffectInstance effect = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        return effect == null ? 0 : effect.m_19557_();
    }

    public static long remaining(Player player, int select) {
        // The longer wait wins: 150 own ticks and a 40-tick effect give 150.
        return Math.max(own(player, select), rika(player));
    }

    public static boolean blocked(Player player, int select) {
        return TechniqueGate.blocked(player) || remaining(player, select) > 0;
    }

    public static int selected(Player player) {
        JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        // Only a player whose active technique (the second one when SecondTechnique is set) equals
        // 5 has strikes; otherwise, or with no capability, the result is -1.
        if (variables == null || (variables.SecondTechnique
            ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique) != 5) {
            return -1;
        }
        return strike(variables.PlayerSelectCurseTechnique) ? (int)variables.PlayerSelectCurseTechnique : -1;
    }
}
