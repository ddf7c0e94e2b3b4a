// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LocateRikaProcedure {
    /** True when a living Rika owned by the entity (OWNER_UUID) is within 64 blocks of it. */
    public static boolean execute(LevelAccessor world, Entity entity) {
        if (entity == null) return false;
        Vec3 at = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        return !world.m_6443_(Entity.class, new AABB(at, at).m_82400_(64), e -> (e instanceof RikaEntity || e instanceof Rika2Entity)
                && e.m_6084_() && entity.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))).isEmpty();
    }
}
