// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class KeyReverseCursedTechniqueOnKeyPressedProcedure {
    /** Ticks of healing (the effect heals while it lasts) one press gives. */
    static final int RCT_TICKS = 100;

    public static void execute(Entity entity) {
        if (entity instanceof LivingEntity living && living.m_6084_())
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), RCT_TICKS, 0, false, false));
    }
}
