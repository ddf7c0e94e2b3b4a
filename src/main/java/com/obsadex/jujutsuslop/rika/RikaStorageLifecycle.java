/*
 * Carries a player's stored Rika inventory over to the new player object made by
 * PlayerEvent.Clone, first saving any Rika inventory menu the old player still has open so its
 * latest contents are included.
 */
package com.obsadex.jujutsuslop.rika;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaStorageLifecycle {
    /** Saves an open Rika inventory, then copies the stored inventory to the new player. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        // Only server players are handled, because saveStorage takes a ServerPlayer.
        if (!(event.getOriginal() instanceof ServerPlayer original)) {
            return;
        }
        if (original.f_36096_ instanceof RikaInventoryMenu menu) {
            menu.saveStorage(original);
        }
        CompoundTag source = original.getPersistentData();
        // 9 = list tag, 10 = compound tag.
        if (source.m_128425_("jslop_rika_inv", 9)) {
            // A copy is stored so the new player does not share the old player's list.
            event.getEntity().getPersistentData().m_128365_("jslop_rika_inv", source.m_128437_("jslop_rika_inv", 10).m_6426_());
        }
    }

    private RikaStorageLifecycle() {
    }
}
