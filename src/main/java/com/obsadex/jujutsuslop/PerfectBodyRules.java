package com.obsadex.jujutsuslop;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Perfect Body rule adjustments. */
public final class PerfectBodyRules {

    public static final int COST = 15;

    /** When a Perfect Body player's cnt5 advances by exactly one, adds an extra half step. */
    public static double chantIncrement(Entity entity, String key, double value, double previous) {
        // The step applies only when cnt5 rose by exactly 1 from previous and the entity is a
        // player with perfect_body set. Example: 3 becomes 4.5.
        return entity instanceof Player && entity.getPersistentData().m_128471_("perfect_body")
                && key.equals("cnt5") && value > 0 && value == previous + 1.0
                ? value + 0.5 : value;
    }

    private PerfectBodyRules() {}
}
