// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) { this.worldData = worldData; this.wrapped = wrapped; }
    public WorldData worldData() { return worldData; }
    public ServerLevelData wrapped() { return wrapped; }
}
