/*
 * Decides whether a living entity may use techniques, based on jujutsucraft's UNSTABLE and
 * DOMAIN_AMPLIFICATION effects. blocked and refuse gate on either effect, while reason tells the
 * two cases apart for the message sent to the player.
 */
package com.obsadex.jujutsuslop;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class TechniqueGate {
    private TechniqueGate() {}

    /**
     * This is true only for UNSTABLE with more than 10 ticks left and no DOMAIN_AMPLIFICATION.
     */
    public static boolean burnout(LivingEntity e) {
        return e != null && e.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()) && !amplified(e);
    }

    public static boolean amplified(LivingEntity e) {
        if (e == null) return false;
        if (e.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) return true;
        // Unstable with 10 ticks or less remaining counts as amplification, not burnout.
        MobEffectInstance unstable = e.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
        return unstable != null && unstable.m_19557_() <= 10;
    }

    /**
     * Either effect blocks, so the final 10 ticks of UNSTABLE still refuse the technique, reported
     * as amplification.
     */
    public static boolean blocked(LivingEntity e) {
        return e != null && (e.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || e.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()));
    }

    /**
     * Burnout is checked first, and the empty string is returned only when neither case holds.
     */
    public static String reason(LivingEntity e) {
        if (burnout(e)) return "Technique burnout";
        if (amplified(e)) return "Domain Amplification";
        return "";
    }

    /**
     * Returns true after showing the player an overlay message; callers are meant to abort the
     * technique when it returns true.
     */
    public static boolean refuse(ServerPlayer p) {
        if (!blocked(p)) return false;
        p.m_5661_(Component.m_237113_("§7" + reason(p) + " §8- technique unavailable"), true);
        return true;
    }
}
