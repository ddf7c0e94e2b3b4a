/*
 * Keeps a per-player on/off transform flag in the player's persistent NBT, under the
 * PlayerPersisted compound, and mirrors it to clients over a channel with one message type. set is
 * the server entry point: turning the flag on first switches off DaburaForm and YukiForm, then
 * stores the flag and sends a Sync packet to the player and to everyone tracking them. Clients
 * apply each Sync to CLIENT_FORMS. Login, respawn, dimension-change and start-tracking events
 * resend the state, clone copies the flag to the new entity, and logout broadcasts off. Sync can
 * only be sent once registerNetwork has registered it.
 */
package com.obsadex.jujutsuslop.naoya;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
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

@Mod.EventBusSubscriber(modid="jujutsuslop")
public final class NaoyaForm
{
    private static final String KEY = "jslop_naoya_form";
    private static final String PERSISTED = "PlayerPersisted";
    // Client-side cache of which players currently have the transform active.
    // Populated on login / tracking / explicit sync packets; never on the server.
    public static final Set<UUID> CLIENT_FORMS = ConcurrentHashMap.newKeySet();

    /**
     * Both directions accept only protocol "1", so a peer that reports any other version, or that
     * lacks this channel, is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsuslop", "naoya_form"),
            () -> "1",
            v -> "1".equals(v),
            v -> "1".equals(v));

    private NaoyaForm(){}

    public static void registerNetwork()
    {
        // Message id 0, allowed only from server to client.
        CHANNEL.registerMessage(0, Sync.class, Sync::encode, Sync::new, Sync::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean active(Player p)
    {
        // A missing compound or key both read as false, so players who never transformed are off.
        return p.getPersistentData().m_128469_(PERSISTED).m_128471_(KEY);
    }

    private static void store(Player p, boolean on)
    {
        // When the compound is absent, getCompound returns a new unattached tag, so writing it
        // back at the end is what actually stores the flag. Turning the flag off removes the key
        // instead of storing false.
        CompoundTag root = p.getPersistentData().m_128469_(PERSISTED);
        if (on) root.m_128379_(KEY, true);
        else root.m_128473_(KEY);
        p.getPersistentData().m_128365_(PERSISTED, root);
    }

    public static void set(ServerPlayer p, boolean on)
    {
        // The forms exclude each other: turning this one on first turns the others off, and
        // turning it off leaves them alone.
        if (on && DaburaForm.active(p)) DaburaForm.set(p, false);
        if (on && YukiForm.active(p)) YukiForm.set(p, false);
        store(p, on);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new Sync(p.m_20148_(), on));
    }

    private static int command(CommandContext<CommandSourceStack> ctx, Boolean value) throws CommandSyntaxException
    {
        ServerPlayer player = ctx.getSource().m_81375_();
        // A null value toggles the flag: if the player is active, it turns off.
        boolean on = value == null ? !active(player) : value;
        set(player, on);
        // The feedback goes only to the command source and is not broadcast to operators.
        ctx.getSource().m_288197_(() -> Component.m_237113_(on
                ? "Naoya form assumed. Use /jslop naoya off to return to your own form."
                : "Your original form has been restored."), false);
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e)
    {
        // /jslop naoya [on|off] command disabled
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e)
    {
        // The loop includes the joining player. The following set call then re-sends the joiner's
        // own state to the joiner and to anyone already tracking them.
        if (e.getEntity() instanceof ServerPlayer p)
        {
            // Send every currently-online player's form state to the joining client.
            for (ServerPlayer other : p.f_8924_.m_6846_().m_11314_())
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Sync(other.m_20148_(), active(other)));
            set(p, active(p));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e)
    {
        // Only player targets carry the flag, so tracking any other entity sends nothing.
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer target)
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new Sync(target.m_20148_(), active(target)));
    }

    /**
     * Only copies the flag and sends no packet; the respawn or dimension-change handler that
     * follows re-syncs clients.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e)
    {
        // Carry the flag over to the new player entity.
        store(e.getEntity(), active(e.getOriginal()));
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p) set(p, active(p));
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p) set(p, active(p));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e)
    {
        // Every client drops the UUID. The stored flag is untouched, so the next login restores
        // it.
        if (e.getEntity() instanceof ServerPlayer p)
            CHANNEL.send(PacketDistributor.ALL.noArg(), new Sync(p.m_20148_(), false));
    }

    private static int runOff(CommandContext c) throws CommandSyntaxException{return command(c,false);}
    private static int runOn(CommandContext c) throws CommandSyntaxException{return command(c,true);}
    private static boolean canUse(CommandSourceStack stack){return stack.m_6761_(2);}

    private record Sync(UUID id, boolean enabled)
    {
        /**
         * Decoding reads the UUID and then the boolean, in the same order that encode writes them.
         */
        Sync(FriendlyByteBuf b){this(b.m_130259_(),b.readBoolean());}
        void encode(FriendlyByteBuf b){b.m_130077_(id);b.writeBoolean(enabled);}
        void handle(Supplier<NetworkEvent.Context> ctx)
        {
            NetworkEvent.Context c=ctx.get();
            // The set update is queued onto the main thread. The concurrent key set also tolerates
            // reads from other threads.
            c.enqueueWork(()->{
                if(enabled)CLIENT_FORMS.add(id);
                else CLIENT_FORMS.remove(id);
            });
            c.setPacketHandled(true);
        }
    }
}
