/*
 * Keeps one boolean per player under KEY inside the PERSISTED compound and tells clients through
 * its own channel, which registerNetwork must set up before any send. set is the only method that
 * can store true, and it first switches off DaburaForm and NaoyaForm when they are active. Clients
 * track active players in CLIENT_FORMS through Sync. clone carries the flag to the new entity, and
 * logout clears the player from every client.
 */
package com.obsadex.jujutsuslop.yuki;

import com.obsadex.jujutsuslop.ReleaseFeatures;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.naoya.NaoyaForm;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Yuki form state, persisted per player and synced to tracking clients. The form ships switched
 * off (ReleaseFeatures.YUKI): it can be turned off but never on, and a stored flag reads as off.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class YukiForm {
    private static final String KEY = "jslop_yuki_form";
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * A concurrent set, so Sync can add and remove UUIDs without outside locking.
     */
    public static final Set<UUID> CLIENT_FORMS = ConcurrentHashMap.newKeySet();
    /**
     * Both sides use protocol version "1", and a peer whose version differs is rejected on this
     * channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsuslop", "yuki_form"), () -> "1", "1"::equals, "1"::equals);

    private YukiForm() {}

    public static void registerNetwork() {
        CHANNEL.registerMessage(0, Sync.class, Sync::encode, Sync::new, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean active(Player player) {
        return ReleaseFeatures.YUKI && player.getPersistentData().m_128469_(PERSISTED).m_128471_(KEY);
    }

    private static void store(Player player, boolean enabled) {
        CompoundTag data = player.getPersistentData().m_128469_(PERSISTED);
        // Turning the form off removes the key instead of storing false, so an off player carries
        // no entry.
        if (enabled) data.m_128379_(KEY, true); else data.m_128473_(KEY);
        // Putting data back under PERSISTED makes the change land in the player's data whether or
        // not that compound was already stored there.
        player.getPersistentData().m_128365_(PERSISTED, data);
    }

    public static void set(ServerPlayer player, boolean enabled) {
        // With YUKI false, enabled is forced to false, so set can only clear the flag, though the
        // store and the Sync still run.
        enabled &= ReleaseFeatures.YUKI;
        if (enabled && DaburaForm.active(player)) DaburaForm.set(player, false);
        if (enabled && NaoyaForm.active(player)) NaoyaForm.set(player, false);
        store(player, enabled);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Sync(player.m_20148_(), enabled));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) { store(event.getEntity(), active(event.getOriginal())); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This goes to all clients, not just trackers, so every CLIENT_FORMS drops the departing
        // UUID. The stored flag itself is left untouched.
        if (event.getEntity() instanceof ServerPlayer player) CHANNEL.send(PacketDistributor.ALL.noArg(), new Sync(player.m_20148_(), false));
    }

    private record Sync(UUID id, boolean enabled) {
        Sync(FriendlyByteBuf b) { this(b.m_130259_(), b.readBoolean()); }
        void encode(FriendlyByteBuf b) { b.m_130077_(id); b.writeBoolean(enabled); }
        void handle(Supplier<NetworkEvent.Context> ctx) {
            // enabled adds the UUID and false removes it, so a repeated message leaves the set
            // unchanged.
            ctx.get().enqueueWork(() -> { if (enabled) CLIENT_FORMS.add(id); else CLIENT_FORMS.remove(id); });
            ctx.get().setPacketHandled(true);
        }
    }
}
