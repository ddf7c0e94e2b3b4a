/*
 * Stores per-player projection preferences in the persisted part of player data and keeps clients
 * and cloned players in step. usable needs the technique and no TechniqueGate block. Cloning
 * copies the preferences and upgrade levels, and login, respawn and dimension changes resend both
 * the settings and the upgrade levels to that player's client.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSyncProjectionSetting;
import com.obsadex.jujutsuslop.network.PacketSyncProjectionUpgrades;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ProjectionSettings {
    private static final String HOLOGRAM = "jslop_projection_hologram";
    private static final String KEY = "jslop_alternate_projection";

    /**
     * Technique id 19 in either the first or the second technique slot counts; a null player or an
     * absent capability gives false.
     */
    public static boolean hasTechnique(Player player) {
        return player != null && player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .map(variables -> variables.PlayerCurseTechnique == 19
                        || variables.PlayerCurseTechnique2 == 19)
                .orElse(false);
    }

    public static boolean enabled(Player player) {
        return player != null
                && player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG)
                        .m_128471_(KEY);
    }

    public static boolean usable(Player player) {
        return hasTechnique(player) && !TechniqueGate.blocked(player);
    }

    /**
     * Defaults to on: a null player, or a persisted tag without the hologram key, returns true,
     * and only a stored false turns it off.
     */
    public static boolean hologram(Player player) {
        if (player == null)
            return true;
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        return !persisted.m_128441_(HOLOGRAM) || persisted.m_128471_(HOLOGRAM);
    }

    /**
     * Reads the persisted compound, sets the flag, and stores the compound back under the same
     * key.
     */
    public static void set(Player player, boolean enabled) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128379_(KEY, enabled);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    public static void setHologram(Player player, boolean enabled) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128379_(HOLOGRAM, enabled);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /**
     * Sends two packets to this player only: the toggle and hologram flags first, then the upgrade
     * levels.
     */
    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketSyncProjectionSetting(enabled(player), hologram(player)));
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                PacketSyncProjectionUpgrades.of(player));
    }

    /**
     * Copies the toggle, the hologram flag and the upgrade levels at indices 0 through 4 from the
     * old player object to the new one.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        set(event.getEntity(), enabled(event.getOriginal()));
        setHologram(event.getEntity(), hologram(event.getOriginal()));
        for (int i = 0; i < 5; i++)
            ProjectionUpgrades.set(event.getEntity(), i, ProjectionUpgrades.level(event.getOriginal(), i));
    }

    /**
     * Login, respawn and dimension changes each resend the full state through sync.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            sync(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            sync(player);
    }

    private ProjectionSettings() {
    }
}
