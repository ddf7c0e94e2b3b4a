// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class CursedTechniquePotionExpiresProcedure {
    /** The cast has run its course. */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity != null) entity.getPersistentData().m_128347_("skill", 0);
    }
}
