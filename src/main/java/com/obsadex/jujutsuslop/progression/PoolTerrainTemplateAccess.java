/*
 * Lets an implementing object report the resource identifier of its template.
 */
package com.obsadex.jujutsuslop.progression;

import net.minecraft.resources.ResourceLocation;

public interface PoolTerrainTemplateAccess {
    ResourceLocation jslop$templateId();
}
