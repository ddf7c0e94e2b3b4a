/*
 * Keeps server-side watch over frame entities and tells tracking clients when a frame binds,
 * releases or ends. A frame whose data names a captive is queued when it joins and settled on the
 * next end-of-tick pass of its level, which starts a health watch on that captive. A health drop
 * with an attacker, or an unexplained one, discards every live frame holding that captive. A frame
 * with a range and no captive is announced at once with its owner's aim. When such a frame dies,
 * its owner's dash is locked and a two-blast crater is queued for that level's tick.
 */
package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketAirFreeze;
import com.obsadex.jujutsuslop.network.PacketFrameBind;
import com.obsadex.jujutsuslop.network.PacketSuiteTerrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tracks frames that hold a captive and releases the captive when it is struck or the frame dies.
 * Air frames (no captive) are announced to clients and leave a crater when they die.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class FrameBinding {
    /**
     * Sentinel with no reader here; the packets pass a literal -1 themselves.
     */
    public static final int BROKEN = -1;
    /**
     * Running count of captive releases, bumped both when a holding frame dies and when breakOut
     * discards one.
     */
    public static int broken;

    private FrameBinding() {
    }

    // Last seen health of each watched frame's captive.
    private static final Map<FrameEntity, Float> WATCHED = new WeakHashMap<>();

    /**
     * Lowest priority so this runs after other listeners have had the chance to cancel the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof FrameEntity frame)
                || !(frame.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (air(frame)) {
            // an air frame holds no captive: tell clients it ended and lock the owner's dash
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(frame.m_20183_())),
                    new PacketAirFreeze(frame.m_19879_(), -1, 0, 0f, (byte) 1));
            // A speed frame stops after the client notice, so it gets no dash lock and no crater.
            if (ProjectionSuite.speedFrame(frame)) {
                return;
            }
            if (airOwner(level, frame) instanceof ServerPlayer player) {
                // Ten ticks from now unless a later lock is already stored.
                lockDash(player, 10);
                // the crater is carved two ticks later
                CRATERS.add(new Crater(level, player,
                        frame.m_20182_().m_82520_(0.0, frame.m_20206_() / 2.0f, 0.0),
                        (float) ReturnEntitySizeProcedure.execute(frame),
                        level.m_46467_() + 2));
            }
            return;
        }
        // A spared captive keeps the frame's bind state as is: no release packet, no counter bump.
        if (held(level, frame) instanceof LivingEntity body && ProjectionSuite.spared(body)) {
            return;
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(frame.m_20183_())),
                new PacketFrameBind(frame.m_19879_(), -1));
        WATCHED.remove(frame);
        broken++;
    }

    /**
     * Lowest priority so a hit cancelled by any other listener never frees a captive.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingHurtEvent e) {
        // Damage to a frame itself is left to the death handler.
        if (e.isCanceled() || !(e.getEntity().m_9236_() instanceof ServerLevel)
                || e.getEntity() instanceof FrameEntity) {
            return;
        }
        if (e.getSource().m_7639_() != null || e.getSource().m_7640_() != null) {
            breakOut(e.getEntity()); // damage with an attacker frees the captive
        }
    }

    /**
     * Runs once per server level per tick at END; every queue is filtered to the ticking level, so
     * entries for other levels wait for their own tick.
     */
    @SubscribeEvent
    public static void watch(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel level)) {
            return;
        }
        if (!PENDING.isEmpty()) {
            settle(level);
        }
        if (!CRATERS.isEmpty()) {
            craters(level);
        }

        if (WATCHED.isEmpty()) {
            return;
        }
        // Iterates a copy because this loop puts new health values and breakOut removes frames
        // from WATCHED.
        for (var entry : new ArrayList<>(WATCHED.entrySet())) {
            FrameEntity frame = entry.getKey();
            if (frame.m_9236_() != level) {
                continue;
            }
            if (!frame.m_6084_()) {
                WATCHED.remove(frame);
                continue;
            }
            if (held(level, frame) instanceof LivingEntity body) {
                float current = body.m_21223_();
                // A first check with no stored value compares the health to itself and so reads as
                // no damage.
                float seen = entry.getValue() == null ? current : entry.getValue();
                WATCHED.put(frame, current);
                // Example: seen 20.0, current 19.9995 is within the 0.001 tolerance and ignored;
                // current 18.0 falls through as damage.
                if (current >= seen - 0.001) {
                    continue; // only a genuine HP decrease reads as damage
                }
                DamageSource source = body.m_21225_();
                // With a known source, only a hit with an attacker counts; without one, loss
                // counts unless fire, drowning, poison or wither explains it.
                boolean struck = source != null
                        ? (source.m_7639_() != null || source.m_7640_() != null)
                        : (!body.m_6060_() && body.m_20146_() > 0
                        && !body.m_21023_(MobEffects.f_19614_)
                        && !body.m_21023_(MobEffects.f_19615_));
                if (struck) {
                    breakOut(body);
                }
            }
        }
    }

    /**
     * Frames that name a captive are never air, whatever their range.
     */
    static boolean air(FrameEntity frame) {
        var d = frame.getPersistentData();
        // an air frame has a range set and no captive
        return d.m_128459_("NameRanged_ranged_keep") != 0 && d.m_128461_("FREEZE_UUID").isEmpty();
    }

    /**
     * Returns null when the stored id is blank or malformed, since UUID.fromString throws, or when
     * the level finds no such entity.
     */
    private static Entity airOwner(ServerLevel level, FrameEntity frame) {
        try {
            return level.m_8791_(UUID.fromString(frame.getPersistentData().m_128461_("OWNER_UUID_keep")));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Example: now 1000, stored 1020, ticks 10 gives max(1020, 1010), so the stored 1020 stays.
     */
    private static void lockDash(ServerPlayer owner, int ticks) {
        // keep the dash locked until at least `ticks` from now, never shortening an existing lock
        var d = owner.getPersistentData();
        d.m_128356_("jslop_air_freeze_until",
                Math.max(d.m_128454_("jslop_air_freeze_until"),
                        owner.m_9236_().m_46467_() + ticks));
    }

    /**
     * Locks the owner's dash for thirty ticks, works out the cast index, time and aim point, then
     * arms the frame or marks it for speed mode and notifies tracking clients.
     */
    private static void announceAir(ServerLevel level, FrameEntity frame) {
        Entity owner = airOwner(level, frame);
        if (owner instanceof ServerPlayer player) {
            lockDash(player, 30);
        }
        // Example: cnt1 of 3 gives index 2; cnt1 of 0 or less clamps to 0.
        int index = owner == null ? 0
                : (int) Math.max(0, owner.getPersistentData().m_128459_("cnt1") - 1);
        float size = (float) ReturnEntitySizeProcedure.execute(frame);
        long now = level.m_46467_();
        long cast = owner == null ? now : AirFreeze.cast(owner, index, now);
        double dis = owner == null ? 0 : owner.getPersistentData().m_128459_("cnt2");
        // A missing owner or a non-positive cnt2 aims at the frame's mid-height instead of the
        // owner's aim.
        Vec3 at = owner == null || dis <= 0
                ? frame.m_20182_().m_82520_(0.0, frame.m_20206_() / 2.0f, 0.0)
                : AirFreeze.aimed(owner, frame, dis);
        // A speed owner only has its id stored on the frame, while any other player owner arms the
        // freeze; non-player owners do neither, yet the packet still goes out.
        if (owner instanceof ServerPlayer player
                && ProjectionSuite.speedAirFreeze(player)) {
            frame.getPersistentData().m_128359_("jslop_speed_air_freeze",
                    player.m_20149_());
        } else if (owner instanceof ServerPlayer player) {
            AirFreeze.arm(frame, player, index, size, cast, at);
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(frame.m_20183_())),
                new PacketAirFreeze(frame.m_19879_(), owner == null ? -1 : owner.m_19879_(),
                        index, size, (byte) 0, (int) cast, at.f_82479_, at.f_82480_, at.f_82481_));
    }

    /**
     * Same lookup rule as airOwner but on FREEZE_UUID; null for a blank id, a bad id or an
     * unloaded captive.
     */
    private static Entity held(ServerLevel level, FrameEntity frame) {
        try {
            return level.m_8791_(UUID.fromString(frame.getPersistentData().m_128461_("FREEZE_UUID")));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Resets the recorded health of every live frame holding this body. */
    static void rebase(LivingEntity body) {
        if (!(body.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (FrameEntity frame : WATCHED.keySet()) {
            if (frame.m_6084_() && held(level, frame) == body) {
                WATCHED.put(frame, body.m_21223_());
            }
        }
    }

    /**
     * Finds live frames within four blocks of the captive's box whose stored id matches its UUID,
     * sends release packets, discards them and stops watching them.
     */
    static void breakOut(LivingEntity body) {
        if (!(body.m_9236_() instanceof ServerLevel level) || ProjectionSuite.spared(body)) {
            return;
        }
        String id = body.m_20149_();
        for (FrameEntity frame : level.m_45976_(FrameEntity.class,
                body.m_20191_().m_82400_(4.0))) {
            if (!frame.m_6084_() || !id.equals(frame.getPersistentData().m_128461_("FREEZE_UUID"))) {
                continue;
            }
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(frame.m_20183_())),
                    new PacketFrameBind(frame.m_19879_(), -1));
            frame.m_146870_();
            WATCHED.remove(frame);
            broken++;
        }
    }

    /** A delayed terrain blast where an air frame died. */
    private record Crater(ServerLevel level, ServerPlayer owner, Vec3 at, float size,
            long due) {
    }

    private static final List<Crater> CRATERS = new ArrayList<>();
    // total number of blocks carved by craters
    public static int carved;

    /**
     * Each crater of this level whose due tick has come is taken off the list, then carved only if
     * its owner is still alive and in this level.
     */
    private static void craters(ServerLevel level) {
        long now = level.m_46467_();
        var it = CRATERS.iterator();
        while (it.hasNext()) {
            var c = it.next();
            if (c.level() != level || c.due() > now) {
                continue;
            }
            it.remove();
            if (!c.owner().m_6084_() || c.owner().m_9236_() != level) {
                continue;
            }
            crater(c);
        }
        CRATERS.removeIf(c -> now - c.due() > 200 && c.level() == level);
    }

    /**
     * Both blasts share one seen set and one result list, so the 192-block cap covers the whole
     * crater.
     */
    private static void crater(Crater c) {
        ServerLevel level = c.level();
        // Size floors at 0.5, so the first blast's radius is at least 0.75 blocks.
        double size = Math.max(0.5, c.size());
        ArrayList<Long> positions = new ArrayList<>();
        ArrayList<Integer> states = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        blow(c, c.at(), 1.5 * size, 1.5 * size, positions, states, seen);
        // a second, wider blast where a downward ray meets the ground; closer ground blasts larger
        var hit = level.m_45547_(new ClipContext(c.at(),
                c.at().m_82492_(0.0, 3.5 * size, 0.0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c.owner()));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // close runs from 0 for ground at the ray's full reach to 1 for ground right under the
            // center. Example: size 1, center y 10, ground y 8 gives close about 0.43, so radii
            // 2.27 across and 1.20 up.
            double close = 1.0 - (c.at().f_82480_ - hit.m_82450_().f_82480_) / (3.5 * size);
            blow(c, hit.m_82450_().m_82520_(0.0, 0.4 * size, 0.0),
                    (1.8 + 1.1 * close) * size, (0.9 + 0.7 * close) * size, positions, states, seen);
        }
        if (positions.isEmpty()) {
            return;
        }
        carved += positions.size();
        // The packet gets two points a tenth of a block apart along the owner's look, centered one
        // block below the blast point.
        Vec3 look = c.owner().m_20154_().m_82490_(0.05);
        Vec3 base = c.at().m_82492_(0.0, 1.0, 0.0);
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(BlockPos.m_274446_(c.at()))),
                new PacketSuiteTerrain(base.m_82546_(look), base.m_82549_(look),
                        positions.stream().mapToLong(Long::longValue).toArray(),
                        states.stream().mapToInt(Integer::intValue).toArray()));
    }

    /** Collects cuttable blocks inside an ellipsoid with a ragged rim, at most 192 in total. */
    private static void blow(Crater c, Vec3 center, double rx, double ry, List<Long> positions,
                             List<Integer> states, Set<Long> seen) {
        // rx is the radius on x and z, ry on y; a cell counts when its center's scaled squared
        // distance is at most 1.
        ServerLevel level = c.level();
        for (int x = (int) Math.floor(center.f_82479_ - rx);
                x <= (int) Math.floor(center.f_82479_ + rx); x++) {
            for (int y = (int) Math.floor(center.f_82480_ - ry);
                    y <= (int) Math.floor(center.f_82480_ + ry); y++) {
                for (int z = (int) Math.floor(center.f_82481_ - rx);
                        z <= (int) Math.floor(center.f_82481_ + rx); z++) {
                    double dx = (x + 0.5 - center.f_82479_) / rx;
                    double dy = (y + 0.5 - center.f_82480_) / ry;
                    double dz = (z + 0.5 - center.f_82481_) / rx;
                    double d = dx * dx + dy * dy + dz * dz;
                    // A cell skipped by the random rim check never enters seen, so the second
                    // blast can still take it.
                    if (d > 1.0 || (d > 0.6 && level.f_46441_.m_188501_() < 0.45f)) {
                        continue; // outside, or randomly skipped in the outer shell for a ragged rim
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!seen.add(pos.m_121878_())) {
                        continue; // a cell inside the overlap is counted ONCE
                    }
                    BlockState st = level.m_8055_(pos);
                    // Air is skipped and ProjectionSuite.cut decides whether the owner may carve
                    // the cell; a refused cell stays in seen.
                    if (st.m_60795_() || !ProjectionSuite.cut(level, pos, c.owner())) {
                        continue;
                    }
                    // Past the cap, later cells are still marked seen but nothing more is
                    // recorded.
                    if (positions.size() >= 192) {
                        continue;
                    }
                    positions.add(pos.m_121878_());
                    states.add(Block.m_49956_(st));
                }
            }
        }
    }

    // New non-air frames are settled on the next level tick.
    private static final List<FrameEntity> PENDING = new ArrayList<>();

    /**
     * Air frames are announced on join; any other frame is queued once for settling, as its
     * captive may not be resolvable yet.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        if (!(e.getEntity() instanceof FrameEntity frame)
                || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (air(frame)) {
            announceAir(level, frame);
            return;
        }
        if (!PENDING.contains(frame)) {
            PENDING.add(frame);
        }
    }

    /**
     * Each frame of this level is dequeued whatever happens next; dead or already watched ones are
     * dropped, air ones announced.
     */
    private static void settle(ServerLevel level) {
        var it = PENDING.iterator();
        while (it.hasNext()) {
            FrameEntity frame = it.next();
            if (frame.m_9236_() != level) {
                continue;
            }
            it.remove();
            if (!frame.m_6084_() || WATCHED.containsKey(frame)) {
                continue;
            }
            if (air(frame)) {
                announceAir(level, frame);
                continue;
            }
            // A frame whose captive cannot be found or is not living is dropped without being
            // watched.
            if (held(level, frame) instanceof LivingEntity body) {
                // pull the frame's cnt1 back by two, then start watching the captive's health
                var watch = frame.getPersistentData();
                watch.m_128347_("cnt1", watch.m_128459_("cnt1") - 2.0);
                WATCHED.put(frame, body.m_21223_());
                // tell tracking clients which body this frame holds
                ModNetwork.CHANNEL.send(
                        PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(frame.m_20183_())),
                        new PacketFrameBind(frame.m_19879_(), body.m_19879_()));
            }
        }
    }
}
