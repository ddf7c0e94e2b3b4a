/*
 * Runs on the server after the Horizon of the Captivating Skandha procedure returns: it removes
 * the jujutsucraft:palm_tree entities in a cube around the caster, then reports the formation to
 * DomainManager with the same level and caster.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.DomainManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets the mixin load even when the target class is absent, so the injection is skipped
 * rather than failing.
 */
@Pseudo
@Mixin(
        targets = "net.mcreator.jujutsucraft.procedures.HorizonOfTheCaptivatingSkandhaProcedure",
        remap = false)
public class CaptivatingSkandhaObservationMixin {
    @SuppressWarnings("unchecked")
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$observeFormation(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo callback) {
        if (entity == null || !(world instanceof ServerLevel level)) {
            return;
        }

        // The query leaves out the caster, and the zero-size box at the caster grows by 96 on each
        // side, so a caster at (0, 64, 0) covers (-96, -32, -96) to (96, 160, 96).
        level.m_6249_(
                entity,
                new AABB(entity.m_20182_(), entity.m_20182_()).m_82400_(96.0),
                candidate -> {
                    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(candidate.m_6095_());
                    return id != null
                            && "jujutsucraft".equals(id.m_135827_())
                            && "palm_tree".equals(id.m_135815_());
                })
                .forEach(Entity::m_146870_);
        DomainManager.observeCaptivatingSkandhaFormation(level, entity);
    }
}
