/*
 * Overwrites EntityGetter's default typed entity query. A call that reaches this default method is
 * answered by JjcPortalCompatibility.portalAwareEntities, which gets the getter itself and the
 * type, box and predicate unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Replaces EntityGetter#m_6443_ with a portal-aware entity query.
 */
@Mixin(EntityGetter.class)
public interface JjcPortalEntityGetterMixin {

    @Overwrite
    default <T extends Entity> List<T> m_6443_(
            Class<T> type,
            AABB box,
            Predicate<? super T> predicate
    ) {
        // Nothing of the former body remains, so all filtering by type, box and predicate happens
        // in portalAwareEntities.
        return JjcPortalCompatibility.portalAwareEntities(
                (EntityGetter) this,
                type,
                box,
                predicate
        );
    }
}
