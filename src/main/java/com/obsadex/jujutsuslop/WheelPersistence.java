/*
 * Stores each player's wheel configuration tag in the player's persistent data in two places,
 * inside a "PlayerPersisted" sub-tag and at the top level. Forge events pass it to the new entity
 * when the player object is cloned, and on respawn and dimension change it is rewritten and sent
 * to that player's client with PacketSyncWheelConfig.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncWheelConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class WheelPersistence {
    public static final String KEY = "jujutsuslop_wheel_config";

    // Prefers the copy under "PlayerPersisted", falling back to the top-level entry.
    public static CompoundTag load(Player p) {
        CompoundTag saved = p.getPersistentData().m_128469_("PlayerPersisted");
        return (saved.m_128441_(KEY) ? saved.m_128469_(KEY) : p.getPersistentData().m_128469_(KEY)).m_6426_();
    }

    /**
     * A null config leaves both locations unchanged.
     */
    public static void save(Player p, CompoundTag config) {
        if (config == null) return;
        CompoundTag saved = p.getPersistentData().m_128469_("PlayerPersisted");
        saved.m_128365_(KEY, config.m_6426_());
        // The sub-tag is put back under "PlayerPersisted" after the entry is added to it.
        p.getPersistentData().m_128365_("PlayerPersisted", saved);
        p.getPersistentData().m_128365_(KEY, config.m_6426_());
    }

    public static void sync(ServerPlayer p) {
        // Reading and then saving makes both locations hold the preferred copy before it is loaded
        // again for the packet.
        save(p, load(p));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new PacketSyncWheelConfig(load(p)));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // The new entity receives the config read from the original entity.
        save(e.getEntity(), load(e.getOriginal()));
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }
}
