/*
 * Runs the other mod's domain procedures for a server player as if the player held a copied
 * technique. The player's own values for a fixed set of persistent keys are backed up, the
 * technique tag is applied over them, the domain procedure runs, and a finally block restores or
 * removes those keys. A per-thread set of player UUIDs blocks nested runs for the same player, and
 * active lets other code check whether a player is in the middle of a run.
 */
package com.obsadex.jujutsuslop;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.DomainActiveProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class YutaDomainExecution {
    private static final ThreadLocal<Set<UUID>> ACTIVE = ThreadLocal.withInitial(HashSet::new);

    public static boolean active(Entity player) {
        return player != null && ACTIVE.get().contains(player.m_20148_());
    }

    public static void execute(LevelAccessor world, double x, double y, double z, ServerPlayer player, CompoundTag technique) {
        // The UUID check happens after the compatibility check, so incompatible techniques never
        // mark the player as active.
        if (!CopyTechniqueData.domainCompatible(technique)) return;
        double skill = technique.m_128459_("skill");
        // If the player's UUID is already in the set, the call returns at once and nothing is
        // changed.
        if (!ACTIVE.get().add(player.m_20148_())) return;
        CompoundTag data = player.getPersistentData();
        // Back up the player's own values, apply the copied technique, then restore them afterwards.
        String[] keys = {"skill", "COOLDOWN_TICKS", "skill_domain", "effect", "SHIKIGAMI_NAME", "SHIKIGAMI_HP"};
        CompoundTag saved = new CompoundTag();
        for (String key : keys) if (data.m_128441_(key)) saved.m_128365_(key, data.m_128423_(key).m_6426_());
        try {
            CopyTechniqueData.apply(technique, data);
            // The domain number is floor(skill / 100): skill 105 gives 1 and goes to
            // MalevolentShrineActiveProcedure, while skill 250 gives 2 and goes to
            // DomainActiveProcedure.
            data.m_128347_("skill_domain", Math.floor(skill / 100.0));
            if (Math.floor(skill / 100.0) == 1.0) MalevolentShrineActiveProcedure.execute(world, player);
            else DomainActiveProcedure.execute(world, x, y, z, player);
        } finally {
            // Keys the player had before get their backed-up values back; keys the player did not
            // have are removed, even if the procedure threw.
            for (String key : keys) if (saved.m_128441_(key)) data.m_128365_(key, saved.m_128423_(key));
            else data.m_128473_(key);
            ACTIVE.get().remove(player.m_20148_());
            // When the set is empty, the per-thread set is dropped.
            if (ACTIVE.get().isEmpty()) ACTIVE.remove();
        }
    }

    private YutaDomainExecution() {}
}
