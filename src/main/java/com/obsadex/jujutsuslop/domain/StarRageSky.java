/*
 * Helpers for the jujutsucraft entity registered as entity_jupiter. isStar checks an entity's
 * registry key against that name, radius reads the domain expansion radius from jujutsucraft's map
 * variables, and height derives a vertical offset from a radius. The class also subscribes to
 * entity join events for the jujutsuslop mod.
 */
package com.obsadex.jujutsuslop.domain;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class StarRageSky {
    public static final ResourceLocation JUPITER = new ResourceLocation("jujutsucraft", "entity_jupiter");
    private StarRageSky() {}
    /**
     * An entity type without a registry key gives null, and equals returns false for null.
     */
    public static boolean isStar(Entity e) { return JUPITER.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())); }
    /**
     * Takes the lesser of 62% of the radius and the radius minus 7.5, with a floor of 0. A radius
     * of 22 gives 13.64, 10 gives 2.5, and 5 gives 0.
     */
    public static double height(double radius) { return Math.max(0.0, Math.min(radius * 0.62, radius - 7.5)); }
    public static double radius(Level level) {
        double r = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
        // A stored radius of 1 or less falls back to DomainManager.JJC_CLOSED_DOMAIN_RADIUS.
        return r > 1.0 ? r : DomainManager.JJC_CLOSED_DOMAIN_RADIUS;
    }
    @SubscribeEvent public static void placed(EntityJoinLevelEvent event) { }
}
