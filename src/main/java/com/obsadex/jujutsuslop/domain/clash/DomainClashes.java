/*
 * Runs a contest between overlapping domain expansions on the server and stores its state per
 * level and per caster. Callers feed it through observe (register or refresh a caster each tick),
 * healthChanged (record health lost) and the cost hooks quote and refund. The end-of-tick level
 * event calls advance, which turns pressure, damage, overwhelming power gaps and exterior siege
 * into stability and shell loss, then collapses losers, rewards winners and sends client packets.
 * Cast state is written to the caster's persistent data so it survives leaving and unloading, and
 * is dropped when a domain ends.
 */
package com.obsadex.jujutsuslop.domain.clash;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.domain.DomainManager;
import com.obsadex.jujutsuslop.mixin.DomainClashDurationAccessor;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketDomainClash;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.shrine.ShrineCast;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class DomainClashes {
    /**
     * Live casts, keyed by level object identity and then by caster UUID; each inner LinkedHashMap
     * keeps insertion order, so pair loops in advance visit casts in a stable order from tick to
     * tick.
     */
    private static final Map<ServerLevel, Map<UUID, Cast>> CASTS = new IdentityHashMap<>();
    /**
     * Persistent-data key for a non-player's leftover domain energy, written by save and read back
     * by the Cast constructor.
     */
    private static final String ENERGY = "jslop_domain_energy";
    /**
     * Persistent-data key for the game time at which a non-player's energy was last saved; the
     * constructor uses it to measure rest time.
     */
    private static final String REST = "jslop_domain_rest";
    /**
     * Persistent-data key of the compound holding a running clash; an empty compound means the
     * next Cast starts fresh.
     */
    private static final String SAVED = "jslop_domain_contest";
    /**
     * Persistent-data key for the amount a caster paid; refund reads it and then removes it.
     */
    public static final String PAID = "jslop_domain_paid";
    public static final String DEBUG = "jslop_clash_debug";

    /**
     * The clash rule applies only to entities in a server level whose DOMAIN_CLASHES gamerule is
     * on; null entities and client levels give false.
     */
    public static boolean enabled(Entity entity) {
        return entity != null && entity.m_9236_() instanceof ServerLevel level
                && level.m_46469_().m_46207_(JslopGamerules.DOMAIN_CLASHES);
    }

    /**
     * A caster counts as active while it carries the domain expansion effect.
     */
    public static boolean active(Entity entity) {
        return entity instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    /**
     * Converts an effect's amplifier to a one-based level, so amplifier 0 gives 1 and a missing
     * effect gives 0.
     */
    public static int level(LivingEntity entity, MobEffect effect) {
        MobEffectInstance instance = entity.m_21124_(effect);
        return instance == null ? 0 : instance.m_19564_() + 1;
    }

    /**
     * Players use their maximum cursed energy, at least 1. Non-players get 2500 plus 450 per
     * strength level, with a floor of one level: no strength gives 2950, and amplifier 2 (level 3)
     * gives 3850.
     */
    public static double capacity(LivingEntity entity) {
        if (entity instanceof Player) return Math.max(1D, vars(entity).PlayerCursePowerMAX);
        // non-players draw from a pool scaled by their strength level
        return 2500 + 450 * Math.max(1, level(entity, MobEffects.f_19600_));
    }

    /**
     * Falls back to a fresh variables object when the capability is absent, so reads give that
     * object's values and writes to it are not kept.
     */
    private static JujutsucraftModVariables.PlayerVariables vars(LivingEntity entity) {
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
    }

    /**
     * Refinement counts only for players, and only when both the clash rule and the
     * DOMAIN_REFINEMENT gamerule are on; otherwise it is 0.
     */
    public static int refinement(LivingEntity entity) {
        return entity instanceof Player player
                && (enabled(entity) && entity.m_9236_().m_46469_().m_46207_(JslopGamerules.DOMAIN_REFINEMENT))
                ? RefinementPoints.getRefinement(player) : 0;
    }

    /**
     * Combines strength level, refinement, six-eyes level, vessel level and capacity into the
     * intrinsic power that advance uses as the base of each cast's pressure.
     */
    public static double power(LivingEntity entity) {
        return ClashRules.power(level(entity, MobEffects.f_19600_), refinement(entity),
                level(entity, JujutsucraftModMobEffects.SIX_EYES.get()),
                level(entity, JujutsucraftModMobEffects.SUKUNA_EFFECT.get()), capacity(entity));
    }

    /**
     * Players are hardened once the anti-open-barrier advancement is done, which learnHardening
     * can grant. Non-players are hardened once they have learned it or have the six-eyes or vessel
     * effect.
     */
    public static boolean hardened(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(
                    "jujutsucraft", "anti_open_barrier_type_domain"));
            return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
        }
        return entity.getPersistentData().m_128459_("cnt_learn_domain") > 0D
                || level(entity, JujutsucraftModMobEffects.SIX_EYES.get()) > 0
                || level(entity, JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) > 0;
    }

    /**
     * Cost multiplier used by spend for non-players: the progression factor, halved with the
     * vessel effect, then times 0.1 divided by the six-eyes level. Example: factor 1 with six-eyes
     * level 2 gives 0.05.
     */
    public static double discount(LivingEntity entity) {
        double factor = PlayerProgression.costFactor(entity);
        if (entity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) factor *= 0.5D;
        int eyes = level(entity, JujutsucraftModMobEffects.SIX_EYES.get());
        if (eyes > 0) factor *= 0.1D / eyes;
        return factor;
    }

    /**
     * Cast-cost multiplier: 0.5 with the vessel effect, then times 0.1 to the power of the
     * six-eyes level. Example: vessel with six-eyes level 1 gives 0.5 × 0.1 = 0.05.
     */
    public static double castDiscount(LivingEntity owner) {
        double factor = owner.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) ? 0.5D : 1D;
        return factor * Math.pow(0.1D, level(owner, JujutsucraftModMobEffects.SIX_EYES.get()));
    }

    /**
     * Returns the native quote unchanged when the rule is off or the entity is not living.
     * Otherwise the price is base × 1.3 × castDiscount; base 1000 with six-eyes level 1 costs 130.
     */
    public static double quote(Entity entity, double base, double nativeQuote) {
        if (!enabled(entity) || !(entity instanceof LivingEntity owner)) return nativeQuote;
        ItemStack hand = owner.m_21205_();
        // an unused loudspeaker makes the cast free
        if (hand.m_150930_(JujutsucraftModItems.LOUDSPEAKER.get()) && !hand.m_41784_().m_128471_("Used")) return 0D;
        return base * 1.3D * castDiscount(owner);
    }

    /**
     * Refunds at most what was recorded as paid and at most the discounted quote scaled by the
     * progression factor. Removing the paid key first means a second refund for the same payment
     * reads 0 and returns 0.
     */
    public static double refund(Entity entity, double base) {
        if (!enabled(entity) || !(entity instanceof LivingEntity living)) return base;
        double paid = Math.max(0D, entity.getPersistentData().m_128459_(PAID));
        entity.getPersistentData().m_128473_(PAID);
        return Math.min(paid, base * 1.3D * castDiscount(living) * PlayerProgression.costFactor(entity));
    }

    /**
     * Live clash record for one caster. It is built from saved data when a contest block exists
     * and is refreshed by geometry on each use. The log fields are per-second counters that
     * advance resets every 20 ticks.
     */
    public static final class Cast {
        public final LivingEntity owner;
        /**
         * Game time the domain began, kept across saves so the ten-tick grace in overwhelm counts
         * from the real start.
         */
        public final long started;
        public final UUID identity;
        public int technique;
        public int reclaimStep;
        /**
         * Stability and shell both run from 0 to 100; the cast collapses when either reaches 0.
         */
        public double stability = 100D;
        public double shell = 100D;
        /**
         * Momentum is clamped to 0..1 on restore and fed back into ClashRules.momentum each tick.
         */
        public double momentum;
        public Vec3 center;
        public double radius;
        /**
         * Health lost since the last advance, turned into stability loss and then zeroed.
         */
        public double damage;
        /**
         * Shock already charged for the current one-second window, so only growth in that shock is
         * charged again.
         */
        public double shockApplied;
        public double maximumHealth;
        /**
         * Energy pool used only by non-players; players draw on their cursed-energy variables.
         */
        public double energy;
        public double intrinsic;
        public double pressure;
        public double logHealth;
        public double logDamage;
        public double logPressure;
        public double logSiege;
        public double logDamageEvents;
        public double logIgnored;
        public double logHealed;
        public int logProtected;
        public boolean open;
        public boolean contested;
        public boolean sieged;
        public boolean rewarded;
        /**
         * Long.MIN_VALUE marks a cast that has never been hit, which blocks passive recovery in
         * advance.
         */
        public long lastHit = Long.MIN_VALUE;
        public long lastWindow;
        /**
         * Ring buffer of health lost per tick, indexed by game time modulo 20, so its sum covers
         * the last second.
         */
        public final double[] hits = new double[20];
        public final Set<UUID> rivals = new HashSet<>();
        /**
         * Game time at which this cast first held a threefold intrinsic lead over each rival,
         * keyed by the rival's UUID.
         */
        public final Map<UUID, Long> overwhelmingSince = new HashMap<>();

        /**
         * Takes its start time, identity, technique and reclaim step from the saved contest block
         * when present, otherwise uses now and a fresh random UUID.
         */
        Cast(LivingEntity owner, long now) {
            this.owner = owner;
            maximumHealth = owner.m_21233_();
            lastWindow = now;
            CompoundTag data = owner.getPersistentData().m_128469_(SAVED);
            started = data.m_128441_("started") ? data.m_128454_("started") : now;
            identity = data.m_128403_("identity") ? data.m_128342_("identity") : UUID.randomUUID();
            technique = data.m_128451_("technique");
            reclaimStep = Math.max(0, data.m_128451_("reclaimStep"));
            // a saved contest block restores the running clash state
            if (!data.m_128456_()) {
                momentum = ClashRules.clamp(data.m_128459_("momentum"), 0D, 1D);
                damage = data.m_128459_("pendingHealth");
                shockApplied = data.m_128459_("shockApplied");
                lastHit = data.m_128441_("lastHit") ? data.m_128454_("lastHit") : Long.MIN_VALUE;
                lastWindow = data.m_128441_("lastWindow") ? data.m_128454_("lastWindow") : now;
                ListTag lost = data.m_128437_("hitHealth", 6);
                // Copies at most 20 saved per-tick losses, matching the length of the hits buffer.
                for (int i = 0; i < Math.min(20, lost.size()); i++) hits[i] = lost.m_128772_(i);
            }
            if (!data.m_128456_()) {
                stability = ClashRules.clamp(data.m_128459_("stability"), 0D, 100D);
                shell = ClashRules.clamp(data.m_128459_("shell"), 0D, 100D);
            }
            double capacity = capacity(owner);
            CompoundTag own = owner.getPersistentData();
            // a fresh cast regains stored energy for the time rested since the last save
            energy = own.m_128441_(ENERGY)
                    ? Math.min(capacity, own.m_128459_(ENERGY) + (data.m_128456_() ? Math.max(0L, now - own.m_128454_(REST)) * capacity / 2400D : 0D))
                    : capacity;
            geometry();
            // a fresh non-player cast pays its opening cost from that pool
            if (data.m_128456_() && !(owner instanceof Player)) {
                // Specialist techniques pay 1300 and others 1625, both scaled by castDiscount and
                // floored at 0; a vessel-effect caster pays 650 or 812.5.
                energy = Math.max(0D, energy - (specialist() ? 1300D : 1625D) * castDiscount(owner));
            }
            ClashLog.log(now, "CREATE  %s technique=%d open=%b center=%s radius=%.1f maxHealth=%.1f energy=%.0f/%.0f restored=%b stability=%.2f shell=%.2f momentum=%.3f",
                    ClashLog.name(owner), technique, open, center, radius, maximumHealth, available(), capacity(owner),
                    !data.m_128456_(), stability, shell, momentum);
        }

        /**
         * Techniques 27 and 29 are the specialist ones; they pay less to open, and
         * ClashRules.specialistBonus uses the same technique number to raise pressure and cut
         * siege loss.
         */
        public boolean specialist() { return technique == 27 || technique == 29; }
        /**
         * Clamped at 0 so a start time ahead of the level clock never gives a negative age.
         */
        public long elapsedTicks() { return Math.max(0L, owner.m_9236_().m_46467_() - started); }

        /**
         * Recomputes technique, open flag, center and radius from the owner's current data. It
         * runs before every containment or overlap test because the domain can move or change
         * kind.
         */
        void geometry() {
            CompoundTag data = owner.getPersistentData();
            if (technique == 0)
                technique = (int) (data.m_128459_("skill_domain") != 0D ? data.m_128459_("skill_domain") : data.m_128459_("select"));
            MobEffectInstance effect = owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // A domain effect amplifier above 0 marks an open domain.
            open = effect != null && effect.m_19564_() > 0;
            ShrineCast shrine = ShrineEngine.existingCast(owner);
            // a live shrine cast supplies its own geometry
            if (shrine != null && ShrineEngine.identity(owner)) {
                center = shrine.center;
                radius = shrine.radius;
                return;
            }
            center = new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma"));
            if (open && ShrineEngine.identity(owner)) {
                // an open shrine uses its anchored position when one was stored
                CompoundTag shrineCast = data.m_128469_("jslop_shrine_cast");
                if (shrineCast.m_128471_("anchored"))
                    center = new Vec3(shrineCast.m_128459_("x"), shrineCast.m_128459_("y"), shrineCast.m_128459_("z"));
                radius = 200D;
                return;
            }
            // Radius is the world's domain radius, times 9 for open domains and times 3 more with
            // the open_domain flag, clamped to 1..2048. Example: base 22 open gives 198, and with
            // the flag 594.
            radius = JujutsucraftModVariables.MapVariables.get(owner.m_9236_()).DomainExpansionRadius * (open ? 9D : 1D);
            if (data.m_128471_("open_domain")) radius *= 3D;
            radius = ClashRules.clamp(radius, 1D, 2048D);
        }

        /**
         * Strict squared-distance test, so a point exactly on the boundary is outside.
         */
        public boolean contains(Vec3 point) { return center.m_82557_(point) < radius * radius; }

        /**
         * Creative players always report full capacity, other players their current cursed energy
         * floored at 0, and non-players the internal pool.
         */
        public double available() {
            return owner instanceof Player player ? player.m_7500_() ? capacity(owner)
                    : Math.max(0D, vars(owner).PlayerCursePower) : energy;
        }

        /**
         * Players get the amount subtracted from their pending cursed-energy change, and creative
         * players pay nothing. Non-players pay amount × discount from the pool, floored at 0.
         */
        void spend(double amount) {
            if (owner instanceof Player player) {
                if (!player.m_7500_()) vars(owner).PlayerCursePowerChange -= amount;
            } else energy = Math.max(0D, energy - amount * discount(owner));
        }

        /**
         * Zeroes the buffer slots for each tick since the last call, at most 20, so old hits drop
         * out of recent. Example: lastWindow 100 and now 103 clear slots 1, 2 and 3.
         */
        void window(long now) {
            long steps = Math.min(20L, Math.max(0L, now - lastWindow));
            for (int n = 1; n <= steps; n++) hits[(int) ((lastWindow + n) % 20L)] = 0D;
            lastWindow = now;
        }

        double recent() {
            double n = 0D;
            for (double h : hits) n += h;
            return n;
        }
    }

    /**
     * Returns null for null entities, client-side entities and levels with no casts.
     */
    public static Cast get(Entity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) return null;
        Map<UUID, Cast> casts = CASTS.get(level);
        return casts == null ? null : casts.get(owner.m_20148_());
    }

    /**
     * Registers or refreshes the cast of an active, living caster while the rule is on; it must be
     * called while the domain runs, since advance only sees registered casts.
     */
    public static void observe(Entity entity) {
        if (!enabled(entity) || !(entity instanceof LivingEntity owner) || !active(owner) || !owner.m_6084_()) return;
        ServerLevel level = (ServerLevel) owner.m_9236_();
        Map<UUID, Cast> casts = CASTS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        Cast cast = casts.computeIfAbsent(owner.m_20148_(), id -> new Cast(owner, level.m_46467_()));
        // A stored record for the same UUID but another entity object is stale, so it is replaced
        // and registration runs again for the current entity.
        if (cast.owner != owner) {
            casts.remove(owner.m_20148_());
            observe(owner);
            return;
        }
        cast.geometry();
        MobEffectInstance effect = owner.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // keep the domain effect from running out while the clash decides it
        if (effect.m_19557_() <= 40) {
            ((DomainClashDurationAccessor) effect).jslop$domainDuration(1240);
            level.m_7726_().m_8394_(owner, new ClientboundUpdateMobEffectPacket(owner.m_19879_(), effect));
        }
        // While contested, cnt_domain_cancel is reset to 0; Failed and Cover are cleared on every
        // call.
        if (cast.contested) owner.getPersistentData().m_128347_("cnt_domain_cancel", 0D);
        owner.getPersistentData().m_128379_("Failed", false);
        owner.getPersistentData().m_128379_("Cover", false);
    }

    /**
     * Records health lost by a registered caster for the next advance and logs, when logging is
     * on, why other changes were ignored.
     */
    public static void healthChanged(LivingEntity owner, float before, float after) {
        Cast cast = get(owner);
        if (cast == null || !enabled(owner)) {
            if (ClashLog.on() && before != after && !owner.m_9236_().f_46443_
                    && active(owner))
                ClashLog.log(owner.m_9236_().m_46467_(),
                        "HEALTH  %s %.2f -> %.2f IGNORED: %s",
                        ClashLog.name(owner), before, after, cast == null ? "no clash record for this caster" : "clash rule disabled");
            return;
        }
        // The baseline maximum is replaced on any change above 0.01, and the health drop in that
        // same update is only logged as ignored.
        double maximum = owner.m_21233_();
        // a change of maximum health is not counted as damage
        if (Math.abs(maximum - cast.maximumHealth) > 0.01D) {
            if (before > after) cast.logIgnored += before - after;
            ClashLog.log(owner.m_9236_().m_46467_(), "HEALTH  %s %.2f -> %.2f IGNORED: max health changed %.2f -> %.2f",
                    ClashLog.name(owner), before, after, cast.maximumHealth, maximum);
            cast.maximumHealth = maximum;
            return;
        }
        // Heals and a non-positive maximum are not counted, so healing never restores stability.
        if (before <= after || maximum <= 0D) {
            if (after > before) {
                cast.logHealed += after - before;
                ClashLog.log(owner.m_9236_().m_46467_(), "HEALTH  %s %.2f -> %.2f heal (never refunds stability)",
                    ClashLog.name(owner), before, after);
            }
            return;
        }
        long now = owner.m_9236_().m_46467_();
        // The window is advanced first so the new loss goes into a freshly cleared slot.
        cast.window(now);
        ClashLog.log(now, "HEALTH  %s %.2f -> %.2f COUNTED lost=%.2f (max %.2f)",
                ClashLog.name(owner), before, after, before - after, maximum);
        // Loss per event is capped at the caster's maximum health, so one overkill hit counts at
        // most one full bar.
        double lost = ClashRules.clamp(before - after, 0D, maximum);
        cast.damage += lost;
        cast.hits[(int) (now % 20L)] += lost;
        cast.lastHit = now;
    }

    /**
     * Two casts are enemies unless they are allied, share a non-zero friend_num faction, one's
     * OWNER_UUID names the other, or both have the same non-empty OWNER_UUID.
     */
    private static boolean opponents(Cast a, Cast b) {
        if (a.owner.m_7307_(b.owner)) return false;
        CompoundTag dataA = a.owner.getPersistentData(), dataB = b.owner.getPersistentData();
        double factionA = dataA.m_128459_("friend_num");
        if (factionA != 0D && factionA == dataB.m_128459_("friend_num")) return false;
        String ownerA = dataA.m_128461_("OWNER_UUID"), ownerB = dataB.m_128461_("OWNER_UUID");
        return !ownerA.equals(b.owner.m_20149_()) && !ownerB.equals(a.owner.m_20149_())
                && (ownerA.isEmpty() || !ownerA.equals(ownerB));
    }

    /**
     * Spheres overlap when the squared distance between centers is under the squared sum of radii:
     * radii 10 and 10 overlap up to a center distance just under 20.
     */
    private static boolean overlaps(Cast a, Cast b) {
        return a.center.m_82557_(b.center) < Math.pow(a.radius + b.radius, 2);
    }

    /**
     * A target is protected when it stands inside the owner's domain and also inside an active,
     * living opposing domain; each such case adds to the owner's blocked-hit counter.
     */
    public static boolean protectedByClash(Entity owner, Entity target) {
        if (!enabled(owner) || target == null) return false;
        Cast o = get(owner);
        if (o == null) return false;
        o.geometry();
        if (!o.contains(target.m_20191_().m_82399_())) return false;
        // Non-null here because a registered cast exists for this level.
        Map<UUID, Cast> casts = CASTS.get((ServerLevel) owner.m_9236_());
        for (Cast opponent : casts.values())
            if (opponent != o && active(opponent.owner) && opponent.owner.m_6084_() && opponents(o, opponent)) {
                opponent.geometry();
                if (opponent.contains(target.m_20191_().m_82399_())) {
                    o.logProtected++;
                    return true;
                }
            }
        return false;
    }

    /**
     * True when an active, living opponent's domain overlaps this caster's domain.
     */
    public static boolean contested(Entity owner) {
        if (!enabled(owner)) return false;
        Cast a = get(owner);
        if (a == null) return false;
        a.geometry();
        Map<UUID, Cast> casts = CASTS.get((ServerLevel) owner.m_9236_());
        for (Cast b : casts.values()) {
            if (b == a || !active(b.owner) || !b.owner.m_6084_()) continue;
            if (!opponents(a, b)) continue;
            b.geometry();
            if (overlaps(a, b)) return true;
        }
        return false;
    }

    /**
     * Compares the stored domain center against every other active closed cast; centers within 0.1
     * blocks (squared distance under 0.01) count as the same barrier.
     */
    public static boolean sharesSurvivingBarrier(Entity owner) {
        if (!enabled(owner)) return false;
        Map<UUID, Cast> casts = CASTS.get((ServerLevel) owner.m_9236_());
        if (casts == null) return false;
        CompoundTag data = owner.getPersistentData();
        Vec3 center = new Vec3(data.m_128459_("x_pos_doma"), data.m_128459_("y_pos_doma"), data.m_128459_("z_pos_doma"));
        for (Cast other : casts.values()) {
            if (other.owner == owner || !other.owner.m_6084_() || !active(other.owner)) continue;
            other.geometry();
            if (!other.open && other.center.m_82557_(center) < 0.01D) return true;
        }
        return false;
    }

    /**
     * Only the END phase of server level ticks drives the contest, once per level per tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        advance(level, level.m_46467_());
    }

    /** Runs the contest model for one game tick of {@code level}. */
    static void advance(ServerLevel level, long now) {
        // Step one drops casts whose owner was removed, changed level or lost the effect, and
        // removes all casts once the rule is turned off.
        Map<UUID, Cast> casts = CASTS.get(level);
        if (casts == null) return;
        for (Cast cast : new ArrayList<>(casts.values())) {
            if (cast.owner.m_213877_() || cast.owner.m_9236_() != level || !active(cast.owner)) {
                // The record counts as completed only when the effect is gone or the owner is
                // dead; a removed or moved owner still holding the effect leaves its saved clash
                // in place.
                forget(cast, !active(cast.owner) || !cast.owner.m_6084_());
            } else if (!enabled(cast.owner)) {
                casts.remove(cast.owner.m_20148_());
                forget(cast, true);
            }
        }
        ArrayList<Cast> alive = new ArrayList<>(casts.values()); Map<Cast, Double> loss = new IdentityHashMap<>();
        Map<Cast, Double> siege = new IdentityHashMap<>(); Map<Cast, Double> rivalPressure = new IdentityHashMap<>();
        Set<Cast> perfect = Collections.newSetFromMap(new IdentityHashMap<>());
        // Pressure is intrinsic power raised by the technique bonus and scaled by the share of
        // energy left, so a drained caster presses less.
        for (Cast cast : alive) {
            cast.geometry(); cast.window(now); cast.contested = false; cast.sieged = false; cast.rivals.clear();
            cast.intrinsic = DomainClashes.power(cast.owner);
            cast.pressure = cast.intrinsic * (1D + ClashRules.specialistBonus(cast.technique))
                    * ClashRules.condition(cast.available() / capacity(cast.owner));
            siege.put(cast, 0D); rivalPressure.put(cast, 0D);
        }
        Map<Cast, Cast> dominantRival = new IdentityHashMap<>();
        Map<Cast, double[]> trace = new IdentityHashMap<>();
        // Each unordered pair is checked once; overlapping opponents become rivals. Each cast
        // keeps the strongest rival pressure it faces and the rival that produced it.
        for (int index = 0; index < alive.size(); index++) {
            for (int next = index + 1; next < alive.size(); next++) {
                Cast a = alive.get(index), b = alive.get(next);
                // sampled once a second
                if (ClashLog.on() && now % 20L == 0L)
                    ClashLog.log(now, "PAIR    %s vs %s opponents=%b overlap=%b distance=%.1f radii=%.1f+%.1f",
                            ClashLog.name(a.owner), ClashLog.name(b.owner), opponents(a, b), overlaps(a, b),
                            a.center.m_82554_(b.center), a.radius, b.radius);
                if (!opponents(a, b) || !overlaps(a, b)) continue;
                b.contested = true; a.contested = true;
                a.rivals.add(b.owner.m_20148_()); b.rivals.add(a.owner.m_20148_());
                // The comparison runs before the merge below, so it compares against the previous
                // maximum and the first rival seen wins ties.
                if (b.pressure > rivalPressure.get(a) || !dominantRival.containsKey(a)) dominantRival.put(a, b);
                if (a.pressure > rivalPressure.get(b) || !dominantRival.containsKey(b)) dominantRival.put(b, a);
                rivalPressure.merge(a, b.pressure, Math::max);
                rivalPressure.merge(b, a.pressure, Math::max);
            }
        }
        // Damage becomes stability loss relative to a pool built from this caster's and its
        // dominant rival's maximum health; an uncontested cast uses its own maximum health twice.
        for (Cast cast : alive) {
            double opponentHealth = dominantRival.containsKey(cast) ? dominantRival.get(cast).owner.m_21233_() : cast.owner.m_21233_();
            double pool = ClashRules.healthPool(cast.owner.m_21233_(), opponentHealth);
            double each = ClashRules.shock(cast.recent() / pool);
            // Only the growth in one-second shock is charged. Example: shock 5 last tick and 7 now
            // charges 2, and if recent damage falls the charge is 0.
            double newShock = Math.max(0D, each - cast.shockApplied);
            cast.shockApplied = each; cast.logHealth += cast.damage;
            // Trace slots hold pool, damage, damage loss, new shock, one-second ratio, damage
            // multiplier and pressure loss, for the TICK log line.
            trace.put(cast, new double[]{pool, cast.damage, ClashRules.damageLoss(cast.damage / pool), newShock, cast.recent() / pool, 1D, 0D});
            loss.put(cast, ClashRules.damageLoss(cast.damage / pool) + newShock);
            cast.damage = 0D;
        }
        // Momentum is updated before the multiplier so this tick's damage loss uses the new
        // momentum.
        for (Cast cast : alive) {
            cast.momentum = ClashRules.momentum(cast.momentum, cast.pressure, rivalPressure.get(cast));
            double multiplier = ClashRules.damageFactor(cast.pressure, rivalPressure.get(cast), cast.momentum);
            trace.get(cast)[5] = multiplier;
            loss.put(cast, loss.get(cast) * multiplier); cast.logDamage += loss.get(cast);
        }
        // Pressure loss is a per-second figure divided by 20 to apply per tick. Overwhelm and
        // exterior siege are checked both ways for each rival pair.
        for (int index = 0; index < alive.size(); index++) for (int next = index + 1; next < alive.size(); next++) {
            Cast a = alive.get(index), b = alive.get(next);
            if (!a.rivals.contains(b.owner.m_20148_())) continue;
            overwhelm(a, b, now, perfect); overwhelm(b, a, now, perfect);
            double pA = ClashRules.pressureLoss(a.pressure, b.pressure)
                    * ClashRules.momentumMultiplier(b.pressure, rivalPressure.get(b), b.momentum) / 20D;
            double pB = ClashRules.pressureLoss(b.pressure, a.pressure)
                    * ClashRules.momentumMultiplier(a.pressure, rivalPressure.get(a), a.momentum) / 20D;
            loss.merge(a, pA, Double::sum); loss.merge(b, pB, Double::sum);
            a.logPressure += pA; b.logPressure += pB;
            trace.get(a)[6] += pA; trace.get(b)[6] += pB;
            exterior(a, b, siege); exterior(b, a, siege);
        }
        Set<Cast> defeated = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Cast cast : alive) {
            // Overwhelm timers for casts that are no longer rivals are dropped.
            cast.overwhelmingSince.keySet().retainAll(cast.rivals);
            cast.stability = Math.max(0D, cast.stability - loss.get(cast));
            cast.shell = Math.max(0D, cast.shell - siege.get(cast)); cast.logSiege += siege.get(cast);
            // Non-players pay upkeep once per second: 26 energy scaled by their discount.
            if (!(cast.owner instanceof Player) && now % 20L == 0L) cast.spend(130D / 5D);
            // an untouched domain slowly recovers stability up to 90
            if (now - cast.lastHit > 100L && cast.lastHit != Long.MIN_VALUE && loss.get(cast) == 0D
                    && cast.available() > capacity(cast.owner) * 0.1D && cast.stability < 90D) {
                cast.stability = Math.min(90D, cast.stability + 0.02D); cast.spend(0.3D);
            }
            if (ClashLog.on() && (cast.contested || now % 20L == 0L)) {
                double[] t = trace.get(cast);
                Cast r = dominantRival.get(cast);
                ClashLog.log(now, "TICK    %s vs %s | power: str=%d ref=%d eyes=%d vessel=%d intrinsic=%.3f spec=%.2f energy=%.0f/%.0f cond=%.3f pressure=%.3f rivalP=%.3f adv=%.3f mom=%.3f | damage: pool=%.1f hp=%.2f ->%.3f shock+%.1f (1s %.3f) composure=%.3f | pressure-loss=%.4f | siege=%.4f | stab=%.3f shell=%.2f health=%.1f/%.1f",
                        ClashLog.name(cast.owner), r == null ? "-" : ClashLog.name(r.owner),
                        level(cast.owner, MobEffects.f_19600_), refinement(cast.owner),
                        level(cast.owner, JujutsucraftModMobEffects.SIX_EYES.get()),
                        level(cast.owner, JujutsucraftModMobEffects.SUKUNA_EFFECT.get()),
                        cast.intrinsic, ClashRules.specialistBonus(cast.technique),
                        cast.available(), capacity(cast.owner),
                        ClashRules.condition(cast.available() / capacity(cast.owner)), cast.pressure, rivalPressure.get(cast),
                        ClashRules.advantage(cast.pressure, rivalPressure.get(cast)), cast.momentum,
                        t[0], t[1], t[2], t[3], t[4], t[5], t[6], siege.get(cast),
                        cast.stability, cast.shell, cast.owner.m_21223_(), cast.owner.m_21233_());
            }
            // A cast collapses when overwhelmed, when stability, shell or energy reaches 0, or
            // when its owner dies; several casts may collapse in one tick.
            if (perfect.contains(cast) || cast.stability <= 0D || cast.shell <= 0D || cast.available() <= 0D || !cast.owner.m_6084_()) {
                defeated.add(cast);
                ClashLog.log(now, "END     %s collapsed: %s", ClashLog.name(cast.owner),
                        perfect.contains(cast) ? "overwhelmed (power gap >= 3.0x)" : cast.stability <= 0D ? "stability exhausted"
                        : cast.shell <= 0D ? "shell broken by exterior siege" : cast.available() <= 0D ? "out of cursed energy" : "caster died");
            }
            // Saving once a second keeps the persistent copy at most 20 ticks old.
            if (now % 20L == 0L) save(cast, now);
        }
        // Rewards are granted while the losers are still registered; passing the defeated set
        // stops one loser from counting another as a winner.
        for (Cast cast : defeated) {
            rewardVictory(cast, defeated);
            // A closed domain that lost while under siege teaches its owner hardening, which cuts
            // shell loss in later sieges.
            if (cast.sieged && !DomainClashes.hardened(cast.owner))
                DomainClashes.learnHardening(cast.owner);
        }
        for (Cast cast : defeated) {
            // Clears DomainDefeated and removes the domain effect after the record is forgotten.
            save(cast, now); forget(cast, true); cast.owner.getPersistentData().m_128379_("DomainDefeated", false);
            cast.owner.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
        // Rivals removed this tick are dropped so contested reflects only live casts; reclaim
        // advances only while the cast is no longer contested.
        for (Cast cast : new ArrayList<>(casts.values())) {
            cast.rivals.removeIf(id -> !casts.containsKey(id));
            cast.contested = !cast.rivals.isEmpty();
            if (cast.reclaimStep > 0 && !contested(cast.owner)) DomainReclaim.advance(cast);
        }
        // Every 4 ticks each player gets the state against their highest-pressure rival, or the
        // empty packet. Shell is sent as -1 for open domains, and the pressure share is
        // own/(own+rival): pressures 3 and 1 give 0.75.
        if (now % 4L == 0L) for (Cast cast : new ArrayList<>(casts.values())) {
                if (cast.owner instanceof ServerPlayer player) {
                    Cast opposite = cast.rivals.stream().map(casts::get).filter(Objects::nonNull)
                            .max(Comparator.comparingDouble(c -> c.pressure)).orElse(null);
                    send(player, opposite == null ? PacketDomainClash.EMPTY : new PacketDomainClash(
                            true, (float) cast.stability, (float) opposite.stability,
                            cast.open ? -1F : (float) cast.shell,
                            (float) (cast.pressure / (cast.pressure + opposite.pressure)),
                            opposite.owner.m_5446_().getString(), cast.rivals.size(),
                            (float) Math.min(cast.momentum, ClashRules.advantage(cast.pressure, rivalPressure.getOrDefault(cast, 0D)))));
                }
            }
        // Players with the debug flag get a chat line once a second comparing themselves to their
        // strongest rival while contested.
        if (now % 20L == 0L)
            for (Cast cast : new ArrayList<>(casts.values())) {
                if (!(cast.owner instanceof ServerPlayer player)
                        || !player.getPersistentData().m_128471_(DEBUG) || !cast.contested) continue;
                Cast opposite = cast.rivals.stream().map(casts::get).filter(Objects::nonNull)
                        .max(Comparator.comparingDouble(c -> c.pressure)).orElse(null);
                if (opposite != null)
                    player.m_213846_(Component.m_237113_(
                            debugLine("You", cast) + "  ||  " + debugLine(
                                    opposite.owner.m_5446_().getString(), opposite)));
            }
        // per-second counters are logged and reset once a second
        if (now % 20L == 0L) {
            for (Cast cast : casts.values()) {
                if (ClashLog.on() && cast.contested)
                    ClashLog.log(now, "SECOND  %s", debugLine(ClashLog.name(cast.owner), cast));
                cast.logHealed = 0D; cast.logIgnored = 0D; cast.logDamageEvents = 0D; cast.logSiege = 0D;
                cast.logPressure = 0D; cast.logDamage = 0D; cast.logHealth = 0D; cast.logProtected = 0;
            }
        }
        if (now % 20L == 0L) ClashLog.flush();
        // The level entry is removed once no casts remain, and the early return at the top then
        // skips later ticks.
        if (casts.isEmpty()) CASTS.remove(level);
    }

    /**
     * Formats one cast's pressure, momentum, stability, shell for closed domains, and this
     * second's damage, pressure and siege counters; the ignored, healed, siege and blocked parts
     * appear only when non-zero.
     */
    private static String debugLine(String name, Cast c) {
        return String.format(Locale.ROOT, "%s P%.2f m%.2f stab %.1f%s | -%.2f dmg (counted %.0f hp, dealt %.0f hp%s%s) -%.2f press%s%s",
                name, c.pressure, c.momentum, c.stability, c.open ? "" : String.format(Locale.ROOT, " shell %.0f", c.shell),
                c.logDamage, c.logHealth, c.logDamageEvents,
                c.logIgnored > 0D ? String.format(Locale.ROOT, ", IGNORED %.0f", c.logIgnored) : "",
                c.logHealed > 0D ? String.format(Locale.ROOT, ", healed %.0f", c.logHealed) : "",
                c.logPressure, c.logSiege > 0D ? String.format(Locale.ROOT, " -%.2f siege", c.logSiege) : "",
                c.logProtected > 0 ? " sure-hits blocked " + c.logProtected : "");
    }

    /**
     * Intrinsic power at least three times the rival's starts a timer; falling below the ratio
     * clears it. Example: intrinsic 6 against 2 qualifies, 5.9 does not.
     */
    private static void overwhelm(Cast strong, Cast weak, long now, Set<Cast> perfect) {
        UUID weakId = weak.owner.m_20148_();
        if (strong.intrinsic < weak.intrinsic * 3D) {
            strong.overwhelmingSince.remove(weakId); return;
        }
        long since = strong.overwhelmingSince.computeIfAbsent(weakId, ignored -> {
            ClashLog.log(now, "OVERWHELM start %s intrinsic %.3f vs %s %.3f (ratio %.2f)",
                    ClashLog.name(strong.owner), strong.intrinsic, ClashLog.name(weak.owner),
                    weak.intrinsic, strong.intrinsic / weak.intrinsic);
            return now;
        });
        // a three-fold power gap held for ten ticks crushes the weaker domain
        if (now - since >= 10L && now - strong.started >= 10L && now - weak.started >= 10L) perfect.add(weak);
    }

    /**
     * Only an open domain besieges a closed one; two open or two closed domains never cause shell
     * loss.
     */
    private static void exterior(Cast open, Cast hollow, Map<Cast, Double> siege) {
        if (!open.open || hollow.open) return;
        // Fraction of the closed domain's diameter covered by the open one. Example: open radius
        // 10, centers 15 apart, closed radius 10 gives (10+10-15)/20 = 0.25.
        double overlap = ClashRules.clamp((open.radius + hollow.radius - open.center.m_82554_(hollow.center))
                / (2D * hollow.radius), 0D, 1D);
        if (overlap <= 0D) return;
        hollow.sieged = true;
        // Shell loss per tick scales with overlap and shrinks with the specialist bonus of the
        // besieged technique; it is divided by 20 like pressure loss.
        siege.merge(hollow, ClashRules.shellLoss(
                open.pressure, hollow.pressure, hardened(hollow.owner), refinement(hollow.owner))
                * overlap * (1D - ClashRules.specialistBonus(hollow.technique)) / 20D, Double::sum);
    }

    /**
     * Players are awarded every remaining criterion of the anti-open-barrier advancement, which
     * completes it for hardened; other entities get the cnt_learn_domain flag.
     */
    private static void learnHardening(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(
                    "jujutsucraft", "anti_open_barrier_type_domain"));
            if (advancement != null) {
                AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                for (String criterion : progress.m_8219_())
                    player.m_8960_().m_135988_(advancement, criterion);
            }
        } else owner.getPersistentData().m_128347_("cnt_learn_domain", 1D);
    }

    private static void send(ServerPlayer player, PacketDomainClash state) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    /**
     * Writes the clash state into a new compound that replaces the previous one. Non-players also
     * store energy and the save time so the next Cast can add rest regain.
     */
    private static void save(Cast cast, long now) {
        CompoundTag data = cast.owner.getPersistentData(), saved = new CompoundTag();
        saved.m_128347_("stability", cast.stability); saved.m_128347_("shell", cast.shell);
        saved.m_128347_("momentum", cast.momentum);
        saved.m_128356_("started", cast.started); saved.m_128362_("identity", cast.identity); saved.m_128405_("technique", cast.technique);
        saved.m_128405_("reclaimStep", cast.reclaimStep);
        saved.m_128347_("pendingHealth", cast.damage); saved.m_128347_("shockApplied", cast.shockApplied);
        saved.m_128356_("lastHit", cast.lastHit); saved.m_128356_("lastWindow", cast.lastWindow);
        ListTag lost = new ListTag(); for (double amount : cast.hits) lost.add(DoubleTag.m_128500_(amount));
        saved.m_128365_("hitHealth", lost);
        data.m_128365_(SAVED, saved);
        if (!(cast.owner instanceof Player)) { data.m_128347_(ENERGY, cast.energy); data.m_128356_(REST, now); }
    }

    /**
     * Each loser pays out at most once thanks to the rewarded flag, and only with the refinement
     * gamerule on. Every surviving overlapping enemy player, not in the given set, gets one
     * refinement point.
     */
    private static void rewardVictory(Cast loser, Set<Cast> perfect) {
        if (loser.rewarded || !enabled(loser.owner)) return;
        loser.rewarded = true;
        ServerLevel level = (ServerLevel) loser.owner.m_9236_();
        if (!level.m_46469_().m_46207_(JslopGamerules.DOMAIN_REFINEMENT)) return;
        Map<UUID, Cast> casts = CASTS.get(level);
        if (casts == null) return;
        for (Cast winner : casts.values()) {
            if (winner == loser || perfect.contains(winner) || !winner.owner.m_6084_() || !active(winner.owner)
                    || winner.stability <= 0D || winner.shell <= 0D || winner.available() <= 0D
                    || !opponents(loser, winner) || !overlaps(loser, winner)
                    || !(winner.owner instanceof ServerPlayer player)) continue;
            RefinementPoints.grantRefinementPoints(player, 1);
            ClashLog.log(level.m_46467_(), "REWARD  %s +1 Refinement for defeating %s",
                    ClashLog.name(player), ClashLog.name(loser.owner));
        }
    }

    /**
     * Completed records lose their saved block and can hand a shared barrier to an enemy;
     * incomplete ones keep the saved block for a later restore.
     */
    private static void forget(Cast cast, boolean completed) {
        ClashLog.log(cast.owner.m_9236_().m_46467_(), "FORGET  %s ended=%b alive=%b active=%b removed=%s stability=%.2f shell=%.2f",
                ClashLog.name(cast.owner), completed, cast.owner.m_6084_(), active(cast.owner),
                cast.owner.m_146911_(), cast.stability, cast.shell);
        // a killed caster still pays out its rivals
        if (completed && (!cast.owner.m_6084_() || cast.owner.m_146911_() == Entity.RemovalReason.KILLED))
            rewardVictory(cast, Set.of());
        if (cast.owner.m_9236_() instanceof ServerLevel level) {
            Map<UUID, Cast> casts = CASTS.get(level);
            if (casts != null) {
                // an enemy closed domain sharing this barrier's center may reclaim it
                if (completed && enabled(cast.owner) && !cast.open && DomainReclaim.hasShell(cast)) {
                    for (Cast survivor : casts.values())
                        if (survivor != cast && survivor.owner.m_6084_() && active(survivor.owner)
                                && !survivor.open && opponents(cast, survivor)) {
                            survivor.geometry();
                            if (survivor.center.m_82557_(cast.center) < 0.01D) survivor.reclaimStep = 1;
                        }
                }
                casts.remove(cast.owner.m_20148_());
            }
        }
        if (completed) cast.owner.getPersistentData().m_128473_(SAVED);
        // Players are sent the empty packet so their clash display clears.
        if (cast.owner instanceof ServerPlayer player) send(player, PacketDomainClash.EMPTY);
    }

    /**
     * Acts only after the domain effect is gone. It saves and forgets any live record, rewarding
     * rivals if the caster is dead, then clears the saved contest and paused trial data even when
     * no record exists.
     */
    public static void expired(Entity owner) {
        if (owner == null || active(owner)) return;
        Cast cast = get(owner);
        if (cast != null) ClashLog.log(owner.m_9236_().m_46467_(),
                "EXPIRED %s native domain end procedure ran (cancel/death/jackpot/verdict/adaptation/flame)", ClashLog.name(owner));
        if (cast != null) {
            if (!cast.owner.m_6084_()) rewardVictory(cast, Set.of());
            save(cast, owner.m_9236_().m_46467_()); forget(cast, true);
        }
        owner.getPersistentData().m_128473_(SAVED);
        owner.getPersistentData().m_128473_("jslop_paused_trial");
    }

    /**
     * Ends an active domain when its caster leaves. Non-creative casters get UNSTABLE for 3600
     * ticks at their current amplifier; an infinite or longer existing effect is left as it is.
     */
    public static void depart(Entity entity) {
        if (!enabled(entity) || !(entity instanceof LivingEntity owner) || !active(entity)) return;
        ClashLog.log(entity.m_9236_().m_46467_(), "DEPART  %s left the dimension or logged out", ClashLog.name(entity));
        owner.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (owner instanceof Player player && player.m_7500_()) return;
        MobEffect effect = JujutsucraftModMobEffects.UNSTABLE.get();
        MobEffectInstance old = owner.m_21124_(effect);
        if (old == null || !old.m_267577_() && old.m_19557_() < 3600)
            owner.m_7292_(new MobEffectInstance(effect, 3600, old == null ? 0 : old.m_19564_(), false, false, true));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { depart(event.getEntity()); }

    /**
     * Runs last so that a travel cancelled by another handler does not end the domain. A move into
     * or out of a managed domain's interior is the domain's own transfer, not its caster leaving.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        // Moves into or out of the three interior dimensions are the domain's own transfers, so
        // only other travel ends the domain.
        if (!event.isCanceled() && !interior(event.getDimension()) && !interior(event.getEntity().m_9236_().m_46472_())) depart(event.getEntity());
    }

    /**
     * Interior dimensions are the unlimited void, captivating skandha and malevolent shrine
     * levels.
     */
    private static boolean interior(ResourceKey<Level> dimension) {
        return dimension.equals(DomainManager.UNLIMITED_VOID_LEVEL) || dimension.equals(DomainManager.CAPTIVATING_SKANDHA_LEVEL) || dimension.equals(DomainManager.MALEVOLENT_SHRINE_LEVEL);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        Cast cast = get(event.getEntity());
        if (cast == null) return;
        Entity.RemovalReason reason = cast.owner.m_146911_();
        // a removal that keeps the entity saves the clash for later instead of ending it
        if (!enabled(cast.owner) || reason == null || !reason.m_146965_()) {
            save(cast, event.getLevel().m_46467_()); forget(cast, false);
            return;
        }
        // A destroying removal ends the domain; the record is forgotten only if it is still
        // registered after the effect is removed.
        cast.owner.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (get(cast.owner) != null) forget(cast, true);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Saves every cast of the unloading level, so each restores from its own data when
        // observed again.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<UUID, Cast> casts = CASTS.remove(level);
        if (casts != null) for (Cast cast : casts.values()) save(cast, level.m_46467_());
    }

    /**
     * Drops all records on server stop.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { CASTS.clear(); }

    private DomainClashes() {}
}
