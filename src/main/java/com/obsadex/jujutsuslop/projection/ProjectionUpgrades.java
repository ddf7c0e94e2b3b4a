/*
 * Stores each projection upgrade level as an int under "jslop_projection_upgrade_<id>" inside the
 * player's "PlayerPersisted" compound, and runs server-side purchases against those levels. Both
 * reads and writes clamp to the rule maximum, so a level is always within 0..max(id). A purchase
 * checks the rules against the caller's expected level, deducts the cost from the
 * "advtech_points_available" double, raises the level by one, and then syncs points.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.AdvTechPoints;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Stored levels and purchases of the projection upgrades. */
public final class ProjectionUpgrades {
    public static final String[] NAMES = {
            "Setting Counters", "Frame Dashing", "Frame Reprisal", "Frame Step", "Momentum"
    };

    private ProjectionUpgrades() {}
    public static int max(int id) { return ProjectionUpgradeRules.max(id); }
    public static int cost(int id) { return ProjectionUpgradeRules.cost(id); }

    /**
     * A null player reads as level 0; a stored 7 for id 0 reads as 3, and a negative stored value
     * reads as 0.
     */
    public static int level(Player p, int id) {
        return p == null ? 0 : Math.max(0, Math.min(max(id),
                p.getPersistentData().m_128469_("PlayerPersisted")
                        .m_128451_("jslop_projection_upgrade_" + id)));
    }

    /**
     * Putting the compound back under the same key keeps the level even when the lookup returned a
     * compound not yet attached to the player data.
     */
    public static void set(Player p, int id, int level) {
        CompoundTag saved = p.getPersistentData().m_128469_("PlayerPersisted");
        saved.m_128405_("jslop_projection_upgrade_" + id, Math.max(0, Math.min(max(id), level)));
        p.getPersistentData().m_128365_("PlayerPersisted", saved);
    }

    public static boolean momentum(Player p) { return level(p, ProjectionUpgradeRules.MOMENTUM) > 0; }
    /** Frame Dashing also requires the projection form to be usable. */
    public static boolean frameDashing(Player p) {
        return ProjectionSettings.usable(p) && level(p, 1) > 0;
    }

    /**
     * The expected level must equal the stored one, so a repeated request sent before the first
     * purchase landed is refused instead of buying two levels.
     */
    public static void purchase(ServerPlayer p, int id, int expected) {
        if (!ProjectionUpgradeRules.valid(id)) return;
        int current = level(p, id);
        if (!ProjectionUpgradeRules.canPurchase(
                id, current, expected, AdvTechPoints.getAvailable(p),
                ProjectionSettings.hasTechnique(p))) return;
        // Points are taken before the level is raised, and the sync comes last so the client
        // receives the lowered balance.
        p.getPersistentData().m_128347_("advtech_points_available",
                p.getPersistentData().m_128459_("advtech_points_available") - cost(id));
        set(p, id, current + 1);
        AdvTechPoints.sync(p);
    }
}
