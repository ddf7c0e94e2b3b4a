// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class StartCursedTechniqueProcedure {
    /** Ticks a cast runs: the skills themselves are not part of the stand-in, so a cast ends when its effect does. */
    static final int CAST_TICKS = 40;
    /** Ticks a domain stays up. */
    static final int DOMAIN_TICKS = 1200;

    /**
     * Starts the selected technique: "skill" is the technique times 100 plus the selection, under the
     * cursed technique effect. Selection 20 is the domain: "skill_domain" is the technique, the domain's
     * centre is where the caster stands, and the domain expansion effect is given.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
        JujutsucraftModVariables.PlayerVariables v = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (v == null) return;
        double technique = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
        if (technique == 0) return;
        CompoundTag data = entity.getPersistentData();
        data.m_128347_("skill", technique * 100 + v.PlayerSelectCurseTechnique);
        living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), CAST_TICKS, 0, false, false));
        if (v.PlayerSelectCurseTechnique == 20) {
            data.m_128347_("skill_domain", technique);
            data.m_128347_("x_pos_doma", x);
            data.m_128347_("y_pos_doma", y);
            data.m_128347_("z_pos_doma", z);
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), DOMAIN_TICKS, 0, false, false));
        }
    }
}
