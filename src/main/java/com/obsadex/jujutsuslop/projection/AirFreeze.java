package com.obsadex.jujutsuslop.projection;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketAirFreeze;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.entity.EntityProjectionSorceryEntity;
import net.mcreator.jujutsucraft.entity.FrameEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Air Freeze: frames armed by one cast form a line. Setting off one frame
 * severs the rest of the line in a stagger; touching the line while projecting
 * runs the player along every frame of it and launches him out the far end.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class AirFreeze {

    /** An armed frame's life, in ticks. */
    public static final int LIFE = 300;
    /** Distance run along the line per tick, in blocks. */
    public static final double RUN_SPEED = 5.0;
    /** Max distance along the look ray to a frame that can be entered. */
    public static final double ENTRY_REACH = 24;
    /** Launch speed on the exit jump, blocks/tick. */
    public static final double EXIT_LAUNCH = 2.4;
    /** Speed effect given on exit: duration in ticks and amplifier. */
    public static final int EXIT_SPEED_TICKS = 80, EXIT_SPEED_LEVEL = 4;

    private AirFreeze() {}

    // ---- Frame registry ----------------------------------------------------

    private static final class Armed {
        final UUID owner;
        final long cast;     // key of the cast that filled this frame
        final long born;     // server tick the frame was armed
        final int index;     // frame order within the cast
        final double size;
        final Vec3 at;
        Armed(UUID owner, long cast, long born, int index, double size, Vec3 at) {
            this.owner = owner;
            this.cast = cast;
            this.born = born;
            this.index = index;
            this.size = size;
            this.at = at;
        }
    }

    /** Armed frames by entity — weak keys, so unreferenced entities can be collected. */
    private static final Map<FrameEntity, Armed> ARMED = new WeakHashMap<>();
    /** Owner -> {cast start tick, last arm tick, last index}: the cast currently filling. */
    private static final Map<UUID, long[]> CASTS = new HashMap<>();
    /** Frames set off by a detonation, waiting for their staggered kill. Each entry
     *  is {@code {frame, dueTick}}. */
    private static final List<Object[]> DUE = new ArrayList<>();
    /** Per-player run in progress. */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    public static int detonated, runs;

    /** One key per cast: consecutive arms within 3 ticks and rising index share it. */
    static long cast(Entity owner, int index, long now) {
        long[] c = CASTS.get(owner.m_20148_());
        // A new key starts when there is no record, more than 3 ticks passed since the last arm,
        // or the index did not rise; e.g. arms at ticks 100, 101, 103 with indices 0, 1, 2 share
        // key 100, but index 0 again at 104 opens key 104.
        if (c == null || now - c[1] > 3 || index <= c[2])
            c = new long[]{now, now, index};
        c[1] = now;
        c[2] = index;
        CASTS.put(owner.m_20148_(), c);
        // Pruning runs only past 256 owners and drops records idle for more than 200 ticks, so the
        // map stays bounded without a per-tick sweep.
        if (CASTS.size() > 256)
            CASTS.values().removeIf(v -> now - v[1] > 200);
        // The key is the tick the cast started, so every frame of one cast compares equal on
        // Armed.cast.
        return c[0];
    }

    static void arm(FrameEntity frame, ServerPlayer owner, int index, double size, long cast, Vec3 at) {
        ARMED.put(frame, new Armed(owner.m_20148_(), cast, frame.m_9236_().m_46467_(), index, size, at));
    }

    static Vec3 aimed(Entity owner, FrameEntity frame, double dis) {
        double yr = Math.toRadians(frame.m_146908_() + 90);
        double pr = Math.toRadians(frame.m_146909_());
        Vec3 exact = new Vec3(owner.m_20185_() + Math.cos(yr) * Math.cos(pr) * dis,
                owner.m_20186_() + owner.m_20206_() * 0.75 - Math.sin(pr) * dis,
                owner.m_20189_() + Math.sin(yr) * Math.cos(pr) * dis);
        // use the exact aim point only when it lies close to the frame's own centre
        Vec3 own = frame.m_20182_().m_82520_(0, frame.m_20206_() / 2, 0);
        // 3.24 is 1.8 squared: the exact aim point is kept only within 1.8 blocks of the frame's
        // centre, otherwise the centre is used.
        return exact.m_82557_(own) < 3.24 ? exact : own;
    }

    // ---- Severing ----------------------------------------------------------

    /** True if the entity is an armed frame. */
    public static boolean armed(Entity frame) {
        return frame instanceof FrameEntity f && ARMED.containsKey(f);
    }

    /** A hit on a frame. True = the line was set off; false = the hit is refused
     *  (or redirected into a run while projecting); null = not a frame we own. */
    public static Boolean hurt(FrameEntity frame, DamageSource source) {
        Armed a = ARMED.get(frame);
        // Client-side calls also get null, so the caller falls back to its normal handling there.
        if (a == null || frame.m_9236_().f_46443_) return null;  // null = not a frame we own
        if (!(frame.m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(a.owner) instanceof ServerPlayer owner)) return false;
        if (reserved(frame)) return false;  // part of a run in progress
        // only the owner, or something traced back to him, sets the line off
        if (!byOwner(owner, source.m_7640_()) && !byOwner(owner, source.m_7639_())) return false;
        if (projecting(owner)) {
            // projecting: the hit starts a run along the whole line instead
            start(owner, line(owner, a.cast));
            // Returning false refuses the damage, so the frame survives to be severed by the run
            // itself.
            return false;
        }
        detonate(level, frame, a, source);
        return true;
    }

    /** True if {@code e} is the owner or traces back to him through projectile
     *  owners or an {@code OWNER_UUID} tag, within five hops. Frames and
     *  self-parented entities end the trace. */
    private static boolean byOwner(ServerPlayer owner, Entity e) {
        for (int d = 0; e != null && d < 5; d++) {
            if (e == owner) return true;
            // Stopping at frames keeps one frame's hit from being traced to the owner through
            // another frame.
            if (e instanceof FrameEntity) return false;
            Entity next = e instanceof Projectile p ? p.m_19749_() : null;
            if (next == null) {
                String id = e.getPersistentData().m_128461_("OWNER_UUID");
                // An absent tag reads as an empty string, which ends the trace as not owned.
                if (id.isEmpty()) return false;
                try {
                    next = ((ServerLevel) owner.m_9236_()).m_8791_(UUID.fromString(id));
                } catch (IllegalArgumentException ex) {
                    // A malformed OWNER_UUID ends the trace instead of throwing out of the damage
                    // handler.
                    return false;
                }
            }
            // An entity that names itself as owner would loop forever, so it ends the trace.
            if (next == e) return false;
            e = next;
        }
        return false;
    }

    private static void detonate(ServerLevel level, FrameEntity frame, Armed a, DamageSource source) {
        long now = level.m_46467_();
        JujutsuSlop.LOGGER.info("[JSlop] Air Freeze line set off by {} (direct {}, type {})",
                source.m_7639_(), source.m_7640_(),
                source.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse("?"));
        for (Map.Entry<FrameEntity, Armed> e : ARMED.entrySet()) {
            Armed o = e.getValue();
            // Only frames of the same owner and the same cast are scheduled; the hit frame is
            // killed at once below.
            if (e.getKey() == frame || !o.owner.equals(a.owner) || o.cast != a.cast) continue;
            // the rest of the line goes one tick per index step away from the hit frame
            DUE.add(new Object[]{e.getKey(), now + Math.max(1, Math.abs(o.index - a.index))});
        }
        kill(frame, source);
    }

    private static void kill(FrameEntity frame, DamageSource source) {
        // Removing from ARMED first means a later hit on this frame returns null and cannot set
        // the line off again.
        ARMED.remove(frame);
        // A frame already dead is only unregistered, so the detonated count is not raised twice.
        if (!frame.m_6084_()) return;
        detonated++;
        frame.m_21153_(0);
        frame.m_6667_(source);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !(e.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        for (Iterator<Object[]> it = DUE.iterator(); it.hasNext(); ) {
            Object[] d = it.next();
            FrameEntity f = (FrameEntity) d[0];
            // Each level ticks its own entries; an entry from another level is kept until its
            // frame is removed.
            if (f.m_9236_() != level) {
                if (f.m_213877_()) it.remove();
                continue;
            }
            if ((long) d[1] > now) continue;
            it.remove();
            // A frame already gone or taken by a run is skipped, since the run severs it instead.
            if (ARMED.containsKey(f) && !reserved(f)) kill(f, f.m_269291_().m_287172_());
        }
        // Expiry: drop frames that are gone, whose owner is gone, or whose life
        // has run out — unless a run still holds them.
        for (Iterator<Map.Entry<FrameEntity, Armed>> it = ARMED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<FrameEntity, Armed> en = it.next();
            FrameEntity f = en.getKey();
            // Other levels' frames are expired by their own level tick.
            if (f.m_9236_() != level) continue;
            Armed a = en.getValue();
            if (f.m_213877_() || !f.m_6084_()) { it.remove(); continue; }
            ServerPlayer owner = level.m_8791_(a.owner) instanceof ServerPlayer p ? p : null;
            // A frame held by a run is kept past LIFE so the run can still reach and sever it.
            if (owner == null || !owner.m_6084_() || (now - a.born > LIFE && !reserved(f))) {
                it.remove();
                f.m_146870_();
                continue;
            }
            // Rewritten every tick while armed, so the frame's own cnt1 counter stays at 2.
            f.getPersistentData().m_128347_("cnt1", 2);   // hold the frame's cnt1 counter
        }
    }

    // ---- The run -----------------------------------------------------------

    private static final class Run {
        final List<Vec3> path = new ArrayList<>();   // feet positions: start, frames, launch point
        final List<FrameEntity> frames = new ArrayList<>();
        /**
         * Holds one entry per frame, in run order; passed indexes into it.
         */
        final List<Double> at = new ArrayList<>();   // arc length of frames[i] from the start
        final List<Double> cum = new ArrayList<>();  // arc length of path[i] from the start
        double travelled, length;
        int passed;        // frames already met
        Vec3 exit;         // launch direction, carried off the line
        float exitYaw, exitPitch;
    }

    /** True while the player is running a line. */
    public static boolean running(ServerPlayer p) {
        return RUNS.containsKey(p.m_20148_());
    }

    /** True if the frame is part of its owner's run in progress. */
    private static boolean reserved(FrameEntity frame) {
        Armed a = ARMED.get(frame);
        Run run = a == null ? null : RUNS.get(a.owner);
        // Only frames in the owner's own current run count, not frames of other casts.
        return run != null && run.frames.contains(frame);
    }

    /** True while projecting: Alternate Projection is active, or skill 1905 is
     *  running under the Cursed Technique effect. */
    private static boolean projecting(ServerPlayer p) {
        return AlternateProjection.active(p)
                || (p.getPersistentData().m_128459_("skill") == 1905
                        && p.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
    }

    /**
     * Server-side contact check along the player's movement from {@code from}
     * to {@code to}: the nearest of his armed frames touched starts a run along
     * its line. True if a run is going.
     */
    public static boolean tryContact(ServerPlayer p, Vec3 from, Vec3 to) {
        // A player already running counts as in contact, so a second run is never started on top
        // of the first.
        if (running(p)) return true;
        FrameEntity hit = null;
        double nearest = Double.MAX_VALUE;
        for (Map.Entry<FrameEntity, Armed> e : ARMED.entrySet()) {
            FrameEntity f = e.getKey();
            Armed a = e.getValue();
            if (!a.owner.equals(p.m_20148_()) || f.m_9236_() != p.m_9236_() || !f.m_6084_()) continue;
            // The radius is the frame opening, at least 1.35 × 0.6 = 0.81, plus half the player's
            // width.
            double radius = 1.35 * Math.max(0.6, a.size) + p.m_20205_() * 0.5;
            // stretched down by the player's height so the feet position can touch it
            AABB box = new AABB(a.at, a.at).m_82400_(radius).m_82363_(0, -p.m_20206_(), 0);
            // If the start point is already inside, contact is at the start; otherwise the first
            // crossing of the step counts.
            Vec3 contact = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
            if (contact != null && from.m_82557_(contact) < nearest) {
                hit = f;
                nearest = from.m_82557_(contact);
            }
        }
        // The whole cast of the touched frame becomes the run, not just that frame.
        return hit != null && start(p, line(p, ARMED.get(hit).cast));
    }

    /** Start a run along the line of the nearest own frame on the look ray. */
    public static boolean tryRun(ServerPlayer p) {
        if (RUNS.containsKey(p.m_20148_())) {
            // already running: only clear the cast
            cancelCast(p);
            return true;
        }
        FrameEntity hit = null;
        double nearest = Double.MAX_VALUE;
        for (Map.Entry<FrameEntity, Armed> e : ARMED.entrySet()) {
            FrameEntity f = e.getKey();
            Armed a = e.getValue();
            if (!a.owner.equals(p.m_20148_()) || !f.m_6084_() || f.m_9236_() != p.m_9236_()) continue;
            // Each frame is tested alone with entry(); a negative result means it is neither stood
            // in nor ahead on the look ray.
            if (entry(p.m_146892_(), p.m_20154_(), List.of(a.at), a.size) < 0) continue;
            // Among frames that pass, the nearest to the player wins, not the nearest along the
            // ray.
            double distance = p.m_20238_(a.at);
            if (distance < nearest) {
                nearest = distance;
                hit = f;
            }
        }
        if (hit == null) return false;
        return start(p, line(p, ARMED.get(hit).cast));
    }

    /** Build and start a run along {@code line}, ordered by the player's look.
     *  False if there is nothing to run. */
    private static boolean start(ServerPlayer p, List<FrameEntity> line) {
        // Dead or spectating players never start a run.
        if (line.isEmpty() || !p.m_6084_() || p.m_5833_()) return false;
        List<Vec3> centers = new ArrayList<>();
        for (FrameEntity f : line) centers.add(center(f));
        // The first frame's size stands for the whole line in the client packet.
        double size = ARMED.get(line.get(0)).size;

        // view order is run order
        Vec3 along = centers.size() > 1 ? centers.get(centers.size() - 1).m_82546_(centers.get(0)) : p.m_20154_();
        // If the line's first-to-last direction points away from the look, the frames are run in
        // reverse index order.
        boolean forward = along.m_82526_(p.m_20154_()) >= 0;

        Run run = new Run();
        // path points are feet positions: frame centres lowered by half the player's height
        Vec3 lift = new Vec3(0, p.m_20206_() * 0.5, 0);
        run.path.add(p.m_20182_());
        if (forward) {
            for (int i = 0; i < line.size(); i++) {
                run.frames.add(line.get(i));
                run.path.add(centers.get(i).m_82546_(lift));
            }
        } else {
            for (int i = line.size() - 1; i >= 0; i--) {
                run.frames.add(line.get(i));
                run.path.add(centers.get(i).m_82546_(lift));
            }
        }
        // through the line and out the far side
        Vec3 last = run.path.get(run.path.size() - 1);
        FrameEntity tail = run.frames.get(run.frames.size() - 1);
        // Running backwards flips the exit: yaw turned by 180 degrees and pitch negated, so the
        // launch leaves the far end.
        run.exitYaw = forward ? tail.m_146908_() : tail.m_146908_() + 180;
        run.exitPitch = forward ? tail.m_146909_() : -tail.m_146909_();
        Vec3 dir = Vec3.m_82498_(run.exitPitch, run.exitYaw).m_82541_();
        run.exit = dir;
        // The last path point lies 2.5 blocks past the last frame, so the run carries through it.
        run.path.add(last.m_82549_(dir.m_82490_(2.5)));

        double sum = 0;
        run.cum.add(0.0);
        for (int i = 1; i < run.path.size(); i++) {
            sum += run.path.get(i).m_82554_(run.path.get(i - 1));
            run.cum.add(sum);
            // at gets one value per frame: path indices 1..frames.size() are the frame points.
            if (i <= run.frames.size()) run.at.add(sum);
        }
        run.length = sum;

        RUNS.put(p.m_20148_(), run);
        // Any active projection is cut short before the run takes over movement.
        AlternateProjection.interruptForDodge(p);
        // remove the player's live projection copies, except bursts
        List<Entity> replay = new ArrayList<>();
        for (Entity entity : p.m_284548_().m_8583_()) {
            if (entity instanceof EntityProjectionSorceryEntity
                    && !entity.getPersistentData().m_128471_("jslop_projection_burst")
                    && p.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID")))
                replay.add(entity);
        }
        replay.forEach(Entity::m_146870_);
        // with cnt10 unset, remove the team named after the player
        if (p.getPersistentData().m_128459_("cnt10") == 0) {
            String name = p.m_5446_().getString();
            ServerScoreboard board = p.m_284548_().m_6188_();
            PlayerTeam team = board.m_83489_(name);
            if (team != null && team.m_5758_().equals(name)) board.m_83475_(team);
        }
        // frames on this run are severed by the run, not by a pending detonation
        DUE.removeIf(d -> run.frames.contains(d[0]));

        runs++;
        // Cleared after the run is stored so any skill state from the triggering cast is gone.
        cancelCast(p);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12519_,
                SoundSource.PLAYERS, 1.2F, 1.4F);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new PacketAirFreeze(-1, p.m_19879_(), run.frames.size(), (float) size, (byte) 3));
        return true;
    }

    /** Clear the player's cast state. */
    private static void cancelCast(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        d.m_128347_("skill", 0);
        d.m_128347_("cnt1", 0);
        d.m_128347_("cnt3", 0);
        d.m_128347_("cnt7", 0);
        d.m_128379_("PRESS_Z", false);
    }

    private static List<FrameEntity> line(ServerPlayer p, long cast) {
        List<FrameEntity> out = new ArrayList<>();
        for (Map.Entry<FrameEntity, Armed> e : ARMED.entrySet())
            if (e.getValue().owner.equals(p.m_20148_()) && e.getValue().cast == cast
                    && e.getKey().m_6084_() && e.getKey().m_9236_() == p.m_9236_())
                out.add(e.getKey());
        // order by arm index within the cast
        out.sort((a, b) -> Integer.compare(ARMED.get(a).index, ARMED.get(b).index));
        return out;
    }

    private static Vec3 center(FrameEntity f) {
        // prefer the position recorded when the frame was armed
        Armed a = ARMED.get(f);
        // The armed position is used because the frame's live position may have moved since.
        return a != null ? a.at : f.m_20182_().m_82520_(0, f.m_20206_() / 2, 0);
    }

    // ---- Geometry ----------------------------------------------------------

    /** Index of the frame the eye stands in, else of the nearest one along the
     *  look ray within {@link #ENTRY_REACH}; -1 if none. */
    public static int entry(Vec3 eye, Vec3 look, List<Vec3> centers, double size) {
        int best = -1;
        double bestT = Double.MAX_VALUE;
        double open = 1.35 * Math.max(0.6, size);
        for (int i = 0; i < centers.size(); i++) {
            Vec3 to = centers.get(i).m_82546_(eye);
            // Inside the opening the frame wins at once, ahead of any frame on the ray.
            if (to.m_82556_() <= open * open) return i;  // standing in it
            double t = to.m_82526_(look);
            // Frames behind the eye or beyond ENTRY_REACH along the ray are ignored.
            if (t <= 0 || t > ENTRY_REACH) continue;
            double off = to.m_82546_(look.m_82490_(t)).m_82553_();
            // also accept a nearby frame that lies roughly ahead
            boolean close = to.m_82553_() < 4 * Math.max(0.6, size) && t > to.m_82553_() * 0.5;
            if ((off < open || close) && t < bestT) {
                bestT = t;
                best = i;
            }
        }
        return best;
    }

    // ---- Movement ----------------------------------------------------------

    /** The run's movement pass, at LOWEST so the run sets the tick's final position. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void runTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        Run run = RUNS.get(p.m_20148_());
        if (run == null) {
            // while projecting, touching a frame this tick starts a run
            if (projecting(p)) {
                tryContact(p, new Vec3(p.f_19854_, p.f_19855_, p.f_19856_), p.m_20182_());
                run = RUNS.get(p.m_20148_());
            }
            if (run == null) return;
        }
        // Death or spectator mode drops the run without the exit launch.
        if (!p.m_6084_() || p.m_5833_()) { RUNS.remove(p.m_20148_()); return; }

        // no cast state while a line is running
        cancelCast(p);

        double budget = RUN_SPEED;
        Vec3 from = point(run, run.travelled);
        // The step stops at a sharp corner, so the player never cuts across it; e.g. a 90° turn 2
        // blocks ahead ends this step at the corner.
        double next = bend(run, Math.min(run.length, run.travelled + budget));
        Vec3 to = point(run, next);

        // A blocked step ends the run without the launch.
        if (!clear(p, from, to)) { end(p, run, false); return; }

        run.travelled = next;
        // Rotation is sent relative, so only position is forced and the player keeps looking where
        // he looks.
        p.f_8906_.m_9780_(to.f_82479_, to.f_82480_, to.f_82481_, p.m_146908_(), p.m_146909_(),
                EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
        // Velocity and fall distance are zeroed so the run leaves no momentum and no fall damage.
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;

        freeze(p, from, to);

        // sever each frame as the run reaches it
        while (run.passed < run.frames.size() && run.at.get(run.passed) <= run.travelled + 1e-6) {
            FrameEntity f = run.frames.get(run.passed++);
            // Frames already killed or unregistered still advance passed, keeping its index in
            // step with the frames list.
            if (!ARMED.containsKey(f) || !f.m_6084_()) continue;
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                    new PacketAirFreeze(f.m_19879_(), p.m_19879_(), run.passed, 0, (byte) 2));
            p.m_9236_().m_6263_(null, f.m_20185_(), f.m_20186_(), f.m_20189_(), SoundEvents.f_11983_,
                    SoundSource.PLAYERS, 1.1F, 1.3F + 0.05F * run.passed);
            kill(f, p.m_269291_().m_269075_(p));
        }

        // Reaching the end of the path, including the 2.5 blocks past the last frame, launches the
        // player.
        if (run.travelled >= run.length - 1e-6) end(p, run, true);
    }

    /** Turns sharper than 2° stop a step at the corner. */
    private static final double BEND_COS = Math.cos(Math.toRadians(2));

    /**
     * The largest arc length the traversal may reach this step: the nearest
     * corner ahead that bends more than {@link #BEND_COS} allows, else {@code limit}.
     */
    private static double bend(Run run, double limit) {
        // Only interior points can be corners; the start and the launch point have no turn.
        for (int i = 1; i < run.path.size() - 1; i++) {
            double d = run.cum.get(i);
            if (d <= run.travelled + 1e-6) continue;
            if (d >= limit) break;
            Vec3 in = run.path.get(i).m_82546_(run.path.get(i - 1));
            Vec3 out = run.path.get(i + 1).m_82546_(run.path.get(i));
            // Zero-length segments, such as two frames at one spot, give no direction and are
            // skipped.
            if (in.m_82556_() < 1e-8 || out.m_82556_() < 1e-8) continue;
            if (in.m_82541_().m_82526_(out.m_82541_()) < BEND_COS) return d;
        }
        return limit;
    }

    private static Vec3 point(Run run, double d) {
        double sum = 0;
        for (int i = 1; i < run.path.size(); i++) {
            Vec3 a = run.path.get(i - 1), b = run.path.get(i);
            double l = a.m_82554_(b);
            // Clamps to the segment end when it has zero length, avoiding a division by zero.
            if (sum + l >= d) return l < 1e-9 ? b : a.m_165921_(b, (d - sum) / l);
            sum += l;
        }
        // Distances past the total length map to the final launch point.
        return run.path.get(run.path.size() - 1);
    }

    /** The step, sampled every ~0.3 blocks: each sample must lie in a loaded
     *  chunk and keep the player's box inside the world border. */
    private static boolean clear(ServerPlayer p, Vec3 from, Vec3 to) {
        // 0.3-block samples; e.g. a full 5-block step takes 17 samples.
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 0.3));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.m_165921_(to, i / (double) steps);
            // The player's box is moved to each sample and shrunk slightly so touching the border
            // still passes.
            AABB box = p.m_20191_().m_82383_(at.m_82546_(p.m_20182_())).m_82406_(1e-5);
            if (!p.m_284548_().m_46805_(BlockPos.m_274446_(at)) || !p.m_9236_().m_6857_().m_61935_(box))
                return false;
        }
        return true;
    }

    /** Freeze attackable living entities crossed by the step with a short
     *  Projection Sorcery effect. */
    private static void freeze(ServerPlayer p, Vec3 from, Vec3 to) {
        // Both ends are raised by half the player's height to follow the body's centre, not the
        // feet.
        Vec3 a = from.m_82520_(0, p.m_20206_() * 0.5, 0), b = to.m_82520_(0, p.m_20206_() * 0.5, 0);
        for (LivingEntity t : p.m_9236_().m_45976_(LivingEntity.class,
                new AABB(a, b).m_82400_(1.4))) {
            if (t == p || !t.m_6084_() || t instanceof FrameEntity || t instanceof ProjectionOwner) continue;
            // The mod's attack logic decides who may be hit, so allies it refuses are left alone.
            if (!LogicAttackProcedure.execute(p.m_9236_(), p, t)) continue;
            // skip anything already frozen or under Infinity
            if (t.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get()) || t.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()))
                continue;
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(t.m_6095_());
            if (type != null && type.m_135815_().equals("domain_expansion_entity")) continue;
            // the step's centre line must pass within 1 block of the entity's box
            AABB hit = t.m_20191_().m_82400_(1.0);
            if (!hit.m_82390_(a) && !hit.m_82390_(b) && hit.m_82371_(a, b).isEmpty()) continue;
            p.m_21011_(InteractionHand.MAIN_HAND, true);
            // 30 ticks at level 0, without ambient or particles.
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 30, 0, false, false));
        }
    }

    private static void end(ServerPlayer p, Run run, boolean through) {
        RUNS.remove(p.m_20148_());
        // stuck in something: move to the nearest open spot, if there is one
        if (!p.m_9236_().m_45756_(p, p.m_20191_().m_82406_(0.001))) {
            var escape = ProjectionTerrain.escape(p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    (x, y, z) -> p.m_9236_().m_45756_(p,
                            p.m_20191_().m_82386_(x - p.m_20185_(), y - p.m_20186_(), z - p.m_20189_()).m_82406_(1e-5)));
            // If no open spot is found the player is left where he is.
            if (!escape.blocked())
                p.f_8906_.m_9780_(escape.x(), escape.y(), escape.z(), p.m_146908_(), p.m_146909_(),
                        EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
        }

        int passed = run.passed;
        if (passed > 0) ProjectionSuite.airRun(p, passed);

        if (through) {
            p.f_8906_.m_9780_(p.m_20185_(), p.m_20186_(), p.m_20189_(), run.exitYaw,
                    Math.max(-60, Math.min(60, run.exitPitch)), EnumSet.noneOf(RelativeMovement.class));
            p.m_5616_(run.exitYaw);
            Vec3 v = run.exit.m_82490_(EXIT_LAUNCH);
            // Vertical speed gets a 0.35 lift and is clamped to between -0.5 and 1.2.
            p.m_20334_(v.f_82479_, Math.max(-0.5, Math.min(1.2, v.f_82480_ + 0.35)), v.f_82481_);
            p.f_19864_ = true;
            // The motion packet is sent at once so the client sees the launch this tick.
            p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));

            p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, EXIT_SPEED_TICKS,
                    EXIT_SPEED_LEVEL, false, true, true));
        }
        // Fall distance is cleared on every end, launched or not.
        p.f_19789_ = 0;
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 0.8F, 1.7F);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new PacketAirFreeze(-1, p.m_19879_(), passed, 0, (byte) 4));
    }

    /** No suffocation damage while running a line. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void wall(LivingAttackEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            if (RUNS.containsKey(p.m_20148_()) && e.getSource().m_276093_(DamageTypes.f_268612_))
                e.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Both maps are keyed by UUID, so a player's state is dropped on logout.
        RUNS.remove(e.getEntity().m_20148_()); CASTS.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A run in the old level's path points is dropped on a dimension change.
        RUNS.remove(e.getEntity().m_20148_());
    }
}
