// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class KeyStartTechniqueOnKeyReleasedProcedure {
    public static void execute(Entity entity) {
        if (entity != null) entity.getPersistentData().m_128379_("PRESS_Z", false);
    }
}
