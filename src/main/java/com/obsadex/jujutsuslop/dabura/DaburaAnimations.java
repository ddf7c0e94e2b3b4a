/*
 * Runs the timed pose clips (forward, side, hover) for players and keeps the server and every
 * client in step. The server records one Playback per player in SERVER, tagged with a rising
 * serial, and sends it to the player and everyone tracking them. The client copies it into CLIENT.
 * Photon casts then start the barrage, photon-cast or light-tower logic. The player tick runs that
 * logic until the clip's length passes. Death, dimension change, logout, failed state checks and
 * the operator stop command end a playback early, and server shutdown wipes all server-side state.
 */
package com.obsadex.jujutsuslop.dabura;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class DaburaAnimations {
  /**
   * Server-side playback per player UUID, touched only from server event and command handlers.
   */
  private static final Map<UUID, Playback> SERVER = new HashMap<>();
  /**
   * Client-side copy, filled only by Sync handling; a null Sync removes the entry.
   */
  public static final Map<UUID, Playback> CLIENT = new ConcurrentHashMap<>();
  /**
   * serial is pre-incremented in play, so the first playback gets 1; other classes compare it to
   * reject plans from an older clip.
   */
  private static SimpleChannel channel; private static long serial;

  /**
   * Each clip's length in ticks decides how long casting() stays true and when the server tick
   * expires the playback.
   */
  public enum Clip {
    FORWARD(64), SIDE(76), HOVER(116);
    public final int ticks;
    Clip(int ticks) { this.ticks = ticks; }
    public String key() { return name().toLowerCase(Locale.ROOT); }
  }
  public record Playback(Clip clip, long start, long serial, boolean photon) {}
  /**
   * Reads CLIENT on a client-side level and SERVER otherwise, then checks elapsed time against the
   * clip length: a HOVER started at 1000 is casting through 1115 and not at 1116.
   */
  public static boolean casting(Player p) { Playback playback = (p.m_9236_().f_46443_ ? CLIENT : SERVER).get(p.m_20148_()); return playback != null && p.m_9236_().m_46467_() - playback.start() < playback.clip().ticks; }

  /**
   * Must run before any play, stop or tracking call, because send uses the stored channel. Sync
   * takes id 1, and DaburaBarrage takes ids 3 and 4 on the same channel.
   */
  public static void register(SimpleChannel c) { channel = c; c.registerMessage(1, Sync.class, Sync::encode, Sync::new, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT)); DaburaPhotonCast.register(c); DaburaBarrage.register(c); }
  public static void play(ServerPlayer p, Clip clip) { play(p, clip, false); }
  /**
   * Clears the barrage, photon-cast and tower state first, so a new clip always replaces the old
   * one. The subsystem begins come after send so that clients already hold the Playback with this
   * serial when a plan packet arrives; plan handlers drop plans whose serial does not match. A
   * hover whose tower fails validation is reported to the player and stopped at once.
   */
  public static void play(ServerPlayer p, Clip clip, boolean photon) { if (photon && clip == Clip.HOVER) DaburaFlight.stop(p, false); DaburaLightTower.cancel(p.m_20148_()); DaburaPhotonCast.forget(p.m_20148_()); DaburaBarrage.forget(p.m_20148_()); Playback playback = new Playback(clip, p.m_9236_().m_46467_(), ++serial, photon); SERVER.put(p.m_20148_(), playback); send(p, playback); if (photon && clip == Clip.SIDE) DaburaBarrage.begin(p, playback); if (photon && clip == Clip.FORWARD) DaburaPhotonCast.begin(p, playback); if (photon && clip == Clip.HOVER) { String error = DaburaLightTower.validateAndBegin(p, playback); if (error != null) { p.m_213846_(Component.m_237113_(error)); stop(p); } } }
  /**
   * Subsystem cleanup always runs, but a null Sync is sent only if a playback really existed, so
   * repeated stops send nothing.
   */
  public static void stop(ServerPlayer p) { DaburaLightTower.cancel(p.m_20148_()); DaburaPhotonCast.forget(p.m_20148_()); DaburaBarrage.forget(p.m_20148_()); if (SERVER.remove(p.m_20148_()) != null) send(p, null); }
  private static void send(ServerPlayer p, Playback playback) { channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new Sync(p.m_20148_(), playback)); }

  /**
   * The three top-level subcommands cast photon clips for anyone. The animate subcommands are
   * operator-only previews that play the pose without photon effects.
   */
  @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
    e.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("dabura")
        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("hover").executes(DaburaAnimations::hoverCommand))
        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("side").executes(DaburaAnimations::sideCommand))
        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("forward").executes(DaburaAnimations::forwardCommand))
        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("animate")
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("hover").requires(DaburaAnimations::isOperator).executes(c -> previewCommand(Clip.HOVER, c)))
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("side").requires(DaburaAnimations::isOperator).executes(c -> previewCommand(Clip.SIDE, c)))
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("forward").requires(DaburaAnimations::isOperator).executes(c -> previewCommand(Clip.FORWARD, c)))
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("stop").requires(DaburaAnimations::isOperator).executes(DaburaAnimations::stopCommand))));
  }
  /**
   * A viewer who starts tracking mid-clip gets the Sync first, then the subsystem state, so their
   * client accepts the later plan and ray packets.
   */
  @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer target) { Playback playback = SERVER.get(target.m_20148_()); if (playback != null) { channel.send(PacketDistributor.PLAYER.with(() -> viewer), new Sync(target.m_20148_(), playback)); DaburaPhotonCast.track(viewer, target.m_20148_(), playback.serial()); DaburaBarrage.track(viewer, target.m_20148_(), playback.serial()); } } }
  /**
   * The branches are exclusive. A failed state check stops the clip, each photon clip runs its
   * subsystem while inside its window (forward fires only on the exact release tick), and anything
   * else is expired once elapsed time reaches the clip length. Expiry sends no packet; clients
   * stop treating the player as casting through casting()'s own time check.
   */
  @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) { Playback playback = SERVER.get(p.m_20148_()); if (playback == null) return; if (!p.m_6084_() || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_() || p.m_5833_()) stop(p);
    else if (playback.photon() && playback.clip() == Clip.SIDE && p.m_9236_().m_46467_()-playback.start() < playback.clip().ticks) DaburaBarrage.tick(p, playback);
    else if (playback.photon() && playback.clip() == Clip.FORWARD && p.m_9236_().m_46467_()-playback.start()==DaburaPhotonCast.RELEASE_TICK) DaburaPhotonCast.fire(p, playback);
    else if (playback.photon() && playback.clip() == Clip.HOVER && p.m_9236_().m_46467_()-playback.start() < playback.clip().ticks) { DaburaLightTower tower = DaburaLightTower.active(p.m_20148_()); if (tower != null) tower.moveCaster(p); }
    else if (p.m_9236_().m_46467_()-playback.start() >= playback.clip().ticks) { SERVER.remove(p.m_20148_()); DaburaPhotonCast.forget(p.m_20148_()); DaburaBarrage.forget(p.m_20148_()); } } }
  /**
   * Dying ends any playback so no effect keeps running on a dead player.
   */
  @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p); }
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p); }
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) stop(p); }
  /**
   * Only server maps are cleared; client maps are left to Sync handling.
   */
  @SubscribeEvent public static void shutdown(ServerStoppedEvent e) { SERVER.clear(); DaburaPhotonCast.clear(); DaburaBarrage.clear(); DaburaLightTower.clear(); }

  /**
   * Returns 1 only when a light tower is active after play, which means validateAndBegin accepted
   * the cast.
   */
  private static int hoverCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p = c.getSource().m_81375_(); if (!DaburaForm.active(p) || !p.m_6084_() || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_() || p.m_5833_()) { c.getSource().m_81352_(Component.m_237113_("Use /dabura on and stand freely to cast.")); return 0; } play(p, Clip.HOVER, true); return DaburaLightTower.active(p.m_20148_()) == null ? 0 : 1; }
  private static int sideCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p = c.getSource().m_81375_(); if (!DaburaForm.active(p) || !p.m_6084_() || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_() || p.m_5833_()) { c.getSource().m_81352_(Component.m_237113_("Use /dabura on and stand freely to cast.")); return 0; } play(p, Clip.SIDE, true); return 1; }
  private static int forwardCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p = c.getSource().m_81375_(); if (!DaburaForm.active(p) || !p.m_6084_() || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_() || p.m_5833_()) { c.getSource().m_81352_(Component.m_237113_("Use /dabura on and stand freely to cast.")); return 0; } play(p, Clip.FORWARD, true); return 1; }
  /**
   * Permission level 2 is required for every animate subcommand.
   */
  private static boolean isOperator(CommandSourceStack s) { return s.m_6761_(2); }
  private static int stopCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { stop(c.getSource().m_81375_()); return 1; }
  /**
   * Uses a shorter state check than the casting commands and plays with photon false, so only the
   * pose runs. It still cancels any tower, barrage or photon cast already in progress.
   */
  private static int previewCommand(Clip clip, CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p = c.getSource().m_81375_(); if (!DaburaForm.active(p)) { c.getSource().m_81352_(Component.m_237113_("Assume your form first: /dabura on")); return 0; } if (!p.m_6084_() || p.m_20159_() || p.m_5803_() || p.m_6069_() || p.m_21255_()) { c.getSource().m_81352_(Component.m_237113_("Stand or hover freely to preview this pose.")); return 0; } play(p, clip); c.getSource().m_288197_(() -> Component.m_237113_("Dabura: " + clip.key() + " preview. F5 shows the full pose; /dabura animate stop cancels."), false); return 1; }

  /**
   * Wire order is UUID, a presence flag, then clip, start, serial and photon only when present;
   * the decoder must read the same order.
   */
  private record Sync(UUID id, Playback state) { Sync(FriendlyByteBuf b) { this(b.m_130259_(), b.readBoolean() ? new Playback(b.m_130066_(Clip.class), b.readLong(), b.readLong(), b.readBoolean()) : null); } void encode(FriendlyByteBuf b) { b.m_130077_(id); b.writeBoolean(state!=null); if (state!=null) { b.m_130068_(state.clip()); b.writeLong(state.start()); b.writeLong(state.serial()); b.writeBoolean(state.photon()); } }
    /**
     * On the main thread, clears this player's client barrage and photon state before storing the
     * new playback, so effects from a previous serial never linger.
     */
    void handle(Supplier<NetworkEvent.Context> s) { var c=s.get(); c.enqueueWork(() -> { DaburaPhotonCast.clearClient(id); DaburaBarrage.clearClient(id); if (state == null) CLIENT.remove(id); else CLIENT.put(id, state); }); c.setPacketHandled(true); } }
}
