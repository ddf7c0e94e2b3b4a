/*
 * Takes over the Okkotsu technique procedure by reading the entity's skill value at its start.
 * Values 510 and 519 first dismiss the player's partial Rika through RikaLifecycle, while 511 is
 * handled entirely here. The 511 path consumes the one-shot flag that RikaPartialKeyHookMixin
 * sets. It then checks, in order, the flag, a server level, an existing partial Rika, a bound full
 * Rika and PartialRikaUnlock before it spawns rika_2. From the effect lookup on, every exit writes
 * skill back to 0 and removes cursed_technique when that effect resolves.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;
import com.obsadex.jujutsuslop.rika.PartialRikaUnlock;
import com.obsadex.jujutsuslop.rika.RikaLifecycle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Partial Rika: for skill 511 we inject at HEAD of {@code CursedTechniqueOkkotsuProcedure},
 * cancel the original body and spawn {@code jujutsucraft:rika_2}, or dismiss an existing
 * partial Rika. Skills 510 and 519 dismiss the partial Rika and then let the original run.
 *
 * For all other skill values we do nothing and let the original procedure run.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueOkkotsuProcedure",
        remap = false)
public class RikaPartialExecuteMixin {

    /**
     * Key in the player's persistent data that holds the spawned partial Rika's UUID; its presence
     * alone decides whether a 511 cast dismisses or summons.
     */
    private static final String PARTIAL_UUID_KEY = "jslop_partial_rika_uuid";

    @SuppressWarnings("deprecation")
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$rikaPartialExecute(LevelAccessor world, double x, double y, double z,
                                                 Entity entity, CallbackInfo ci) {
        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill == 510) {
            if (entity instanceof ServerPlayer player
                    && player.m_9236_() instanceof ServerLevel serverLevel) {
                despawnPartialRika(player, serverLevel);
            }
            // Returning without ci.cancel() hands control back to the original body; a non-player,
            // or a player whose level is not a ServerLevel, gets no dismissal first.
            return;
        }
        // A non-player with skill 519 falls through to the 511 test below and leaves with nothing
        // changed.
        if (skill == 519 && entity instanceof ServerPlayer player) {
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                despawnPartialRika(player, serverLevel);
            }
            // Departure needs PRESS_Z set and cnt1 of at least 19: with cnt1 at 18 the player's
            // partial Rika is only dismissed, while at 19 RikaLifecycle.depart is also called.
            if (player.getPersistentData().m_128471_("PRESS_Z")
                    && player.getPersistentData().m_128459_("cnt1") >= 19) {
                RikaLifecycle.depart(player);
            }
            return;
        }
        if (skill != 511) return;

        // Cancelled before the player check, so for any entity with skill 511 the original body
        // never runs; a non-player simply returns here.
        ci.cancel();

        if (!(entity instanceof ServerPlayer player)) return;

        // Gate: only proceed if RikaPartialKeyHookMixin set the per-cast authorization flag.
        // One-shot: always reset it here so a missed cast can't leak.
        boolean authorized = player.getPersistentData().m_128471_("jslop_rika_partial_auth");
        player.getPersistentData().m_128379_("jslop_rika_partial_auth", false);

        // The lookup can come back null, which is why each exit below checks before removing the
        // effect.
        MobEffect cursedTechniqueEffect =
                ForgeRegistries.MOB_EFFECTS
                        .getValue(new ResourceLocation(
                                "jujutsucraft", "cursed_technique"));

        // Without the flag the cast spawns nothing but still clears skill and the effect.
        if (!authorized) {
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        // Toggle: if a partial Rika exists for this player, dismiss it. Otherwise summon one.
        if (player.getPersistentData().m_128403_(PARTIAL_UUID_KEY)) {
            // This branch runs before the full-Rika and unlock checks, so an existing partial Rika
            // can be dismissed even when those checks would refuse a new summon.
            despawnPartialRika(player, serverLevel);
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        // Refuse while a full Rika is still bound to the player.
        RikaLifecycle.fullSummonBlocked(player);
        if (!player.getPersistentData().m_128461_("RIKA_UUID").isEmpty()) {
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        // Checked last before spawning; a locked player gets PartialRikaUnlock.refuse before the
        // usual cleanup.
        if (!PartialRikaUnlock.unlocked(player)) {
            PartialRikaUnlock.refuse(player);
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        // Spawn position: up to 6 blocks behind the player's view, stopped at the first block hit.
        Vec3 eye = player.m_146892_();
        // Scaling by -6 flips the view direction: an eye at (0, 64, 0) looking along +X gives a
        // target of (-6, 64, 0).
        Vec3 target = eye.m_82549_(player.m_20252_(1.0F).m_82490_(-6));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, target,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
        // spawnPos feeds both the spawn position and the particle burst, which is placed one block
        // higher.
        Vec3 spawnPos = hit.m_82450_();

        // ResourceLocation: jujutsucraft:rika_2 (the mod's registry id for the partial form).
        String entityId = "rika_2";
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityType<Entity> rikaType = (EntityType) ForgeRegistries
                .ENTITY_TYPES.getValue(new ResourceLocation(
                        "jujutsucraft", entityId));
        // A missing rika_2 registration is logged and then cleaned up like any other refusal.
        if (rikaType == null) {
            JujutsuSlop.LOGGER.warn("[JSlop] RikaPartial: entity type jujutsucraft:{} not found",
                    entityId);
            player.getPersistentData().m_128347_("skill", 0);
            if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
            return;
        }

        Entity rika = rikaType.m_262455_(serverLevel, (CompoundTag) null, PartialRikaAppearance::mark,
                BlockPos.m_274561_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_),
                MobSpawnType.MOB_SUMMONED, false, false);

        // A null spawn only logs and stores no UUID, so the next cast tries to summon again; the
        // cleanup after this block still runs.
        if (rika != null) {
            RikaLifecycle.bind(player, rika);
            rika.m_146922_(player.m_146908_());
            rika.m_146926_(0);
            // Written after binding; the toggle check near the top of the 511 path reads this
            // entry on the next cast.
            player.getPersistentData().m_128362_(PARTIAL_UUID_KEY, rika.m_20148_());
            // Copy the owner's friend_num and faction flags onto Rika.
            rika.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            // A friend_num of 0 counts as unset, so a random value is drawn, saved on the player
            // and reused by later casts while it stays non-zero; Rika gets it as both friend_num
            // and friend_num_worker.
            double friendNum = player.getPersistentData().m_128459_("friend_num");
            if (friendNum == 0) {
                friendNum = Math.random();
                player.getPersistentData().m_128347_("friend_num", friendNum);
            }
            rika.getPersistentData().m_128347_("friend_num", friendNum);
            rika.getPersistentData().m_128347_("friend_num_worker", friendNum);
            rika.getPersistentData().m_128379_("JujutsuSorcerer",
                    player.getPersistentData().m_128471_("JujutsuSorcerer"));
            rika.getPersistentData().m_128379_("CurseUser",
                    player.getPersistentData().m_128471_("CurseUser"));
            rika.getPersistentData().m_128379_("Player", true);

            // Infinite Strength; amplifier = max(owner's existing amp, 16).
            if (rika instanceof LivingEntity rikaLiving
                    && !serverLevel.m_5776_()) {
                // Example: an owner without the effect counts as 0, so Rika gets 16; an owner at
                // 20 passes 20 on.
                int ownerAmp = player.m_21023_(MobEffects.f_19600_)
                        ? player.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
                int rikaBaseAmp = 16;
                int finalAmp = Math.max(ownerAmp, rikaBaseAmp);
                rikaLiving.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_,
                        Integer.MAX_VALUE,
                        finalAmp,
                        false,
                        false));
            }
            serverLevel.m_8767_(ParticleTypes.f_123765_,
                    spawnPos.f_82479_, spawnPos.f_82480_ + 1, spawnPos.f_82481_,
                    25, 0.5, 0.5, 0.5, 0.1);
        } else {
            JujutsuSlop.LOGGER.warn("[JSlop] RikaPartial: spawn returned null for jujutsucraft:{}",
                    entityId);
        }

        player.getPersistentData().m_128347_("skill", 0);
        if (cursedTechniqueEffect != null) player.m_21195_(cursedTechniqueEffect);
    }

    /**
     * Callers resolve a ServerLevel before calling, so on the 510 and 519 paths dismissal happens
     * only when the player's level is one.
     */
    private static void despawnPartialRika(ServerPlayer player, ServerLevel serverLevel) {
        RikaLifecycle.dismissPartial(player);
    }
}
