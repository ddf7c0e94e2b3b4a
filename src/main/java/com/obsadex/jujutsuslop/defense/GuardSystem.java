/*
 * Runs a server-side guard stance for players. Clients send numbered hold or release requests to
 * request(), which raises the guard with stats taken from the player's invested ranks. Attack and
 * damage events then pass through perfect(), sustain() and mitigate(), which cancel, extend or
 * reduce hits and add strain until the guard breaks. The per-tick handler lowers the guard, drains
 * strain, applies the movement modifier, and every fifth tick persists and syncs. Live State sits
 * in an in-memory map keyed by UUID, with strain, ready and lastHit mirrored into the player's
 * persistent NBT under KEY.
 */
package com.obsadex.jujutsuslop.defense;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketGuardState;
import com.obsadex.jujutsuslop.progression.MissionInstances;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.projection.AlternateProjection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GuardEffectExpiresProcedure;
import net.mcreator.jujutsucraft.procedures.GuardEffectStartedappliedProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Static-only subscriber: every handler and helper is static and shares the STATES map and the
 * DAMAGE thread-local.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class GuardSystem {

    /**
     * Name of the compound inside the player's persistent data that holds ranks, capacity
     * purchases, revision, strain, ready and lastHit.
     */
    public static final String KEY = "jslop_guard_v1";
    /**
     * A fixed UUID lets movement() find and replace its own speed modifier instead of stacking a
     * new one each tick.
     */
    private static final UUID MOVEMENT = UUID.fromString("d04b548b-12a8-4d02-9608-b9c4185f1971");
    /**
     * Not saved directly; state() rebuilds an entry from NBT on first use, and login and logout
     * drop entries so they are rebuilt.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * When a frame exists for the same target, originalSource() prefers its source, and its
     * resolved flag makes mitigate() apply the guard only once per frame. shutdown() clears this
     * only on the calling thread.
     */
    public static final ThreadLocal<DamageFrame> DAMAGE = new ThreadLocal<>();

    public static final class DamageFrame {
        public final LivingEntity target;
        public final DamageSource source;
        public final boolean guarding;
        public boolean resolved;

        public DamageFrame(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
            // Captured once, so lowering the guard later inside the same frame does not change
            // what deferCsm() reports.
            this.guarding = active(target);
        }
    }

    /**
     * held is the client's last reported input, raised means the guard is up, until ends the
     * current window, ready is the earliest next raise, and lease is when the last hold report
     * expires. feedback is 1 for a mitigated hit, 2 for a perfect block and 3 for a break; serial
     * rises on each visible change.
     */
    public static final class State {
        public boolean held;
        public boolean raised;
        public boolean perfectUsed;
        public long start;
        public long until;
        public long ready;
        /**
         * Starts far in the past, so the first mitigated hit passes the feedback throttle in
         * mitigate().
         */
        public long lastHit = -1000;
        public long lease;
        public long feedbackAt = -1000;
        public int sequence = -1;
        public int serial;
        public int feedback;
        public double strain;
        /**
         * Placeholder values: state() and every raise recompute capacity, and recoveryRate is
         * always capacity / 50, so a full bar drains in 50 recovery ticks. For example, capacity
         * 20 recovers 0.4 per tick.
         */
        public double capacity = 7.0;
        public double recoveryRate = 7.0 / 50.0;
        public GuardRules.Stats stats = GuardRules.stats(new int[] {0, 0, 0, 0, 0});
    }

    public static CompoundTag data(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // Creates the compound on first access, so callers can write into the returned tag without
        // checking.
        if (!persistent.m_128441_(KEY)) persistent.m_128365_(KEY, new CompoundTag());
        return persistent.m_128469_(KEY);
    }

    public static int capacity(Player player) {
        return DefenseBudget.capacity(player, true);
    }

    public static int[] ranks(Player player) {
        int[] value = data(player).m_128465_("ranks");
        // Stored ranks are checked against the current capacity each call. Missing or invalid
        // arrays read as all zero, and valid ones are cloned so callers can edit the result
        // freely.
        return GuardRules.valid(value, capacity(player)) ? value.clone() : new int[] {0, 0, 0, 0, 0};
    }

    public static long now(ServerPlayer player) {
        return DodgeSystem.now(player);
    }

    public static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            State state = new State();
            CompoundTag data = data(player);
            state.strain = Math.max(0.0, data.m_128459_("strain"));
            state.ready = data.m_128454_("ready");
            state.lastHit = data.m_128454_("lastHit");
            // Capacity is m_21233_ scaled by the rank threshold, with a floor of 1.0. For example,
            // 20 × 0.35 gives 7.0 strain before a break.
            state.capacity = Math.max(1.0, player.m_21233_() * GuardRules.stats(ranks(player)).threshold());
            state.recoveryRate = state.capacity / 50.0;
            return state;
        });
    }

    public static boolean active(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        State state = STATES.get(player.m_20148_());
        // All three checks are needed: a raised guard whose input was released, or whose window
        // ran out, no longer counts.
        return state != null && state.raised && state.held && now(player) < state.until;
    }

    public static boolean broken(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        State state = STATES.get(player.m_20148_());
        // A break sets feedback to 3 and pushes ready forward by BREAK_TICKS, so this stays true
        // for that span.
        return state != null && state.feedback == 3 && now(player) < state.ready;
    }

    public static boolean blocksAction(Entity entity) {
        return active(entity) || broken(entity);
    }

    public static boolean allowed(ServerPlayer player) {
        MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
        // Guarding is refused while dead, spectating, riding or dodging, during the listed
        // technique effects, and at slowness amplifier 7 or more. Reverse cursed technique refuses
        // it only while PRESS_M is set.
        return player.m_6084_()
            && !player.m_5833_()
            && !player.m_5803_()
            && !player.m_20159_()
            && !player.m_21255_()
            && !DodgeSystem.active(player)
            && !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
            && !player.m_21023_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get())
            && !(player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && player.getPersistentData().m_128471_("PRESS_M"))
            && (slow == null || slow.m_19564_() < 7)
            && !AlternateProjection.active(player);
    }

    public static boolean request(ServerPlayer player, int sequence, boolean held) {
        State state = state(player);
        // Sequences must strictly increase. If the last accepted one is 4, a repeat of 4 is
        // dropped and 5 is accepted, so reordered or duplicated packets cannot toggle the guard.
        if (sequence < 0 || sequence <= state.sequence) return false;
        state.sequence = sequence;
        // Each accepted request renews a 30-unit lease. If the client stops reporting, tick()
        // lowers the guard and clears held once it lapses.
        state.lease = now(player) + 30;
        // Only a false-to-true change counts as a press. Repeated hold reports just refresh the
        // lease and report whether the guard is up.
        boolean press = held && !state.held;
        state.held = held;
        if (!held) {
            lower(player, false);
            sync(player);
            return true;
        }
        if (!press) {
            sync(player);
            return active(player);
        }
        // held is already stored as true here, so after a refused raise the player must release
        // and press again; later hold reports are not presses.
        if (now(player) < state.ready
            || !allowed(player)
            || player.m_21023_(JujutsucraftModMobEffects.DAMAGE_EFFECT.get())
            || player.getPersistentData().m_128459_("skill") != 0) {
            sync(player);
            return false;
        }
        // Stats are re-read from the ranks on each raise, so rank changes take effect at the next
        // raise, not mid-guard.
        state.stats = GuardRules.stats(ranks(player));
        state.capacity = Math.max(1.0, player.m_21233_() * state.stats.threshold());
        state.recoveryRate = state.capacity / 50.0;
        state.start = now(player);
        state.until = state.start + state.stats.window();
        state.raised = true;
        state.perfectUsed = false;
        state.serial++;
        // Clear the native guard effect and flags before starting the native guard procedure.
        player.m_21195_(JujutsucraftModMobEffects.GUARD.get());
        player.getPersistentData().m_128379_("guard", false);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        GuardEffectStartedappliedProcedure.execute(player.m_9236_(), player);
        // Movement runs before broadcast so the slowdown is applied by the time watchers see the
        // raised state.
        movement(player, state);
        broadcast(player);
        return true;
    }

    public static void lower(ServerPlayer player, boolean forced) {
        State state = state(player);
        if (state.raised) {
            state.raised = false;
            finishNativeGuard(player);
            // Max keeps a longer break cooldown from being shortened to the 6-unit lowering delay.
            state.ready = Math.max(state.ready, now(player) + 6);
            // Bumping lastHit restarts the REST_DELAY before strain begins to recover.
            state.lastHit = Math.max(state.lastHit, now(player));
            state.serial++;
            broadcast(player);
        }
        // Runs even when already lowered, so a leftover modifier from a break is removed once
        // broken() ends.
        movement(player, state);
        persist(player, state);
    }

    // Runs the native guard expiry procedure.
    private static void finishNativeGuard(ServerPlayer player) {
        GuardEffectExpiresProcedure.execute(player);
    }

    /**
     * Only these three values outlive a restart. The rest of State is rebuilt from ranks or reset.
     */
    private static void persist(ServerPlayer player, State state) {
        CompoundTag data = data(player);
        data.m_128347_("strain", state.strain);
        data.m_128356_("ready", state.ready);
        data.m_128356_("lastHit", state.lastHit);
    }

    private static void movement(ServerPlayer player, State state) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
        if (attribute == null) return;
        // Uses MULTIPLY_TOTAL, so -0.45 leaves 55% speed while guarding and -0.80 leaves 20% while
        // broken.
        double amount = broken(player) ? -0.80 : active(player) ? -0.45 : 0.0;
        AttributeModifier current = attribute.m_22111_(MOVEMENT);
        // An unchanged modifier is left alone. Otherwise the old one must be removed first,
        // because a second modifier with the same UUID cannot be added.
        if (current != null && current.m_22218_() == amount) return;
        if (current != null) attribute.m_22120_(MOVEMENT);
        if (amount != 0.0) {
            attribute.m_22118_(new AttributeModifier(
                MOVEMENT,
                "JSlop guard stance",
                amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        if (active(player) || broken(player)) player.m_6858_(false);
    }

    public static DamageSource originalSource(LivingEntity target, DamageSource fallback) {
        DamageFrame frame = DAMAGE.get();
        return frame != null && frame.target == target ? frame.source : fallback;
    }

    public static boolean technique(DamageSource source) {
        Entity attack = DodgeSystem.ATTACK.get();
        // During an ongoing DodgeSystem attack, the attacker's "attack" flag decides: a set flag
        // means physical and a missing flag means technique. Otherwise the forge:curse tag or
        // "curse" in m_19385_ decides.
        if (attack != null) return !attack.getPersistentData().m_128471_("attack");
        return source.m_269533_(TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("forge:curse")
        )) || source.m_19385_().contains("curse");
    }

    public static boolean domain(DamageSource source) {
        return DodgeSystem.domain(source.m_7639_())
            || DodgeSystem.domain(source.m_7640_())
            || DodgeSystem.domain(DodgeSystem.ATTACK.get());
    }

    public static boolean combat(DamageSource source) {
        // A hit counts as combat if it has a causing entity, a direct entity, or occurs during an
        // ongoing attack. Only combat hits trigger perfect blocks or extend the window.
        return source.m_7639_() != null
            || source.m_7640_() != null
            || DodgeSystem.ATTACK.get() != null;
    }

    // Accepts hits from the horizontal half-plane the player faces; hits without
    // a known position count as frontal.
    public static boolean front(ServerPlayer player, DamageSource source) {
        // Falls back to the attacker's position when the source has none.
        Vec3 position = source.m_7270_();
        Entity attack = DodgeSystem.ATTACK.get();
        if (position == null && attack != null) position = attack.m_20182_();
        if (position == null) return true;
        Vec3 to = position.m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // An offset shorter than about 0.03 blocks has no usable direction, so it counts as
        // frontal.
        if (to.m_82556_() < 0.001) return true;
        // Compares horizontal look with horizontal offset. An attacker directly behind gives -1
        // and is rejected; one exactly to the side gives 0 and is accepted, thanks to the small
        // tolerance.
        return player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82526_(to) >= -0.000001;
    }

    private static boolean eligible(ServerPlayer player, DamageSource source) {
        // Self-inflicted hits, domain hits, hits carrying the f_268738_ tag, and hits from behind
        // all pass through unguarded.
        return active(player)
            && !source.m_269533_(DamageTypeTags.f_268738_)
            && !domain(source)
            && source.m_7639_() != player
            && front(player, source);
    }

    // Tiny sourceless combat damage during an attack is treated as a probe, not a hit.
    public static boolean probe(DamageSource source, float amount) {
        // The 0.10001f bound lets 0.1f pass despite float rounding.
        return DodgeSystem.ATTACK.get() != null
            && source.m_7639_() == null
            && source.m_7640_() == null
            && source.m_19385_().equals("damage_combat")
            && amount <= 0.10001f;
    }

    private static void feedback(ServerPlayer player, int kind) {
        State state = state(player);
        // feedbackAt feeds both the throttle in mitigate() and the feedbackAge the client
        // receives.
        state.feedback = kind;
        state.feedbackAt = now(player);
        state.serial++;
        broadcast(player);
    }

    /**
     * HIGH priority runs before sustain() at LOWEST, and a perfect block cancels the event, so
     * sustain() then skips it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void perfect(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
        DamageSource source = originalSource(player, event.getSource());
        if (!eligible(player, source) || !combat(source)) return;
        State state = state(player);
        // One perfect block per raise. If perfect() is 4 and start is 100, a hit at 103 qualifies
        // but a hit at 104 does not.
        if (state.perfectUsed || now(player) - state.start >= state.stats.perfect()) return;
        // Probes are cancelled without using up the perfect block.
        if (probe(event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Written as a negation so a NaN amount is also ignored.
        if (!(event.getAmount() > 0.0f)) return;
        state.perfectUsed = true;
        // A perfect block cancels the hit entirely and restarts the guard window from now.
        state.until = now(player) + state.stats.window();
        state.lastHit = now(player);
        event.setCanceled(true);
        feedback(player, 2);
        persist(player, state);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sustain(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || event.isCanceled()
            || event.getAmount() <= 0.0f
            || probe(event.getSource(), event.getAmount())) return;
        DamageSource source = originalSource(player, event.getSource());
        if (!eligible(player, source) || !combat(source)) return;
        State state = state(player);
        // Only extends the window. Strain is charged later in mitigate() during the damage event.
        state.until = now(player) + state.stats.window();
        state.lastHit = now(player);
    }

    public static float mitigate(ServerPlayer player, DamageSource source, float amount) {
        // Non-positive, NaN and infinite amounts pass through unchanged.
        if (amount <= 0.0f || !Float.isFinite(amount) || !eligible(player, source)
            || probe(source, amount)) return amount;
        DamageFrame frame = DAMAGE.get();
        if (frame != null && frame.target == player) {
            // A second pass inside the same damage frame returns the amount as is, so one hit is
            // never mitigated twice.
            if (frame.resolved) return amount;
            frame.resolved = true;
        }
        State state = state(player);
        GuardRules.Hit result = GuardRules.resolve(
            amount,
            state.strain,
            state.capacity,
            technique(source) ? state.stats.technique() : state.stats.physical()
        );
        state.strain = result.strain();
        state.lastHit = now(player);
        // Non-combat damage still adds strain but does not keep the guard open.
        if (combat(source)) state.until = now(player) + state.stats.window();
        if (result.broken()) {
            state.raised = false;
            finishNativeGuard(player);
            // Assigned, not maxed, so a break always starts a full BREAK_TICKS cooldown from now.
            state.ready = now(player) + GuardRules.BREAK_TICKS;
            feedback(player, 3);
            movement(player, state);
        } else if (now(player) - state.feedbackAt >= 2) {
            feedback(player, 1);
        }
        persist(player, state);
        return (float) result.damage();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        event.setAmount(mitigate(player, originalSource(player, event.getSource()), event.getAmount()));
        // Any damage that gets through, guarded or not, records lastHit and so delays strain
        // recovery.
        if (event.getAmount() > 0.0f) state(player).lastHit = now(player);
    }

    // Health lowered directly during an attack, outside a damage frame, is routed
    // through the same guard handling as regular damage.
    public static float directHealth(LivingEntity entity, float requested) {
        Entity attack = DodgeSystem.ATTACK.get();
        if (!(entity instanceof ServerPlayer player) || attack == null || attack == entity
            || DAMAGE.get() != null || requested >= entity.m_21223_()) return requested;
        // Warded players keep their current health.
        if (MissionInstances.warded(player)) return entity.m_21223_();
        // A new source with the attacker as entity gives eligible() and front() a position and a
        // causing entity to test.
        DamageSource source = new DamageSource(
            player.m_269291_().m_269264_().m_269150_(),
            attack
        );
        if (eligible(player, source)) {
            State state = state(player);
            // Applies perfect()'s first-hit window here as well, keeping full health and using up
            // the perfect block.
            if (!state.perfectUsed && now(player) - state.start < state.stats.perfect()) {
                state.perfectUsed = true;
                state.until = now(player) + state.stats.window();
                state.lastHit = now(player);
                feedback(player, 2);
                persist(player, state);
                return entity.m_21223_();
            }
        }
        return entity.m_21223_() - mitigate(player, source, entity.m_21223_() - requested);
    }

    public static boolean deferCsm(LivingEntity target) {
        DamageFrame frame = DAMAGE.get();
        // True only if the frame for this target started while the guard was up.
        return frame != null && frame.target == target && frame.guarding;
    }

    public static boolean resolved(LivingEntity target) {
        DamageFrame frame = DAMAGE.get();
        return frame != null && frame.target == target && frame.resolved;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void melee(AttackEntityEvent event) {
        if (blocksAction(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the START phase, and only on the server.
        if (event.phase != TickEvent.Phase.START
            || !(event.player instanceof ServerPlayer player)) return;
        State state = state(player);
        long now = now(player);
        // The guard drops on release, when the window ends, when the lease lapses, or when the
        // stance is no longer allowed.
        if (state.raised
            && (!state.held || now >= state.until || now > state.lease || !allowed(player))) lower(player, false);
        if (now > state.lease) state.held = false;
        // Strain drains only while lowered, REST_DELAY after the last hit, and outside any
        // cooldown; the floor is 0.
        if (!state.raised
            && state.strain > 0
            && now - state.lastHit >= GuardRules.REST_DELAY
            && now >= state.ready) state.strain = Math.max(0.0, state.strain - state.recoveryRate);
        movement(player, state);
        // Every fifth value of f_19797_, so NBT writes and packets are batched.
        if (player.f_19797_ % 5 == 0) {
            persist(player, state);
            sync(player);
        }
    }

    /**
     * Operation 0 just resyncs, 1 buys one capacity point for experience, 2 moves one rank track,
     * and 3 transfers budget. Any request whose revision differs from the stored one is treated as
     * stale and only resyncs.
     */
    public static void invest(
        ServerPlayer player,
        int operation,
        int track,
        int rank,
        int revision
    ) {
        if (!player.m_6084_() || player.m_5833_()) return;
        CompoundTag data = data(player);
        if (operation == 0 || revision != data.m_128451_("revision")) {
            sync(player);
            return;
        }
        if (operation == 3) {
            DefenseBudget.transfer(player, rank);
            return;
        }
        int[] ranks = ranks(player);
        int capacity = capacity(player);
        if (operation == 1) {
            int price = DodgeSystem.capacityPrice(player);
            // The purchase is refused at PURCHASE_LIMIT or when experiencePoints is below the
            // price, and the current state is resent.
            if (DefenseBudget.purchased(player, true) >= DefenseBudgetRules.PURCHASE_LIMIT
                || DodgeSystem.experiencePoints(player) < price) {
                sync(player);
                return;
            }
            CompoundTag progression = PlayerProgression.data(player);
            // The cost is charged by adding to progression's "spent", not by removing experience
            // here.
            progression.m_128405_("spent", progression.m_128451_("spent") + price);
            data.m_128405_("capacity", DefenseBudget.purchased(player, true) + 1);
            PlayerProgression.sync(player);
        } else if (operation == 2) {
            // Ranks move one step at a time: with ranks[2] at 1, only 0 or 2 is accepted. Invalid
            // steps return without a resync.
            if (track < 0 || track >= 5 || Math.abs(rank - ranks[track]) != 1) return;
            ranks[track] = rank;
            // The edited copy is stored only if the whole array still fits the capacity.
            if (!GuardRules.valid(ranks, capacity)) return;
            data.m_128385_("ranks", ranks);
        } else return;
        DefenseBudget.changed(player);
    }

    private static PacketGuardState packet(ServerPlayer player) {
        State state = state(player);
        long now = now(player);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("player", player.m_20148_());
        tag.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128379_("raised", active(player));
        // Time values are clamped at 0 so the client never sees a negative countdown.
        tag.m_128405_("remaining", (int) Math.max(0, state.until - now));
        tag.m_128405_("age", (int) Math.max(0, now - state.start));
        tag.m_128405_("perfect", state.perfectUsed
            ? 0
            : Math.max(0, state.stats.perfect() - (int) (now - state.start)));
        tag.m_128405_("recovery", (int) Math.max(0, state.ready - now));
        tag.m_128347_("strain", state.strain);
        tag.m_128347_("threshold", state.capacity);
        tag.m_128405_("serial", state.serial);
        tag.m_128405_("feedback", state.feedback);
        // Capped at 10000 so the default feedbackAt of -1000 and long idle times still fit an int.
        tag.m_128405_("feedbackAge", (int) Math.min(10000, now - state.feedbackAt));
        // Echoes the last accepted sequence so the client can tell which request was applied.
        tag.m_128405_("ack", state.sequence);
        tag.m_128405_("capacity", capacity(player));
        tag.m_128385_("ranks", ranks(player));
        tag.m_128405_("revision", data(player).m_128451_("revision"));
        DefenseBudget.snapshot(player, tag, true);
        tag.m_128405_("wallet", DodgeSystem.experiencePoints(player));
        tag.m_128405_("price", DodgeSystem.capacityPrice(player));
        tag.m_128379_("experienceAvailable", PlayerProgression.vars(player) != null);
        return new PacketGuardState(tag);
    }

    /**
     * Goes only to the player. broadcast() also reaches everyone tracking them, for visible
     * changes.
     */
    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(player));
    }

    private static void broadcast(ServerPlayer player) {
        ModNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
            packet(player)
        );
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops any cached entry so state is rebuilt from saved NBT.
            STATES.remove(player.m_20148_());
            // If the player has guard data, no active skill and no native guard effect, the native
            // expiry procedure runs to clear native guard flags.
            if (player.getPersistentData().m_128441_(KEY)
                && player.getPersistentData().m_128459_("skill") == 0
                && !player.m_21023_(JujutsucraftModMobEffects.GUARD.get())) {
                finishNativeGuard(player);
            }
            sync(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Lowers before removal so strain, ready and lastHit are written to NBT.
            lower(player, true);
            STATES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Writes the original's guard compound, via m_6426_, onto the new entity under KEY.
        event.getEntity().getPersistentData().m_128365_(KEY, data(event.getOriginal()).m_6426_());
        State stale = STATES.remove(event.getEntity().m_20148_());
        if (stale != null && event.getEntity() instanceof ServerPlayer player)
            state(player).sequence = stale.sequence;
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            lower(player, true);
            // Clears held so the guard needs a new press after changing dimension.
            state(player).held = false;
            sync(player);
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) lower(player, true);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Sends the target's current guard state only to the new watcher, so they see a guard
        // raised earlier.
        if (event.getEntity() instanceof ServerPlayer watcher
            && event.getTarget() instanceof ServerPlayer target) {
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> watcher),
                packet(target)
            );
        }
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        STATES.clear();
        // Only the calling thread's frame is cleared.
        DAMAGE.remove();
    }

    /**
     * Private constructor: the class is only a holder of static members.
     */
    private GuardSystem() {}
}
