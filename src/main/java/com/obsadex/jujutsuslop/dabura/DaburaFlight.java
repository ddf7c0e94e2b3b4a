/*
 * Runs a flight mode for players in DaburaForm, with the server owning the real state and the
 * client predicting its own movement. The client sends key bitmasks and action codes in Input
 * packets. input() starts or stops a Session or fires a burst, and the server tick advances each
 * session's velocity through step() and sends View snapshots to the player and to players tracking
 * them via Sync. The client keeps those Views in CLIENT, and travel() replays the same step() on a
 * predicted velocity for the local player, resyncing when start, burst or scale changes. Starting
 * flight saves the previous mayfly/flying flags and the game mode id in a persistent tag, which
 * recoverLease restores later.
 */
package com.obsadex.jujutsuslop.dabura;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class DaburaFlight {
    /**
     * Seven one-bit key flags, so every combined mask fits in 0..127, the range input() accepts
     * and sendInput masks to.
     */
    public static final int FORWARD = 1, BACK = 2, LEFT = 4, RIGHT = 8, UP = 16, DOWN = 32, BRAKE = 64;
    /**
     * Per-tick speeds at scale 1: CRUISE is the steering target length and BURST_SPEED is the
     * length of a burst impulse.
     */
    public static final double CRUISE = 0.64D, BURST_SPEED = 1.55D;
    /**
     * Tick counts: bursts need BURST_COOLDOWN ticks between them, a grounded impact holds for
     * IMPACT_HOLD ticks, and client impact entries expire IMPACT_DURATION plus 20 ticks after they
     * start.
     */
    public static final int BURST_COOLDOWN = 12, LAUNCH_TICK = 2, IMPACT_HOLD = 6, IMPACT_DURATION = 22;
    // Movement speed relative to the default, ignoring the sprint bonus.
    public static double speedScale(Player player) {
        // With no attribute instance the base value 0.1 is assumed, which gives scale 1.
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_); double value = speed == null ? 0.1D : speed.m_22135_();
        // Divides out the sprint modifier, e.g. a value of 0.13 with a modifier m_22218_ of 0.3
        // becomes 0.13 / 1.3 = 0.1.
        AttributeModifier modifier = speed == null ? null : speed.m_22111_(SPRINT); if (modifier != null) value /= 1.0D + modifier.m_22218_();
        // Scale is value / 0.1 clamped to 0..16, so 0.15 gives 1.5; a NaN or infinite value falls
        // back to 1.
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(16.0D, value / 0.1D)) : 1.0D;
    }
    /**
     * Square root of the scale, never below 1: scale 4 gives 2, and scale 0.5 gives 1.
     */
    public static double burstStretch(double scale) { return Math.sqrt(Math.max(1.0D, scale)); }
    /**
     * Number of ticks the burst impulse is held unchanged: scale 1 gives 3, scale 2 gives
     * ceil(4.24) = 5, scale 4 gives 6.
     */
    public static int burstHold(double scale) { return (int) Math.ceil(3.0D * burstStretch(scale)); }
    private static final UUID SPRINT = UUID.fromString("662a6b8d-da3e-4c1c-8813-96ea6097278d");
    // Persistent tag holding the abilities to restore when flight ends.
    private static final String LEASE = "jslop_dabura_flight_lease";
    /**
     * Client-side flight views keyed by player UUID, written by Sync and read by active() and
     * travel().
     */
    public static final Map<UUID, View> CLIENT = new ConcurrentHashMap<>();
    /**
     * Start tick of each player's current impact, cleared when a Sync arrives with no impact or
     * once it is older than IMPACT_DURATION + 20 ticks.
     */
    public static final Map<UUID, Long> CLIENT_IMPACTS = new ConcurrentHashMap<>();
    /**
     * Server sessions, touched only from event handlers and from work that packet handlers queue
     * with enqueueWork.
     */
    private static final Map<UUID, Session> SERVER = new HashMap<>();
    /**
     * Game time until which the next fall event is cancelled after flight stops in midair.
     */
    private static final Map<UUID, Long> SAFE_FALL = new HashMap<>();
    /**
     * Tick of the last accepted toggle or burst, so a player gets at most one action per tick.
     */
    private static final Map<UUID, Long> ACTION_TICK = new HashMap<>();
    private static SimpleChannel channel;
    /**
     * Prediction state for the local player; a start of Long.MIN_VALUE means no prediction is
     * running.
     */
    private static Vec3 predicted = Vec3.f_82478_;
    private static long predictedStart = Long.MIN_VALUE, predictedBurst = Long.MIN_VALUE;
    private static double predictedScale = 1.0D;
    /**
     * Key mask of the local player, read by travel() when predicting.
     */
    public static volatile int localKeys;

    /**
     * Snapshot shared by server and client: burst starts at -1000 and impact is -1 when there is
     * none; launch is true when flight began on the ground.
     */
    public record View(long start, long burst, boolean launch, int keys, Vec3 velocity, Vec3 impulse, double scale, long impact) {}

    public static void register(SimpleChannel transport) {
        channel = transport;
        transport.registerMessage(6, Input.class, Input::encode, Input::new, Input::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        transport.registerMessage(7, Sync.class, Sync::encode, Sync::new, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean active(Player player) {
        return player.m_9236_().f_46443_ ? CLIENT.containsKey(player.m_20148_()) : SERVER.containsKey(player.m_20148_());
    }

    public static void sendInput(int keys, int action) {
        // Masks keys to seven bits; action 0 only updates keys, 1 toggles flight and 2 requests a
        // burst.
        channel.sendToServer(new Input(keys & 127, action));
    }

    public static boolean valid(ServerPlayer player) {
        // Every condition must hold; the server tick rechecks this each tick and stops flight on
        // the first failure.
        return DaburaForm.active(player) && player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
                && !player.m_21255_() && !player.m_20072_() && !player.m_20077_();
    }

    public static boolean casting(Player player) {
        return DaburaAnimations.casting(player);
    }

    public static boolean grounded(Player player) {
        if (player.m_20096_()) {
            return true;
        }
        AABB box = player.m_20191_();
        // Also counts as grounded when m_45756_ returns false for a slab 0.06 below the feet,
        // inset 0.05 on each side, which covers standing just above a block edge.
        return !player.m_9236_().m_45756_(player, new AABB(box.f_82288_ + 0.05D, box.f_82289_ - 0.06D, box.f_82290_ + 0.05D,
                box.f_82291_ - 0.05D, box.f_82289_ + 0.001D, box.f_82293_ - 0.05D));
    }

    // Clamps leftover momentum to walking speed when flight ends on the ground.
    private static void settle(Player player) {
        Vec3 motion = player.m_20184_(); double horizontal = motion.m_165924_();
        // Caps horizontal speed at 0.215 × scale; at scale 1 a horizontal speed of 0.64 is
        // multiplied by about 0.336.
        double allowed = 0.215D * speedScale(player); double scale = horizontal > allowed ? allowed / horizontal : 1.0D;
        // Vertical speed is kept between -0.08 and 0, so no upward motion remains after landing.
        player.m_20334_(motion.f_82479_ * scale, Math.max(-0.08D, Math.min(0.0D, motion.f_82480_)), motion.f_82481_ * scale);
    }

    public static void toggle(ServerPlayer player) {
        // A second toggle while flying ends flight with fall protection.
        if (SERVER.containsKey(player.m_20148_())) { stop(player, true); return; }
        if (!valid(player)) return;
        DaburaLightTower tower = DaburaLightTower.active(player.m_20148_());
        // Flight cannot start while casting, or while an active light tower's age is under 100.
        if (casting(player) || tower != null && tower.age(0.0F) < 100.0F) return;
        // Restores any older lease first, so the saved flags are the real abilities rather than
        // ones left over from a previous flight.
        recoverLease(player);
        CompoundTag lease = new CompoundTag();
        lease.m_128379_("mayfly", player.m_150110_().f_35936_);
        lease.m_128379_("flying", player.m_150110_().f_35935_);
        // The game mode id is stored so that flags are restored only into the same mode; the tick
        // also stops flight if the mode changes.
        lease.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        player.getPersistentData().m_128365_(LEASE, lease);
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        Session session = new Session(player);
        SERVER.put(player.m_20148_(), session);
        // A new session drops any leftover fall grace from an earlier stop.
        SAFE_FALL.remove(player.m_20148_());
        broadcast(player, session.view());
    }

    private static void recoverLease(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(LEASE)) return;
        CompoundTag lease = player.getPersistentData().m_128469_(LEASE);
        // If the game mode changed, the saved flags are discarded instead of restored, but the tag
        // is still removed.
        if (lease.m_128451_("mode") == player.f_8941_.m_9290_().m_46392_()) {
            player.m_150110_().f_35936_ = lease.m_128471_("mayfly");
            player.m_150110_().f_35935_ = lease.m_128471_("flying");
            player.m_6885_();
        }
        player.getPersistentData().m_128473_(LEASE);
    }

    public static void stop(ServerPlayer player, boolean protectVanillaFall) {
        // Removing the session first makes repeat calls no-ops; broadcasting null clears the view
        // on every tracking client.
        Session session = SERVER.remove(player.m_20148_());
        if (session == null) return;
        recoverLease(player);
        player.f_19789_ = 0.0F;
        if (grounded(player)) settle(player);
        // Stopping in the air grants 400 ticks in which one fall is cancelled.
        if (protectVanillaFall && !player.m_20096_()) SAFE_FALL.put(player.m_20148_(), player.m_9236_().m_46467_() + 400L);
        broadcast(player, null);
    }

    private static void land(ServerPlayer player) {
        stop(player, true);
        // After recoverLease, a restored flying flag of true would leave the player hovering, so
        // landing forces it off.
        if (player.m_150110_().f_35935_) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }

    public static void input(ServerPlayer player, int keys, int action) {
        // Packets out of range are dropped; only toggle and burst actions are limited to one per
        // tick.
        if (keys < 0 || keys > 127 || action < 0 || action > 2) return;
        long now = player.m_9236_().m_46467_();
        if (action != 0) {
            if (ACTION_TICK.getOrDefault(player.m_20148_(), -1L) == now) return;
            ACTION_TICK.put(player.m_20148_(), now);
        }
        // Toggling happens before the session lookup, so the keys in the same packet apply to a
        // freshly started session.
        if (action == 1) toggle(player);
        Session session = SERVER.get(player.m_20148_());
        if (session == null) return;
        session.keys = keys;
        session.lastInput = now;
        // A burst needs no impact in progress, no casting, at least 8 ticks since start and
        // BURST_COOLDOWN ticks since the last burst.
        if (action == 2 && session.impact < 0L && !casting(player) && now - session.start >= 8L
                && now - session.burst >= BURST_COOLDOWN) {
            // The brake bit is ignored here; with no movement keys the burst follows the look
            // vector instead.
            Vec3 direction = direction(keys & ~BRAKE, player.m_146908_(), player.m_146909_());
            if (direction.m_82556_() < 0.01D) direction = player.m_20154_();
            session.scale = speedScale(player);
            session.burst = now;
            // At scale 1 the impulse has length 1.55, and the velocity jumps straight to it.
            session.impulse = direction.m_82541_().m_82490_(BURST_SPEED * session.scale);
            session.velocity = session.impulse;
            broadcast(player, session.view());
        }
    }

    public static Vec3 direction(int keys, float yaw, float pitch) {
        // Pitch is clamped to ±80 degrees for the look vector; the right vector is horizontal and
        // depends only on yaw.
        double y = Math.toRadians(yaw); Vec3 look = Vec3.m_82498_(Math.max(-80.0F, Math.min(80.0F, pitch)), yaw);
        Vec3 right = new Vec3(-Math.cos(y), 0.0D, -Math.sin(y));
        // Each axis contributes -1, 0 or 1, so forward with right and up has length √3 before
        // normalising.
        Vec3 result = look.m_82490_(((keys & FORWARD) != 0 ? 1 : 0) - ((keys & BACK) != 0 ? 1 : 0))
                .m_82549_(right.m_82490_(((keys & RIGHT) != 0 ? 1 : 0) - ((keys & LEFT) != 0 ? 1 : 0)))
                .m_82520_(0.0D, ((keys & UP) != 0 ? 1 : 0) - ((keys & DOWN) != 0 ? 1 : 0), 0.0D);
        // Combined inputs longer than 1 are normalised; a single axis keeps length 1 and no keys
        // give zero.
        return result.m_82556_() > 1.0D ? result.m_82541_() : result;
    }

    /**
     * Shared by the server tick and client prediction so both produce the same velocity from the
     * same View and keys.
     */
    public static Vec3 step(Vec3 current, View state, long now, int keys, float yaw, float pitch) {
        long age = now - state.start();
        // During an impact the velocity is held at zero.
        if (state.impact() >= 0L) return Vec3.f_82478_;
        if (state.launch() && age < 2L) return Vec3.f_82478_;
        // A ground launch waits 2 ticks, then rises at 1.48, 1.28, 1.08 and 0.88 times the scale
        // for ticks 2 to 5.
        if (state.launch() && age < 6L) return new Vec3(0.0D, (1.48D - 0.20D * (age - 2L)) * state.scale(), 0.0D);
        Vec3 direction = (keys & DaburaFlight.BRAKE) != 0 ? Vec3.f_82478_ : direction(keys, yaw, pitch).m_82490_(CRUISE * state.scale());
        // Acceleration is the blend factor toward the target: 0.46 when braking, 0.24 with no
        // input, 0.23 when steering.
        double acceleration = (keys & DaburaFlight.BRAKE) != 0 ? 0.46D : direction.m_82556_() < 1.0E-3D ? 0.24D : 0.23D;
        long since = now - state.burst(); double stretch = burstStretch(state.scale());
        // For burstHold ticks after a burst the velocity is exactly the impulse unless braking.
        if (since >= 0L && since < burstHold(state.scale()) && (keys & DaburaFlight.BRAKE) == 0) {
            return state.impulse();
        }
        // Slower steering while the burst is still carrying the player the same way.
        if (since >= 0L && since < 24.0D * stretch && (keys & DaburaFlight.BRAKE) == 0
                && (direction.m_82556_() < 1.0E-3D || direction.m_82541_().m_82526_(state.impulse().m_82541_()) > 0.50D)) {
            // At scale 4, stretch is 2, so for 48 ticks the factor drops from 0.23 to 0.115.
            acceleration /= stretch;
        }
        // m_165921_ combines the current velocity with the target using the acceleration factor; a
        // smaller factor gives slower steering.
        Vec3 next = current.m_165921_(direction, acceleration);
        // Velocities shorter than about 0.00245 per tick snap to zero.
        return next.m_82556_() < 0.000006D ? Vec3.f_82478_ : next;
    }

    private static class Session {
        /**
         * burst starts at -1000 so the cooldown and hold checks pass at once; impact -1 means no
         * impact.
         */
        long start, burst = -1000L, lastInput, impact = -1L; boolean launch; boolean airborne; int keys; double scale; Vec3 velocity = Vec3.f_82478_, impulse = Vec3.f_82478_, lastPos;
        /**
         * airborne stays false after a ground start until the player leaves the ground, so the
         * landing check cannot end flight before lift-off.
         */
        Session(ServerPlayer player) { start = lastInput = player.m_9236_().m_46467_(); launch = grounded(player); airborne = !launch; lastPos = player.m_20182_(); scale = speedScale(player); }
        View view() { return new View(start, burst, launch, keys, velocity, impulse, scale, impact); }
    }

    public static boolean travel(Player player) {
        if (!active(player)) {
            // Once the local player's flight ends, momentum is settled once and prediction is
            // reset.
            if (player.m_9236_().f_46443_ && player.m_7578_() && predictedStart != Long.MIN_VALUE) {
                if (grounded(player)) settle(player);
                predictedBurst = predictedStart = Long.MIN_VALUE; predicted = Vec3.f_82478_;
            }
            return false;
        }
        player.f_19789_ = 0.0F;
        // The local player predicts its own movement from the last synced state.
        if (player.m_9236_().f_46443_ && player.m_7578_()) {
            View state = CLIENT.get(player.m_20148_()); long now = player.m_9236_().m_46467_();
            // A new session start means the server state is adopted as is.
            if (predictedStart != state.start()) { predictedStart = state.start(); predictedBurst = state.burst(); predicted = state.velocity(); predictedScale = state.scale(); }
            // A scale change rescales the prediction, e.g. going from 1 to 2 doubles it; a zero
            // previous scale resets it to zero.
            if (predictedScale != state.scale()) { predicted = predictedScale > 0.0D ? predicted.m_82490_(state.scale() / predictedScale) : Vec3.f_82478_; predictedScale = state.scale(); }
            // A new burst replaces the prediction with the server's impulse.
            if (predictedBurst != state.burst()) { predictedBurst = state.burst(); predicted = state.impulse(); }
            // Casting forces braking, matching the server tick.
            int keys = casting(player) ? DaburaFlight.BRAKE : localKeys;
            predicted = step(predicted, state, now, keys, player.m_146908_(), player.m_146909_());
            player.m_20256_(predicted);
            Vec3 before = player.m_20182_();
            // During an impact the player only sinks by 0.08 per tick instead of moving by the
            // prediction.
            player.m_6478_(MoverType.SELF, state.impact() >= 0L ? new Vec3(0.0D, -0.08D, 0.0D) : predicted);
            Vec3 actual = player.m_20182_().m_82546_(before);
            // Drop velocity on any axis that was blocked by a collision.
            predicted = new Vec3(Math.abs(actual.f_82479_ - predicted.f_82479_) > 1.0E-4D ? 0.0D : predicted.f_82479_,
                    Math.abs(actual.f_82480_ - predicted.f_82480_) > 1.0E-4D ? 0.0D : predicted.f_82480_,
                    Math.abs(actual.f_82481_ - predicted.f_82481_) > 1.0E-4D ? 0.0D : predicted.f_82481_);
            player.m_20256_(predicted);
            player.m_267651_(false);
        }
        return true;
    }

    public static Vec3 localVelocity() { return predicted; }

    public static void clearClient() {
        CLIENT.clear();
        CLIENT_IMPACTS.clear();
        localKeys = 0;
        predicted = Vec3.f_82478_;
        predictedScale = 1.0D; predictedBurst = predictedStart = Long.MIN_VALUE;
    }

    private static void broadcast(ServerPlayer player, View state) {
        // Sent to every player tracking this one and to the player.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Sync(player.m_20148_(), state, player.m_9236_().m_46467_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        long now = player.m_9236_().m_46467_(); Session session = SERVER.get(player.m_20148_());
        if (session == null) {
            Long expiry = SAFE_FALL.get(player.m_20148_());
            // Expired fall grace is removed here while no session exists.
            if (expiry != null && now > expiry) SAFE_FALL.remove(player.m_20148_());
            return;
        }
        CompoundTag lease = player.getPersistentData().m_128469_(LEASE);
        // Flight stops when the player is no longer valid, has sent no input for 60 ticks, or is
        // in a different game mode from the saved lease.
        if (!valid(player) || now - session.lastInput > 60L || lease.m_128451_("mode") != player.f_8941_.m_9290_().m_46392_()) {
            stop(player, true); return;
        }
        if (session.impact >= 0L) {
            player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F;
            // A grounded impact holds for IMPACT_HOLD ticks unless casting; after that the player
            // lands if grounded, otherwise flight just stops.
            if (now - session.impact < IMPACT_HOLD && player.m_20096_() && !casting(player)) return;
            if (grounded(player)) land(player); else stop(player, true);
            return;
        }
        double scale = speedScale(player);
        if (scale != session.scale) {
            // Velocity and impulse scale by the ratio, e.g. 1 to 1.5 multiplies both by 1.5; a
            // zero old scale zeroes them.
            double ratio = session.scale > 0.0D ? scale / session.scale : 0.0D;
            session.velocity = session.velocity.m_82490_(ratio); session.impulse = session.impulse.m_82490_(ratio);
            session.scale = scale; broadcast(player, session.view());
        }
        boolean grounded = grounded(player);
        if (!grounded) session.airborne = true;
        // A dive is a burst within 40 ticks whose impulse points down faster than 0.25 × scale
        // while velocity is still below -0.18 × scale, without brake or casting.
        boolean burst = session.airborne && now - session.burst <= 40L && session.impulse.f_82480_ < -0.25D * session.scale
                && session.velocity.f_82480_ < -0.18D * session.scale && (session.keys & DaburaFlight.BRAKE) == 0 && !casting(player);
        // A dive reaching the ground starts an impact instead of a normal landing.
        if (burst && player.m_20096_()) { session.impact = now; session.velocity = Vec3.f_82478_; player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F; broadcast(player, session.view()); return; }
        // A normal landing needs prior airtime, ground contact, no dive, vertical speed of at most
        // 0.02, and for ground launches at least 6 ticks since start.
        if (session.airborne && grounded && !burst && session.velocity.f_82480_ <= 0.02D && (!session.launch || now - session.start >= 6L)) { land(player); return; }
        // After 20 ticks without input the player brakes; at 60 ticks flight stops.
        int keys = casting(player) || now - session.lastInput > 20L ? DaburaFlight.BRAKE : session.keys;
        session.velocity = step(session.velocity, session.view(), now, keys, player.m_146908_(), player.m_146909_());
        player.m_20256_(session.velocity); player.f_19789_ = 0.0F;
        // If the mayfly flag was cleared elsewhere, flight ends.
        if (!player.m_150110_().f_35936_) { stop(player, true); return; }
        // End flight if the player moved further than flight could have carried them.
        double maximum = 2.0D + 3.0D * Math.max(BURST_SPEED * session.scale, session.velocity.m_82553_());
        if (player.m_20182_().m_82557_(session.lastPos) > maximum * maximum) { stop(player, true); return; }
        session.lastPos = player.m_20182_();
        // Every 4 ticks the view is resent so clients stay close to the server.
        if (now % 4L == 0L) broadcast(player, session.view());
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Cancels falls while flying; removing the grace entry means only the first fall after a
        // stop is cancelled.
        if (event.getEntity() instanceof ServerPlayer player && (active(player) || SAFE_FALL.remove(player.m_20148_()) != null)) {
            event.setCanceled(true); player.f_19789_ = 0.0F;
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer player) {
            Session session = SERVER.get(player.m_20148_());
            // New viewers get the current state, or null when the player is not flying.
            channel.send(PacketDistributor.PLAYER.with(() -> viewer), new Sync(player.m_20148_(), session == null ? null : session.view(), player.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Restores any lease still stored in persistent data when the player joins.
        if (event.getEntity() instanceof ServerPlayer player) recoverLease(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Death stops flight without granting fall grace.
        if (event.getEntity() instanceof ServerPlayer player) stop(player, false);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { stop(player, true); ACTION_TICK.remove(player.m_20148_()); SAFE_FALL.remove(player.m_20148_()); }
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        // Clears all server-side flight state when the server stops.
        SERVER.clear(); SAFE_FALL.clear(); ACTION_TICK.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {}

    private static void vec(FriendlyByteBuf buffer, Vec3 vector) { buffer.writeDouble(vector.f_82479_); buffer.writeDouble(vector.f_82480_); buffer.writeDouble(vector.f_82481_); }
    private static Vec3 vec(FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }

    private record Input(int keys, int action) {
        /**
         * Bytes are read unsigned as 0..255, and input() rejects values outside its ranges.
         */
        Input(FriendlyByteBuf buffer) { this(buffer.readUnsignedByte(), buffer.readUnsignedByte()); }
        void encode(FriendlyByteBuf buffer) { buffer.writeByte(keys); buffer.writeByte(action); }
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player != null) input(player, keys, action); });
            context.setPacketHandled(true);
        }
    }

    private record Sync(UUID id, View state, long time) {
        /**
         * Read order must match encode exactly: UUID, presence flag, the View fields, then the
         * time.
         */
        Sync(FriendlyByteBuf buffer) { this(buffer.m_130259_(), buffer.readBoolean()
                ? new View(buffer.readLong(), buffer.readLong(), buffer.readBoolean(), buffer.readUnsignedByte(), DaburaFlight.vec(buffer), DaburaFlight.vec(buffer), buffer.readDouble(), buffer.readLong()) : null, buffer.readLong()); }
        void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(id); buffer.writeBoolean(state != null);
            // Keys are written as one byte, which holds the seven flag bits.
            if (state != null) { buffer.writeLong(state.start()); buffer.writeLong(state.burst()); buffer.writeBoolean(state.launch()); buffer.writeByte(state.keys()); vec(buffer, state.velocity()); vec(buffer, state.impulse()); buffer.writeDouble(state.scale()); buffer.writeLong(state.impact()); }
            buffer.writeLong(time);
        }
        void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                // A null state removes the player's view; otherwise the impact entry mirrors the
                // View's impact tick.
                if (state == null) CLIENT.remove(id);
                else { CLIENT.put(id, state); if (state.impact() >= 0L) CLIENT_IMPACTS.put(id, state.impact()); else CLIENT_IMPACTS.remove(id); }
                // Drops impacts more than 42 ticks older than the packet's server time.
                CLIENT_IMPACTS.entrySet().removeIf(entry -> time - entry.getValue() > IMPACT_DURATION + 20L);
            });
            context.setPacketHandled(true);
        }
    }
}
