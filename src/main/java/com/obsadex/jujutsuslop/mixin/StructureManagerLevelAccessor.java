/*
 * Exposes StructureManager's level field: Mixin generates the getter, so casting a
 * StructureManager to this interface and calling jslop$getLevel returns that field.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access StructureManager's target level through a mixin accessor. */
@Mixin(StructureManager.class)
public interface StructureManagerLevelAccessor {
    @Accessor("level")
    LevelAccessor jslop$getLevel();
}
