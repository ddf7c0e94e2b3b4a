// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.ducks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.server.level.ChunkMap;

public interface IEThreadedAnvilChunkStorage {
    Int2ObjectMap<ChunkMap.TrackedEntity> ip_getEntityTrackerMap();
}
