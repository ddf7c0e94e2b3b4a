// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

// Mixin makes the target of the mod's accessor implement it at load; the stand-in plays that part.
public class StructureManager implements com.obsadex.jujutsuslop.mixin.StructureManagerLevelAccessor {
    private final LevelAccessor level;
    public StructureManager(LevelAccessor level) { this.level = level; }
    @Override public LevelAccessor jslop$getLevel() { return level; }
}
