/*
 * Wraps LivingEntity.setHealth so that DomainClashes.healthChanged receives the health read before
 * the call and the health read after it.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Reports every health change, before and after, to the clash tracker. */
@Mixin(LivingEntity.class)
public class DomainClashHealthMixin {
    @WrapMethod(method = "setHealth")
    private void actualHealth(float value, Operation<Void> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        float before = self.m_21223_();
        original.call(value);
        // The new health is read again rather than taken from the argument, so the tracker sees
        // the value actually stored after setHealth.
        DomainClashes.healthChanged(self, before, self.m_21223_());
    }
}
