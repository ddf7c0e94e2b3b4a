/*
 * Keeps a per-player on/off flag for the Dabura form in the player's persistent data and mirrors
 * it to clients over one network channel. Server code calls set, which switches off the Naoya and
 * Yuki forms, tears down flight and animations on disable, stores the flag and broadcasts a Sync
 * packet. Event handlers replay the stored flag on login, respawn and dimension change, copy it
 * across cloning, and send it to a viewer when tracking starts. Clients hold the enabled ids in
 * CLIENT_FORMS.
 */
package com.obsadex.jujutsuslop.dabura;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obsadex.jujutsuslop.naoya.NaoyaForm;
import com.obsadex.jujutsuslop.yuki.YukiForm;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Dabura form state, persisted per player and synced to tracking clients. */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class DaburaForm {
    private static final String KEY = "jslop_dabura_form";
    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Changed only by Sync.handle on clients; the server side never writes it.
     */
    public static final Set<UUID> CLIENT_FORMS = ConcurrentHashMap.newKeySet();
    /**
     * Both sides must report protocol version "8", or the channel rejects the connection.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("jujutsuslop", "dabura_form"), () -> "8", "8"::equals, "8"::equals);

    private DaburaForm() {}

    /**
     * Must run once before any send: message id 0 is Sync, and the animation and flight helpers
     * add their own messages to the same channel afterwards.
     */
    public static void registerNetwork() {
        CHANNEL.registerMessage(0, Sync.class, Sync::encode, Sync::new, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        DaburaAnimations.register(CHANNEL);
        DaburaFlight.register(CHANNEL);
    }

    /**
     * Reads from the nested PlayerPersisted compound; a player who never used the form has no key
     * and reads as inactive.
     */
    public static boolean active(Player player) { return player.getPersistentData().m_128469_(PERSISTED).m_128471_(KEY); }

    private static void store(Player player, boolean enabled) {
        CompoundTag data = player.getPersistentData().m_128469_(PERSISTED);
        // Disabling removes the key instead of writing false; active answers false either way.
        if (enabled) data.m_128379_(KEY, true); else data.m_128473_(KEY);
        player.getPersistentData().m_128365_(PERSISTED, data);
    }

    /**
     * Rival forms are switched off before the flag is stored, and flight and animations stop while
     * the flag still holds its old value. Every call sends a Sync to the player and their
     * trackers, even when the flag does not change.
     */
    public static void set(ServerPlayer player, boolean enabled) {
        if (enabled && NaoyaForm.active(player)) NaoyaForm.set(player, false);
        if (enabled && YukiForm.active(player)) YukiForm.set(player, false);
        if (!enabled) {
            DaburaFlight.stop(player, true);
            DaburaAnimations.stop(player);
        }
        store(player, enabled);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Sync(player.m_20148_(), enabled));
    }

    private static int command(CommandContext<CommandSourceStack> ctx, Boolean requested) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // A null request toggles: an active player gets false, an inactive one true.
        boolean next = requested == null ? !active(player) : requested;
        set(player, next);
        ctx.getSource().m_288197_(() -> Component.m_237113_(next ? "Dabura form assumed. Use /dabura off to return to your own form." : "Your original form has been restored."), false);
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {}

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The newcomer first gets one Sync per online player; set then replays their own stored
        // flag to themselves and their trackers.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Sync(other.m_20148_(), active(other)));
        set(player, active(player));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new Sync(target.m_20148_(), active(target)));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) { store(event.getEntity(), active(event.getOriginal())); }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) set(player, active(player)); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) set(player, active(player)); }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) CHANNEL.send(PacketDistributor.ALL.noArg(), new Sync(player.m_20148_(), false)); }

    private record Sync(UUID id, boolean enabled) {
        Sync(FriendlyByteBuf b) { this(b.m_130259_(), b.readBoolean()); }
        void encode(FriendlyByteBuf b) { b.m_130077_(id); b.writeBoolean(enabled); }
        /**
         * Runs on the client main thread; disabling also removes the player's entry from
         * DaburaAnimations.CLIENT.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> { if (enabled) CLIENT_FORMS.add(id); else { CLIENT_FORMS.remove(id); DaburaAnimations.CLIENT.remove(id); } }); ctx.get().setPacketHandled(true); }
    }
}
