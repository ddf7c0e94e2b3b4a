/*
 * Runs a server-side dodge that spends limited charges. A numbered client request is checked
 * against the last sequence, the player's movement state and the charges left, then starts a timed
 * dash. Each player tick reapplies the dash velocity, and during an immunity window incoming
 * attacks are cancelled. Runtime State sits in an in-memory map keyed by player UUID and is seeded
 * from, and written back to, a persistent-data sub-tag that also holds the rank allocation and
 * purchased capacity. Every change reaches the client, or everyone tracking the player, as a full
 * packet snapshot built by packet().
 */
package com.obsadex.jujutsuslop.defense;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDodgeState;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import com.obsadex.jujutsuslop.projection.AlternateProjection;
import com.obsadex.jujutsuslop.projection.ProjectionCombat;
import com.obsadex.jujutsuslop.projection.ProjectionSuite;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class DodgeSystem {
    /**
     * Sub-tag in the player's persistent data that holds charges, ready, rechargeTotal, airUsed,
     * ranks, capacity and revision.
     */
    public static final String KEY = "jslop_defense_v1";
    /**
     * Built lazily by state() and removed on login, logout and server stop, so only the fields
     * written by persist() outlive it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Per-thread attacking entity read by evade(); if that entity carries the domain flag, evasion
     * is refused.
     */
    public static final ThreadLocal<Entity> ATTACK = new ThreadLocal<>();

    /**
     * Per-player dodge runtime. start is the tick the current dodge began, and -1000 keeps
     * active() false. ready is the tick the next charge returns, or 0 when full. lastRequest and
     * sequence reject a second request in one tick and out-of-order requests. serial changes on
     * every start or stop so clients can tell dodges apart.
     */
    public static final class State {
        public long start = -1000;
        public long ready;
        public long lastRequest = -1;
        public int charges = DodgeRules.CHARGES;
        public int serial;
        public int sequence = -1;
        public int animation;
        public int rechargeTotal = 80;
        public boolean airUsed;
        public boolean framed;
        public DodgeRules.Stats stats = DodgeRules.stats(new int[4]);
        public Vec3 direction = Vec3.f_82478_;
        public float yaw;
        public String dimension = "";
    }

    /**
     * Creates and attaches an empty sub-tag when absent, so writes to the returned tag land on the
     * player.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    /**
     * Returns four track ranks. If the stored array fails DodgeRules.valid against the current
     * capacity, for example after capacity shrank, every rank reads as zero. The clone lets
     * invest() edit its copy before validating.
     */
    public static int[] ranks(Player player) {
        int[] stored = data(player).m_128465_("ranks");
        int capacity = capacity(player);
        return DodgeRules.valid(stored, capacity) ? stored.clone() : new int[4];
    }

    public static DodgeRules.Stats stats(Player player) {
        return DodgeRules.stats(ranks(player), ProjectionSuite.frameTier(player));
    }

    public static int capacity(Player player) { return DefenseBudget.capacity(player, false); }
    public static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Builds State from saved data the first time a player is seen. Charges are clamped to
     * 0..CHARGES and rechargeTotal to 20..80, with 80 when absent, so a stored 150 becomes 80; a
     * missing ready reads as 0.
     */
    public static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            State state = new State();
            CompoundTag data = data(player);
            if (data.m_128441_("charges")) state.charges = Math.max(0, Math.min(DodgeRules.CHARGES, data.m_128451_("charges")));
            state.ready = data.m_128454_("ready");
            state.airUsed = data.m_128471_("airUsed");
            state.rechargeTotal = data.m_128441_("rechargeTotal") ? Math.max(20, Math.min(80, data.m_128451_("rechargeTotal"))) : 80;
            state.dimension = player.m_9236_().m_46472_().m_135782_().toString();
            return state;
        });
    }

    /**
     * Reads the map directly rather than calling state(), so a player with no State is never
     * active. Active means the dimension matches the one stored at start and the elapsed ticks lie
     * in [0, actionTicks): with start 100 and actionTicks 12, ticks 100 through 111.
     */
    public static boolean active(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        State state = STATES.get(player.m_20148_());
        return state != null && state.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString()) && now(player) - state.start >= 0 && now(player) - state.start < state.stats.actionTicks();
    }

    /**
     * Immunity needs both active() and elapsed < immunity, so an immunity value longer than
     * actionTicks is cut off at actionTicks.
     */
    public static boolean immune(Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !active(player)) return false;
        State state = state(player);
        return now(player) - state.start < state.stats.immunity();
    }

    public static boolean domain(Entity entity) { return entity != null && entity.getPersistentData().m_128471_("DomainAttack"); }
    /**
     * Evasion fails if the causing entity or the thread's ATTACK entity is domain-flagged; a null
     * entity counts as unflagged.
     */
    public static boolean evade(Entity target, Entity source) { return immune(target) && !domain(source) && !domain(ATTACK.get()); }

    public static boolean evade(Entity target, DamageSource source) {
        // Damage carrying either of these two tags is never evaded.
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_269533_(DamageTypeTags.f_268549_)) return false;
        // Damage with no causing entity, no direct entity and no ATTACK value is only evaded when
        // it carries one of these two tags.
        if (source.m_7639_() == null && source.m_7640_() == null && ATTACK.get() == null && !source.m_269533_(DamageTypeTags.f_268524_) && !source.m_269533_(DamageTypeTags.f_268415_)) return false;
        // The direct entity, such as a projectile, must also be free of the domain flag.
        return evade(target, source.m_7639_()) && !domain(source.m_7640_());
    }

    /**
     * True only when frame tier is above zero, the "skill" value is exactly 1905 and the cursed
     * technique effect is present; a dodge then ends that technique instead of being blocked by
     * it.
     */
    public static boolean projectionCancel(Player player) {
        return ProjectionSuite.frameTier(player) > 0
            && player.getPersistentData().m_128459_("skill") == 1905.0
            && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    /**
     * Same checks as allowed(), except the cursed technique effect does not block in the
     * projection-cancel case. A slowness amplifier of 7 or more blocks in both.
     */
    public static boolean allowedFrom(Player player) {
        if (!projectionCancel(player)) return allowed(player);
        MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
            && !player.m_21255_() && !player.m_150110_().f_35935_ && !player.m_20072_()
            && !player.m_20077_() && !player.m_21023_(JujutsucraftModMobEffects.DAMAGE_EFFECT.get())
            && (slow == null || slow.m_19564_() < 7);
    }

    public static boolean allowed(Player player) {
        MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
            && !player.m_21255_() && !player.m_150110_().f_35935_ && !player.m_20072_()
            && !player.m_20077_() && !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
            && !player.m_21023_(JujutsucraftModMobEffects.DAMAGE_EFFECT.get())
            && (slow == null || slow.m_19564_() < 7);
    }

    /**
     * Maps input signs to an animation index: forward 0, negative strafe 2, positive strafe 6,
     * backward 4, diagonals 1, 3, 5 and 7. No input also gives 4, matching vector(), which turns
     * no input into a backward dash.
     */
    public static int directionIndex(int forward, int strafe) {
        if (forward > 0) return strafe > 0 ? 7 : strafe < 0 ? 1 : 0;
        if (forward < 0) return strafe > 0 ? 5 : strafe < 0 ? 3 : 4;
        return strafe > 0 ? 6 : strafe < 0 ? 2 : 4;
    }

    public static Vec3 vector(int forward, int strafe, float yaw) {
        if (forward == 0 && strafe == 0) forward = -1;
        double radians = Math.toRadians(yaw);
        // Rotates the input by yaw and normalizes it, so diagonals are as long as straight dashes.
        // At yaw 0, forward 1 gives (0,0,1), strafe 1 gives (1,0,0), and both give about
        // (0.707,0,0.707).
        return new Vec3(-Math.sin(radians) * forward + Math.cos(radians) * strafe, 0.0, Math.cos(radians) * forward + Math.sin(radians) * strafe).m_82541_();
    }

    public static boolean request(ServerPlayer player, int sequence, int forward, int strafe, float yaw) {
        State state = state(player);
        long now = now(player);
        // Stale or repeated sequences return without any packet.
        if (sequence < 0 || sequence <= state.sequence) return false;
        // A second request in the same tick is acknowledged with a rejection sync, so the client
        // can drop its prediction.
        if (state.lastRequest == now) { state.sequence = sequence; sync(player, state, sequence, false); return false; }
        state.sequence = sequence;
        state.lastRequest = now;
        // Recharging first lets a charge that falls due this very tick pay for the dodge.
        recharge(player, state);
        boolean cancelProjection = projectionCancel(player);
        // Each rejection syncs with accepted=false. Inputs beyond ±1 or a non-finite yaw are
        // refused, and so is a second airborne dodge before landing.
        if (Math.abs(forward) > 1 || Math.abs(strafe) > 1 || !Float.isFinite(yaw) || !allowedFrom(player) || active(player) || GuardSystem.broken(player) || state.charges == 0 || !player.m_20096_() && state.airUsed || !cancelProjection && AlternateProjection.active(player) || ProjectionSuite.maxSpeed(player)) { sync(player, state, sequence, false); return false; }
        // The technique is ended and its effect removed before the guard is lowered and stats are
        // read.
        if (cancelProjection) {
            AlternateProjection.interruptForDodge(player);
            player.getPersistentData().m_128347_("skill", 0.0);
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
        GuardSystem.lower(player, true);
        // Stats are taken at start, so rank changes during the dodge leave it unchanged.
        state.stats = stats(player);
        state.framed = ProjectionSuite.frameTier(player) > 0;
        state.start = now;
        state.serial++;
        state.direction = vector(forward, strafe, yaw);
        state.yaw = yaw;
        state.animation = directionIndex(forward, strafe);
        state.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        state.airUsed = !player.m_20096_();
        // The recharge timer starts only when spending from full; later dodges keep the running
        // ready time, so charges refill one after another. A dodge from full at tick 1000 with
        // recharge 60 sets ready to 1060, and a second dodge at 1010 leaves it there.
        if (state.charges == DodgeRules.CHARGES) {
            state.rechargeTotal = state.stats.recharge();
            state.ready = now + state.rechargeTotal;
        }
        state.charges--;
        // Clears guard effect and flags so guarding and dodging never overlap.
        player.m_21195_(JujutsucraftModMobEffects.GUARD.get());
        player.getPersistentData().m_128379_("guard", false);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        player.getPersistentData().m_128473_("PRESS_S");
        Vec3 velocity = player.m_20184_();
        // Sets horizontal velocity to the first step and keeps the current vertical velocity.
        player.m_20256_(state.direction.m_82490_(DodgeRules.step(state.stats, 0)).m_82520_(0.0, velocity.f_82480_, 0.0));
        // Only backward or neutral input, with no strafe, tries to leave a decoy.
        if (forward <= 0 && strafe == 0) decoy(player);
        ProjectionSuite.dodged(player);
        persist(player, state);
        broadcast(player, state, sequence, true);
        return true;
    }

    /**
     * Needs the technique switch plus both unlock and enable flags. The count comes from the
     * cooldown effect's amplifier plus one, so three decoys fit inside one cooldown window and
     * each refreshes it to 100 ticks. The spawn is scheduled 6 ticks later.
     */
    private static void decoy(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!TechniqueSwitches.csmActive(player) || !data.m_128471_("jslop_csm_decoy_unlocked") || !data.m_128471_("jslop_csm_decoy_enabled")) return;
        MobEffect effect = JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP.get();
        MobEffectInstance old = player.m_21124_(effect);
        int count = old == null ? 0 : old.m_19564_() + 1;
        if (count >= 3) return;
        DecoyEscapeEventHandler.scheduleBackstepSpawn(player.m_20148_(), now(player) + 6);
        player.m_7292_(new MobEffectInstance(effect, 100, count, false, false));
    }

    /**
     * Writes only the four recharge-related fields; start, sequence and serial stay in memory.
     */
    private static void persist(ServerPlayer player, State state) {
        CompoundTag data = data(player);
        data.m_128405_("charges", state.charges);
        data.m_128356_("ready", state.ready);
        data.m_128405_("rechargeTotal", state.rechargeTotal);
        data.m_128379_("airUsed", state.airUsed);
    }

    /**
     * The loop catches up on several missed intervals. With ready 1060, recharge 60, now 1130 and
     * two charges missing, one returns at 1060 (ready 1120) and another at 1120 (ready 1180). Each
     * interval uses the player's current stats.
     */
    public static void recharge(ServerPlayer player, State state) {
        long now = now(player);
        boolean changed = false;
        while (state.charges < DodgeRules.CHARGES && now >= state.ready) {
            state.charges++;
            state.rechargeTotal = stats(player).recharge();
            state.ready += state.rechargeTotal;
            changed = true;
        }
        // Resetting ready to 0 when full lets the next dodge restart the timer through the
        // full-charges branch in request().
        if (state.charges == DodgeRules.CHARGES) state.ready = 0;
        if (changed) persist(player, state);
    }

    /**
     * Raises the stored earned total to at least the fame-based value, never lowering it, then
     * returns spendable points.
     */
    public static int experiencePoints(ServerPlayer player) {
        PlayerProgression.initialize(player);
        JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(player);
        if (vars != null) {
            CompoundTag data = PlayerProgression.data(player);
            data.m_128405_("earned", Math.max(data.m_128451_("earned"), ProgressionRules.earned(vars.PlayerFame)));
        }
        return PlayerProgression.points(player);
    }

    /**
     * One capacity point costs three times the progression-length gamerule.
     */
    public static int capacityPrice(ServerPlayer player) { return 3 * JslopGamerules.progressionLength(player); }

    /**
     * action 0 resyncs, 3 transfers budget, 1 buys a capacity point and 2 moves one rank by one
     * step. Every action except 0 must match the stored revision, so stale client edits are
     * answered with a resync.
     */
    public static void invest(ServerPlayer player, int action, int track, int rank, int revision) {
        CompoundTag data = data(player);
        if (!player.m_6084_() || player.m_5833_()) return;
        if (action == 0) { sync(player, state(player), -1, true); return; }
        if (revision != data.m_128451_("revision")) { sync(player, state(player), -1, true); return; }
        if (action == 3) { DefenseBudget.transfer(player, rank); return; }
        int capacity = capacity(player);
        int[] ranks = ranks(player);
        if (action == 1) {
            int price = capacityPrice(player);
            // Buying needs a purchase count under the limit and enough points; the price is added
            // to "spent" and capacity becomes purchased plus one.
            if (DefenseBudget.purchased(player, false) >= DefenseBudgetRules.PURCHASE_LIMIT || experiencePoints(player) < price) return;
            CompoundTag progression = PlayerProgression.data(player);
            progression.m_128405_("spent", progression.m_128451_("spent") + price);
            data.m_128405_("capacity", DefenseBudget.purchased(player, false) + 1);
            PlayerProgression.sync(player);
        } else if (action == 2) {
            // The new rank must differ from the current one by exactly one, such as 3 to 4 or 3 to
            // 2. If the result exceeds capacity, nothing is stored.
            if (track < 0 || track >= 4 || Math.abs(rank - ranks[track]) != 1) return;
            ranks[track] = rank;
            if (!DodgeRules.valid(ranks, capacity)) return;
            data.m_128385_("ranks", ranks);
        } else return;
        // Reached only after a successful purchase or rank change.
        DefenseBudget.changed(player);
    }

    private static PacketDodgeState packet(ServerPlayer player, State state, int sequence, boolean accepted) {
        CompoundTag n = new CompoundTag();
        n.m_128362_("player", player.m_20148_());
        n.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        n.m_128405_("seq", sequence); n.m_128405_("ack", state.sequence); n.m_128379_("accepted", accepted);
        n.m_128405_("serial", state.serial);
        // Age is clamped to 0..10000, so an idle State with start -1000 reports a large age
        // instead of overflowing.
        n.m_128405_("age", (int) Math.min(10000L, Math.max(0L, now(player) - state.start)));
        n.m_128405_("duration", state.stats.travel()); n.m_128347_("pace", state.stats.pace());
        n.m_128405_("direction", state.animation); n.m_128350_("yaw", state.yaw);
        n.m_128347_("x", state.direction.f_82479_); n.m_128347_("z", state.direction.f_82481_);
        n.m_128347_("distance", state.stats.distance()); n.m_128405_("immunity", state.stats.immunity());
        n.m_128405_("recharge", state.stats.recharge()); n.m_128405_("charges", state.charges);
        // Remaining is floored at 0, covering the full case where ready is 0.
        n.m_128405_("remaining", (int) Math.max(0L, state.ready - now(player)));
        n.m_128405_("rechargeTotal", state.rechargeTotal);
        n.m_128405_("capacity", capacity(player)); n.m_128385_("ranks", ranks(player));
        n.m_128405_("revision", data(player).m_128451_("revision"));
        DefenseBudget.snapshot(player, n, false);
        n.m_128405_("wallet", experiencePoints(player));
        n.m_128405_("price", capacityPrice(player)); n.m_128379_("experienceAvailable", PlayerProgression.vars(player) != null);
        n.m_128379_("airUsed", state.airUsed); n.m_128405_("frameTier", ProjectionSuite.frameTier(player));
        return new PacketDodgeState(n);
    }

    public static void sync(ServerPlayer player, State state, int sequence, boolean accepted) {
        // Sends only to this player; broadcast() also reaches everyone tracking them.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(player, state, sequence, accepted));
    }

    private static void broadcast(ServerPlayer player, State state, int sequence, boolean accepted) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet(player, state, sequence, accepted));
    }

    /**
     * Setting start to -1000 ends active and immune at once; the serial bump tells watchers to
     * stop the animation.
     */
    public static void stop(ServerPlayer player) {
        State state = STATES.get(player.m_20148_());
        if (state != null) { state.start = -1000; state.serial++; broadcast(player, state, -1, true); persist(player, state); }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, server side only.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        State state = state(player);
        int before = state.charges;
        recharge(player, state);
        // Landing restores the air dodge.
        if (player.m_20096_()) state.airUsed = false;
        else if (active(player)) state.airUsed = true;
        if (active(player)) {
            // A dodge that becomes disallowed mid-way is stopped; returning skips the periodic
            // sync because stop() already broadcast.
            if (!allowed(player)) { stop(player); return; }
            long age = now(player) - state.start;
            // Push is applied only during travel ticks; the rest of the action window stays active
            // without movement.
            if (age < state.stats.travel()) {
                Vec3 velocity = player.m_20184_();
                player.m_20256_(state.direction.m_82490_(DodgeRules.step(state.stats, (int) age)).m_82520_(0.0, velocity.f_82480_, 0.0));
            }
            // Needs the frame tier both at start and now.
            if (state.framed && age <= state.stats.travel() && ProjectionSuite.frameTier(player) > 0) ProjectionCombat.frame(player, player.m_20182_());
            player.m_21195_(JujutsucraftModMobEffects.GUARD.get());
            player.getPersistentData().m_128379_("guard", false);
        }
        // Syncs when charges changed or on every tenth tick.
        if (before != state.charges || player.f_19797_ % 10 == 0) sync(player, state, -1, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) { if (evade(event.getEntity(), event.getSource())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void melee(AttackEntityEvent event) { if (active(event.getEntity())) event.setCanceled(true); }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Discards any leftover State so it is rebuilt from saved data.
        if (event.getEntity() instanceof ServerPlayer player) { STATES.remove(player.m_20148_()); sync(player, state(player), -1, true); }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Saves before dropping the State, so charges and timer survive relogging.
        if (event.getEntity() instanceof ServerPlayer player) { persist(player, state(player)); STATES.remove(player.m_20148_()); }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Moves the sub-tag from the old player to the respawned one and resets the in-memory
        // dodge without touching charges.
        event.getEntity().getPersistentData().m_128365_(KEY, data(event.getOriginal()).m_6426_());
        State state = STATES.get(event.getEntity().m_20148_());
        if (state != null) { state.start = -1000; state.serial++; state.airUsed = false; state.lastRequest = -1; }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ends any dodge and records the new dimension so active() checks against it.
            stop(player); State state = state(player);
            state.dimension = player.m_9236_().m_46472_().m_135782_().toString(); state.airUsed = false; sync(player, state, -1, true);
        }
    }

    @SubscribeEvent public static void died(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void shutdown(ServerStoppedEvent event) { STATES.clear(); }
    /**
     * A player who starts seeing another receives that player's current dodge state straight away.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer subject) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(subject, state(subject), -1, true)); }
    private DodgeSystem() {}
}
