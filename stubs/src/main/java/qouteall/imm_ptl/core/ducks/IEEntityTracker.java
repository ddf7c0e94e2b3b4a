// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.ducks;

import net.minecraft.server.level.ServerPlayer;

public interface IEEntityTracker {
    void updateEntityTrackingStatus(ServerPlayer player);
}
