package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.RefinementPoints;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Awards refinement points when a defeated domain expires.
 *
 * Mixin target: DomainExpansionEffectExpiresProcedure.
 *
 * Defeat is read from the persistent-data flag "DomainDefeated" on the
 * expiring entity. Players within range of the domain centre who still have
 * the domain expansion effect get +1 refinement point.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure",
        remap = false)
public class DomainVictoryMixin {

    /**
     * Runs before JJC's expiry logic, so the domain entity's persistent data, including the
     * "DomainDefeated" flag and centre coordinates, is still readable here.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void onDomainExpire(LevelAccessor world,
                                       double domainX,
                                       double domainY,
                                       double domainZ,
                                       Entity entity,
                                       CallbackInfo ci) {
        if (entity == null) return;

        // Outside an active clash, expiry ends any paused trial.
        if (!DomainClashes.active(entity)) {
            // Clears the paused-trial key only when no clash is active, so a clash in progress
            // keeps its paused trial across this expiry.
            entity.getPersistentData().m_128473_("jslop_paused_trial");
        }

        // Domains handled by the clash system finish through their own path.
        if (DomainClashes.enabled(entity)) {
            DomainClashes.expired(entity);
            return;
        }

        // Only award if flagged as defeated.
        boolean defeated = entity.getPersistentData().m_128471_("DomainDefeated");
        if (!defeated) return;

        // ── Award refinement points to surviving players in domain ────────────
        if (!(world instanceof ServerLevel sl)) return;
        // The effect is looked up by id because it belongs to JJC; if it is absent from the
        // registry, no points are granted.
        MobEffect domainEffect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "domain_expansion"));
        if (domainEffect == null) return;

        final double GRANT_RADIUS = 60.0;
        // The centre comes from the stored domain coordinates, not from the method's domainX/Y/Z
        // arguments; a missing key reads as 0.
        Vec3 center = new Vec3(
                entity.getPersistentData().m_128459_("x_pos_doma"),
                entity.getPersistentData().m_128459_("y_pos_doma"),
                entity.getPersistentData().m_128459_("z_pos_doma")
        );
        // A 60-block inflate makes a 120-block cube around the centre, so corners reach about 104
        // blocks away, not a sphere.
        AABB aabb = new AABB(center, center).m_82400_(GRANT_RADIUS);

        // The owner entity itself is excluded; only other players still carrying the domain effect
        // count as survivors.
        List<ServerPlayer> nearbyPlayers = sl.m_6443_(
                ServerPlayer.class,
                aabb,
                player -> player != entity && player.m_21023_(domainEffect)
        );

        // Each qualifying player gets exactly one point per defeated-domain expiry.
        for (ServerPlayer player : nearbyPlayers) {
            RefinementPoints.grantRefinementPoints(
                player, 1);
        }
    }
}
