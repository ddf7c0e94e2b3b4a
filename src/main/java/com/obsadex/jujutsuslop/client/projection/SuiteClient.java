package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketSuiteFx;
import com.obsadex.jujutsuslop.network.PacketSuiteInput;
import com.obsadex.jujutsuslop.network.PacketSuiteState;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;
import com.obsadex.jujutsuslop.projection.ProjectionSuite;
import com.obsadex.jujutsuslop.projection.SuiteFx;
import com.obsadex.jujutsuslop.projection.SuiteRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The client half of the projection suite.
 *
 * <p>Mirrors the state the server sends for each player, turns key presses into input packets,
 * plays the effects the server announces, and drives local movement while Max Speed is active.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class SuiteClient {
    private SuiteClient() {}

    /** Toggles Max Speed; bound to {@code B} by default. */
    public static final KeyMapping MAX_SPEED = new KeyMapping(
            "key.jujutsuslop.max_speed", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            InputConstants.KEY_B,
            "key.categories.jujutsuslop.projection");

    /** Air freeze while Max Speed is active; bound to {@code E} by default. */
    public static final KeyMapping AIR_FREEZE = new KeyMapping(
            "key.jujutsuslop.max_speed_air_freeze", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.KEY_E,
            "key.categories.jujutsuslop.projection");

    /** Blocks that stop a run like unbreakable ones do. */
    private static final TagKey<Block> BARRIER = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("jujutsucraft:barrier"));

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(MAX_SPEED);
            event.register(AIR_FREEZE);
        }
    }

    // ── What the server says about each projection ─────────────────────────────

    /** One projection, as the server last described it. */
    public static final class View {
        public int flags;
        public int tier;
        public int grace;
        public int remaining;
        public int idle;
        /** {@code -1} until the server reports a seize. */
        public int seizeAge = -1;
        public float momentum;
        /** Momentum eased towards its latest value every tick. */
        public float shown;
        public long at;

        public boolean max() { return (flags & 1) != 0; }
        public boolean speed() { return (flags & 2) != 0; }
        public boolean hologram() { return (flags & 4) != 0; }
        public boolean usable() { return (flags & 8) != 0; }
    }

    private static final Map<UUID, View> VIEWS = new HashMap<>();

    /** In-progress seize per player, newest wins. */
    public static final Map<UUID, Cue> SEIZES = new HashMap<>();

    public record Cue(double start, float yaw, int target, boolean whiff) {}

    /** In-progress strike per player, newest wins. */
    public static final Map<UUID, Cue> STRIKES = new HashMap<>();

    /** Client ticks counted while the game is not paused; every cue below counts against it. */
    public static long clock;

    // ── Local predicted state ──────────────────────────────────────────────────

    private static int forwardTicks;
    /** Ticks spent looking steeply down while grounded; kept while steep in the air, reset otherwise. */
    private static int downTicks;
    /** The last ticked movement followed a floor. */
    private static boolean groundRun;
    private static boolean attackHeld;
    private static boolean useHeld;

    // ── Telegraph timers (clock values; -1000 means never) ─────────────────────

    public static double maxedAt = -1000;
    public static double graceAt = -1000;
    public static double brokenAt = -1000;
    public static double deniedAt = -1000;
    public static double enterAt = -1000;
    public static double exitAt = -1000;
    public static double impactAt = -1000;
    public static double airFreezeAt = -1000;
    public static String denied = "";
    public static String exitReason = "";

    /** Screen-shake amplitude, decayed every tick; consumed by the camera handler. */
    private static double shake;

    private static boolean airFreezeHeld;

    static void rumble(double amount) {
        shake = Math.max(shake, amount);
    }

    // ── Queries ────────────────────────────────────────────────────────────────

    public static View view(UUID id) {
        return VIEWS.get(id);
    }

    public static View local() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? null : VIEWS.get(p.m_20148_());
    }

    /** Smooth client time (clock plus partial tick). */
    public static double now(float pt) {
        return clock + pt;
    }

    public static boolean speedActive() {
        View v = local();
        return v != null && v.speed();
    }

    /**
     * Whether a press of {@code key} belongs to the air freeze bind: in game, no screen open,
     * Max Speed active, and the bind set to exactly this key with its modifier active.
     */
    public static boolean claims(InputConstants.Key key) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null
                && mc.f_91080_ == null
                && speedActive()
                && !AIR_FREEZE.m_90862_()
                && AIR_FREEZE.getKey().equals(key)
                && AIR_FREEZE.getKeyModifier().isActive(KeyConflictContext.IN_GAME);
    }

    /**
     * Act on an already-gated press or a release. Releases only count for the air freeze key
     * itself; a press is sent once until that key is released.
     */
    public static void airFreezeKey(InputConstants.Key key, boolean pressed) {
        // A release clears the hold only for the bound key, so letting go of some other key does
        // not re-arm the press.
        if (!pressed) {
            if (AIR_FREEZE.getKey().equals(key)) airFreezeHeld = false;
            return;
        }
        // Only the first press of a hold carries intent.
        if (airFreezeHeld) return;
        airFreezeHeld = true;
        ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(4));
    }

    public static boolean speed(Player p) {
        View v = VIEWS.get(p.m_20148_());
        return v != null && v.speed();
    }

    public static boolean max(Player p) {
        View v = VIEWS.get(p.m_20148_());
        // Max counts only while the server also flags the technique as usable.
        return v != null && v.max() && v.usable();
    }

    public static boolean hologram(Player p) {
        View v = VIEWS.get(p.m_20148_());
        // Until the server reports on this player, the local setting decides.
        return v == null ? ProjectionSettings.hologram(p) : v.hologram();
    }

    public static int tier(Player p) {
        View v = VIEWS.get(p.m_20148_());
        return v == null ? 0 : v.tier;
    }

    /** Whether {@code p} is in the first ticks of a seize that did not whiff. */
    public static boolean seizing(Player p) {
        Cue c = SEIZES.get(p.m_20148_());
        // The hold lasts 14 ticks from the seize cue, although the cue itself stays for 24; a
        // whiff never holds.
        return c != null && !c.whiff && clock - c.start < 14.0;
    }

    /** Whether the local player is running forward under Max Speed, not seizing and with no screen open. */
    public static boolean phasing() {
        Minecraft mc = Minecraft.m_91087_();
        return speedActive()
                && mc.f_91074_ != null
                && !seizing(mc.f_91074_)
                && mc.f_91080_ == null
                && mc.f_91066_.f_92085_.m_90857_();
    }

    // ── Server → client ────────────────────────────────────────────────────────

    public static void receive(PacketSuiteState s) {
        // A view is created when a player is first reported; earlier queries get null and fall
        // back to their defaults.
        View v = VIEWS.computeIfAbsent(s.player(), id -> new View());
        boolean wasSpeed = v.speed();
        v.flags = s.flags();
        v.tier = s.frameTier();
        v.momentum = s.momentum();
        v.grace = s.grace();
        v.remaining = s.remaining();
        v.idle = s.idle();
        v.seizeAge = s.seizeAge();
        v.at = clock;

        Minecraft mc = Minecraft.m_91087_();
        // Checks speed from before the update, so only the tick where speed turns off resets the
        // local run.
        if (mc.f_91074_ != null && s.player().equals(mc.f_91074_.m_20148_()) && wasSpeed && !v.speed()) {
            // Speed just ended: restart the run curve next time.
            forwardTicks = 0;
        }
    }

    public static void fx(PacketSuiteFx f) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean local = f.player().equals(mc.f_91074_.m_20148_());
        Player who = mc.f_91073_.m_46003_(f.player());

        switch (f.type()) {
            case 4 -> SEIZES.put(f.player(), new Cue(clock, f.value(), f.arg(), false)); // seize
            case 3 -> { // strike
                STRIKES.put(f.player(), new Cue(clock, f.value(), f.arg(), false));
                TerrainFx.shockwave(f.b(), 3.2, 0.7);
                // Taking the maximum keeps a stronger shake that is already running from being cut
                // short.
                if (local) shake = Math.max(shake, 0.55);
            }
            case 5 -> { // strike streak
                TerrainFx.streak(f.a(), f.b());
                if (local) shake = Math.max(shake, 0.8);
            }
            case 9 -> SEIZES.put(f.player(), new Cue(clock, f.value(), -1, true)); // seize whiff
            case 10 -> { // impact
                if (local) {
                    impactAt = clock;
                    // Shake grows with the impact argument and is capped at 1. For example, an
                    // argument of 30 gives 0.25 + 0.5 = 0.75.
                    shake = Math.max(shake, Math.min(1.0, 0.25 + f.arg() / 60.0));
                    MaxSpeedFilter.glitch(0.6);
                }
            }
            case 0 -> { // frame set
                if (who != null) Afterimages.streak(who, f.a(), f.b(), 4);
                sound(f.b(), new ResourceLocation("jujutsucraft", "frame_set"), 0.6f, 1.6f);
            }
            case 1 -> { // enter
                if (local) {
                    enterAt = clock;
                    MaxSpeedFilter.flash();
                    // Entering sets shake to the full 1.0 outright, overriding any smaller one.
                    shake = 1.0;
                }
                TerrainFx.shockwave(f.a(), 6.0, 1.0);
            }
            case 6 -> { // maxed
                if (local) maxedAt = clock;
            }
            case 11 -> { // grace
                if (local) graceAt = clock;
            }
            case 12 -> { // broken
                if (local) brokenAt = clock;
            }
            case 7 -> { // denied
                if (local) {
                    deniedAt = clock;
                    // The index sent by the server is clamped into the table, so a value out of
                    // range shows the first or last entry instead of throwing.
                    int i = Math.max(0, Math.min(SuiteFx.DENY.length - 1, f.arg()));
                    denied = SuiteFx.DENY[i];
                }
            }
            case 2 -> { // exit
                if (local) {
                    exitAt = clock;
                    // Same clamping as for the deny text.
                    int i = Math.max(0, Math.min(SuiteFx.END.length - 1, f.arg()));
                    exitReason = SuiteFx.END[i];
                }
                SEIZES.remove(f.player());
            }
            case 13 -> { // air freeze
                if (local) {
                    airFreezeAt = clock;
                    shake = Math.max(shake, 0.35);
                    MaxSpeedFilter.glitch(0.35);
                }
            }
            default -> {}
        }
    }

    private static void sound(Vec3 at, ResourceLocation id, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(id);
        if (event == null || mc.f_91073_ == null) return;
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, event, SoundSource.PLAYERS, volume, pitch, false);
    }

    // ── Input ──────────────────────────────────────────────────────────────────

    /** Advances the clock, forwards key presses, expires cues and ticks the effects. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // A paused game freezes the clock and every cue with it.
        if (mc.m_91104_()) return;
        clock++;

        // Drains queued clicks so they do not pile up; the actual sending happens through claims
        // and airFreezeKey.
        while (AIR_FREEZE.m_90859_()) { /* presses are handled through airFreezeKey */ }

        while (MAX_SPEED.m_90859_()) {
            // Clicks made with a screen open are dropped.
            if (mc.f_91080_ == null && ProjectionSettings.hasTechnique(mc.f_91074_)) {
                ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(0));
            }
        }

        boolean attack = mc.f_91066_.f_92096_.m_90857_();
        boolean use = mc.f_91066_.f_92095_.m_90857_();
        if (speedActive() && mc.f_91080_ == null) {
            // Sends only on the tick a button goes down; the held flags are updated on every tick,
            // even when speed is off, so a button held from before does not fire the moment speed
            // starts.
            if (attack && !attackHeld) {
                ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(1));
            }
            if (use && !useHeld) {
                ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(2));
            }
        }
        attackHeld = attack;
        useHeld = use;

        // Cues are aged against the clock: seizes expire after 24 ticks and strikes after 12.
        SEIZES.entrySet().removeIf(x -> clock - x.getValue().start > 24.0);
        STRIKES.entrySet().removeIf(x -> clock - x.getValue().start > 12.0);
        // Drop views of players no longer in the level, except the local player's own.
        VIEWS.keySet().removeIf(id -> mc.f_91073_.m_46003_(id) == null && !id.equals(mc.f_91074_.m_20148_()));

        // Moves 35% of the remaining gap each tick. For example, from 0 toward 1 it reads 0.35,
        // then 0.5775.
        for (View v : VIEWS.values()) v.shown += (v.momentum - v.shown) * 0.35f;
        // Shake decays to 82% per tick and the camera ignores it below 0.01. From 1.0 that takes
        // about 23 ticks.
        shake *= 0.82;

        TerrainFx.tick();
        Afterimages.tick();
        MaxSpeedFilter.tick();
    }

    /**
     * While Max Speed is active and no screen is open, attack and use are sent to the server
     * as strike and seize instead of acting on their own.
     */
    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!speedActive() || mc.f_91080_ != null) return;
        // A press the tick already sent, or a use the game repeats while held, is not sent again;
        // marking it held keeps the tick from sending this press too.
        if (e.isAttack()) {
            if (!attackHeld) ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(1));
            attackHeld = true;
            // Cancelling and suppressing the swing stops vanilla from attacking or using as well
            // as sending the packet.
            e.setSwingHand(false);
            e.setCanceled(true);
        } else if (e.isUseItem()) {
            if (!useHeld) ModNetwork.CHANNEL.sendToServer(new PacketSuiteInput(2));
            useHeld = true;
            e.setSwingHand(false);
            e.setCanceled(true);
        }
    }

    /** Clears the local player's movement input while a seize holds them. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (seizing(mc.f_91074_)) {
            Input i = e.getInput();
            // Zeroes both movement axes and jump and sneak, so a held seize cannot be walked,
            // jumped or sneaked out of.
            i.f_108567_ = 0f;
            i.f_108566_ = 0f;
            i.f_108572_ = false;
            i.f_108573_ = false;
        }
    }

    // ── Movement ───────────────────────────────────────────────────────────────

    /**
     * Drive local movement while Max Speed is active; returns whether this tick's movement
     * was handled here.
     */
    public static boolean travel(LocalPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        if (!speedActive()) {
            forwardTicks = 0;
            return false;
        }
        // No fall distance builds up while the run is active.
        p.m_183634_();

        if (seizing(p)) {
            // Hold still while the seize plays out.
            p.m_20256_(Vec3.f_82478_);
            forwardTicks = 0;
            return true;
        }

        Cue strike = STRIKES.get(p.m_20148_());
        // The first 5 ticks of a strike freeze the player in place, less than the 12 ticks a
        // strike cue lasts.
        if (strike != null && clock - strike.start() < 5.0) {
            p.m_20256_(Vec3.f_82478_);
            forwardTicks = 0;
            return true;
        }

        boolean forward = mc.f_91080_ == null && mc.f_91066_.f_92085_.m_90857_();
        // Releasing forward clears the plow charge and floor following too, and vanilla movement
        // takes over for the tick.
        if (!forward) {
            forwardTicks = 0;
            downTicks = 0;
            groundRun = false;
            return false;
        }
        forwardTicks++;
        p.m_6858_(true);

        // The run curve is indexed by forwardTicks, so any reset to zero starts the acceleration
        // again.
        double speed = SuiteRules.speedAt(forwardTicks) * SuiteRules.bolt(forwardTicks);

        // Step along the look vector, kept to the floor where there is one.
        Vec3 step = ground(p, p.m_20154_(), speed);

        step = clip(p, step);
        // Position is set directly, with no vanilla collision; clip is what keeps the player out
        // of blocking blocks.
        p.m_6034_(p.m_20185_() + step.f_82479_, p.m_20186_() + step.f_82480_, p.m_20189_() + step.f_82481_);

        // Velocity is kept at 30% of the step so momentum carries a little once travel returns
        // false, without being added on top of the direct move next tick.
        Vec3 mine = step.m_82490_(0.3);
        p.m_20256_(mine);
        // Limb swing follows the step length, capped at 1.6 so very fast steps do not spin the
        // legs.
        p.f_267362_.m_267566_(Math.min(1.6f, (float) step.m_82553_() * 3f), 0.4f);
        return true;
    }

    /**
     * Ground the forward vector.
     *
     * <p>Looking up, or once plowing, the look vector is used as is. Otherwise a grounded
     * player runs flat along the floor, snapping down onto it within 1.6 blocks; an airborne
     * player descending lands on a floor within the step's own drop.
     */
    private static Vec3 ground(LocalPlayer p, Vec3 look, double speed) {
        Vec3 step = look.m_82490_(speed);
        boolean grounded = solidBelow(p, p.m_20185_(), p.m_20186_(), p.m_20189_(), 0.08) != null;
        boolean steep = look.f_82480_ < -0.42;
        // The counter climbs only while grounded and looking steep, holds its value while steep in
        // the air, and resets once the look comes back up.
        downTicks = grounded && steep ? downTicks + 1 : steep ? downTicks : 0;
        groundRun = false;
        // Going level or upward, or once plowing, the raw look step is used with no floor
        // following, so a plow dives straight along the look.
        if (plowing() || step.f_82480_ >= 0) return step;

        if (grounded) {
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
            // When looking almost straight down the horizontal part is close to zero and cannot be
            // normalised, so the body yaw gives the run direction.
            if (flat.m_82556_() < 1.0e-4) flat = Vec3.m_82498_(0, p.m_146908_());
            step = flat.m_82541_().m_82490_(speed);
            groundRun = true;
            // Snap down onto the floor ahead.
            Double below = solidBelow(p, p.m_20185_() + step.f_82479_, p.m_20186_(), p.m_20189_() + step.f_82481_, 1.6);
            // The vertical part becomes the exact drop to the floor ahead, so running down steps
            // or slopes up to 1.6 blocks keeps the player on the ground.
            if (below != null) step = new Vec3(step.f_82479_, below - p.m_20186_(), step.f_82481_);
        } else {
            // Airborne: land on a floor within this step's drop.
            Double top = solidBelow(p, p.m_20185_() + step.f_82479_, p.m_20186_(), p.m_20189_() + step.f_82481_, -step.f_82480_ + 0.05);
            if (top != null) {
                step = new Vec3(step.f_82479_, top - p.m_20186_(), step.f_82481_);
                groundRun = true;
            }
        }
        return step;
    }

    /**
     * Top of the highest collision shape under the player's footprint moved to
     * ({@code x}, {@code z}), at or below {@code y} and no deeper than {@code depth};
     * null when there is none.
     */
    private static Double solidBelow(LocalPlayer p, double x, double y, double z, double depth) {
        Level level = p.m_9236_();
        AABB feet = p.m_20191_().m_82386_(x - p.m_20185_(), y - p.m_20186_(), z - p.m_20189_());
        // Scans block rows from just under y downward; the 1.0e-3 nudges keep a player standing
        // exactly on a block edge from probing the next row or column. Returns the first row, from
        // the top, whose highest collision top lies within [y - depth, y], so a slab or step under
        // the feet wins over a floor further down.
        for (int by = (int) Math.floor(y - 1.0e-3); by >= (int) Math.floor(y - depth); by--) {
            double top = -Double.MAX_VALUE;
            for (int bx = (int) Math.floor(feet.f_82288_ + 1.0e-3); bx <= (int) Math.floor(feet.f_82291_ - 1.0e-3); bx++) {
                for (int bz = (int) Math.floor(feet.f_82290_ + 1.0e-3); bz <= (int) Math.floor(feet.f_82293_ - 1.0e-3); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
                    if (shape.m_83281_()) continue;
                    top = Math.max(top, by + shape.m_83297_(Direction.Axis.Y));
                }
            }
            // A row with only empty shapes leaves top at -Double.MAX_VALUE and is skipped; a shape
            // whose top rises above y, such as a wall beside the feet, does not count as floor.
            if (top > -Double.MAX_VALUE && top <= y + 1.0e-3 && top >= y - depth) return top;
        }
        return null;
    }

    /** Whether the player has looked steeply down on the ground long enough to dive; the HUD reads the charge. */
    public static boolean plowing() {
        return downTicks >= 14;
    }

    public static double plowCharge() {
        return Math.min(1.0, downTicks / 14.0);
    }

    /** Whether the run is following a floor. */
    public static boolean groundRunning() {
        return groundRun && speedActive();
    }

    /**
     * Shorten the step to the last safe part before the world border or the first
     * unbreakable or barrier block with a collision shape; everything else is passed through.
     */
    private static Vec3 clip(LocalPlayer p, Vec3 step) {
        Level level = p.m_9236_();
        // Sweeps the step in parts of at most 0.3 blocks so a fast step cannot pass through a thin
        // unbreakable block. For example, a step 1.0 long gives n = 4 parts of 0.25; a zero step
        // still checks one part.
        int n = Math.max(1, (int) Math.ceil(step.m_82553_() / 0.3));
        Vec3 ok = Vec3.f_82478_;
        for (int i = 1; i <= n; i++) {
            Vec3 part = step.m_82490_(i / (double) n);
            AABB box = p.m_20191_().m_82383_(part);
            // Leaving the world border, or touching a blocking block, returns the last part that
            // passed, so the player stops short instead of going in.
            if (!level.m_6857_().m_61935_(box)) return ok;
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
                BlockState st = level.m_8055_(pos);
                if (st.m_60795_()) continue;
                // Negative hardness means unbreakable.
                if ((st.m_60800_(level, pos) < 0 || st.m_204336_(BARRIER))
                        && !st.m_60812_(level, pos).m_83281_()) return ok;
            }
            ok = part;
        }
        return ok;
    }

    // ── Camera ─────────────────────────────────────────────────────────────────

    /** Decaying screen shake applied to the camera angles. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (shake < 0.01) return;
        // Adding the partial tick makes the shake move smoothly between ticks.
        double t = clock + e.getPartialTick();
        // Different frequencies per axis, so the camera tumbles instead of swaying.
        e.setPitch((float) (e.getPitch() + Math.sin(t * 9.1) * shake * 1.4));
        e.setYaw((float) (e.getYaw() + Math.sin(t * 7.3 + 1.0) * shake * 1.1));
        e.setRoll((float) (e.getRoll() + Math.sin(t * 11.7 + 2.0) * shake * 1.6));
    }

    // ── Session ────────────────────────────────────────────────────────────────

    /** Drop every client-side trace of the session. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        VIEWS.clear();
        SEIZES.clear();
        STRIKES.clear();
        forwardTicks = 0;
        shake = 0;
        // Only this one telegraph timer is reset here; the others are left as they were.
        airFreezeAt = -1000;
        Afterimages.clear();
        TerrainFx.clear();
        FrameFx.clear();
        AirFreezeFx.clear();
    }

    /** The local run does not carry across a respawn. */
    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        forwardTicks = 0;
    }

    // ── Compositing ────────────────────────────────────────────────────────────

    /** Open sky above the local player's eyes, as {@link ProjectionSuite#openSky} decides it. */
    public static boolean openSky() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ProjectionSuite.openSky(mc.f_91073_, mc.f_91074_.m_146892_());
    }

    static {
        // Client-side answer to whether a player's Max Speed is primed: max set, speed not yet
        // active, and the technique usable.
        ProjectionSuite.clientMax = p -> {
            View v = VIEWS.get(p.m_20148_());
            // Reads the usable state from local settings, not from the usable flag sent by the
            // server.
            return v != null && v.max() && !v.speed() && ProjectionSettings.usable(p);
        };
    }
}
