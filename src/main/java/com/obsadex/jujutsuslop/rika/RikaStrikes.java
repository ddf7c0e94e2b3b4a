/*
 * Runs two Rika strikes for a player, the smash and the grab, as a tick-driven state machine keyed
 * by the owner's UUID. activate checks the owner, picks a target or a ground aim, charges cursed
 * energy, writes a 200-tick cooldown, and then either borrows the deployed Rika (LEAVE, ARRIVE,
 * STRIKE, RETURN) or spawns a temporary actor that starts directly in STRIKE. The server tick
 * handler calls step once per tick for each entry, and every phase resets the shared age counter.
 * A borrowed Rika keeps her pre-strike position and flags in the BORROWED compound of her
 * persistent data, so restore, logout, shutdown and disk loading can put her back. Spawned actors
 * carry the ACTOR flag and are discarded at the end or cancelled when loaded from disk. Packets
 * keep tracking clients in step with form, drop, crater and break timings.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.defense.DodgeSystem;
import com.obsadex.jujutsuslop.defense.GuardSystem;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketRikaCrater;
import com.obsadex.jujutsuslop.network.PacketRikaStrike;
import com.obsadex.jujutsuslop.network.PacketRikaStrikeCooldown;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.projection.ProjectionSuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeDamage1Procedure;
import net.mcreator.jujutsucraft.procedures.ChangeDamage2Procedure;
import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SizeByNBTProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rika's own strikes: the Jump Smash (select 12) and the Grab (select 13).
 *
 * <p>The owner's deployed Rika is borrowed for the strike: her position and
 * flags are saved in her NBT, she warps to the target, performs, and is put
 * back. With no usable Rika deployed, a temporary actor is spawned for the
 * strike and discarded afterwards.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RikaStrikes {

    /**
     * Persistent-data flag on spawned actors; loaded cancels any disk-loaded entity carrying it,
     * and actor and performing test it.
     */
    public static final String ACTOR = "jslop_rika_strike_actor";
    /**
     * Key of the compound holding a borrowed Rika's saved position, yaw and four flags; its
     * presence alone marks her as borrowed, so usable skips her for a second strike.
     */
    public static final String BORROWED = "jslop_rika_strike_borrowed";
    /**
     * Float scale the actor is drawn at; impact multiplies her height and width by it, and
     * tracking resends it to late watchers when it is set and not 1.
     */
    private static final String SCALE = "jslop_rika_strike_scale";

    /**
     * Smash timeline in STRIKE-phase ages: she hovers for ages 0 to 7, the drop starts at 8, she
     * falls until the impact at 15, and the break packet goes out at 27 with 10 ticks. arrive sets
     * the end at 15 + 10 + 12 = 37, so the phase runs 38 ticks.
     */
    static final int SMASH_FORM = 8;
    static final int SMASH_DROP = 8;
    static final int SMASH_IMPACT = 15;
    static final int SMASH_BREAK = 27;
    static final int SMASH_BREAK_LENGTH = 10;
    /**
     * Drop height used when no ceiling is found above the aim, and the fall depth landing assumes
     * when nothing lies within 19 blocks below.
     */
    static final double SMASH_HEIGHT = 11.0;
    static final double SMASH_DAMAGE = 19.5;
    static final double SMASH_KNOCKBACK = 1.5;
    /**
     * Horizontal and downward reach of under, the crater's horizontal radius (its vertical radius
     * is half), and the radius sent with the impact packet.
     */
    static final double CRATER_RADIUS = 5.5;
    static final int SMASH_STUN = 10;
    /**
     * Cap on the thrown count in the crater packet: with 80 picked blocks the count is 30.
     */
    static final int CRATER_THROWN = 30;

    /**
     * Grab timeline: the hold lasts until age 30, or until 10 when Infinity repels, then the break
     * runs 10 more ticks, so the phase ends after age 40 or 20.
     */
    static final int GRAB_FORM = 6;
    static final int GRAB_HOLD = 30;
    static final int GRAB_BREAK_LENGTH = 10;
    static final int GRAB_REPELLED = 10;
    /**
     * Hug offsets and scale grow with the target's height over 1.8; a 3.6-tall target doubles each
     * of them.
     */
    static final double HUG_SCALE = 0.55;
    static final double HUG_BACK = 0.7095000000000001;
    static final double HUG_SIDE = 0.18;
    static final double HUG_UP = -0.3;
    static final double HUG_TURN = -20.0;
    /**
     * Farthest distance for targets and for the ground ray. RIKA_SIZE is the size that a scale of
     * 1 stands for, so placement gives a Rika sized 5.0 a scale of 0.5.
     */
    static final double REACH = 48.0;
    static final double RIKA_SIZE = 2.5;

    /**
     * Borrow timings: LEAVE counts 10 ticks after the WARP_OUT packet, ARRIVE 3 ticks, and RETURN
     * moves her home at age 6 and sends the HOME_FORM packet at age 9.
     */
    static final int WARP_OUT = 6;
    static final int WARP_HIDDEN = 10;
    static final int WARP_SETTLE = 3;
    static final int RETURN_PAD = 6;
    static final int HOME_FORM = 8;

    /** Which Rika performs: the entity type spawned for her and the animation clip prefix. */
    private enum Variant {
        /** The basic Cursed Rika (RikaEntity). */
        CURSED("rika", "jslop_cursed_rika_"),
        /** The partial Rika on the full Rika's clips (Rika2Entity). */
        PARTIAL("rika_2", "jslop_full_rika_"),
        /** The full Rika. */
        FULL("rika_2", "jslop_full_rika_");

        /**
         * Registry path of the entity type spawn creates, and the prefix joined to smash or grab
         * to name the clip. PARTIAL and FULL share both and differ only in spawn marking the actor
         * with PartialRikaAppearance.
         */
        final String type;
        final String clip;

        Variant(String type, String clip) {
            this.type = type;
            this.clip = clip;
        }
    }

    /**
     * A borrowed strike goes LEAVE, ARRIVE, STRIKE, RETURN; a spawned actor starts and ends in
     * STRIKE; a borrowed grab whose target is gone at warp time jumps from LEAVE to RETURN.
     */
    private enum Phase { LEAVE, ARRIVE, STRIKE, RETURN }

    /**
     * Where and how the actor appears: position, yaw, scale relative to RIKA_SIZE, and for a grab
     * the target's position at placement time, which becomes the hold spot; hold is null for a
     * smash.
     */
    private record Placement(Vec3 at, float yaw, float scale, Vec3 hold) {}

    /**
     * Mutable state of one owner's strike, reached through STRIKES by activate and by the tick
     * handlers.
     */
    private static final class Strike {
        final int select;
        final UUID owner;
        final LivingEntity target;
        final Vec3 aim;
        final Variant variant;
        final boolean borrowed;
        /**
         * Either the borrowed Rika or the spawned actor; on the spawn path it is set right after
         * construction, and a failed spawn never reaches STRIKES.
         */
        Mob actor;
        /**
         * phase starts as STRIKE for spawned actors, and borrow switches it to LEAVE. age counts
         * ticks within the current phase, and end is the last STRIKE age before the phase ends.
         */
        Phase phase = Phase.STRIKE;
        Placement placement;
        /**
         * Set by arrive when the target has Infinity without neutralization; a repelled grab
         * releases at age 10 and applies no stun or slowing.
         */
        boolean repelled;
        int age;
        int end;
        /** Grab: the pinned spot. */
        Vec3 hold;
        /** Smash: where the drop starts. */
        Vec3 drop;

        /**
         * A non-null borrowed mob marks the strike as borrowed and becomes the actor. The owner is
         * kept only as a UUID and is looked up again on each tick.
         */
        Strike(int select, ServerPlayer owner, LivingEntity target, Vec3 aim, Variant variant, Mob borrowed) {
            this.select = select;
            this.owner = owner.m_20148_();
            this.target = target;
            this.aim = aim;
            this.variant = variant;
            this.borrowed = borrowed != null;
            this.actor = borrowed;
        }
    }

    /**
     * One strike per owner UUID: activate refuses while an entry exists, and the tick, logout and
     * stopping handlers remove it.
     */
    private static final Map<UUID, Strike> STRIKES = new HashMap<>();

    private RikaStrikes() {
    }

    /**
     * Checks run in this order: rules and player state, defense systems and the technique gate, an
     * existing strike, Rika's recovery, the per-select cooldown, a target or ground aim, then
     * cost. Energy and cooldown are applied only once the actor exists, so a failed spawn costs
     * nothing.
     */
    public static void activate(ServerPlayer p, int select) {
        JujutsucraftModVariables.PlayerVariables vars = PlayerProgression.vars(p);
        if (vars == null || !RikaStrikeRules.strike(select)
                || TechniqueSwitches.active(p) != 5 || p.m_5833_() || !p.m_6084_()) {
            return;
        }
        if (DodgeSystem.active(p) || GuardSystem.blocksAction(p) || TechniqueGate.refuse(p)) {
            return;
        }
        if (STRIKES.containsKey(p.m_20148_())) {
            return;
        }
        // Recovery and cooldown refusals report their reason through refuse; the earlier checks
        // return without a message.
        if (RikaStrikeRules.rika(p) > 0) {
            refuse(p, "Rika is recovering");
            return;
        }
        if (RikaStrikeRules.own(p, select) > 0L) {
            refuse(p, RikaStrikeRules.name(select) + " is on cooldown");
            return;
        }
        // A smash with no entity target aims at the block point the look ray meets within REACH;
        // any other select without a target gets a null aim and is refused here.
        LivingEntity target = pick(p);
        Vec3 aim = target != null ? target.m_20182_()
                : select == RikaStrikeRules.SMASH ? ground(p) : null;
        if (aim == null) {
            refuse(p, "No target");
            return;
        }
        // A non-finite or negative stored cost falls back to 200 before the progression factor is
        // applied: a base of 150 with a factor of 0.8 charges 120.
        double base = vars.PlayerSelectCurseTechniqueCost;
        double cost = (Double.isFinite(base) && base >= 0 ? base : 200.0)
                * PlayerProgression.costFactor(p);
        if (!Double.isFinite(cost) || cost < 0) {
            return;
        }
        // When p.m_7500_() is true, no energy is checked or taken, and the cooldown written below
        // is 0.
        if (!p.m_7500_() && vars.PlayerCursePower < cost) {
            refuse(p, "Not enough cursed energy");
            return;
        }
        if (select == RikaStrikeRules.GRAB && target == null) {
            refuse(p, "No target");
            return;
        }
        // The deployed Rika is preferred; a player without one gets a
        // temporary actor.
        Mob own = deployed(p);
        Variant variant = own != null ? variant(own) : variant(p);
        Strike s = new Strike(select, p, target, aim, variant, own);
        if (own != null) {
            borrow(p, s);
        } else {
            // The spawned actor is placed at once and arrive starts the strike on this tick,
            // skipping LEAVE and ARRIVE. placement cannot return null here because a grab has
            // already been refused without a target.
            Placement at = placement(p, s, null);
            s.actor = spawn(p, variant, at.at(), at.yaw(), clip(select), form(select), at.scale(), null);
            if (s.actor == null) {
                return;
            }
            arrive(p, s, at);
        }
        if (!p.m_7500_()) {
            vars.PlayerCursePower -= cost;
        }
        vars.syncPlayerVariables(p);
        // The cooldown end is the level's m_46467_() plus 200. It is stored in the player's
        // persistent data per select and sent to the client, and login resends both.
        long until = p.m_7500_() ? 0L : p.m_9236_().m_46467_() + 200L;
        p.getPersistentData().m_128356_("jslop_rika_strike_cd_" + select, until);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new PacketRikaStrikeCooldown(select, until));
        // The entry is stored last, so every early return leaves STRIKES untouched.
        STRIKES.put(p.m_20148_(), s);
    }

    private static void refuse(ServerPlayer p, String why) {
        // The reason is shown with a grey colour prefix.
        p.m_5661_(Component.m_237113_("\u00A77" + why), true);
    }

    /** Which Rika the owner can field: once the curse is lifted, the full Rika
     *  if LocateRika finds her, else the partial one; before that the cursed one. */
    private static Variant variant(ServerPlayer p) {
        // An unknown advancement id or an unfinished advancement yields CURSED; once it is done,
        // LocateRikaProcedure picks FULL or PARTIAL.
        Advancement adv = p.f_8924_.m_129889_().m_136041_(
                new ResourceLocation("jujutsucraft", "skill_curseis_lifted"));
        if (adv != null && p.m_8960_().m_135996_(adv).m_8193_()) {
            return LocateRikaProcedure.execute(p.m_9236_(), p) ? Variant.FULL : Variant.PARTIAL;
        }
        return Variant.CURSED;
    }

    /** A deployed Rika performs as her own kind: a basic one with the cursed
     *  clips, a Rika2Entity as partial or full by her appearance. */
    private static Variant variant(Mob rika) {
        // Any mob that is not a RikaEntity is treated as a Rika2Entity: partial when
        // PartialRikaAppearance says so, otherwise full.
        if ((Object) rika instanceof RikaEntity) {
            return Variant.CURSED;
        }
        return PartialRikaAppearance.active(rika) ? Variant.PARTIAL : Variant.FULL;
    }

    private static String clip(int select) {
        return select == RikaStrikeRules.SMASH ? "smash" : "grab";
    }

    private static int form(int select) {
        return select == RikaStrikeRules.SMASH ? SMASH_FORM : GRAB_FORM;
    }

    /** The owner's deployed Rika, if she can be borrowed for a strike. */
    private static Mob deployed(ServerPlayer p) {
        // The RIKA_UUID string is tried first, then the stored partial-Rika UUID. Each must pass
        // usable, so a Rika that is already borrowed, removed, in another level, not owned or
        // flagged for despawn is skipped.
        CompoundTag d = p.getPersistentData();
        String full = d.m_128461_("RIKA_UUID");
        if (!full.isEmpty()) {
            Entity e = RikaLifecycle.find(p, full);
            if (usable(p, e)) {
                return (Mob) e;
            }
        }
        if (d.m_128403_("jslop_partial_rika_uuid")) {
            Entity e = RikaLifecycle.find(p, d.m_128342_("jslop_partial_rika_uuid").toString());
            if (usable(p, e)) {
                return (Mob) e;
            }
        }
        return null;
    }

    private static boolean usable(ServerPlayer p, Entity e) {
        // The entity must be one of the two Rika classes, owned by p, without a BORROWED tag, and
        // with a despawn_flag of exactly 0.
        return ((Object) e instanceof RikaEntity || e instanceof Rika2Entity)
                && e.m_6084_() && !e.m_213877_() && e.m_9236_() == p.m_9236_()
                && RikaLifecycle.owned(p, e) && !borrowed(e)
                && e.getPersistentData().m_128459_("despawn_flag") == 0.0;
    }

    /** The visible candidate closest to the crosshair, else what the owner
     *  recently hit or was hit by; null if there is none. */
    private static LivingEntity pick(ServerPlayer p) {
        // Scans living entities within REACH of the owner's box. Each must be a candidate, lie in
        // front of the eye (positive projection on the look vector) and be within REACH of the
        // eye.
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        Vec3 far = eye.m_82549_(look.m_82490_(REACH));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity t : p.m_9236_().m_45976_(LivingEntity.class,
                p.m_20191_().m_82400_(REACH))) {
            if (!candidate(p, t)) {
                continue;
            }
            AABB box = t.m_20191_();
            Vec3 d = box.m_82399_().m_82546_(eye);
            double dist = d.m_82553_();
            double along = d.m_82526_(look);
            if (dist > REACH || dist < 0.001 || along <= 0) {
                continue;
            }
            // miss is 0 when the look ray enters the box; otherwise it is the root of the box's
            // m_272282_ value at the ray point level with the centre's projection. The allowed
            // miss grows with distance and is 2.5 at 10 blocks.
            double miss = box.m_82371_(eye, far).isPresent() ? 0
                    : Math.sqrt(box.m_272282_(eye.m_82549_(look.m_82490_(along))));
            if (miss > 1.5 + dist * 0.1 || !visible(p, eye, t)) {
                continue;
            }
            // The angle off the crosshair outweighs distance: a target straight ahead at 10 blocks
            // scores 0.2, while one at 5 blocks missed by 1 scores about 7.9 + 0.1 = 8.0, so the
            // farther one wins.
            double score = Math.atan2(miss, dist) * 40 + dist * 0.02;
            if (score < bestScore) {
                bestScore = score;
                best = t;
            }
        }
        if (best != null) {
            return best;
        }
        // Fall back to a recent combatant.
        LivingEntity hit = p.m_21214_();
        LivingEntity by = p.m_21188_();
        if (hit != null && p.f_19797_ - p.m_21215_() < 200
                && fighting(p, eye, hit)) {
            return hit;
        }
        if (by != null && p.f_19797_ - p.m_21213_() < 200
                && fighting(p, eye, by)) {
            return by;
        }
        return null;
    }

    private static boolean fighting(ServerPlayer p, Vec3 eye, LivingEntity t) {
        // Same tests as the crosshair scan, minus the facing and miss checks, with distance
        // measured from entity to entity.
        return candidate(p, t) && t.m_20270_(p) <= REACH && visible(p, eye, t);
    }

    /** Whether the owner may target this entity with a strike. */
    private static boolean candidate(ServerPlayer p, LivingEntity t) {
        // Rejects the owner, dead entities, entities that fail m_5833_ or m_6087_, any strike
        // actor or borrowed Rika, other levels, her own troop, spared entities, and anything
        // LogicAttackProcedure refuses for the owner.
        return t != p && t.m_6084_() && !t.m_5833_() && t.m_6087_()
                && !performing(t) && t.m_9236_() == p.m_9236_()
                // Never her own troop.
                && !RikaLifecycle.owned(p, t)
                // Nor anyone the owner spares.
                && !RikaLifecycle.spared(p, null, t)
                && LogicAttackProcedure.execute(p.m_9236_(), p, t);
    }

    /**
     * Whether {@code rika} may hit the target, judged for the owner stored in
     * her NBT; false when that owner is not online.
     */
    public static boolean mayHit(Entity rika, Entity target) {
        // Needs a server and an OWNER_UUID that parses. The owner must be online, and the result
        // is the inverse of RikaLifecycle.spared for that owner.
        if (rika.m_20194_() == null) {
            return false;
        }
        ServerPlayer owner;
        try {
            owner = rika.m_20194_().m_6846_()
                    .m_11259_(UUID.fromString(rika.getPersistentData().m_128461_("OWNER_UUID")));
        } catch (IllegalArgumentException missing) {
            return false;
        }
        return owner != null && !RikaLifecycle.spared(owner, rika, target);
    }

    /** Strength amplifier for the strike: the owner's own if higher. */
    private static int strength(ServerPlayer p, Variant v) {
        // A cursed variant gets at least 20 and the others at least 16; an owner whose own effect
        // amplifier is 25 lends 25.
        int ownerAmp = p.m_21023_(MobEffects.f_19600_)
                ? p.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        return Math.max(ownerAmp, v != Variant.CURSED ? 16 : 20);
    }

    /** Whether the owner's eye sees the target at any of three heights. */
    private static boolean visible(ServerPlayer p, Vec3 eye, LivingEntity t) {
        // Rays go to the middle, near the top and near the feet. The first one that reaches its
        // point without meeting a block collider makes the target visible; fluids are ignored.
        for (double k : new double[]{0.5, 0.9, 0.15}) {
            Vec3 at = t.m_20182_().m_82520_(0.0, t.m_20206_() * k, 0.0);
            if (p.m_9236_().m_45547_(new ClipContext(eye, at, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.BLOCK) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 ground(ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // Returns the exact hit point on the first block collider along the look ray within REACH,
        // or null, which makes activate refuse a smash with no target.
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(p.m_20154_().m_82490_(REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    /** Infinity present and not neutralized. */
    static boolean infinity(LivingEntity t) {
        // Returns false for null. Used at arrival to mark a repelled strike, and at impact to skip
        // the direct hit and the stun.
        return t != null && t.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
                && !t.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
    }

    // ---------------------------------------------------------------- where she stands

    private static Placement placement(ServerPlayer p, Strike s, Mob actor) {
        // size is the actor's size over RIKA_SIZE, or 1 before an actor exists, and the placement
        // scale is its inverse: a Rika sized 5.0 gets 0.5.
        double size = (actor == null ? RIKA_SIZE : size(actor)) / RIKA_SIZE;
        // A target that died or left the level since the cast falls back to
        // the cast aim.
        LivingEntity target = s.target != null && s.target.m_6084_() && s.target.m_9236_() == p.m_9236_()
                ? s.target : null;
        if (s.select == RikaStrikeRules.SMASH) {
            Vec3 aim = target != null ? target.m_20182_() : s.aim;
            Vec3 base = aim.m_82520_(0.0, 0.1, 0.0);
            // A ray from 2 to 15 above the aim finds a ceiling. With a ceiling 10 up she hovers
            // max(2.5, 10 - 4) = 6 above the aim, with one 5 up she hovers 2.5 above, and with
            // none 11 above.
            BlockHitResult up = p.m_9236_().m_45547_(new ClipContext(base.m_82520_(0.0, 2.0, 0.0),
                    base.m_82520_(0.0, 15.0, 0.0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            double height = up.m_6662_() == HitResult.Type.BLOCK
                    ? Math.max(RIKA_SIZE, up.m_82450_().f_82480_ - base.f_82480_ - 4) : SMASH_HEIGHT;
            Vec3 from = p.m_20182_().m_82546_(aim);
            // Yaw comes from the offset between owner and aim; when the owner stands almost
            // exactly on the aim, the owner's own yaw is used instead.
            float yaw = from.m_165925_() < 1.0E-4 ? p.m_146908_()
                    : (float) (Mth.m_14136_(-from.f_82481_, -from.f_82479_) * 57.2957763671875) - 90;
            return new Placement(base.m_82520_(0.0, height, 0.0), yaw,
                    (float) (1.0 / size), null);
        }
        // A grab with no live target in this level has no placement, and warp then sends her
        // straight to RETURN.
        if (target == null) {
            return null;
        }
        // Grab: behind and a little beside the target, turned with it.
        float facing = (float) (target.m_146908_() + HUG_TURN);
        Vec3 forward = Vec3.m_82498_(0.0f, facing);
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        double k = target.m_20206_() / 1.8;
        Vec3 at = target.m_20182_()
                .m_82546_(forward.m_82490_(HUG_BACK * k))
                .m_82549_(right.m_82490_(HUG_SIDE * k))
                .m_82520_(0.0, HUG_UP * k, 0.0);
        return new Placement(at, facing, (float) (HUG_SCALE * k / size), target.m_20182_());
    }

    private static double size(Entity rika) {
        // Falls back to RIKA_SIZE when the procedure returns a non-finite or non-positive value,
        // so placement never divides by zero or a negative size.
        double size = SizeByNBTProcedure.execute(rika);
        return Double.isFinite(size) && size > 0.0 ? size : RIKA_SIZE;
    }

    private static void arrive(ServerPlayer p, Strike s, Placement at) {
        // Resets the STRIKE clock and decides repulsion from the target's state at this moment,
        // not at cast time.
        ServerLevel level = p.m_284548_();
        s.phase = Phase.STRIKE;
        s.age = 0;
        s.repelled = infinity(s.target);
        // The smash only sets its end and plays a cue here; damage waits for tickSmash at the
        // impact age.
        if (s.select == RikaStrikeRules.SMASH) {
            s.end = SMASH_IMPACT + SMASH_BREAK_LENGTH + 12;
            sound(level, s.actor.m_20182_(), SoundEvents.f_215772_, 1.2f, 1.4f);
            return;
        }
        LivingEntity target = s.target;
        s.hold = at.hold();
        // The grab pins at once; Infinity refuses the contact.
        s.end = (s.repelled ? GRAB_REPELLED : GRAB_HOLD) + GRAB_BREAK_LENGTH;
        sound(level, s.hold, SoundEvents.f_215772_, 1.0f, 1.8f);
        // The stun and the f_19597_ effect at amplifier 9 both last GRAB_HOLD ticks, the length of
        // a full hold.
        if (!s.repelled) {
            target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), GRAB_HOLD, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, GRAB_HOLD, 9, false, false));
            sound(level, s.hold, sound("jujutsucraft:crush", SoundEvents.f_12316_), 1.4f, 0.7f);
        } else {
            p.m_5661_(Component.m_237113_("\u00A77Rika could not reach them - Infinity"), true);
        }
    }

    // ---------------------------------------------------------------- the troop

    /** Save her state, freeze her and send her out. */
    private static void borrow(ServerPlayer p, Strike s) {
        // The save lives in her persistent data, so loaded can still undo a borrow that a restart
        // cut short.
        Mob rika = s.actor;
        CompoundTag saved = new CompoundTag();
        saved.m_128347_("x", rika.m_20185_());
        saved.m_128347_("y", rika.m_20186_());
        saved.m_128347_("z", rika.m_20189_());
        saved.m_128350_("yaw", rika.m_146908_());
        saved.m_128379_("noGravity", rika.m_20068_());
        saved.m_128379_("noPhysics", rika.f_19794_);
        saved.m_128379_("invulnerable", rika.m_20147_());
        saved.m_128379_("noAi", rika.m_21525_());
        rika.getPersistentData().m_128365_(BORROWED, saved);
        // No AI may move her during the strike.
        rika.m_21557_(true);
        rika.m_20331_(true);
        rika.m_6710_(null);
        rika.m_21573_().m_26573_();
        rika.m_20256_(Vec3.f_82478_);
        // A kind-1 packet with WARP_OUT ticks goes to her trackers; the same kind carries the
        // break lengths later.
        send(rika, (byte) 1, WARP_OUT);
        sound(p.m_284548_(), rika.m_20182_(), SoundEvents.f_12404_, 1.2f, 0.6f);
        s.phase = Phase.LEAVE;
        s.age = 0;
    }

    private static void warp(ServerPlayer p, Strike s) {
        // Uses the borrowed Rika's own size. A null placement sends her to RETURN at age 5, so the
        // home move at age 6 comes one tick later.
        Placement at = placement(p, s, s.actor);
        if (at == null) {
            s.phase = Phase.RETURN;
            s.age = 5;
            return;
        }
        Mob rika = s.actor;
        // Sets the flags that were saved as noPhysics and noGravity, moves her while hidden, and
        // records the placement scale in her NBT for impact and tracking.
        rika.f_19794_ = true;
        rika.m_20242_(true);
        turn(rika, at.at(), at.yaw());
        rika.getPersistentData().m_128350_(SCALE, at.scale());
        s.placement = at;
        s.phase = Phase.ARRIVE;
        s.age = 0;
    }

    /** Place her, tell watchers her form, and start the clip and the strike
     *  on the same tick. */
    private static void show(ServerPlayer p, Strike s) {
        Mob rika = s.actor;
        Placement at = s.placement;
        turn(rika, at.at(), at.yaw());
        // Trackers get her form length, position, scale and yaw before the clip starts; arrive
        // then resets age to 0 so the timeline counts from this tick.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> rika),
                new PacketRikaStrike((byte) 0, rika.m_19879_(), form(s.select),
                        rika.m_20182_(), at.scale(), at.yaw()));
        animate(rika, s.variant.clip + clip(s.select));
        arrive(p, s, at);
    }

    private static void tickReturn(Strike s) {
        Mob rika = s.actor;
        // Home is read from the saved tag on each tick. At age 6 she moves home, loses her scale
        // and gets the empty clip; at age 9 she is placed again and trackers get the HOME_FORM
        // packet at scale 1; at every other age below 9 her velocity is zeroed.
        CompoundTag saved = rika.getPersistentData().m_128469_(BORROWED);
        Vec3 home = new Vec3(saved.m_128459_("x"), saved.m_128459_("y"), saved.m_128459_("z"));
        float yaw = saved.m_128457_("yaw");
        if (s.age == RETURN_PAD) {
            // Back home while hidden, with the clip reset.
            turn(rika, home, yaw);
            rika.getPersistentData().m_128473_(SCALE);
            animate(rika, "empty");
        } else if (s.age == WARP_SETTLE + RETURN_PAD + HOME_FORM - HOME_FORM) {
            turn(rika, home, yaw);
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> rika),
                    new PacketRikaStrike((byte) 0, rika.m_19879_(), HOME_FORM, home, 1.0, yaw));
            sound((ServerLevel) rika.m_9236_(), home, SoundEvents.f_12404_, 1.0f, 0.8f);
        } else if (s.age < WARP_SETTLE + RETURN_PAD) {
            rika.m_20256_(Vec3.f_82478_);
        }
    }

    /** Undo a borrow: put her back and restore her saved flags. */
    private static void restore(Mob rika) {
        // Returns early without the BORROWED tag, so a second call changes nothing. A removed Rika
        // is not moved, but her flags and tags are still reset.
        CompoundTag d = rika.getPersistentData();
        if (!d.m_128441_(BORROWED)) {
            return;
        }
        CompoundTag saved = d.m_128469_(BORROWED);
        if (!rika.m_213877_()) {
            turn(rika, new Vec3(saved.m_128459_("x"), saved.m_128459_("y"), saved.m_128459_("z")),
                    saved.m_128457_("yaw"));
        }
        rika.f_19794_ = saved.m_128471_("noPhysics");
        rika.m_20242_(saved.m_128471_("noGravity"));
        rika.m_20331_(saved.m_128471_("invulnerable"));
        rika.m_21557_(saved.m_128471_("noAi"));
        d.m_128473_(BORROWED);
        d.m_128473_(SCALE);
    }

    /**
     * Spawned actors are discarded. A borrowed Rika still present is restored and given the empty
     * clip, and show decides whether trackers get the HOME_FORM packet; shutdown passes false.
     */
    private static void finish(Strike s, boolean show) {
        Mob rika = s.actor;
        if (rika == null) {
            return;
        }
        if (!s.borrowed) {
            rika.m_146870_();
            return;
        }
        if (rika.m_213877_()) {
            return;
        }
        restore(rika);
        animate(rika, "empty");
        if (show) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> rika),
                    new PacketRikaStrike((byte) 0, rika.m_19879_(), HOME_FORM, rika.m_20182_(), 1.0, rika.m_146908_()));
        }
    }

    /** Stop her and move her to a spot with the given facing. */
    private static void turn(Mob rika, Vec3 at, float yaw) {
        // Unlike place, this also sets the facing.
        rika.m_20256_(Vec3.f_82478_);
        rika.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        rika.m_5616_(yaw);
        rika.m_5618_(yaw);
    }

    private static void animate(Entity rika, String clip) {
        // Only the two Rika classes take clips; any other entity is left unchanged.
        if ((Object) rika instanceof RikaEntity rikaEntity) {
            rikaEntity.setAnimation(clip);
        } else if (rika instanceof Rika2Entity rika2Entity) {
            rika2Entity.setAnimation(clip);
        }
    }

    // ---------------------------------------------------------------- the strikes

    private static void tickSmash(ServerPlayer p, Strike s) {
        // The live target is followed only during the hover; once the drop starts, its path is
        // fixed at s.drop.
        ServerLevel level = (ServerLevel) s.actor.m_9236_();
        // Follow the target while it lives here; otherwise the cast aim.
        Vec3 aim = s.target != null && s.target.m_6084_() && s.target.m_9236_() == level
                ? s.target.m_20182_() : s.aim;
        // Ages 0 to 7 keep her height and slide her horizontally over the aim.
        if (s.age < SMASH_FORM) {
            // Hover over the aim at her height.
            Vec3 at = s.actor.m_20182_();
            place(s.actor, new Vec3(aim.f_82479_, at.f_82480_, aim.f_82481_));
            return;
        }
        if (s.age == SMASH_FORM) {
            // The kind-2 packet carries 7, the drop start and the landing height found straight
            // below it.
            s.drop = s.actor.m_20182_();
            // Tell watchers where the drop starts and where it lands.
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> s.actor),
                    new PacketRikaStrike((byte) 2, s.actor.m_19879_(), SMASH_FORM - 1,
                            s.drop, landing(level, s.drop, p)));
            sound(level, s.drop, SoundEvents.f_12232_, 1.6f, 0.6f);
        }
        // Cubic ease over ages 8 to 15 with k = (age - 8) / 7: at age 11 she has covered (3/7)^3,
        // about 8 percent of the fall, and at 15 she is on the ground.
        if (s.age <= SMASH_IMPACT) {
            double ground = landing(level, s.drop, p);
            double k = (s.age - SMASH_FORM) / (double) (SMASH_IMPACT - SMASH_FORM);
            place(s.actor, new Vec3(s.drop.f_82479_, Mth.m_14139_(k * k * k, s.drop.f_82480_, ground), s.drop.f_82481_));
        }
        // The impact runs on the same tick as the last placement, so it is measured from the
        // landing point.
        if (s.age == SMASH_IMPACT) {
            impact(p, s);
        }
        if (s.age == SMASH_BREAK) {
            send(s.actor, (byte) 1, SMASH_BREAK_LENGTH);
        }
    }

    private static double landing(ServerLevel level, Vec3 drop, ServerPlayer p) {
        // A ray 19 blocks down from the drop start finds the floor; with none, she lands
        // SMASH_HEIGHT below the start.
        BlockHitResult hit = level.m_45547_(new ClipContext(drop, drop.m_82492_(0.0, 19.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : drop.f_82480_ - SMASH_HEIGHT;
    }

    private static void impact(ServerPlayer p, Strike s) {
        // Runs the smash's damage as one attack pass with her NBT rewritten, restores that NBT and
        // her own effect, stuns a target that lost health, then sends the crater, sounds,
        // particles and the impact packet.
        ServerLevel level = (ServerLevel) s.actor.m_9236_();
        Mob rika = s.actor;
        Vec3 at = rika.m_20182_();
        LivingEntity t = s.target;
        // Health is compared as the sum of m_21223_ and m_6103_ before and after the pass; it is 0
        // when there is no target.
        float before = t != null ? t.m_21223_() + t.m_6103_() : 0F;
        // Set her attack NBT aside so the smash's attack pass starts clean;
        // it is put back afterwards.
        CompoundTag d = rika.getPersistentData();
        CompoundTag kept = new CompoundTag();
        // Copies of the keys present go into kept and are removed, so the pass sees only the
        // values written below.
        for (String key : ATTACK_STATE) {
            if (d.m_128441_(key)) {
                kept.m_128365_(key, d.m_128423_(key).m_6426_());
                d.m_128473_(key);
            }
        }
        // A borrowed Rika strikes at the strike's strength; her own effect is
        // restored after the blow.
        MobEffectInstance ownStrength = null;
        // A copy is taken because the original instance is removed next; the Integer.MAX_VALUE
        // duration keeps the strike's effect in place for the whole pass.
        if (s.borrowed) {
            ownStrength = rika.m_21124_(MobEffects.f_19600_);
            if (ownStrength != null) {
                ownStrength = new MobEffectInstance(ownStrength);
            }
            rika.m_21195_(MobEffects.f_19600_);
            rika.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                    Integer.MAX_VALUE, strength(p, s.variant), false, false));
        }
        // Reach is her height plus her width, times the drawn scale: a Rika 3 tall and 2 wide at
        // scale 0.5 reaches 2.5, and the search box around her mid-height extends 1.25 each way.
        double scale = d.m_128441_(SCALE) ? d.m_128457_(SCALE) : 1.0;
        double reach = (rika.m_20206_() + rika.m_20205_()) * scale;
        Vec3 fist = new Vec3(at.f_82479_, at.f_82480_ + rika.m_20206_() * scale * 0.5, at.f_82481_);
        for (LivingEntity near : level.m_45976_(LivingEntity.class,
                new AABB(fist, fist).m_82400_(reach / 2))) {
            // f_19802_ is zeroed only on entities that mayHit allows.
            if (near != rika && mayHit(rika, near)) {
                near.f_19802_ = 0;
            }
        }
        // The smash writes its own values into keys listed in ATTACK_STATE, so the cleanup below
        // removes them all.
        d.m_128347_("Damage", SMASH_DAMAGE);
        d.m_128347_("knockback", SMASH_KNOCKBACK);
        d.m_128347_("Range", reach);
        d.m_128347_("effect", 5.0);
        d.m_128379_("swing", true);
        d.m_128379_("attack", true);
        // These statics are set only around the procedure call and cleared in finally, so
        // smashRule answers for this smash only during the pass, even if it throws.
        smashing = rika;
        smasher = p;
        smashed = t;
        try {
            RangeAttackProcedure.execute(level, fist.f_82479_, fist.f_82480_, fist.f_82481_, rika);
            // If the area attack left the target under her unhurt, hit it directly.
            if (t != null && t.m_6084_() && t.m_9236_() == level
                    && t.m_21223_() + t.m_6103_() >= before
                    && !infinity(t) && !t.m_20147_() && mayHit(rika, t) && under(s, at, t)) {
                d.m_128379_("attack", true);
                // Damage is read back from her NBT and multiplied by both damage procedures: 19.5
                // with factors 0.8 and 1.0 deals 15.6 of the curse damage type, credited to her.
                double prod = d.m_128459_("Damage")
                        * ChangeDamage1Procedure.execute(level, rika, t)
                        * ChangeDamage2Procedure.execute();
                t.f_19802_ = 0;
                if (prod > 0) {
                    t.m_6469_(new DamageSource(
                            level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSE_DAMAGE), rika),
                            (float) prod);
                }
                // A target whose total still has not dropped is logged with its type, the computed
                // damage, health, f_19802_ and its effect amplifiers.
                if (t.m_6084_() && t.m_21223_() + t.m_6103_() >= before) {
                    // Log a direct hit that still did no damage.
                    JujutsuSlop.LOGGER.info(
                            "[JSlop] Rika Smash landed on {} for {} and did no damage: health {} of {}, hurt ticks {}, effects {}",
                            ForgeRegistries.ENTITY_TYPES.getKey(t.m_6095_()), prod,
                            t.m_21223_(), t.m_21233_(), t.f_19802_,
                            t.m_21220_().stream()
                                    .map(e -> ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_()) + ":" + e.m_19564_())
                                    .toList());
                }
            }
        } catch (RuntimeException failure) {
            // A failed pass is logged, and the NBT and effect restoration below still runs.
            JujutsuSlop.LOGGER.warn("[JSlop] Rika Smash attack failed", failure);
        } finally {
            smashing = null;
            smasher = null;
            smashed = null;
        }
        // Keys the pass added are dropped and the saved ones merged back; swing and attack, if
        // absent before, end up false rather than missing.
        for (String key : ATTACK_STATE) {
            d.m_128473_(key);
        }
        d.m_128391_(kept);
        if (!d.m_128441_("swing")) {
            d.m_128379_("swing", false);
        }
        if (!d.m_128441_("attack")) {
            d.m_128379_("attack", false);
        }
        // Her temporary effect is removed and a copy of her own, if any, is reapplied; a spawned
        // actor keeps the effect that spawn gave her.
        if (s.borrowed) {
            rika.m_21195_(MobEffects.f_19600_);
            if (ownStrength != null) {
                rika.m_7292_(ownStrength);
            }
        }
        // Stun a target that took damage.
        if (t != null && t.m_6084_() && !infinity(t) && t.m_21223_() + t.m_6103_() < before) {
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), SMASH_STUN, 0, false, false));
        }
        // The crater, the three sounds, the particles and the kind-3 packet with the crater radius
        // all centre on where she landed.
        crater(level, p, at);
        sound(level, at, sound("jujutsucraft:strong_hit", SoundEvents.f_11913_), 2.5f, 0.7f);
        sound(level, at, sound("jujutsucraft:stone_crash", SoundEvents.f_11668_), 2.2f, 0.8f);
        sound(level, at, SoundEvents.f_11913_, 1.8f, 0.6f);
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 3, 1.2, 0.3, 1.2, 0);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(BlockPos.m_274446_(at))),
                new PacketRikaStrike((byte) 3, rika.m_19879_(), 0, at, CRATER_RADIUS));
    }

    /**
     * Damage type used for the fallback direct hit.
     */
    private static final ResourceKey<DamageType> CURSE_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("jujutsucraft", "damage_curse"));

    /** The smash in progress, read by {@link #smashRule} during its attack pass. */
    private static Mob smashing;
    private static ServerPlayer smasher;
    private static LivingEntity smashed;

    /**
     * Attack rule during the smash's attack pass: the struck target, or anything
     * the attack logic allows, may be hit; null leaves the decision to the
     * normal rules.
     */
    public static Boolean smashRule(LevelAccessor world, Entity attacker, Entity target) {
        // Only calls whose attacker is the smashing actor are judged. Invalid or protected targets
        // give false, the struck target or one approved by LogicAttackProcedure gives true, and
        // the rest give null. The return parses as (a || b) ? true : null.
        if (smashing != null && attacker == smashing) {
            if (!(target instanceof LivingEntity) || !target.m_6084_()
                    || target.m_20147_() || !mayHit(attacker, target)) {
                return false;
            }
            return target == smashed
                    || LogicAttackProcedure.execute(world, smasher, target) ? true : null;
        }
        return null;
    }

    /** Whether the target stands within the smash's footprint. */
    private static boolean under(Strike s, Vec3 at, LivingEntity t) {
        // A cylinder around the landing point: horizontal distance up to 5.5, and feet from 5.5
        // below to 1 above the higher of the landing and the drop start, so a target still under
        // her drop path counts.
        double dx = t.m_20185_() - at.f_82479_;
        double dz = t.m_20189_() - at.f_82481_;
        return dx * dx + dz * dz <= CRATER_RADIUS * CRATER_RADIUS
                && t.m_20186_() >= at.f_82480_ - CRATER_RADIUS
                && t.m_20186_() <= Math.max(at.f_82480_, s.drop != null ? s.drop.f_82480_ : at.f_82480_) + 1.0;
    }

    /** Attack NBT keys set aside and restored around the smash's attack pass. */
    private static final String[] ATTACK_STATE = {
            "Damage", "knockback", "Range", "effect", "swing", "attack",
            "KnockbackFix", "cnt5", "cnt6", "skill", "ignore", "Stop",
            "ExtinctionBlock", "DomainAttack", "Failed", "projectile_type",
            "PASSIVE_POWERFIX", "x_knockback", "y_knockback", "z_knockback",
            "effectConfirm", "onlyLiving", "onlyRanged", "target_type",
            "NameRanged_ranged", "betrayal"
    };

    /** Picks the crater's blocks around the impact and sends them, shuffled, to nearby clients. */
    private static void crater(ServerLevel level, ServerPlayer owner, Vec3 at) {
        // A ray from 1 above to 3 below the landing finds the surface; with no block there, no
        // crater is sent.
        BlockHitResult hit = level.m_45547_(new ClipContext(at.m_82520_(0.0, 1.0, 0.0),
                at.m_82492_(0.0, 3.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        // The ellipsoid is 5.5 wide and 2.75 tall around a centre 0.35 above the hit. Each cell's
        // centre is normalised per axis, so dd of 1 is the boundary.
        Vec3 center = hit.m_82450_().m_82520_(0.0, 0.35, 0.0);
        double rx = CRATER_RADIUS, ry = CRATER_RADIUS * 0.5;
        ArrayList<Long> positions = new ArrayList<>();
        ArrayList<Integer> states = new ArrayList<>();
        for (int x = (int) Math.floor(center.f_82479_ - rx); x <= (int) Math.floor(center.f_82479_ + rx); x++) {
            for (int y = (int) Math.floor(center.f_82480_ - ry); y <= (int) Math.floor(center.f_82480_ + ry); y++) {
                for (int z = (int) Math.floor(center.f_82481_ - rx); z <= (int) Math.floor(center.f_82481_ + rx); z++) {
                    double dx = (x + 0.5 - center.f_82479_) / rx;
                    double dy = (y + 0.5 - center.f_82480_) / ry;
                    double dz = (z + 0.5 - center.f_82481_) / rx;
                    double dd = dx * dx + dy * dy + dz * dz;
                    // Inside the ellipsoid; the outer shell is thinned at random.
                    if (dd > 1.0 || (dd > 0.6 && level.f_46441_.m_188501_() < 0.45f)) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(pos);
                    // Cells whose state is m_60795_, and cells ProjectionSuite.cut rejects for the
                    // owner, are skipped; positions are packed as longs and states as ids.
                    if (st.m_60795_() || !ProjectionSuite.cut(level, pos, owner)) {
                        continue;
                    }
                    positions.add(pos.m_121878_());
                    states.add(Block.m_49956_(st));
                }
            }
        }
        if (positions.isEmpty()) {
            return;
        }
        // Shuffling an index list keeps each packed position paired with its state; the Random is
        // seeded from the level's generator.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, new Random(level.f_46441_.m_188505_()));
        long[] pa = new long[order.size()];
        int[] sa = new int[order.size()];
        for (int i = 0; i < pa.length; i++) {
            pa[i] = positions.get(order.get(i));
            sa[i] = states.get(order.get(i));
        }
        // Sent to players tracking the centre's chunk; the radius travels with the packet, and
        // with 80 picked blocks the thrown count is 30.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(BlockPos.m_274446_(center))),
                new PacketRikaCrater(center.m_82492_(0.0, 0.35, 0.0), CRATER_RADIUS, pa, sa,
                        Math.min(pa.length, CRATER_THROWN)));
    }

    private static void tickGrab(Strike s) {
        // The hold continues while the grab is not repelled and is before its release age, and the
        // target is alive, present, in her level and within 6 blocks (36 squared) of the hold
        // spot.
        int release = s.repelled ? GRAB_REPELLED : GRAB_HOLD;
        LivingEntity t = s.target;
        boolean held = !s.repelled && s.age < release && t.m_6084_() && !t.m_213877_()
                && t.m_9236_() == s.actor.m_9236_() && t.m_20182_().m_82557_(s.hold) < 36.0;
        if (held) {
            // Pin the target at the hold spot every tick; players are moved
            // through their connection and keep their own view.
            t.m_20256_(Vec3.f_82478_);
            t.f_19789_ = 0;
            // Moves happen only when the target has drifted more than 0.05 blocks, so a target
            // that is still is not moved every tick.
            if (t.m_20182_().m_82557_(s.hold) > 0.05 * 0.05) {
                if (t instanceof ServerPlayer sp) {
                    sp.f_8906_.m_9774_(s.hold.f_82479_, s.hold.f_82480_, s.hold.f_82481_, sp.m_146908_(), sp.m_146909_());
                } else {
                    t.m_6021_(s.hold.f_82479_, s.hold.f_82480_, s.hold.f_82481_);
                }
            }
            t.f_19864_ = true;
        } else if (s.age < release) {
            // Repelled, or the target got away: release at once.
            s.age = release;
        }
        // end becomes release plus 10, the same value arrive set for an unbroken hold.
        if (s.age == release) {
            send(s.actor, (byte) 1, GRAB_BREAK_LENGTH);
            sound((ServerLevel) s.actor.m_9236_(), s.actor.m_20182_(), SoundEvents.f_12404_, 1.6f, 0.5f);
            s.end = s.age + GRAB_BREAK_LENGTH;
        }
    }

    // ---------------------------------------------------------------- machinery

    @SuppressWarnings("unchecked")
    private static Mob spawn(ServerPlayer p, Variant v, Vec3 at, float yaw, String clip, int form,
                             float scale, Function<Entity, Vec3> where) {
        // Creates the temporary actor through the entity type with a callback that configures it.
        // An unknown type id or a non-Mob result gives null, and activate then returns without
        // charging.
        ServerLevel level = p.m_284548_();
        EntityType<Entity> type = (EntityType<Entity>) ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("jujutsucraft", v.type));
        if (type == null) {
            return null;
        }
        CompoundTag d = p.getPersistentData();
        // Reuse the owner's friend number, creating one if missing.
        double friend = d.m_128459_("friend_num");
        if (friend == 0) {
            friend = Math.random();
            d.m_128347_("friend_num", friend);
        }
        final double bond = friend;
        // The callback positions her, repositions her by where when given, sets her yaw and the
        // same flags a borrow sets, and writes the ACTOR, scale and owner tags.
        Entity e = type.m_262455_(level, (CompoundTag) null, actor -> {
            actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            if (where != null) {
                Vec3 to = where.apply(actor);
                actor.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0);
            }
            actor.m_5616_(yaw);
            actor.m_5618_(yaw);
            actor.m_20242_(true);
            actor.f_19794_ = true;
            actor.m_20331_(true);
            if (actor instanceof Mob mobActor) {
                mobActor.m_21557_(true);
            }
            CompoundTag tag = actor.getPersistentData();
            tag.m_128379_(ACTOR, true);
            tag.m_128350_(SCALE, scale);
            tag.m_128359_("OWNER_UUID", p.m_20149_());
            tag.m_128347_("friend_num", bond);
            tag.m_128347_("friend_num_worker", bond);
            tag.m_128379_("Player", true);
            tag.m_128379_("JujutsuSorcerer", d.m_128471_("JujutsuSorcerer"));
            tag.m_128379_("CurseUser", d.m_128471_("CurseUser"));
            // The partial variant differs from the full one only by this mark.
            if (v == Variant.PARTIAL) {
                PartialRikaAppearance.mark(actor);
            }
            // The strike's strength effect lasts Integer.MAX_VALUE ticks; the actor is discarded
            // when the strike ends.
            if (actor instanceof LivingEntity living) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                        Integer.MAX_VALUE, strength(p, v), false, false));
            }
            String anim = v.clip + clip;
            if ((Object) actor instanceof RikaEntity rika) {
                rika.setAnimation(anim);
            } else if (actor instanceof Rika2Entity rika2) {
                rika2.setAnimation(anim);
            }
            // Trackers of the spawn chunk get the form packet from inside the callback, before
            // spawn returns.
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(BlockPos.m_274446_(at))),
                    new PacketRikaStrike((byte) 0, actor.m_19879_(), form, actor.m_20182_(), scale));
        }, BlockPos.m_274446_(at), MobSpawnType.MOB_SUMMONED, false, false);
        return e instanceof Mob mob ? mob : null;
    }

    /** Stop her and set her position. */
    private static void place(Mob actor, Vec3 at) {
        actor.m_20256_(Vec3.f_82478_);
        actor.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /**
     * Packet kinds used here: 0 with a form length, 1 with the warp-out or break length, 2 for the
     * drop, 3 for the impact, 4 for a late watcher's catch-up.
     */
    private static void send(Mob actor, byte kind, int ticks) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> actor),
                new PacketRikaStrike(kind, actor.m_19879_(), ticks, actor.m_20182_(), 0.0));
    }

    private static SoundEvent sound(String id, SoundEvent fallback) {
        // A sound id missing from the registry falls back to the given event.
        SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(id));
        return s != null ? s : fallback;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Played with no excluded player, in the PLAYERS category.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase advances strikes, one step per owner per server tick.
        if (e.phase != TickEvent.Phase.END || STRIKES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Strike>> it = STRIKES.entrySet().iterator();
        while (it.hasNext()) {
            Strike s = it.next().getValue();
            ServerPlayer p = e.getServer().m_6846_().m_11259_(s.owner);
            // A removed actor ends the strike without finish; finish would do nothing for a
            // removed borrowed Rika.
            if (s.actor.m_213877_()) {
                it.remove(); // her body is gone
                continue;
            }
            // An owner who is offline, dead or in another level ends the strike with her put back
            // and her trackers told.
            if (p == null || !p.m_6084_() || p.m_9236_() != s.actor.m_9236_()) {
                finish(s, true);
                it.remove();
                continue;
            }
            try {
                if (step(p, s)) {
                    it.remove();
                }
            } catch (RuntimeException failure) {
                JujutsuSlop.LOGGER.warn("[JSlop] Rika strike failed", failure);
                finish(s, true);
                it.remove();
            }
        }
    }

    /** @return true when the strike is over */
    private static boolean step(ServerPlayer p, Strike s) {
        // Each case acts first and increments age after, so the strike code sees ages starting at
        // 0 in every phase.
        switch (s.phase) {
            case LEAVE -> {
                s.actor.m_20256_(Vec3.f_82478_);
                // After 10 hidden ticks she is warped; ARRIVE then holds her at the placement for
                // 3 ticks before show.
                if (++s.age >= WARP_HIDDEN) {
                    warp(p, s);
                }
            }
            case ARRIVE -> {
                place(s.actor, s.placement.at());
                if (++s.age >= WARP_SETTLE) {
                    show(p, s);
                }
            }
            case STRIKE -> {
                if (s.select == RikaStrikeRules.SMASH) {
                    tickSmash(p, s);
                } else {
                    tickGrab(s);
                }
                // With end 37, the smash's STRIKE phase covers ages 0 to 37; then a spawned actor
                // is discarded and a borrowed Rika enters RETURN.
                if (++s.age > s.end) {
                    if (!s.borrowed) {
                        s.actor.m_146870_();
                        return true;
                    }
                    s.phase = Phase.RETURN;
                    s.age = 0;
                }
            }
            case RETURN -> {
                tickReturn(s);
                // RETURN covers ages 0 to 25, after which restore writes back her flags and
                // position.
                if (++s.age > 25) {
                    restore(s.actor);
                    return true;
                }
            }
        }
        return false;
    }

    /** A player who starts watching her mid-strike gets her current scale and progress. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Only strike actors and borrowed Rikas matter. elapsed is the STRIKE age plus 1 for a
        // borrowed Rika mid-strike, so age 0 still sends 1; a scale other than 0 or 1 also
        // triggers the catch-up packet on its own.
        Entity rika = e.getTarget();
        if (!performing(rika) || !(e.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        float scale = rika.getPersistentData().m_128457_(SCALE);
        int elapsed = 0;
        for (Strike s : STRIKES.values()) {
            if (s.actor == rika && s.borrowed && s.phase == Phase.STRIKE) {
                elapsed = s.age + 1;
            }
        }
        if (elapsed > 0 || scale > 0 && scale != 1) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new PacketRikaStrike((byte) 4, rika.m_19879_(), elapsed,
                            rika.m_20182_(), scale > 0 ? scale : 1.0));
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        // Entities read from disk have no STRIKES entry: a leftover actor is dropped, and a
        // borrowed Rika is sent home from her saved tag.
        if (!e.loadedFromDisk()) {
            return;
        }
        if (e.getEntity().getPersistentData().m_128471_(ACTOR)) {
            e.setCanceled(true); // a leftover strike actor is never loaded back
        } else if (e.getEntity() instanceof Mob rika && borrowed(rika)) {
            restore(rika); // a Rika saved mid-borrow goes back home
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Puts every borrowed Rika back and discards spawned actors without sending packets, then
        // forgets all strikes.
        STRIKES.values().forEach(s -> finish(s, false));
        STRIKES.clear();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The entry is removed before finish, so tick never sees it again.
        Strike s = STRIKES.remove(e.getEntity().m_20148_());
        if (s != null) {
            finish(s, true);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Both stored cooldown ends are sent, so the client has them again after a relog.
        for (int select : new int[]{RikaStrikeRules.SMASH, RikaStrikeRules.GRAB}) {
            long until = p.getPersistentData().m_128454_("jslop_rika_strike_cd_" + select);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                    new PacketRikaStrikeCooldown(select, until));
        }
    }

    /**
     * Both tests return false for null; performing covers both markers and keeps strike actors and
     * borrowed Rikas out of candidate and tracking.
     */
    public static boolean actor(Entity e) {
        return e != null && e.getPersistentData().m_128471_(ACTOR);
    }

    public static boolean borrowed(Entity e) {
        return e != null && e.getPersistentData().m_128441_(BORROWED);
    }

    public static boolean performing(Entity e) {
        return actor(e) || borrowed(e);
    }
}
