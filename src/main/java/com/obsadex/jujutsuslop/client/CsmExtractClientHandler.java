/*
 * Starts the client-side extraction state for a skill on the local player. It resets that skill's
 * cast cooldown with the given duration and marks the player's persistent data with
 * CSM_EXTRACT_ACTIVE. It also grants the jujutsucraft cursed_technique effect for
 * Integer.MAX_VALUE ticks, unless m_21023_ already reports that effect.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;
import com.obsadex.jujutsuslop.csm.CsmExtractionRules;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

public final class CsmExtractClientHandler {
    private CsmExtractClientHandler() {}

    public static void start(int skillId, int duration) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing when there is no local player or when CsmExtractionRules rejects the skill
        // id.
        if (minecraft.f_91074_ == null || !CsmExtractionRules.allowed(skillId)) return;
        try {
            CsmCastCooldowns.reset(minecraft.f_91074_, skillId, duration);
            minecraft.f_91074_.getPersistentData().m_128379_("CSM_EXTRACT_ACTIVE", true);
            MobEffect effect = ForgeRegistries.MOB_EFFECTS
                    .getValue(new ResourceLocation("jujutsucraft", "cursed_technique"));
            // The effect is skipped when that id is not in the registry.
            if (effect != null && !minecraft.f_91074_.m_21023_(effect))
                minecraft.f_91074_.m_7292_(new MobEffectInstance(effect, Integer.MAX_VALUE, 0, false, false));
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] CsmExtractClientHandler.start exception: {}", e.getMessage());
        }
    }
}
