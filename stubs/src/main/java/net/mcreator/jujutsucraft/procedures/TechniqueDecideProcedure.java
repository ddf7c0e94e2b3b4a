// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

import net.minecraft.world.entity.Entity;

public class TechniqueDecideProcedure {
    public static void execute(Entity entity, boolean passive, boolean physical, double cost, double technique, double select, String name) { if (entity == null) return; entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> { v.PlayerSelectCurseTechnique = select; v.PlayerSelectCurseTechniqueName = name; v.PlayerSelectCurseTechniqueCost = cost; v.PlayerSelectCurseTechniqueCostOrgin = cost; v.PassiveTechnique = passive; v.PhysicalAttack = physical; }); }
}
