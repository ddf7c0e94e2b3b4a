// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A non-player entity only changes position, and targetWorld is ignored for it.
 */
public class PortalAPI {
    public static void teleportEntity(Entity entity, ServerLevel targetWorld, Vec3 targetPos) {
        if (entity instanceof ServerPlayer player && player.m_9236_() != targetWorld)
            player.m_8999_(targetWorld, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, player.m_146908_(), player.m_146909_());
        else entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
    }
}
