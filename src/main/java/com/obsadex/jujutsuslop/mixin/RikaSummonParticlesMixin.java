/*
 * Suppresses the particle effects of TechniqueRika1Procedure while the casting player is veiled,
 * by redirecting every matching particle call in its execute method through a veil check. Both
 * redirects use jslop$veiled. Both receive execute's own world and caster as trailing handler
 * parameters, so the check sees the entity that cast the technique. With require = 0 and @Pseudo,
 * a missing target class or call site does not stop the mod from loading; it only leaves these
 * hooks out.
 */
package com.obsadex.jujutsuslop.mixin;

import net.mcreator.jujutsucraft.procedures.ParticleGeneratorCircleProcedure;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * TechniqueRika1Procedure sends particles via ServerLevel.m_8767_ and
 * ParticleGeneratorCircleProcedure.execute. Both calls are skipped while the casting
 * player is veiled (cnt4 != 1.0); with cnt4 == 1 they run as usual.
 */

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.TechniqueRika1Procedure", remap = false)
public abstract class RikaSummonParticlesMixin {

    /**
     * Only Player casters can be veiled; any other entity, including a null caster, gives false,
     * so its particles run. For a player, a cnt4 of exactly 1.0 means visible.
     */
    private static boolean jslop$veiled(Entity caster) {
        return caster instanceof Player
                && caster.getPersistentData().m_128459_("cnt4") != 1.0D;
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;m_8767_(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I"),
            remap = false, require = 0)
    private static int jslop$summonBurst(ServerLevel level, ParticleOptions type,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed,
            LevelAccessor world, Entity caster) {
        // When veiled, m_8767_ is never called and 0 is returned in place of its count, so execute
        // sees no particles sent.
        return jslop$veiled(caster) ? 0
                : level.m_8767_(type, x, y, z, count, dx, dy, dz, speed);
    }

    @Redirect(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/ParticleGeneratorCircleProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDDDDDDDDDDLjava/lang/String;)V"),
            remap = false, require = 0)
    private static void jslop$summonCircles(LevelAccessor world, double count, double pitch, double r1, double r2,
            double speed, double x1, double x2, double y1, double y2, double yaw, double z1, double z2, String id,
            LevelAccessor w, Entity caster) {
        if (!jslop$veiled(caster)) {
            ParticleGeneratorCircleProcedure.execute(world, count, pitch, r1, r2, speed, x1, x2, y1, y2, yaw, z1, z2, id);
        }
    }
}
