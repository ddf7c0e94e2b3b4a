// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class LogicAttackProcedure {
    /** Whether {@code entity} may attack {@code sourceentity}: a living other, not of its side (same nonzero friend_num). */
    public static boolean execute(LevelAccessor world, Entity entity, Entity sourceentity) {
        if (entity == null || !(sourceentity instanceof LivingEntity target) || entity == target || !target.m_6084_()) return false;
        double friend = entity.getPersistentData().m_128459_("friend_num");
        return friend == 0 || friend != target.getPersistentData().m_128459_("friend_num");
    }
}
