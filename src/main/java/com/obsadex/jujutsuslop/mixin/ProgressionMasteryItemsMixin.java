/*
 * Cancels MasterSkillsProcedure.execute before it does anything when progression worldgen is
 * enabled for the level and BreakthroughStudy reports the item stack as blocked; any other item,
 * or a disabled level, runs the procedure normally.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.BreakthroughStudy;
import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure", remap = false)
public abstract class ProgressionMasteryItemsMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$noOrbs(LevelAccessor world, double x, double y, double z,
        Entity entity, ItemStack itemstack, CallbackInfo ci) {
        // The worldgen check runs first, so the item is only examined on levels where progression
        // worldgen is enabled.
        if (ProgressionWorldgen.enabled(world)
            && BreakthroughStudy.blockedItem(itemstack)) ci.cancel();
    }
}
