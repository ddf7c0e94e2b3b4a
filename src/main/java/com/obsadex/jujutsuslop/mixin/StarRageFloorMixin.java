/*
 * At the tail of GetDomainBlockProcedure.execute, reads the entity's persistent data to decide the
 * domain number and rewrites the stored domain_floor string in place.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After GetDomainBlockProcedure picks the floor, domain 9 with a sand floor gets the
 * universe block instead. Other floors are left untouched.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure", remap = false)
public abstract class StarRageFloorMixin {
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private static void jslop$universeFloor(Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // A positive select wins; otherwise skill_domain is used, so select 0 with skill_domain 9
        // gives 9.
        double domain = data.m_128459_("select") > 0 ? data.m_128459_("select") : data.m_128459_("skill_domain");
        // Calling equals on the literal cannot throw, even if the stored floor string comes back
        // null.
        if (domain == 9 && "jujutsucraft:domain_sand".equals(data.m_128461_("domain_floor"))) {
            data.m_128359_("domain_floor", "jujutsucraft:block_universe");
        }
    }
}
