/*
 * Runs the server side of the world-cutting slash. A cut starts either from cast, a flat band
 * along the player's horizontal look, or from a drawing session. In that session, launchMode
 * stores a one-use token, level, eye and expiry per player and sends the client into drawing mode,
 * and draw checks the returned packet and builds a fan plane from the picked points. begin queues
 * a Cut and sends the plane to nearby clients. At each server tick end every Cut advances through
 * damage, block removal and collapse, and expired drawings are purged; cast, launchMode and draw
 * refuse to start while any cut is active.
 */
package com.obsadex.jujutsuslop.wcs;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDrawWorldCut;
import com.obsadex.jujutsuslop.network.PacketWcsLaunchMode;
import com.obsadex.jujutsuslop.network.PacketWorldCut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class WorldCuttingSlash {
    private static final List<Cut> ACTIVE = new ArrayList<>();
    private static final int WORK_PER_TICK = 8192;
    /**
     * Holds one pending session per player UUID; launching again replaces the entry, so an older
     * token no longer matches.
     */
    private static final Map<UUID, Drawing> DRAWING = new HashMap<>();
    private record Drawing(UUID token, ServerLevel level, Vec3 eye, long expires) {}

    private WorldCuttingSlash() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {}

    // Opens the client drawing mode; the drawing expires after 600 ticks.
    private static int launchMode(ServerPlayer player) {
        if (!ACTIVE.isEmpty()) {
            player.m_5661_(Component.m_237113_("Reality has not finished separating."), true);
            return 0;
        }
        // The token binds the later draw packet to this session, and the eye stored now is the
        // origin of both picked rays.
        Drawing drawing = new Drawing(UUID.randomUUID(), player.m_284548_(), player.m_146892_(),
            player.m_284548_().m_46467_() + 600L);
        DRAWING.put(player.m_20148_(), drawing);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new PacketWcsLaunchMode(drawing.token, drawing.eye));
        return 1;
    }

    public static void draw(ServerPlayer player, PacketDrawWorldCut packet) {
        Drawing drawing = DRAWING.get(player.m_20148_());
        if (drawing == null || !drawing.token.equals(packet.token())) return;
        // A matching packet consumes the session whether it cancels, fails the checks below or
        // succeeds.
        DRAWING.remove(player.m_20148_());
        if (packet.cancel()) return;
        // Revalidate authority and live eye position; reject stale or teleported GUI state.
        if (!player.m_20310_(2) || !player.m_6084_() || player.m_5833_()
            || drawing.level != player.m_284548_()
            || drawing.expires < drawing.level.m_46467_()
            || player.m_146892_().m_82557_(drawing.eye) > 9.0 || !ACTIVE.isEmpty()) {
            player.m_5661_(Component.m_237113_(
                "WCS drawing expired or interrupted. Use /wcs again."), true);
            return;
        }
        // The stored eye is used even though the live eye may have moved up to 3 blocks (squared
        // distance 9).
        WorldCutPlane plane = WorldCutPlane.gesture(drawing.eye, packet.start(), packet.end());
        if (plane == null) {
            player.m_5661_(Component.m_237113_(
                "Draw a longer, clear slash and try /wcs again."), true);
            return;
        }
        begin(player, plane);
    }

    private static int castWithWidth(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return cast(context.getSource().m_81375_(),
            IntegerArgumentType.getInteger(context, "range"),
            IntegerArgumentType.getInteger(context, "width"));
    }

    private static int castWithRange(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return cast(context.getSource().m_81375_(),
            IntegerArgumentType.getInteger(context, "range"), 3);
    }

    private static int castDefault(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return cast(context.getSource().m_81375_(), 128, 3);
    }

    private static int cast(ServerPlayer player, int range, int width) {
        if (!ACTIVE.isEmpty()) {
            player.m_5661_(Component.m_237113_(
                "Reality has not finished separating."), true);
            return 0;
        }
        Vec3 look = player.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A near-vertical look leaves almost no horizontal part, so the fallback direction from
        // Vec3.m_82498_ is used.
        if (forward.m_82556_() < 0.0001) forward = Vec3.m_82498_(0.0F, player.m_146908_());
        forward = forward.m_82541_();
        // The normal (-z, 0, x) is forward turned a quarter turn about the vertical, so the slab
        // is an upright wall running along the look; spread 0 keeps it a straight band.
        return begin(player, new WorldCutPlane(player.m_20182_().m_82549_(forward.m_82490_(2.0)),
            forward, new Vec3(-forward.f_82481_, 0.0, forward.f_82479_), range, width, 0.0));
    }

    private static int launchModeCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return launchMode(context.getSource().m_81375_());
    }

    private static int launchModeCommandFallback(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return launchMode(context.getSource().m_81375_());
    }

    private static boolean requiresOp(CommandSourceStack source) {
        return source.m_6761_(2);
    }

    /**
     * Callers check ACTIVE before calling; begin adds the cut unconditionally.
     */
    private static int begin(ServerPlayer player, WorldCutPlane plane) {
        Cut cut = new Cut(player.m_284548_(), player, plane);
        ACTIVE.add(cut);
        // Clients within range * (1 + spread) + 96 blocks of the origin receive the plane: range
        // 256 with spread 1 reaches 608 blocks.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            cut.origin.f_82479_, cut.origin.f_82480_, cut.origin.f_82481_,
            plane.range() * (1.0 + plane.spread()) + 96.0, cut.level.m_46472_())),
            new PacketWorldCut(plane));
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_5661_(Component.m_237113_("WORLD-CUTTING SLASH"), true);
        return 1;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // A Cut's tick returns true when finished, which removes it in the same pass.
        ACTIVE.removeIf(Cut::tick);
        // Drawings past expiry are dropped even if no packet ever arrives.
        DRAWING.values().removeIf(drawing -> drawing.expires < drawing.level.m_46467_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { ACTIVE.clear(); DRAWING.clear(); }

    private static final class Cut {
        final ServerLevel level;
        final ServerPlayer owner;
        final Vec3 origin, forward, normal;
        final int range, width;
        final WorldCutPlane plane;
        final WorldCutVoxelCursor cursor;
        final List<BlockPos> collapse = new ArrayList<>();
        int age, deleted, collapsed;

        Cut(ServerLevel level, ServerPlayer owner, WorldCutPlane plane) {
            this.level = level; this.owner = owner; this.plane = plane;
            origin = plane.origin(); forward = plane.forward(); normal = plane.normal();
            range = plane.range(); width = plane.width();
            cursor = new WorldCutVoxelCursor(plane, level.m_141937_(), level.m_151558_());
        }

        /**
         * Returns true when finished. Entities are hit once at age 18, and from age 33 up to
         * WORK_PER_TICK cursor positions are processed per tick. From age 60 up to 4 queued
         * overhang positions are handled per tick. The cut ends once the cursor is exhausted, age
         * has reached 160 and the queue is empty.
         */
        boolean tick() {
            age++;
            if (age == WorldCutTimeline.DAMAGE) damage();
            if (age < WorldCutTimeline.DELETE) return false;
            int budget = WORK_PER_TICK;
            // Every position taken counts against the budget, including skipped ones.
            while (cursor.hasNext() && budget-- > 0) {
                BlockPos pos = cursor.next();
                int y = pos.m_123342_();
                // Skips positions outside the height range, outside the slab as a bare point (its
                // positive face excluded), or whose chunk at x >> 4, z >> 4 fails the level's
                // check.
                if (y < level.m_141937_() || y >= level.m_151558_()
                        || !plane.contains(Vec3.m_82512_(pos), 0.0, 0.0, 0.0)
                        || !level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) continue;
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_()) continue;
                if (state.m_155947_()) level.m_46747_(pos);
                if (level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18)) deleted++;
                // Remember blocks just past the cut on the normal side that now hang over air.
                if (collapse.size() < 96 && y > origin.f_82480_ - 12.0
                        && y < origin.f_82480_ + 48.0 && age < 75) {
                    // Candidates lie width + 1 blocks out along the normal (4 for width 3). At
                    // most 96 are kept, only between 12 below and 48 above the origin height and
                    // before age 75.
                    BlockPos edge = BlockPos.m_274446_(Vec3.m_82512_(pos)
                        .m_82549_(normal.m_82490_(width + 1)));
                    if (level.m_46805_(edge) && level.m_8055_(edge.m_7495_()).m_60795_()) collapse.add(edge);
                }
            }
            // Each candidate is rechecked because the ground below may have changed since it was
            // queued; a candidate that fails still uses one of the 4 slots.
            if (age >= WorldCutTimeline.COLLAPSE) {
                for (int converted = 0; converted < 4 && collapsed < collapse.size(); converted++) {
                    BlockPos pos = collapse.get(collapsed++);
                    if (!level.m_46805_(pos) || !level.m_8055_(pos.m_7495_()).m_60795_()) continue;
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && !state.m_155947_()
                            && !(state.m_60800_(level, pos) < 0.0F)
                            && state.m_60819_().m_76178_()) {
                        FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, pos, state);
                        falling.f_31943_ = false;
                    }
                }
            }
            if (cursor.hasNext() || age < WorldCutTimeline.END || collapsed < collapse.size()) return false;
            if (!owner.m_213877_()) owner.m_5661_(Component.m_237113_(
                "Severed " + deleted + " blocks."), true);
            return true;
        }

        /**
         * The plane's bounding box preselects living entities other than the owner, and each is
         * then tested as a box of half its width and height. The damage source carries the
         * jujutsuslop:world_cut type and the owner.
         */
        void damage() {
            AABB bounds = plane.bounds(level.m_141937_(), level.m_151558_());
            DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("jujutsuslop", "world_cut"))), owner);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds,
                    entity -> entity != owner && entity.m_6084_())) {
                if (!plane.contains(entity.m_20191_().m_82399_(),
                        entity.m_20205_() * 0.5, entity.m_20206_() * 0.5, entity.m_20205_() * 0.5)) continue;
                entity.f_19802_ = 0; // Clear invulnerability frames so the hit always lands.
                Vec3 motion = entity.m_20184_();
                entity.m_6469_(source, 10000.0F);
                entity.m_20256_(motion); // Restore motion so the hit causes no knockback.
            }
        }
    }
}
