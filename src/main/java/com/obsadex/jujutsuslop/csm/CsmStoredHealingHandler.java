/*
 * Heals the spirits in a player's storage by raising the Health saved in each record, at the end
 * of server player ticks. It runs only while CsmNativeTechnique reports the player active, and
 * only on ticks divisible by 101.
 */
package com.obsadex.jujutsuslop.csm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CsmStoredHealingHandler {
    private CsmStoredHealingHandler() {}

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // At tickCount 202 the heal runs and at 203 it does not; each run visits every stored
        // record through mutateAll, which then saves.
        if (!CsmNativeTechnique.isActive(player) || player.f_19797_ % 101 != 0) return;

        CsmSpiritStorage.mutateAll(player, record -> {
            CompoundTag entity = record.m_128469_(CsmSpiritStorage.ENTITY_DATA);
            // Type 5 is float; records without a saved float Health are left alone.
            if (!entity.m_128425_("Health", 5)) return;
            float health = entity.m_128457_("Health");
            float max = record.m_128425_(CsmSpiritStorage.MAX_HEALTH, 5)
                    ? record.m_128457_(CsmSpiritStorage.MAX_HEALTH)
                    : inferMaxHealth(entity, health);
            // Adds 5, or 9999 for creative players, capped at the maximum; health 12 with a
            // maximum of 40 becomes 17.
            entity.m_128350_("Health", Math.min(max, health
                    + (player.m_7500_() ? 9999.0F : 5.0F)));
            // Once the maximum is stored, later runs read it directly and skip inference.
            record.m_128350_(CsmSpiritStorage.MAX_HEALTH, max);
            record.m_128365_(CsmSpiritStorage.ENTITY_DATA, entity);
        });
    }

    /**
     * Takes the base of the max health attribute under either name form, but never less than the
     * current health; when no such attribute exists, 20 is the floor.
     */
    private static float inferMaxHealth(CompoundTag entity, float fallback) {
        ListTag attributes = entity.m_128437_("Attributes", 10);
        for (int i = 0; i < attributes.size(); i++) {
            CompoundTag attribute = attributes.m_128728_(i);
            String name = attribute.m_128461_("Name");
            if ("minecraft:generic.max_health".equals(name)
                    || "generic.max_health".equals(name)) {
                return Math.max(fallback, (float) attribute.m_128459_("Base"));
            }
        }
        return Math.max(fallback, 20.0F);
    }
}
