/*
 * Adds defensive and mobility reactions for players with the projection technique, driven by Forge
 * events and a per-player tick. Attack events may cancel a hit and dash the player to a free spot
 * beside or behind the attacker, damage events may stun the attacker in return, and air jumps
 * leave a short trail; each of these spawns afterimages through frame. Attackers are traced
 * through projectiles and stored owner ids. The trail deadline lives in the player's persistent
 * data, so the tick handler can keep drawing it after airJump returns.
 */
package com.obsadex.jujutsuslop.projection;

import java.util.EnumSet;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid="jujutsuslop")
public final class ProjectionCombat {
    /**
     * Tag set on every afterimage that frame spawns.
     */
    public static final String BURST = "jslop_projection_burst";
    /**
     * Persistent-data key holding the game time until which the air trail is drawn.
     */
    private static final String AIR_TRAIL = "jslop_projection_air_trail_until";
    private ProjectionCombat() {}

    /**
     * Runs at lowest priority, so it sees the event after other listeners. It bails out for
     * ineligible players, zero damage, sources in the excluded damage tag, players in either
     * checked state, and players already under the projection effect.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void dodge(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !eligible(p) || event.getAmount() <= 0
                || event.getSource().m_269533_(DamageTypeTags.f_268738_) || p.m_20159_() || p.m_5803_()
                || p.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get()))
            return;
        // The attacker is resolved from one source entity, then from the other; hits with no
        // living attacker, or from the player itself, are never dodged.
        LivingEntity attacker = attackOwner(p, event.getSource().m_7639_());
        if (attacker == null)
            attacker = attackOwner(p, event.getSource().m_7640_());
        if (attacker == null || attacker == p)
            return;
        // Upgrade index 0 is the dodge stage; at stage 3, a roll below 0.30 dodges.
        int stage = ProjectionUpgrades.level(p, 0);
        // Each upgrade stage adds a 10% chance to dodge.
        if (stage == 0 || p.m_217043_().m_188501_() >= stage * .10f)
            return;
        Vec3 from = p.m_20182_();
        // Horizontal unit vector from the attacker to the player; when it comes out near zero
        // because they share a column, the reverse of the player's horizontal facing is used.
        Vec3 side = from.m_82546_(attacker.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        if (side.m_82556_() < .01)
            side = p.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(-1);
        // A random sign picks the strafe side, and (-z, 0, x) of side gives the sideways
        // direction, 2.5 blocks long.
        double direction = p.m_217043_().m_188499_() ? 2.5 : -2.5;
        Vec3 strafe = new Vec3(-side.f_82481_, 0, side.f_82479_).m_82490_(direction);
        Vec3 behind = attacker.m_20182_().m_82546_(
                attacker.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.8));
        // Candidates in order are strafe one way, strafe the other way, 3 blocks straight away
        // from the attacker, then 1.8 blocks behind where the attacker faces; the first one 1 to 5
        // blocks away whose path passes safeDash wins.
        for (Vec3 to : new Vec3[] { from.m_82549_(strafe), from.m_82546_(strafe),
                from.m_82549_(side.m_82490_(3)), behind }) {
            if (to.m_82557_(from) < 1 || to.m_82557_(from) > 25 || !safeDash(p, from, to))
                continue;
            // The hit is cancelled first, then any alternate projection is interrupted, six
            // afterimages go at 0, 1/6 up to 5/6 of the path, and the teleport keeps the current
            // rotation.
            event.setCanceled(true);
            AlternateProjection.interruptForDodge(p);
            for (int i = 0; i < 6; i++)
                frame(p, from.m_165921_(to, i / 6d));
            p.f_8906_.m_9780_(to.f_82479_, to.f_82480_, to.f_82481_, p.m_146908_(), p.m_146909_(),
                    EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            p.f_19789_ = 0;
            return;
        }
    }

    /**
     * Shared by dodge and reprisal: three entity state checks plus technique ownership without a
     * TechniqueGate block.
     */
    private static boolean eligible(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_7500_() && ProjectionSettings.usable(p);
    }

