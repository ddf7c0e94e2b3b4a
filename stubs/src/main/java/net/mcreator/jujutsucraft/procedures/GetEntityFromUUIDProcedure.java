// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class GetEntityFromUUIDProcedure {
    public static Entity execute(LevelAccessor world, String uuid) { try { return world instanceof ServerLevel level && uuid != null ? level.m_8791_(java.util.UUID.fromString(uuid)) : null; } catch (IllegalArgumentException e) { return null; } }
}
