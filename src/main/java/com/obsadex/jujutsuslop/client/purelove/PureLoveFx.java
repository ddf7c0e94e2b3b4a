/*
 * Client-side sound and visuals for one cannon attack, driven by packets of three kinds: start of
 * charge, release and explosion. Any stage whose packet never arrived is rebuilt from the later
 * ones. Each cast keeps its stages as game-time stamps in a Cast. The tick handler follows the
 * cannon, launches the beam, detonates it if no explosion packet comes, spawns particles and arcs,
 * and drops finished casts. The render handler draws orb, beam, blast, particles and arcs in one
 * pass per render layer, and postStates turns the same clock into inputs for a post colour pass.
 * All state is static, shared by the packet handler, tick and render, and cleared on logout or
 * when no level is loaded.
 */
package com.obsadex.jujutsuslop.client.purelove;

import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.dabura.DaburaPhotonShaders;
import com.obsadex.jujutsuslop.network.PacketPureLove;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.mcreator.jujutsucraft.entity.PureLoveCannonEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client dist only, so the tick, render and logout
 * handlers below run without any explicit registration call.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PureLoveFx {

    /**
     * Ticks between the release packet and the beam leaving. Most fades below are also WINDUP
     * ticks long.
     */
    static final int WINDUP = 10;
    /**
     * Ticks the beam head may keep flying after launch. With SPEED this gives the default reach of
     * 1.5 * 41 = 61.5 blocks.
     */
    static final int MAX_TRAVEL = 41;
    /**
     * Blocks the beam head moves per tick.
     */
    static final double SPEED = 1.5;

    private PureLoveFx() {}

    /** one cannon cast. all server state rides the stream; the entity is only sought for position. */
    private static final class Cast {
        /**
         * Key of the cast in CASTS. It also seeds the strand layout, so every client draws the
         * same pattern for the same cannon.
         */
        final int cannonId;
        /**
         * Entity whose look vector steers the orb's aim while charging. Negative means none; the
         * start packet sets it and rebuilt casts leave it at 0.
         */
        int rikaId;
        /**
         * Size factor that every radius, width, speed and particle size in the effect is
         * multiplied by.
         */
        float s;
        /**
         * Orb position now and one tick earlier, blended by partial tick while charging.
         */
        Vec3 orb, prevOrb;
        Vec3 aim = new Vec3(0, 0, 1), prevAim = new Vec3(0, 0, 1);
        /**
         * Game time the charge began. Rebuilt casts backdate it so the charge reads as complete.
         */
        long start;
        /**
         * Release, explosion and dissolve times. -1 means that stage has not happened, and nearly
         * every reader branches on that sign.
         */
        long release = -1;
        long explode = -1;
        long dissolve = -1;
        /**
         * The beam starts at origin. The blast point is set only on detonation and stays null
         * until then.
         */
        Vec3 origin, blast;
        /**
         * Beam direction, zero until release. A zero direction disables beam strength and the
         * column emission.
         */
        Vec3 dir = Vec3.f_82478_;
        /**
         * Distance the head can travel before the world stops it. The release ray cast shortens it
         * on a hit.
         */
        double reach = SPEED * MAX_TRAVEL;
        /**
         * Height of the ground under the blast, where the shockwave rings are drawn.
         */
        double ground;
        /**
         * Consecutive ticks the cannon entity was absent after it had been seen. Over 10 starts
         * the dissolve.
         */
        int missing;
        /**
         * launched is set once the beam has left, so unleash runs only once. Rebuilt casts set it
         * directly and skip the launch sounds.
         */
        boolean seen, launched;
        /**
         * Phase offset in [0, 50) added to the effect clock, so casts sharing a moment do not
         * animate in step.
         */
        final float seed;
        /**
         * Per-strand orbit plane normal and a 0..1 lane value that varies radius, speed and phase.
         */
        final Vec3[] planes = new Vec3[STRANDS];
        final float[] lane = new float[STRANDS];

        Cast(int id, Vec3 pos, float s, long now) {
            this.cannonId = id;
            orb = prevOrb = origin = pos;
            this.s = s;
            start = now;
            // Fixed seed per id. For example id 3 always gives seed 100, so the strands look the
            // same on every client and frame.
            Random r = new Random(id * 31L + 7);
            seed = r.nextFloat() * 50f;
            for (int i = 0; i < STRANDS; i++) {
                // Uniform z in [-1, 1] with a uniform angle gives a point spread evenly over the
                // unit sphere, the same method randomUnit uses.
                double z = r.nextDouble() * 2 - 1, a = r.nextDouble() * Math.PI * 2;
                double q = Math.sqrt(1 - z * z);
                planes[i] = new Vec3(q * Math.cos(a), z, q * Math.sin(a));
                lane[i] = r.nextFloat();
            }
        }
    }

    /**
     * Number of spiralling strands per orb. Java allows Cast to use it before this declaration
     * because it is a static constant.
     */
    private static final int STRANDS = 14;

    // ---- particles ------------------------------------------------------------------------

    /** A small world-space particle that drifts, drags and optionally gets pulled toward its cast's orb. */
    private static final class Mote {
        /**
         * prev keeps last tick's position so drawing can blend between ticks.
         */
        Vec3 pos, prev, vel;
        /**
         * The cast whose orb pulls this mote in. Pulled motes die when that cast leaves its charge
         * phase.
         */
        final Cast home;
        /**
         * Lifetime in ticks. age counts up to it and the mote is removed when age reaches it.
         */
        final float size, life;
        final float[] color;
        /**
         * Ink motes are drawn as dark sprites without streaks.
         */
        final boolean ink;
        /**
         * Pull is the acceleration toward the orb, 0 for free motes. Drag multiplies velocity each
         * tick and lift is added to vertical velocity each tick.
         */
        final double pull;
        final double drag;
        final double lift;
        float age;

        Mote(Cast home, Vec3 pos, Vec3 vel, float size, float life, float[] color, boolean ink,
             double pull, double drag, double lift) {
            this.home = home;
            this.prev = pos;
            this.pos = pos;
            this.vel = vel;
            this.size = size;
            this.life = life;
            this.color = color;
            this.ink = ink;
            this.pull = pull;
            this.drag = drag;
            this.lift = lift;
        }
    }

    /**
     * Jagged lightning polyline. born and life are in the local tick counter, not game time.
     */
    private record Arc(Vec3[] points, float width, int born, int life) {}

    /**
     * Insertion-ordered, so casts are drawn and post-processed in the order they arrived.
     */
    private static final Map<Integer, Cast> CASTS = new LinkedHashMap<>();
    /**
     * Live particles, oldest first. stepMotes trims from the front once there are more than 1400.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static final List<Arc> ARCS = new ArrayList<>();
    private static final Random RNG = new Random();
    /**
     * Counts only ticks that ran with something live and the game unpaused, so arc ages stop while
     * idle or paused.
     */
    private static int ticks;

    /**
     * True while any cast is tracked. Leftover motes or arcs do not count.
     */
    static boolean active() {
        return !CASTS.isEmpty();
    }

    // ---- packets --------------------------------------------------------------------------

    public static void receive(PacketPureLove packet) {
        // The packet's kind chooses the stage: 0 starts the charge, 1 releases the beam, 2
        // explodes it. Other values are ignored.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level there is no clock to stamp stages with, so the packet is dropped.
        if (level == null) return;
        long now = level.m_46467_();
        Cast c = CASTS.get(packet.cannonId);

        switch (packet.kind) {
            case 0 -> {
                // A second start for the same cannon is ignored, so repeated packets never reset
                // an ongoing charge.
                if (c != null) return;
                c = new Cast(packet.cannonId, packet.pos, packet.scale, now);
                c.rikaId = packet.rikaId;
                // A near-zero direction keeps the default +Z aim instead of normalising a zero
                // vector.
                c.aim = c.prevAim = packet.dir.m_82556_() > 1e-6 ? packet.dir.m_82541_() : c.aim;
                CASTS.put(packet.cannonId, c);
                sound(packet.pos, SoundEvents.f_11736_, 2.5f, 0.55f);
                sound(packet.pos, SoundEvents.f_12376_, 2.0f, 0.5f);
            }
            case 1 -> {
                // A release with no known start: the cast is backdated by 45 ticks, the full
                // WINDUP * 4.5 charge ramp, so the orb appears fully charged.
                if (c == null) {
                    c = new Cast(packet.cannonId, packet.pos, packet.scale, now - 45L);
                    CASTS.put(packet.cannonId, c);
                }
                // Only the first release counts. Repeats would shift the launch time and replay
                // the sounds.
                if (c.release >= 0) return;
                c.release = now;
                // From here on the orb sits at the release position. orbAt and aimAt stop
                // following the entity once release is set.
                c.orb = c.prevOrb = c.origin = packet.pos;
                c.dir = packet.dir.m_82541_();
                c.aim = c.prevAim = c.dir;
                // the beam stops where the world stops it
                BlockHitResult hit = level.m_45547_(new ClipContext(c.origin, c.origin.m_82549_(c.dir.m_82490_(63.5)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
                // With no hit, reach keeps its default of 61.5 blocks, two short of the 63.5-block
                // ray.
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    c.reach = hit.m_82450_().m_82554_(c.origin);
                }
                sound(packet.pos, SoundEvents.f_215772_, 3.0f, 0.75f);
                sound(packet.pos, SoundEvents.f_11739_, 2.0f, 0.5f);
                // Shake strength from nearness, e.g. a release 14 blocks away gives 0.75.
                if (mc.f_91074_ != null) PureLoveShake.build(0.5, nearness(mc, c.origin));
            }
            case 2 -> {
                if (c == null) {
                    // missed the earlier packets: reconstruct and finish it now
                    c = new Cast(packet.cannonId, packet.pos, packet.scale, now - 60L);
                    c.release = now - WINDUP - 1;
                    // Marked launched so unleash and its sounds never run for a cast first heard
                    // of at its end.
                    c.launched = true;
                    CASTS.put(packet.cannonId, c);
                }
                // Explodes once. Later explode packets, or the tick fallback after a packet, find
                // explode set and do nothing.
                if (c.explode < 0) detonate(c, packet.pos, now);
            }
            default -> {
            }
        }
    }

    // ---- timeline readers (double, gametime+partial) --------------------------------------

    private static double travel(Cast c, double t) {
        // Returns the distance of the head from origin at time t. Zero until launch, then SPEED
        // blocks per tick for at most MAX_TRAVEL ticks, capped at reach. E.g. release 100, t 120:
        // (120 - 110) * 1.5 = 15 blocks.
        if (c.release < 0) return 0;
        double d = Mth.m_14008_(t - (c.release + WINDUP), 0, MAX_TRAVEL) * SPEED;
        return Math.min(d, c.reach);
    }

    /** the beam's front at time t; after the explosion it slides onto the blast point. */
    private static Vec3 head(Cast c, double t) {
        // A zero direction means no beam, so the head sits at the blast, or at the origin before
        // one exists.
        if (c.dir.m_82556_() < 1e-6) return c.blast != null ? c.blast : c.origin;
        // Travel time is frozen at the explosion tick, so after detonation the head no longer
        // advances.
        Vec3 flying = c.origin.m_82549_(c.dir.m_82490_(travel(c, Math.min(t, c.explode >= 0 ? c.explode : t))));
        if (c.explode < 0) return flying;
        // After the explosion the frozen head blends onto the blast point over 2 ticks, which
        // covers a blast position that differs from the computed head.
        return flying.m_165921_(c.blast, smooth(c.explode, c.explode + 2, t));
    }

    /** the body follows the cannon while it charges, and stays at the origin once released. */
    private static Vec3 orbAt(Cast c, float partial) {
        // Once released the orb no longer follows the cannon, so the charge motes and the post
        // pass see it fixed at origin.
        return c.release >= 0 ? c.origin : c.prevOrb.m_165921_(c.orb, partial);
    }

    /**
     * Aim follows the steering entity while charging and locks to the beam direction on release. A
     * degenerate blend falls back to +Z.
     */
    private static Vec3 aimAt(Cast c, float partial) {
        if (c.release >= 0) return c.dir;
        Vec3 a = c.prevAim.m_165921_(c.aim, partial);
        return a.m_82556_() > 1e-6 ? a.m_82541_() : new Vec3(0, 0, 1);
    }

    /**
     * Charge rises from 0 to 1 over 45 ticks from the start, smoothstepped.
     */
    private static float charge(Cast c, double t) {
        return smooth(c.start, c.start + WINDUP * 4.5, t);
    }

    /**
     * Implosion rises over the WINDUP ticks between release and launch, and stays 0 before
     * release.
     */
    private static float implode(Cast c, double t) {
        return c.release < 0 ? 0 : smooth(c.release, c.release + WINDUP, t);
    }

    /**
     * Game tick at which the beam leaves.
     */
    private static long launch(Cast c) {
        return c.release + WINDUP;
    }

    /**
     * Orb visibility: fades in over WINDUP ticks, fades out over WINDUP ticks from a dissolve, and
     * vanishes between launch + 1 and launch + 9 once released. The factors multiply, so any one
     * can hide it.
     */
    private static float orbStrength(Cast c, double t) {
        float k = smooth(c.start, c.start + WINDUP, t);
        if (c.dissolve >= 0) k *= 1f - smooth(c.dissolve, c.dissolve + WINDUP, t);
        if (c.release >= 0) k *= 1f - smooth(launch(c) + 1, launch(c) + WINDUP - 1, t);
        return k;
    }

    /**
     * Radius grows from 0.8s to 2.4s with charge. After launch it shrinks by up to 60 percent over
     * 6 ticks, e.g. s = 1 fully charged ends at 0.96.
     */
    private static float orbRadius(Cast c, double t) {
        float r = c.s * (0.8f + 1.6f * charge(c, t));
        if (c.release >= 0) r *= 1f - 0.6f * smooth(launch(c), launch(c) + WINDUP - 4, t);
        return r;
    }

    /**
     * Beam strength rises over 1.5 ticks after launch. After an explosion it holds for 8 ticks,
     * then fades out by tick 24.
     */
    private static float beamStrength(Cast c, double t) {
        if (c.release < 0 || c.dir.m_82556_() < 1e-6) return 0;
        float k = smooth(launch(c), launch(c) + 1.5, t);
        if (c.explode >= 0) k *= 1f - smooth(c.explode + 8, c.explode + 24, t);
        return k;
    }

    /** the column briefly flares right after launch. */
    private static float beamRadius(Cast c, double t) {
        // The flare rises over the first 2 ticks after launch and decays by launch + WINDUP. At
        // most the radius is 2.5s * 1.35 = 3.375s.
        float flare = smooth(launch(c), launch(c) + 2, t) * (1f - smooth(launch(c) + 2, launch(c) + WINDUP, t));
        return c.s * 2.5f * (1f + 0.35f * flare);
    }

    /**
     * Fraction of the beam erased from the origin end, growing from 0 to 1 between 2 and 22 ticks
     * after the explosion.
     */
    private static float beamTail(Cast c, double t) {
        return c.explode < 0 ? 0 : smooth(c.explode + 2, c.explode + 22, t);
    }

    /**
     * Eases out cubically to 11s over 7 ticks, then creeps up to 15 percent more by tick 32. E.g.
     * at age 3.5 the ease term is 1 - 0.5³ = 0.875.
     */
    private static float blastRadius(Cast c, double age) {
        double x = Math.min(age / 7.0, 1.0);
        return (float) (c.s * 11f * (1.0 - Math.pow(1.0 - x, 3)) * (1 + 0.15 * Math.min(age / 32.0, 1.0)));
    }

    /**
     * Blast fades in over 1 tick and out between 22 and 36 ticks of age.
     */
    private static float blastStrength(double age) {
        return smooth(0, 1, age) * (1f - smooth(22, 36, age));
    }

    // ---- the post colour pass shares our clock --------------------------------------------

    static List<PureLovePost.State> postStates(float partial, Vec3 cam) {
        // An empty list tells the post pass that nothing is active.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || CASTS.isEmpty()) return List.of();
        // Same game time plus partial tick that render uses, so the post pass and the sprites stay
        // in sync.
        double t = mc.f_91073_.m_46467_() + partial;
        List<PureLovePost.State> out = new ArrayList<>(CASTS.size());
        for (Cast c : CASTS.values()) {
            PureLovePost.State s = new PureLovePost.State();
            // Seconds since the charge began (20 ticks per second) plus the cast's seed, matching
            // the time value drawCast uses.
            s.time = (float) ((t - c.start) / 20.0) + c.seed;

            // Positions are sent relative to the camera.
            s.orbPos = orbAt(c, partial).m_82546_(cam);
            s.orbAxis = aimAt(c, partial);
            s.orbRadius = orbRadius(c, t);
            s.orbStrength = orbStrength(c, t);
            s.orbImplode = implode(c, t);
            // Lens strength follows charge and orb visibility, and drops to zero over the first 3
            // ticks after launch.
            s.lens = 0.9f * charge(c, t) * s.orbStrength
                    * (c.release < 0 ? 1f : 1f - smooth(launch(c), launch(c) + 3, t));

            s.beamStrength = beamStrength(c, t);
            if (s.beamStrength > 0) {
                Vec3 end = head(c, t);
                // A beam with no length yet is stretched to 0.1 blocks so the post pass never gets
                // a zero-length segment.
                if (end.m_82557_(c.origin) < 0.01) end = c.origin.m_82549_(c.dir.m_82490_(0.1));
                s.beamStart = c.origin.m_82546_(cam);
                s.beamEnd = end.m_82546_(cam);
                s.beamRadius = beamRadius(c, t);
                s.beamTail = beamTail(c, t);
                // The head fades over 5 ticks after the explosion and stays full before it.
                s.beamHead = c.explode < 0 ? 1f : 1f - smooth(c.explode, c.explode + 5, t);
            }

            if (c.explode >= 0) {
                double age = t - c.explode;
                s.blastPos = c.blast.m_82546_(cam);
                s.blastRadius = blastRadius(c, age);
                s.blastStrength = blastStrength(age);
                s.blastAge = (float) Mth.m_14008_(age / 32.0, 0, 1);
                // Height climbs 2 blocks per tick after the first tick of age, capped at 60.
                s.columnHeight = (float) Math.min(Math.max(0, age - 1) * 2.0, 60.0);
            }
            out.add(s);
        }
        return out;
    }

    // ---- tick -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // No level loaded: everything is dropped, so effects from another world never carry over.
        if (mc.f_91073_ == null) { clear(); return; }
        // Paused games freeze the whole effect, because the tick counter and motes stand still.
        if (mc.m_91104_()) return;
        if (CASTS.isEmpty() && MOTES.isEmpty() && ARCS.isEmpty()) return;
        ticks++;
        long now = mc.f_91073_.m_46467_();

        // The iterator lets finished casts be removed while looping.
        Iterator<Cast> it = CASTS.values().iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            if (c.release < 0) track(mc.f_91073_, c, now);
            // unleash runs on the first tick at or after launch. launched keeps it from repeating.
            if (c.release >= 0 && !c.launched && now >= launch(c)) unleash(mc, c);

            // no explode packet by the time the beam has run its course: finish it here
            if (c.release >= 0 && c.explode < 0 && now > launch(c) + MAX_TRAVEL + 8) {
                detonate(c, head(c, now), now);
            }

            emit(c, now);
            // Casts are removed 46 ticks after exploding, 12 after dissolving, or after 600 ticks
            // of charge with no release.
            boolean done = (c.explode >= 0 && now > c.explode + 46)
                    || (c.dissolve >= 0 && now > c.dissolve + 12)
                    || (c.release < 0 && now - c.start > 600); // a held charge whose release we missed
            if (done) it.remove();
        }
        // Particles and arcs age only here, after every cast has emitted for this tick.
        stepMotes();
        // An arc lives for life + 1 ticks after its birth tick.
        ARCS.removeIf(a -> ticks - a.born() > a.life());
    }

    /**
     * Called only before release. It moves the orb to the cannon entity's mid-height, updates aim
     * from the steering entity, and plays the charge hum.
     */
    private static void track(ClientLevel level, Cast c, long now) {
        Entity cannon = level.m_6815_(c.cannonId);
        // prevOrb is shifted every tick even when the entity is gone, so blending collapses onto
        // the last known position.
        c.prevOrb = c.orb;
        if (cannon != null && cannon.m_6084_()) {
            c.seen = true;
            c.missing = 0;
            c.orb = cannon.m_20182_().m_82520_(0, cannon.m_20206_() * 0.5, 0);
        } else if (c.seen && ++c.missing > 10 && c.dissolve < 0) {
            // the cannon has been gone for a while: let the orb fade out
            c.dissolve = now;
        }
        c.prevAim = c.aim;
        Entity rika = c.rikaId >= 0 ? level.m_6815_(c.rikaId) : null;
        // Aim is left unchanged when the steering entity cannot be found.
        if (rika != null) c.aim = rika.m_20252_(1);

        // Hum every 16 ticks, rising in pitch from 0.45 to 0.9 as the charge fills.
        if ((now - c.start) % 16 == 0) {
            sound(c.orb, SoundEvents.f_11737_, 1.6f, 0.45f + 0.45f * charge(c, now));
        }
    }

    /**
     * One-shot launch: sound, screen shake and frame trigger for a nearby player, and a burst of
     * 40 motes thrown mostly forward.
     */
    private static void unleash(Minecraft mc, Cast c) {
        c.launched = true;
        sound(c.origin, SoundEvents.f_215771_, 4.0f, 0.55f);
        sound(c.origin, SoundEvents.f_11913_, 2.5f, 0.6f);
        sound(c.origin, SoundEvents.f_11860_, 0.9f, 1.35f);
        sound(c.origin, SoundEvents.f_12089_, 3.0f, 0.5f);
        sound(c.origin, SoundEvents.f_11913_, 3.0f, 0.35f);

        // Sounds still play with no player, but shake, frame and motes are skipped.
        if (mc.f_91074_ == null) return;
        float near = nearness(mc, c.origin);
        if (near > 0) {
            PureLoveShake.hit(near);
            // The frame trigger gets the screen position of a point 6 blocks down the beam.
            PureLoveFrame.trigger(c.origin, PureLovePost.screen(c.origin.m_82549_(c.dir.m_82490_(6))));
        }
        // the photon cloud leaves with the release
        for (int i = 0; i < 40; i++) {
            // Random speed 0.4 to 1.3 plus 0.6 forward, all scaled by s. pull is 0, so these motes
            // survive the end of the charge.
            Vec3 v = randomUnit().m_82490_(0.4 + RNG.nextDouble() * 0.9).m_82549_(c.dir.m_82490_(0.6)).m_82490_(c.s);
            MOTES.add(new Mote(c, c.origin, v, c.s * (0.06f + RNG.nextFloat() * 0.1f), 14 + RNG.nextInt(14),
                    pick(), RNG.nextFloat() < 0.25f, 0, 0.86, 0.004));
        }
    }

    /**
     * Marks the explosion at `at`, finds the ground below it, plays the blast sounds, throws 170
     * motes and shakes a nearby player's camera.
     */
    private static void detonate(Cast c, Vec3 at, long now) {
        Minecraft mc = Minecraft.m_91087_();
        c.explode = now;
        c.blast = at;
        if (c.release < 0) {
            // it exploded before we saw a release: give it the beam it would have had
            c.release = now - WINDUP - 1;
            c.origin = at;
            c.launched = true;
        }
        // Ground defaults to the blast height. A ray cast up to 18 blocks down lowers it onto the
        // first collider hit.
        c.ground = at.f_82480_;
        if (mc.f_91073_ != null) {
            BlockHitResult down = mc.f_91073_.m_45547_(new ClipContext(at, at.m_82520_(0, -18, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (down.m_6662_() != HitResult.Type.MISS) c.ground = down.m_82450_().f_82480_;
        }

        sound(at, SoundEvents.f_215771_, 5.0f, 0.42f);
        sound(at, SoundEvents.f_12090_, 4.0f, 0.6f);
        sound(at, SoundEvents.f_11913_, 4.0f, 0.5f);

        for (int i = 0; i < 170; i++) {
            // Outward burst biased 0.35 upward, scaled by s, starting anywhere within 2s of the
            // blast.
            Vec3 v = randomUnit().m_82490_(0.5 + RNG.nextDouble() * 1.4).m_82520_(0, 0.35, 0).m_82490_(c.s);
            MOTES.add(new Mote(c, at.m_82549_(randomUnit().m_82490_(c.s * 2)), v,
                    c.s * (0.08f + RNG.nextFloat() * 0.16f), 22 + RNG.nextInt(26),
                    pick(), RNG.nextFloat() < 0.3f, 0, 0.9, 0.012));
        }
        if (mc.f_91074_ != null) {
            // Shake falls linearly to 0 at 60s blocks, e.g. s = 1 at 30 blocks gives 0.19.
            PureLoveShake.hit(0.38 * Math.max(0, 1 - mc.f_91074_.m_146892_().m_82554_(at) / (60f * c.s)));
        }
    }

    /**
     * E.g. 28 blocks away gives 0.5. Zero when there is no player.
     */
    private static float nearness(Minecraft mc, Vec3 at) {
        // 1 at the player's eye, falling to 0 at 56 blocks
        return mc.f_91074_ == null ? 0 : (float) Math.max(0, 1 - mc.f_91074_.m_146892_().m_82554_(at) / 56.0);
    }

    // ---- emission -------------------------------------------------------------------------

    private static void emit(Cast c, long now) {
        // Picks the phase: a flying beam emits along its column, while a charging or imploding orb
        // draws motes inward.
        if (c.release >= 0 && now >= launch(c)) {
            // After the explosion, or with no beam direction, the flying phase emits nothing.
            if (c.explode >= 0 || c.dir.m_82556_() < 1e-6) return;
            // sparks at the head, motes and arcs along the column
            Vec3 head = head(c, now);
            float rb = beamRadius(c, now);
            // u and v are perpendicular to the beam and to each other, forming the cross-section
            // basis for radial offsets.
            Vec3 u = PureLoveDraw.axis(c.dir), v = c.dir.m_82537_(u).m_82541_();

            // 12 sparks per tick inside the beam radius at the head, flying outward with a small
            // random push along the beam.
            for (int i = 0; i < 12; i++) {
                double a = RNG.nextDouble() * Math.PI * 2;
                Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                Vec3 p = head.m_82549_(radial.m_82490_(rb * RNG.nextDouble()));
                Vec3 vel = radial.m_82490_(0.3 + RNG.nextDouble() * 0.7).m_82549_(c.dir.m_82490_(-0.25 + RNG.nextDouble() * 0.5)).m_82490_(c.s);
                MOTES.add(new Mote(c, p, vel, c.s * (0.05f + RNG.nextFloat() * 0.1f), 12 + RNG.nextInt(14),
                        pick(), RNG.nextFloat() < 0.3f, 0, 0.88, 0.004));
            }
            // Column motes and arcs are placed at a random distance between origin and head.
            double len = head.m_82554_(c.origin);
            for (int i = 0; i < 5; i++) {
                double a = RNG.nextDouble() * Math.PI * 2;
                Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                Vec3 p = c.origin.m_82549_(c.dir.m_82490_(RNG.nextDouble() * len)).m_82549_(radial.m_82490_(rb * 0.9));
                MOTES.add(new Mote(c, p, radial.m_82490_(c.s * (0.25 + RNG.nextDouble() * 0.4)),
                        c.s * (0.04f + RNG.nextFloat() * 0.06f), 10 + RNG.nextInt(10),
                        pick(), RNG.nextFloat() < 0.35f, 0, 0.90, 0.006));
            }
            for (int i = 0; i < 3; i++) {
                double a = RNG.nextDouble() * Math.PI * 2;
                Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
                Vec3 p = c.origin.m_82549_(c.dir.m_82490_(RNG.nextDouble() * len)).m_82549_(radial.m_82490_(rb * 0.75));
                // Each arc leans partly along the beam, by a random amount between -0.3 and 0.7,
                // and lasts 2 or 3 ticks.
                arc(c, p, radial.m_82549_(c.dir.m_82490_(RNG.nextDouble() - 0.3)).m_82541_(), 0,
                        c.s * (3.0 + RNG.nextDouble() * 4.0), 2 + RNG.nextInt(2));
            }
            return;
        }
        // A dissolving orb stops emitting but still fades out through orbStrength.
        if (c.dissolve >= 0) return;

        float ch = charge(c, now), im = implode(c, now);
        // Between release and launch the orb is already fixed at origin.
        Vec3 orb = c.release >= 0 ? c.origin : c.orb;

        // motes spiral into the core while it charges, faster as it implodes
        int n = 4 + (int) (6 * ch + 10 * im);
        for (int i = 0; i < n; i++) {
            Vec3 p = orb.m_82549_(randomUnit().m_82490_(c.s * (6 + RNG.nextDouble() * 5)));
            // Velocity is perpendicular to the offset from the orb, so the pull turns it into an
            // inward spiral.
            Vec3 tangent = randomUnit().m_82537_(p.m_82546_(orb)).m_82541_().m_82490_(c.s * 0.12);
            MOTES.add(new Mote(c, p, tangent, c.s * (0.04f + RNG.nextFloat() * 0.07f), 40,
                    pick(), RNG.nextFloat() < 0.28f, c.s * (0.035 + 0.05 * im), 0.93, 0));
        }
        // Arc chance rises from 30 percent to 90 percent as the implosion completes. Arcs start
        // 0.8 of the orb radius out.
        if (RNG.nextFloat() < 0.3f + 0.6f * im) {
            arc(c, orb, randomUnit(), orbRadius(c, now) * 0.8, c.s * (2 + 2 * ch), 2);
        }
    }

    /**
     * Builds an 8-point jagged line from `from` plus offset along dir. Each step advances length /
     * 8 and jitters sideways by up to ±11 percent of length on each axis.
     */
    private static void arc(Cast c, Vec3 from, Vec3 dir, double offset, double length, int life) {
        Vec3 u = PureLoveDraw.axis(dir);
        Vec3 v = dir.m_82537_(u).m_82541_();
        Vec3[] pts = new Vec3[8];
        Vec3 p = from.m_82549_(dir.m_82490_(offset));
        for (int i = 0; i < pts.length; i++) {
            pts[i] = p;
            double j = length * 0.22;
            p = p.m_82549_(dir.m_82490_(length / pts.length)).m_82549_(u.m_82490_((RNG.nextDouble() - 0.5) * j))
                    .m_82549_(v.m_82490_((RNG.nextDouble() - 0.5) * j));
        }
        // Born at the current tick counter. drawArcs fades it over life + 1 ticks.
        ARCS.add(new Arc(pts, c.s * (0.035f + RNG.nextFloat() * 0.03f), ticks, life));
    }

    /**
     * Advances every particle one tick. It reads the level's clock without a null check, so it
     * relies on tick having already returned when no level exists.
     */
    private static void stepMotes() {
        Minecraft mc = Minecraft.m_91087_();
        long now = mc.f_91073_.m_46467_();
        Iterator<Mote> it = MOTES.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            m.prev = m.pos;
            m.age++;
            if (m.pull > 0) {
                Cast c = m.home;
                Vec3 orb = c.release >= 0 ? c.origin : c.orb;
                Vec3 to = orb.m_82546_(m.pos);
                // For d ≥ 0.5 the added velocity is pull in length toward the orb. Below 0.5 it
                // shrinks in proportion to d.
                double d = to.m_82553_();
                // swallowed by the core, or the charge ended
                if (d < orbRadius(c, now) * 0.45 || c.dissolve >= 0 || (c.release >= 0 && now >= launch(c))) { it.remove(); continue; }
                m.vel = m.vel.m_82549_(to.m_82490_(m.pull / Math.max(d, 0.5)));
            }
            // Drag below 1 bleeds speed each tick, e.g. 0.9 keeps 90 percent. Lift is added after
            // drag.
            m.vel = m.vel.m_82490_(m.drag).m_82520_(0, m.lift, 0);
            m.pos = m.pos.m_82549_(m.vel);
            if (m.age >= m.life) it.remove();
        }
        // Over 1400 motes the oldest are dropped from the front, keeping newer ones.
        if (MOTES.size() > 1400) MOTES.subList(0, MOTES.size() - 1400).clear();
    }

    // ---- rendering ------------------------------------------------------------------------

    /** Hides the cannon entity's own model; this class draws the effect in its place. */
    @SubscribeEvent
    public static void hideNative(RenderLivingEvent.Pre<?, ?> event) {
        // Cancels only the cannon's living-entity render, leaving other entities alone.
        if (event.getEntity() instanceof PureLoveCannonEntity) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, after entities, so sprites are composited over world geometry.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (CASTS.isEmpty() && MOTES.isEmpty() && ARCS.isEmpty()) return;
        // never scatter sprites into the sun's depth map
        if (OculusCompat.isRenderingShadowPass()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Camera basis and pose are handed to the drawing helpers before any call. right is the
        // camera's left vector negated.
        PureLoveDraw.camera = event.getCamera().m_90583_();
        PureLoveDraw.right = new Vec3(event.getCamera().m_252775_()).m_82490_(-1);
        PureLoveDraw.up = new Vec3(event.getCamera().m_253028_());
        PureLoveDraw.matrix = event.getPoseStack().m_85850_();
        float partial = event.getPartialTick();
        // Fractional game time shared with postStates.
        double t = mc.f_91073_.m_46467_() + partial;

        // one pass per render layer, each flushed before the next
        try {
            // The whole scene is walked once per layer with `only` set to that layer, and that
            // layer's buffer is ended after each walk. Layer order is ink strands, ink sprites,
            // strands, aura, twinkle.
            for (RenderType layer : new RenderType[]{ PureLoveDraw.INK_STRAND, PureLoveDraw.INK_SPRITE,
                    DaburaPhotonShaders.STRAND, DaburaPhotonShaders.AURA, DaburaPhotonShaders.TWINKLE }) {
                PureLoveDraw.only = layer;
                for (Cast c : CASTS.values()) drawCast(c, t, partial);
                drawMotes(partial);
                drawArcs();
                PureLoveDraw.BUFFERS.m_109912_(layer);
            }
        } finally {
            PureLoveDraw.only = null;
            PureLoveDraw.BUFFERS.m_109911_();
            DaburaPhotonShaders.finishWorldBatch();
        }
    }

    /**
     * Each part has its own gate: the orb while it is visible, the beam once launched, the blast
     * once exploded. Several can draw in the same frame.
     */
    private static void drawCast(Cast c, double t, float partial) {
        float orb = orbStrength(c, t);
        Vec3 center = orbAt(c, partial);
        Vec3 aim = aimAt(c, partial);
        double time = (t - c.start) / 20.0 + c.seed;

        // Below 0.003 the orb is skipped as invisible.
        if (orb > 0.003f) drawOrb(c, t, center, aim, orb, time);
        if (c.release >= 0 && c.launched) drawRelease(c, t, time);
        if (c.explode >= 0) drawBlast(c, t - c.explode, time);
    }

    /**
     * Draws the charging orb around center. env is the orb visibility and scales every alpha.
     */
    private static void drawOrb(Cast c, double t, Vec3 center, Vec3 aim, float env, double time) {
        float rr = orbRadius(c, t), im = implode(c, t), ch = charge(c, t);
        double age = t - c.start;

        // each strand spirals along its own plane from its outer radius in toward the core,
        // bright and thick at the head, thin and faint at the tail
        for (int i = 0; i < STRANDS; i++) {
            Vec3 n = c.planes[i];
            Vec3 e1 = PureLoveDraw.axis(n);
            Vec3 e2 = n.m_82537_(e1).m_82541_();
            // Outer start radius of 7s to 11s from the lane value.
            double r0 = c.s * (7.0f + 4.0f * c.lane[i]);
            // the implosion speeds the strands up
            double head = fract(age * (0.028 + 0.012 * c.lane[i]) * (1 + 2.5 * im) + c.lane[i] * 3.7);
            // Every third strand (i % 3 == 2) is black ink, drawn wider in its own layer.
            boolean ink = i % 3 == 2;
            float[] col = i % 3 == 0 ? PureLoveDraw.PINK : i % 3 == 1 ? (i % 2 == 0 ? PureLoveDraw.MAGENTA : PureLoveDraw.VIOLET) : PureLoveDraw.BLACK;
            RenderType type = ink ? PureLoveDraw.INK_STRAND : DaburaPhotonShaders.STRAND;

            int segs = 12;
            Vec3 prev = null;
            double prevW = 0;
            float prevA = 0;
            for (int k = 0; k <= segs; k++) {
                // Segments cover the 0.38-long stretch behind the head. Parts below 0 are skipped,
                // so the strand is shorter right after it wraps.
                double f = head - 0.38 + 0.38 * k / segs;
                if (f < 0) continue;
                // Radius eases from r0 at f = 0 down to 35 percent of the orb radius at f = 1.
                double rad = rr * 0.35 + (r0 - rr * 0.35) * Math.pow(1 - f, 1.7);
                double th = c.lane[i] * 6.283 + f * Math.PI * 2.6 * (i % 2 == 0 ? 1 : -1);
                // Sideways bob out of the plane peaks mid-path and is zero for lane 0.5.
                double bob = Math.sin(f * Math.PI) * r0 * 0.12 * (c.lane[i] - 0.5);
                Vec3 p = center.m_82549_(e1.m_82490_(Math.cos(th) * rad)).m_82549_(e2.m_82490_(Math.sin(th) * rad)).m_82549_(n.m_82490_(bob));
                double w = c.s * (0.035 + 0.09 * f) * (ink ? 1.8 : 1.0);
                // Alpha rises toward the head end (k = segs) and fades out as f goes from 0.86 to
                // 1. It also scales from half to full with charge.
                float a = env * (k / (float) segs) * (1 - smooth(0.86, 1.0, f)) * (ink ? 0.8f : 0.75f) * (0.5f + 0.5f * ch);
                if (prev != null) PureLoveDraw.taper(type, prev, p, prevW, w, col, prevA, a);
                prev = p;
                prevW = w;
                prevA = a;
            }
        }

        // a few orbits turning faster as it collapses, plus one ink ring
        Vec3 u0 = PureLoveDraw.axis(aim), v0 = aim.m_82537_(u0).m_82541_();
        for (int k = 0; k < 3; k++) {
            double phi = time * (0.9 + 0.35 * k) * (1f + 3f * im) + k * 2.1;
            double tilt = 0.45 + 0.4 * k;
            Vec3 U = u0.m_82490_(Math.cos(phi)).m_82549_(v0.m_82490_(Math.sin(phi)));
            Vec3 W = u0.m_82490_(-Math.sin(phi)).m_82549_(v0.m_82490_(Math.cos(phi)));
            // Each orbit is tilted by 0.45, 0.85 and 1.25 radians toward the aim axis.
            Vec3 V = W.m_82490_(Math.cos(tilt)).m_82549_(aim.m_82490_(Math.sin(tilt)));
            // Orbits tighten to 22 percent of their radius at full implosion.
            double radius = rr * (1.45 + 0.4 * k) * (1 - 0.78 * im);
            PureLoveDraw.ring(DaburaPhotonShaders.STRAND, center, U, V, radius, c.s * (0.02 + 0.012 * k),
                    k == 1 ? PureLoveDraw.VIOLET : PureLoveDraw.PINK, env * 0.55f * ch, 64, time);
            if (k == 1) PureLoveDraw.ring(PureLoveDraw.INK_STRAND, center, U, V, radius * 1.06,
                    c.s * 0.06, PureLoveDraw.BLACK, env * 0.45f * ch, 64, time);
        }

        // halo, hot core, twinkle and ink shadow
        PureLoveDraw.sprite(DaburaPhotonShaders.AURA, center, rr * (2.3 + 1.2 * im), PureLoveDraw.PINK, env * (0.28f + 0.3f * im));
        PureLoveDraw.sprite(DaburaPhotonShaders.AURA, center, rr * 0.9, PureLoveDraw.HOT, env * 0.5f);
        // The twinkle swells with the cube of implosion, adding up to 5.5s at full implosion.
        PureLoveDraw.sprite(DaburaPhotonShaders.TWINKLE, center, c.s * (0.9 + 1.4 * ch + 5.5 * im * im * im),
                PureLoveDraw.HOT, env * (0.55f + 0.45f * im));
        PureLoveDraw.sprite(PureLoveDraw.INK_SPRITE, center, rr * 2.6, PureLoveDraw.BLACK, env * 0.18f * ch);
    }

    /**
     * Draws the launch flash and rings, the spiralling beam column, trailing rings, and glows at
     * head and muzzle.
     */
    private static void drawRelease(Cast c, double t, double time) {
        double since = t - launch(c);
        Vec3 u = PureLoveDraw.axis(c.dir), v = c.dir.m_82537_(u).m_82541_();

        // release flash and concentric rings riding the direction of travel
        if (since >= 0 && since < 16.0) {
            float flash = 1 - smooth(0, 5, since);
            PureLoveDraw.sprite(DaburaPhotonShaders.TWINKLE, c.origin, c.s * (8 * flash), PureLoveDraw.HOT, flash);
            PureLoveDraw.sprite(DaburaPhotonShaders.AURA, c.origin, c.s * (11 * flash), PureLoveDraw.PINK, 0.6f * flash);
            for (int k = 0; k < 4; k++) {
                float life = 1 - (float) since / 16.0f;
                // Ring k travels 0.9 * (k + 1) blocks per tick, so the rings spread apart over
                // time.
                Vec3 p = c.origin.m_82549_(c.dir.m_82490_(since * 0.9 * (k + 1)));
                double radius = c.s * (2.6 + since * (1.1 + 0.55 * k));
                if (k == 3) {
                    PureLoveDraw.ring(PureLoveDraw.INK_STRAND, p, u, v, radius * 0.92,
                            c.s * 0.35 * life, PureLoveDraw.BLACK, 0.6f * life, 72, 0);
                } else {
                    PureLoveDraw.ring(DaburaPhotonShaders.STRAND, p, u, v, radius,
                            c.s * 0.09 * life, k == 1 ? PureLoveDraw.VIOLET : PureLoveDraw.PINK, 0.85f * life, 72, k);
                }
            }
        }

        float bs = beamStrength(c, t);
        // No column while the beam is too faint.
        if (bs < 0.003f) return;

        Vec3 head = head(c, t);
        double len = head.m_82554_(c.origin);
        // The tail is a distance from origin. The visible column runs from tail to len.
        double tail = beamTail(c, t) * len;
        float rb = beamRadius(c, t);

        // the column: three coloured strands plus an ink strand winding the other way
        if (len - tail > 0.3) {
            // About one segment per 1.1 blocks, clamped to 6..90. E.g. a 33-block column gives 30.
            int segs = Mth.m_14045_((int) ((len - tail) / 1.1), 6, 90);
            for (int j = 0; j < 4; j++) {
                boolean ink = j == 3;
                Vec3 prev = null;
                for (int k = 0; k <= segs; k++) {
                    double sAx = tail + (len - tail) * k / segs;
                    // the ink turns the other way
                    double a = sAx * (ink ? -0.11 : 0.13 + 0.05 * j) - time * (ink ? 4.0 : 5.0 + 1.5 * j) + j * 2.1;
                    // Radius wobbles by ±18 percent along the column and over time. The ink strand
                    // sits outside the coloured ones at 1.38 of the beam radius.
                    double r = rb * (ink ? 1.38 : 1.05 + 0.12 * j) * (1 + 0.18 * Math.sin(sAx * (0.31 + 0.07 * j) + time * 6 + j * 1.7));
                    Vec3 p = c.origin.m_82549_(c.dir.m_82490_(sAx)).m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r));
                    // Fades in over 2 beam radii from the tail and out over the last stretch near
                    // the head.
                    float fadeEnds = smooth(tail, tail + rb * 2, sAx) * (1 - smooth(len - rb * 0.5, len + rb, sAx));
                    if (prev != null) {
                        if (ink) {
                            PureLoveDraw.ribbon(PureLoveDraw.INK_STRAND, prev, p, c.s * 0.13,
                                    PureLoveDraw.BLACK, 0.4f * bs * fadeEnds, 0);
                        } else {
                            PureLoveDraw.ribbon(DaburaPhotonShaders.STRAND, prev, p, c.s * 0.05,
                                    j == 1 ? PureLoveDraw.VIOLET : j == 2 ? PureLoveDraw.MAGENTA : PureLoveDraw.PINK,
                                    0.38f * bs * fadeEnds, sAx * 0.2);
                        }
                    }
                    prev = p;
                }
            }
            // rings left behind along the beam as the head travels
            double flying = t - launch(c);
            for (int m = 0; m < 5; m++) {
                // Five rings 3 ticks apart in age, each placed where the head was ringAge ticks
                // ago.
                double ringAge = (flying % 3.0) + 3 * m;
                double at = travel(c, t - ringAge);
                if (flying - ringAge < 0 || at < tail) continue;
                // Life falls to 0 at age 15. The oldest ring can reach almost 15 ticks, so life
                // stays positive.
                float life = 1 - (float) ringAge / (WINDUP + 5);
                Vec3 p = c.origin.m_82549_(c.dir.m_82490_(at));
                PureLoveDraw.ring(DaburaPhotonShaders.STRAND, p, u, v, rb * (1.15 + ringAge * 0.22),
                        c.s * 0.05 * life, m % 2 == 0 ? PureLoveDraw.PINK : PureLoveDraw.VIOLET, 0.7f * life * bs, 56, ringAge);
                if (m == 1) PureLoveDraw.ring(PureLoveDraw.INK_STRAND, p, u, v, rb * (1.05 + ringAge * 0.2),
                        c.s * 0.14 * life, PureLoveDraw.BLACK, 0.45f * life * bs, 56, 0);
            }
        }

        // head glow: white core, pink corona; plus a glow at the muzzle
        float headK = c.explode < 0 ? 1f : 1f - smooth(c.explode, c.explode + 5, t);
        PureLoveDraw.sprite(DaburaPhotonShaders.TWINKLE, head, rb * 1.6, PureLoveDraw.HOT, bs * headK * 0.9f);
        PureLoveDraw.sprite(DaburaPhotonShaders.AURA, head, rb * 3.2, PureLoveDraw.PINK, bs * headK * 0.45f);
        // The muzzle glow fades as the tail eats the column.
        PureLoveDraw.sprite(DaburaPhotonShaders.AURA, c.origin, rb * 2.2, PureLoveDraw.PINK, bs * (1 - beamTail(c, t)) * 0.4f);
    }

    /**
     * Draws the flash at the blast point and three shockwave rings on the ground below it.
     */
    private static void drawBlast(Cast c, double age, double time) {
        float flash = 1 - smooth(0, 6, age);
        PureLoveDraw.sprite(DaburaPhotonShaders.TWINKLE, c.blast, c.s * (18 * flash), PureLoveDraw.HOT, flash);
        PureLoveDraw.sprite(DaburaPhotonShaders.AURA, c.blast, c.s * (24 * flash), PureLoveDraw.PINK, 0.55f * flash);

        // a shockwave along the ground, not in the air: reads as a detonation rather than a balloon
        float fade = 1 - smooth(0, 28, age);
        // After 28 ticks only the flash, already gone by tick 6, would remain, so the rings stop.
        if (fade <= 0) return;
        // Lifted 0.12 above the found ground so the rings lie on it flat in the XZ plane.
        Vec3 g = new Vec3(c.blast.f_82479_, c.ground + 0.12, c.blast.f_82481_);
        Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1);
        PureLoveDraw.ring(DaburaPhotonShaders.STRAND, g, X, Z, c.s * (3 + age * 2.3), c.s * (0.30 + 0.20 * fade), PureLoveDraw.PINK, 0.8f * fade, 96, 0);
        PureLoveDraw.ring(DaburaPhotonShaders.STRAND, g, X, Z, c.s * (2 + age * 1.6), c.s * 0.12, PureLoveDraw.VIOLET, 0.7f * fade, 96, 0.5);
        PureLoveDraw.ring(PureLoveDraw.INK_STRAND, g, X, Z, c.s * (2.6 + age * 2.0), c.s * (0.8 * fade + 0.2), PureLoveDraw.BLACK, 0.55f * fade, 96, 0);
    }

    // ---- particle layer -------------------------------------------------------------------

    private static void drawMotes(float partial) {
        for (Mote m : MOTES) {
            // Fraction of life left, falling linearly to 0.
            float lifeK = 1 - m.age / m.life;
            Vec3 p = m.prev.m_165921_(m.pos, partial);
            // fade in over a few frames, and out when right in front of the camera
            float a = Math.min(1f, m.age / 3f + partial / 3f) * lifeK * smooth(1.2, 3.5, p.m_82554_(PureLoveDraw.camera));
            double speed = m.vel.m_82553_();
            // The streak vector is capped at 6 mote sizes in length. Only motes faster than 1.5
            // sizes per tick get a streak.
            Vec3 streak = speed > m.size * 6
                    ? m.vel.m_82490_(m.size * 6 / speed) : m.vel;

            if (m.ink) {
                PureLoveDraw.sprite(PureLoveDraw.INK_SPRITE, p, m.size * 2.2, PureLoveDraw.BLACK, 0.7f * a);
                continue;
            }
            // fast motes get a tapered streak behind them
            if (speed > m.size * 1.5) {
                PureLoveDraw.taper(DaburaPhotonShaders.STRAND, p.m_82546_(streak.m_82490_(2.2)), p,
                        0, m.size * 0.7, m.color, 0, 0.8f * a);
            }
            PureLoveDraw.sprite(DaburaPhotonShaders.TWINKLE, p, m.size, m.color, a);
        }
    }

    private static void drawArcs() {
        for (Arc arc : ARCS) {
            // Alpha drops by 1 / (life + 1) each counted tick, so the last drawn frame still has 1
            // / (life + 1).
            float a = 1 - (float) (ticks - arc.born()) / (arc.life() + 1);
            Vec3[] p = arc.points();
            for (int i = 1; i < p.length; i++) {
                // Each segment is drawn twice: a thin core and a faint magenta band four times
                // wider.
                PureLoveDraw.ribbon(DaburaPhotonShaders.STRAND, p[i - 1], p[i], arc.width(), PureLoveDraw.VEIN, a, 0);
                PureLoveDraw.ribbon(DaburaPhotonShaders.STRAND, p[i - 1], p[i], arc.width() * 4f, PureLoveDraw.MAGENTA, 0.3f * a, 0);
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Drops casts, motes and arcs together, so nothing from one session reaches the next.
     */
    private static void clear() {
        CASTS.clear();
        MOTES.clear();
        ARCS.clear();
    }

    // ---- helpers --------------------------------------------------------------------------

    private static void sound(Vec3 p, SoundEvent sound, float volume, float pitch) {
        // Plays locally at p with the neutral source, and only while a level exists.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, sound, SoundSource.NEUTRAL, volume, pitch, false);
    }

    /**
     * Colour weights: 35 percent pink, 25 percent hot, 22 percent magenta, 18 percent violet.
     */
    private static float[] pick() {
        float r = RNG.nextFloat();
        return r < 0.35f ? PureLoveDraw.PINK : r < 0.6f ? PureLoveDraw.HOT : r < 0.82f ? PureLoveDraw.MAGENTA : PureLoveDraw.VIOLET;
    }

    private static Vec3 randomUnit() {
        double z = RNG.nextDouble() * 2 - 1, a = RNG.nextDouble() * Math.PI * 2, q = Math.sqrt(1 - z * z);
        return new Vec3(q * Math.cos(a), z, q * Math.sin(a));
    }

    /**
     * Smoothstep: (x - a) / (b - a) is clamped to 0..1 and eased with 3t² - 2t³. E.g. a quarter of
     * the way gives 0.15625.
     */
    private static float smooth(double a, double b, double x) {
        float t = (float) Mth.m_14008_((x - a) / (b - a), 0, 1);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fractional part, in [0, 1) even for negatives: -0.3 gives 0.7. This keeps strand heads
     * cycling.
     */
    private static double fract(double x) {
        return x - Math.floor(x);
    }
}
