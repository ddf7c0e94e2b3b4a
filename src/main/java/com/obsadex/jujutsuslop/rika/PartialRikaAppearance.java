/*
 * Decides whether a jujutsucraft Rika entity is a partial Rika, and mirrors that state to clients.
 * On the server, active() reads a persistent flag on the entity. Failing that, it adopts the Rika
 * whose UUID an online player holds under the lease key, marking it and applying RikaBalance. When
 * a player starts or stops tracking a Rika, a Sync packet with its UUID and state goes to that
 * player. The client handler then adds or removes the UUID in a shared set that clientActive()
 * reads. registerNetwork() must run before any Sync is sent.
 */
package com.obsadex.jujutsuslop.rika;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartialRikaAppearance {
    public static final String KEY = "jslop_partial_rika_model";
    /**
     * Same key that PartialRikaLifecycle stores on the owner: an owner whose stored UUID equals
     * this entity's UUID makes the entity partial.
     */
    private static final String OWNER_LEASE = "jslop_partial_rika_uuid";
    /**
     * Client-side record of partial Rika UUIDs, filled and emptied only through Sync.handle and
     * clearClient.
     */
    private static final Set<UUID> CLIENT = ConcurrentHashMap.newKeySet();
    /**
     * Both sides must report protocol string "1" for the channel to accept the connection.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("jujutsuslop", "partial_rika"), () -> "1", "1"::equals, "1"::equals);

    private PartialRikaAppearance() {
    }

    public static void registerNetwork() {
        CHANNEL.registerMessage(0, Sync.class, Sync::encode, Sync::new, Sync::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * True only for the types rika and rika_2 in the jujutsucraft namespace; an unregistered type
     * gives a null key and false.
     */
    public static boolean isRika(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.m_135827_().equals("jujutsucraft")
            && (id.m_135815_().equals("rika") || id.m_135815_().equals("rika_2"));
    }

    public static void mark(Entity entity) {
        if (!isRika(entity)) {
            return;
        }
        // The flag is written before balancing because RikaBalance.apply calls active(), which
        // then returns true straight from the flag.
        entity.getPersistentData().m_128379_(KEY, true);
        RikaBalance.apply(entity);
    }

    public static boolean active(Entity entity) {
        if (!isRika(entity)) {
            return false;
        }
        if (entity.getPersistentData().m_128471_(KEY)) {
            return true;
        }
        // Fallback: scans every online player, and the first matching lease marks the entity so
        // later calls take the flag path; an entity with no server returns false.
        if (entity.m_20194_() != null) {
            for (ServerPlayer owner : entity.m_20194_().m_6846_().m_11314_()) {
                CompoundTag data = owner.getPersistentData();
                if (data.m_128403_(OWNER_LEASE)
                    && entity.m_20148_().equals(data.m_128342_(OWNER_LEASE))) {
                    mark(entity);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean clientActive(Entity entity) {
        // Depends only on received Sync packets, so it is false until one arrives for this UUID.
        return isRika(entity) && CLIENT.contains(entity.m_20148_());
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && isRika(event.getTarget())) {
            // The state sent is computed by active(), which may mark and balance the Rika as a
            // side effect.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new Sync(event.getTarget().m_20148_(), active(event.getTarget())));
        }
    }

    @SubscribeEvent
    public static void stopTracking(PlayerEvent.StopTracking event) {
        // Tells the viewer to drop the UUID so its set keeps no stale entry; targets for which
        // m_213877_() holds get no packet.
        if (event.getEntity() instanceof ServerPlayer viewer && isRika(event.getTarget())
            && !event.getTarget().m_213877_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                new Sync(event.getTarget().m_20148_(), false));
        }
    }

    /**
     * Wire format is the UUID followed by one boolean; the buffer constructor must read in the
     * same order encode writes.
     */
    private record Sync(UUID id, boolean enabled) {
        Sync(FriendlyByteBuf buf) {
            this(buf.m_130259_(), buf.readBoolean());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.writeBoolean(enabled);
        }

        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The set is changed in the enqueued task rather than directly in the handler call.
            context.enqueueWork(() -> {
                if (enabled) CLIENT.add(id);
                else CLIENT.remove(id);
            });
            context.setPacketHandled(true);
        }
    }
}
