// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public class McHelper {
    public static void spawnServerEntity(Entity entity) { entity.m_9236_().m_7967_(entity); }

    public static List<ServerPlayer> getRawPlayerList() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.m_6846_().m_11314_();
    }
}
