/*
 * Decides whether an entity may summon: any entity that is not one of the two Megumi entity types
 * always passes, while a Megumi passes only at low health or when a matching Sukuna entity is
 * found near it. The search combines a box query, a distance bound and per-target checks.
 */
package com.obsadex.jujutsuslop;

import java.util.Set;

import net.mcreator.jujutsucraft.entity.FushiguroMegumiEntity;
import net.mcreator.jujutsucraft.entity.FushiguroMegumiShibuyaEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class MegumiSummonRules {

    public static boolean megumi(Entity entity) {
        return entity instanceof FushiguroMegumiEntity || entity instanceof FushiguroMegumiShibuyaEntity;
    }

    // Megumi may summon when near death or when a visible Sukuna is within 48 blocks
    public static boolean allowed(Entity entity) {
        if (!megumi(entity)) return true;
        Mob mob = (Mob) entity;
        if (mob.m_21223_() <= mob.m_21233_() * 0.05f) return true;
        // The box is grown by 48 on each side, so its corners lie beyond 48 blocks; 2304.0 is 48 ×
        // 48, the squared form of that radius, which trims matches back to a sphere.
        return !mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(48.0),
                target -> target.m_6084_() && sukuna(target)
                        && mob.m_20280_(target) <= 2304.0 && mob.m_142582_(target)).isEmpty();
    }

    /**
     * Matches by registry key rather than by class: the namespace must be jujutsucraft and the
     * path one of three names, and a null key gives false.
     */
    private static boolean sukuna(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.m_135827_().equals("jujutsucraft")
                && Set.of("sukuna", "sukuna_fushiguro", "sukuna_perfect").contains(id.m_135815_());
    }

    private MegumiSummonRules() {}
}
