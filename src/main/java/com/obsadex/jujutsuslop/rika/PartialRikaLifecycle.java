/*
 * Manages a player's lease on a partial Rika: a UUID stored in the player's persistent data under
 * the key PartialRikaAppearance also reads. isPresent() searches every server level for that UUID
 * and reports whether the entity found is a live Rika whose despawn_flag is not 2. removed()
 * deletes the lease from every online player holding the leaving Rika's UUID, but only when the
 * removal reason reports m_146965_() true.
 */
package com.obsadex.jujutsuslop.rika;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks the owner's lease on a partial Rika and clears it once that Rika is destroyed.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartialRikaLifecycle {
    private static final String KEY = "jslop_partial_rika_uuid";

    private PartialRikaLifecycle() {
    }

    public static boolean isPresent(Entity owner) {
        CompoundTag data = owner.getPersistentData();
        if (!data.m_128403_(KEY) || owner.m_20194_() == null) return false;
        // Stops at the first level containing the UUID, so that entity alone decides the result;
        // if no level has it, the answer is false.
        for (ServerLevel level : owner.m_20194_().m_129785_()) {
            Entity rika = level.m_8791_(data.m_128342_(KEY));
            if (rika != null) {
                return PartialRikaAppearance.isRika(rika) && rika.m_6084_()
                    && rika.getPersistentData().m_128459_("despawn_flag") != 2;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity rika = event.getEntity();
        if (rika.m_20194_() == null || !PartialRikaAppearance.isRika(rika)) return;
        if (rika.m_146911_() == null || !rika.m_146911_().m_146965_()) return;
        for (ServerPlayer player : rika.m_20194_().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            // Every player holding this UUID loses the lease, not just the first.
            if (data.m_128403_(KEY) && data.m_128342_(KEY).equals(rika.m_20148_())) {
                data.m_128473_(KEY);
            }
        }
    }
}
