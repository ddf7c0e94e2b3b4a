// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ParticleGeneratorCircleProcedure {
    public static void execute(LevelAccessor world, double count, double pitch, double radius1, double radius2, double speed, double x1, double x2, double y1, double y2, double yaw, double z1, double z2, String particle) {}
}
