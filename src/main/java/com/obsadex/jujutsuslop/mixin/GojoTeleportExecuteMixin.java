/*
 * Intercepts JJC's Gojo technique procedure and takes over skill 209 as a short-range teleport. A
 * one-shot flag in the player's persistent data decides whether the teleport runs. When it does,
 * the code casts a block ray from the player's eyes and picks a landing point from the hit face.
 * It checks whether the ray crossed a portal and, if so, relocates through the portal
 * compatibility layer. It then plays effects and replaces the cooldown effect. For skill 209 the
 * original procedure is cancelled on every path.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;
import com.obsadex.jujutsuslop.domain.spatial.PortalRaycastProvenance;
import com.obsadex.jujutsuslop.domain.spatial.PortalSpatialContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skill-209 gate. Consumes the one-shot "jslop_teleport_auth" flag and, when
 * authorized, performs the teleport itself; JJC's own handling is always
 * cancelled.
 */
@Pseudo
@Mixin(
        targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueGojoProcedure",
        remap = false
)
public class GojoTeleportExecuteMixin {

    /**
     * Maximum teleport distance in blocks, measured from the eyes along the look vector.
     */
    private static final double TELEPORT_RANGE = 30.0;
    /**
     * Fixed cooldown written in place of JJC's cooldown effect: 30 ticks, which is 1.5 seconds at
     * 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 30;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$gojoTeleport(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // The skill id is stored as a double and truncated here, so 209.0 becomes 209; any other
        // skill returns without cancelling, and JJC handles it unchanged.
        int skill = (int) entity.getPersistentData().m_128459_("skill");
        if (skill != 209) return;

        if (entity instanceof ServerPlayer player) {
            // The flag is read and then cleared before either branch, so one authorization covers
            // at most one execution.
            boolean authorized = player.getPersistentData().m_128471_("jslop_teleport_auth");
            player.getPersistentData().m_128379_("jslop_teleport_auth", false);
            JujutsuSlop.LOGGER.info("[JSlop][Teleport] skill=209 mixin fired: authorized={}, player={}",
                    authorized, player.m_7755_().getString());

            if (!authorized) {
                // Unauthorized: clear the skill and remove the cursed technique
                // effect without teleporting.
                player.getPersistentData().m_128347_("skill", 0.0);
                MobEffect cursedTechEffect = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "cursed_technique"));
                if (cursedTechEffect != null) {
                    player.m_21195_(cursedTechEffect);
                }
                ci.cancel();
                return;
            }

            Vec3 eyes = player.m_146892_();
            // The look vector has length 1, so scaling it by 30 puts the end 30 blocks out; eyes
            // at (0,65,0) facing +X give an end of (30,65,0).
            Vec3 look = player.m_20154_();
            Vec3 end = eyes.m_82549_(look.m_82490_(TELEPORT_RANGE));

            // The clip stops at block collision shapes and passes through fluids, so the player
            // can teleport across water.
            BlockHitResult hit = player.m_9236_().m_45547_(
                    new ClipContext(eyes, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The portal record is matched against the hit location within 0.25 blocks and
            // consumed, so it cannot be reused; off a server level there is no portal result.
            PortalSpatialContext portalResult = player.m_9236_() instanceof ServerLevel source
                    ? PortalRaycastProvenance.consumeMatching(source, hit.m_82450_(), 0.25)
                    : null;

            Vec3 dest;
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                BlockPos bp = hit.m_82425_();
                Direction dir = hit.m_82434_();
                // A top-face hit keeps the hit's X and Z and sets Y to the top of the block, so
                // the player stands on it.
                if (dir == Direction.UP) {
                    dest = new Vec3(hit.m_82450_().f_82479_, bp.m_123342_() + 1.0, hit.m_82450_().f_82481_);
                } else {
                    // A side hit starts at the block centre and steps 0.7 along the face normal,
                    // keeping the hit height; an east-face hit on block (10,64,5) gives X 11.2 and
                    // Z 5.5, clear of the block.
                    dest = new Vec3(
                            bp.m_123341_() + 0.5 + dir.m_122429_() * 0.7,
                            hit.m_82450_().f_82480_,
                            bp.m_123343_() + 0.5 + dir.m_122431_() * 0.7);
                }
            } else {
                // On a miss the destination is the full-range end point.
                dest = end;
            }

            if (portalResult != null && portalResult.crossedPortal()) {
                // A block hit keeps its computed landing spot even after crossing a portal; on a
                // miss the portal's own position replaces the raw ray end.
                if (hit.m_6662_() != HitResult.Type.BLOCK) dest = portalResult.position();
                JjcPortalCompatibility.performResolvedRelocation(player, portalResult, dest);
            } else {
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
            }
            // Particles are spawned 1 block above the destination so they surround the player's
            // body rather than the feet.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                        dest.f_82479_, dest.f_82480_ + 1.0, dest.f_82481_, 32, 0.3, 0.5, 0.3, 0.0);
                serverLevel.m_6263_(null, dest.f_82479_, dest.f_82480_, dest.f_82481_,
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            // Replace the cooldown with a fixed short one, except in creative.
            if (!player.m_7500_()) {
                MobEffect cooldownFx = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "cooldown_time"));
                if (cooldownFx == null) {
                    JujutsuSlop.LOGGER.warn("[JSlop][Teleport] cooldown_time effect NOT found in registry");
                } else {
                    MobEffectInstance before = player.m_21124_(cooldownFx);
                    JujutsuSlop.LOGGER.info("[JSlop][Teleport] COOLDOWN_TIME before override: {}",
                            before != null ? before.m_19557_() + " ticks" : "not active");
                    // The old effect is removed first because adding an effect with a shorter
                    // duration does not shorten an existing longer one.
                    player.m_21195_(cooldownFx);
                    player.m_7292_(new MobEffectInstance(
                            cooldownFx, COOLDOWN_TICKS, 0, false, false));
                    MobEffectInstance after = player.m_21124_(cooldownFx);
                    JujutsuSlop.LOGGER.info("[JSlop][Teleport] COOLDOWN_TIME after override: {}",
                            after != null ? after.m_19557_() + " ticks" : "MISSING — addEffect failed");
                }
            } else {
                JujutsuSlop.LOGGER.info("[JSlop][Teleport] creative mode — skipping cooldown override");
            }

            // Cancelling keeps JJC's own skill 209 handling from also running after the teleport.
            ci.cancel();
            return;
        }

        // Non-players: cancel without teleporting
        ci.cancel();
    }
}
