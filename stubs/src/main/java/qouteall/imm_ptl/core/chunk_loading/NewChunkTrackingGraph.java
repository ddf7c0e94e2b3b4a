// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.server.level.ServerPlayer;

public class NewChunkTrackingGraph {
    public static void updateForPlayer(ServerPlayer player) {}
}
