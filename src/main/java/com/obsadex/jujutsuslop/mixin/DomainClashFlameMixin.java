/*
 * Makes the base flame-arrow procedure treat an arrow as failed unless its owner is alive with a
 * domain effect above level 0, is not marked Failed or Cover, and is not contested by a clash. The
 * HEAD hook judges the owner and stores a flag on the arrow. The wrapped getBoolean then reads
 * that flag whenever the procedure asks for the Failed key, so the base procedure's own failure
 * branch handles the arrow.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A flame arrow whose owner lacks a stable, uncontested domain behaves as an ordinary flame. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIFlameArrowProcedure", remap = false)
public class DomainClashFlameMixin {
    /**
     * Persistent-data key on the arrow. Nothing here ever clears it, so once set, the arrow stays
     * ordinary even if its owner later regains a stable domain.
     */
    private static final String JSLOP_ORDINARY_FLAME = "jslop_ordinary_flame";

    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$checkDetonation(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Only flame arrows whose synced DATA_sync2 value is true are judged. Before that, no flag
        // is written.
        if (world.m_5776_() || !(entity instanceof FlameArrowEntity arrow) || !arrow.m_20088_().m_135370_(FlameArrowEntity.DATA_sync2)) return;
        // The owner is looked up from the arrow's stored OWNER_UUID string. A missing or dead
        // owner leaves stable false.
        Entity owner = GetEntityFromUUIDProcedure.execute(world, entity.getPersistentData().m_128461_("OWNER_UUID"));
        boolean stable = false;
        if (owner instanceof LivingEntity living && living.m_6084_()) {
            MobEffectInstance domain = living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // A domain effect at level 0 counts as unstable. Any of Failed, Cover or a contested
            // clash also makes the arrow ordinary.
            stable = domain != null && domain.m_19564_() > 0 && !owner.getPersistentData().m_128471_("Failed")
                    && !owner.getPersistentData().m_128471_("Cover") && !DomainClashes.contested(owner);
        }
        if (!stable) entity.getPersistentData().m_128379_(JSLOP_ORDINARY_FLAME, true);
        // This is checked apart from the line above, so an arrow flagged on an earlier call still
        // has cnt6 reset to 0 on every later call.
        if (entity.getPersistentData().m_128471_(JSLOP_ORDINARY_FLAME)) entity.getPersistentData().m_128347_("cnt6", 0.0);
    }

    @WrapOperation(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;getBoolean(Ljava/lang/String;)Z", remap = true))
    private static boolean jslop$requireUncontestedDomain(CompoundTag data, String key, Operation<Boolean> original,
            LevelAccessor world, double x, double y, double z, Entity arrow) {
        // Only the Failed key is changed, and only toward true. An owner who really failed still
        // reads true, and a flagged arrow makes the check true even when the stored value is
        // false.
        return original.call(data, key)
                || "Failed".equals(key) && arrow != null && arrow.getPersistentData().m_128471_(JSLOP_ORDINARY_FLAME);
    }
}
