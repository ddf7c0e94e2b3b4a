// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ChunkMap {
    protected final ServerLevel f_140133_;
    public ChunkMap(ServerLevel level) { this.f_140133_ = level; }
    public boolean m_201907_() { return false; }
    public class TrackedEntity {
        final Entity f_140472_;
        public TrackedEntity(Entity entity) { this.f_140472_ = entity; }
    }
}
