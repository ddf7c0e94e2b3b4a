// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KeyStartTechniqueOnKeyPressedProcedure {
    /** The start key is held (PRESS_Z) and the selected technique starts. */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        entity.getPersistentData().m_128379_("PRESS_Z", true);
        StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
    }
}