    /**
     * Samples the path every 0.2 blocks (13 points for a 2.5-block dash), moving the player's box
     * to each point; every point must pass the level position check, stay inside the world border
     * and pass the collision check. The last test applies only while the m_20096_ state holds and
     * looks at the landing box lowered by 0.25.
     */
    private static boolean safeDash(ServerPlayer p, Vec3 from, Vec3 to) {
        int steps = (int) Math.ceil(from.m_82554_(to) / .2);
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, (double) i / steps);
            AABB box = p.m_20191_().m_82383_(point.m_82546_(from));
            if (!p.m_284548_().m_46805_(BlockPos.m_274446_(point))
                    || !p.m_9236_().m_6857_().m_61935_(box) || !p.m_9236_().m_45756_(p, box))
                return false;
        }
        return !p.m_20096_() || !p.m_9236_().m_45756_(p,
                p.m_20191_().m_82383_(to.m_82546_(from)).m_82386_(0, -.25, 0));
    }

    /**
     * Needs upgrade index 2 above zero. On a 10% roll it gives a living attacker within range a
     * 20-tick, level-0 projection effect, unless the attacker already has that effect or infinity,
     * and drops an afterimage at the player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reprisal(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !eligible(p) || event.getAmount() <= 0
                || ProjectionUpgrades.level(p, 2) == 0)
            return;
        LivingEntity enemy = attackOwner(p, event.getSource().m_7639_());
        if (enemy == null)
            enemy = attackOwner(p, event.getSource().m_7640_());
        if (enemy == null || enemy == p || !enemy.m_6084_() || !withinReprisalRange(p, enemy))
            return;
        if (enemy.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get())
                || enemy.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
                || p.m_217043_().m_188501_() >= .10f)
            return;
        enemy.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.PROJECTION_SORCERY.get(), 20,
                0, false, false));
        frame(p, p.m_20182_());
    }

    /**
     * Follows the source through ProjectionAttackOwner.resolve until it reaches a living entity;
     * each hop goes to a projectile's owner, or else to the entity whose id is stored under
     * OWNER_UUID, which frame writes on afterimages. A malformed id ends the chain with null.
     */
    private static LivingEntity attackOwner(ServerPlayer player, Entity source) {
        Entity resolved = ProjectionAttackOwner.resolve(source, LivingEntity.class::isInstance,
                entity -> {
                    Entity owner = entity instanceof Projectile projectile
                            ? projectile.m_19749_() : null;
                    if (owner != null)
                        return owner;
                    String id = entity.getPersistentData().m_128461_("OWNER_UUID");
                    try {
                        return player.m_284548_().m_8791_(UUID.fromString(id));
                    } catch (IllegalArgumentException ignored) {
                        return null;
                    }
                });
        return resolved instanceof LivingEntity living ? living : null;
    }

    /**
     * Takes the gap between the two bounding boxes on each axis, zero where they overlap, and
     * allows up to 3 blocks of straight-line gap; a 2-block x gap plus a 2-block y gap gives 8,
     * which is in range.
     */
    private static boolean withinReprisalRange(ServerPlayer player, LivingEntity enemy) {
        var a = player.m_20191_();
        var b = enemy.m_20191_();
        double dx = Math.max(0, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
        double dy = Math.max(0, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
        double dz = Math.max(0, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
        return dx * dx + dy * dy + dz * dz <= 9;
    }

    /**
     * While frame dashing, an air jump pushes the trail deadline 10 ticks ahead and drops one
     * afterimage at once.
     */
    public static void airJump(Entity entity) {
        if (entity instanceof ServerPlayer p && ProjectionUpgrades.frameDashing(p)) {
            p.getPersistentData().m_128356_(AIR_TRAIL, p.m_9236_().m_46467_() + 10);
            frame(p, p.m_20182_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p))
            return;
        // Dead players, and players no longer frame dashing, lose any pending trail.
        if (!p.m_6084_() || !ProjectionUpgrades.frameDashing(p)) {
            p.getPersistentData().m_128473_(AIR_TRAIL);
            return;
        }
        long until = p.getPersistentData().m_128454_(AIR_TRAIL);
        long now = p.m_9236_().m_46467_();
        // Inside the 10-tick window an afterimage spawns every other tick; a deadline already
        // passed, or more than 10 ticks ahead, is cleared.
        if (until > now && until - now <= 10 && p.f_19797_ % 2 == 0)
            frame(p, p.m_20182_());
        else if (until <= now || until - now > 10)
            p.getPersistentData().m_128473_(AIR_TRAIL);
        // Once every 10 ticks, while the m_20096_ state holds, the double-jump effect is topped
        // up.
        if (!p.m_20096_() || p.f_19797_ % 10 != 5)
            return;
        MobEffectInstance gifted = p.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
        // The Sukuna effect and a gifted level of 3 or more each count as one source.
        int sources = (p.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) ? 1 : 0)
                + (gifted != null && gifted.m_19564_() >= 3 ? 1 : 0);
        if (sources == 0)
            return;
        MobEffect effect = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
        MobEffectInstance current = p.m_21124_(effect);
        // The amplifier rises by the source count, capped at 4: none (-1) with two sources gives
        // 1, and 3 with two sources gives 4. At 4 nothing is reapplied.
        int amplifier = current == null ? -1 : current.m_19564_();
        if (amplifier < 4)
            p.m_7292_(new MobEffectInstance(effect, 999999, Math.min(4, amplifier + sources),
                    false, false));
    }

    /**
     * Looks up the jujutsucraft projection entity type and returns silently if the type or the
     * instance is missing. The new entity is tagged as a burst owned by the player and placed at
     * the point with the player's rotation; it then gets four flags, plus one more for mobs,
     * before being added to the level.
     */
    public static void frame(ServerPlayer p, Vec3 at) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("jujutsucraft", "entity_projection_sorcery"));
        if (type == null)
            return;
        Entity ghost = type.m_20615_(p.m_284548_());
        if (ghost == null)
            return;
        ghost.getPersistentData().m_128379_(BURST, true);
        ghost.getPersistentData().m_128359_("OWNER_UUID", p.m_20149_());
        ghost.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_());
        ghost.m_20242_(true);
        ghost.m_20331_(true);
        ghost.m_20225_(true);
        ghost.m_6842_(true);
        if (ghost instanceof Mob mob)
            mob.m_21557_(true);
        p.m_284548_().m_7967_(ghost);
    }
}
