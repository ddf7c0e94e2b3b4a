// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78175_ = new LevelResource("playerdata"), f_78180_ = new LevelResource("data"), f_78182_ = new LevelResource(".");
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String m_78187_() { return id; }
    @Override public String toString() { return "/" + id; }
}
