// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

import net.minecraft.world.entity.Entity;

public class OverlayHaveTechniqueProcedure {
    public static boolean execute(Entity entity) { return entity != null && entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).map(v -> v.PlayerCurseTechnique != 0).orElse(false); }
}
