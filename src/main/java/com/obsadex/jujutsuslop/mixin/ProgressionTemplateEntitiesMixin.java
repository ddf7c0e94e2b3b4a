/*
 * Vetoes single entities that a structure template would spawn. At the start of
 * StructureTemplate.createEntityIgnoreException, when ProgressionWorldgen reports the level
 * enabled and JjcEntityCatalog rejects the entity's tag, the method returns an empty Optional and
 * the entity is never created.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.JjcEntityCatalog;
import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips structure-template entities that the catalog does not allow. */
@Mixin(StructureTemplate.class)
public abstract class ProgressionTemplateEntitiesMixin {

    @Inject(method = "createEntityIgnoreException", at = @At("HEAD"), cancellable = true)
    private static void jslop$filterTemplate(
        ServerLevelAccessor level,
        CompoundTag entity,
        CallbackInfoReturnable<Optional<Entity>> cir
    ) {
        // Both tests must pass to veto. When progression worldgen is off for this level, every
        // template entity is created as vanilla does.
        if (ProgressionWorldgen.enabled(level) && !JjcEntityCatalog.allowsTemplateEntity(entity)) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
