/*
 * Gamerule and registry helpers for world generation. enabled reads the overhauled-progression
 * gamerule through the level's server and returns false when there is none. replacement maps an
 * entry in the "minecraft" namespace to the entry at "jujutsuslop:restored/<path>" in the same
 * registry.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.JslopGamerules;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;

public final class ProgressionWorldgen {
    private ProgressionWorldgen() {
    }

    public static boolean enabled(LevelAccessor level) {
        return level.m_7654_() != null
                && level.m_7654_().m_129910_().m_5470_()
                .m_46207_(JslopGamerules.OVERHAULED_PROGRESSION);
    }

    public static ResourceLocation restored(String original) {
        return new ResourceLocation("jujutsuslop", "restored/" + original);
    }

    public static <T> T replacement(Registry<T> registry, T value) {
        ResourceLocation original = registry.m_7981_(value);
        // Unregistered or non-minecraft entries return null. For example, minecraft:village is
        // looked up as jujutsuslop:restored/village.
        return original != null && original.m_135827_().equals("minecraft")
                ? registry.m_7745_(restored(original.m_135815_()))
                : null;
    }
}
