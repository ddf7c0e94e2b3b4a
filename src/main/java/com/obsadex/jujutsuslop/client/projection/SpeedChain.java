/*
 * Keeps per-player state keyed by UUID, which frame updates each time the shared clock advances.
 * Every STEP of time it pushes the player's earlier sampled spot onto a queue as a link with an
 * afterimage. When enough links build up, enough time passes or the player stands still, it
 * replays them in order and moves a lagging body position along them. The render events then shift
 * the player model to that body position, or hide it. pre relies on the hidden flag and body that
 * frame last computed, and post undoes only the pose pushes recorded in PUSHED.
 */
package com.obsadex.jujutsuslop.client.projection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a player's speed view is active, their position is sampled every
 * {@code STEP} into a chain of links with afterimages; the rendered body lags
 * behind and is replayed along the chain link by link.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class SpeedChain {
    private SpeedChain() {}

    /**
     * Time between leader samples, in the units SuiteClient.now returns.
     */
    private static final double STEP = 2.0;
    /**
     * Past this fraction of a step, the leader image is hidden if the player has moved more than
     * 0.3 from it.
     */
    private static final double LEADER_SHOWN = 0.72;
    private static final double CAST_TICKS = 6.0;
    private static final double RATE = 1.5;
    private static final double BODY_SHOWN = 0.6;
    private static final int CAST_FRAMES = 3;

    private record Link(Vec3 at, Afterimages.Image image) {}

    private static final class State {
        final ArrayDeque<Link> chain = new ArrayDeque<>();
        Vec3 body, leader;
        Afterimages.Image leaderImage;
        double leaderAt, phaseAt, lastNow = -1;
        boolean replaying, hidden, leaderHidden;
        int landed;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Players whose pose stack pre pushed, so post pops only those and the stack stays balanced.
     */
    private static final Set<UUID> PUSHED = new HashSet<>();

    private static boolean active(Player p) {
        SuiteClient.View v = SuiteClient.view(p.m_20148_());
        return v != null && v.speed() && !p.m_20159_() && !p.m_5833_();
    }

    static void frame(Player p, float partial) {
        UUID id = p.m_20148_();
        double now = SuiteClient.now(partial);
        State s = STATES.get(id);
        // Leaving speed view or dying drops queued images and forgets the state, so a later start
        // begins fresh.
        if (!active(p) || !p.m_6084_()) {
            if (s != null) { drop(s, now); STATES.remove(id); }
            return;
        }

        Vec3 at = p.m_20318_(partial);
        if (s == null) { s = new State(); STATES.put(id, s); }
        // A repeat of the same clock value is skipped so one moment is not processed twice.
        if (s.lastNow == now) return;
        // Resets on first use, when the clock runs backwards, or after a jump of more than 40
        // blocks (1600 is 40 squared).
        if (s.body == null || now < s.lastNow || s.body.m_82557_(at) > 1600.0) {
            drop(s, now);
            s.body = s.leader = at;
            s.leaderAt = now;
            s.leaderImage = null;
            s.phaseAt = now;
        }
        s.lastNow = now;

        boolean still = false;
        if (now - s.leaderAt >= STEP) {
            // Only real movement of more than 0.3 queues the old leader spot; otherwise the player
            // counts as still.
            if (at.m_82554_(s.leader) > 0.3) {
                s.chain.addLast(new Link(s.leader, Afterimages.chainFrame(p, s.leader, s.leaderImage, partial)));
            } else {
                still = true;
                // Nothing queued yet but the body lags: queue the current spot
                // so the body still catches up.
                if (s.chain.isEmpty() && !s.replaying && s.body.m_82554_(at) > 0.3) {
                    s.chain.addLast(new Link(at, Afterimages.chainFrame(p, at, null, partial)));
                }
            }
            s.leader = at;
            s.leaderAt = now;
            s.leaderImage = null;
        }
        double leaderFraction = (now - s.leaderAt) / STEP;
        s.leaderHidden = leaderFraction > LEADER_SHOWN && at.m_82554_(s.leader) > 0.3;

        // With CAST_FRAMES at 3, the third queued link starts a replay even before CAST_TICKS
        // pass.
        if (!s.replaying && !s.chain.isEmpty() && (s.chain.size() >= CAST_FRAMES
                || now - s.phaseAt >= CAST_TICKS || still)) {
            s.replaying = true;
            s.phaseAt = now;
            s.landed = 0;
        }

        s.hidden = false;
        if (s.replaying) {
            // Links land at RATE per time unit: 2 units after phaseAt gives f = 3, so three links
            // land; at f = 2.7 the fraction 0.7 exceeds BODY_SHOWN and the body is hidden.
            double f = (now - s.phaseAt) * RATE;
            int due = (int) f;
            while (s.landed < due && !s.chain.isEmpty()) {
                Link l = s.chain.removeFirst();
                s.body = l.at();
                Afterimages.consume(l.image(), now);
                s.landed++;
            }
            // The replay ends only once the queue is empty and every link due has landed.
            if (s.chain.isEmpty() && s.landed >= due) {
                s.replaying = false;
                s.phaseAt = now;
            } else {
                s.hidden = f - due > BODY_SHOWN;
            }
        }
        // When idle, a body within 0.3 of the player (0.09 is 0.3 squared) snaps to the real
        // position.
        if (!s.replaying && s.chain.isEmpty() && at.m_82557_(s.body) < 0.09) s.body = at;
    }

    /**
     * Returns null while the leader is hidden or sits within 0.3 of the body; the image is made
     * once and reused until the next sample clears it.
     */
    static Afterimages.Image leader(Player p, float partial) {
        State s = STATES.get(p.m_20148_());
        if (s == null || s.body == null || s.leader == null || s.leaderHidden
                || s.body.m_82557_(s.leader) < 0.09) return null;
        if (s.leaderImage == null) s.leaderImage = Afterimages.leaderFrame(p, s.leader, partial);
        return s.leaderImage;
    }

    /**
     * Queued images are consumed rather than discarded, so the afterimage code is told of each
     * one.
     */
    private static void drop(State s, double now) {
        for (Link l : s.chain) Afterimages.consume(l.image(), now);
        s.chain.clear();
        s.replaying = false;
        s.leaderImage = null;
    }

    /**
     * Null when there is no state; otherwise the body minus the player's interpolated position.
     */
    static Vec3 offset(Player p) {
        State s = STATES.get(p.m_20148_());
        return s == null || s.body == null
                ? null
                : s.body.m_82546_(p.m_20318_(Minecraft.m_91087_().m_91296_()));
    }

    static List<Player> leaders(Level level) {
        List<Player> out = new ArrayList<>();
        if (level == null) return out;
        for (Player p : level.m_6907_()) if (STATES.containsKey(p.m_20148_())) out.add(p);
        return out;
    }

    private static double overview;
    private static long overviewAt = System.nanoTime();

    /** Smoothed 0..1 blend for the third-person overview while speed is active. */
    public static double overview(boolean thirdPerson) {
        long n = System.nanoTime();
        double dt = Math.min(0.1, (n - overviewAt) / 1e9);
        overviewAt = n;
        boolean on = thirdPerson && SuiteClient.speedActive();
        overview = Math.max(0.0, Math.min(1.0, overview + (on ? dt * 2.2 : -dt * 2.8)));
        if (!thirdPerson) overview = 0.0;
        return overview * overview * (3.0 - 2.0 * overview);
    }

    public static void clear() { STATES.clear(); PUSHED.clear(); }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pre(RenderPlayerEvent.Pre e) {
        if (e.isCanceled() || !Afterimages.inLevel() || FrameFx.capturing()) return;
        Player p = e.getEntity();
        State s = STATES.get(p.m_20148_());
        if (s == null || s.body == null) return;
        Vec3 lens = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The body is hidden while the camera is within 3 blocks of a point one block above it (9
        // is 3 squared).
        if (s.hidden || s.body.m_82520_(0, 1, 0).m_82557_(lens) < 9.0) { e.setCanceled(true); return; }
        Vec3 off = s.body.m_82546_(p.m_20318_(e.getPartialTick()));
        e.getPoseStack().m_85836_();
        e.getPoseStack().m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
        PUSHED.add(p.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderPlayerEvent.Post e) {
        // Pops only if pre pushed for this player.
        if (PUSHED.remove(e.getEntity().m_20148_())) e.getPoseStack().m_85849_();
    }
}
