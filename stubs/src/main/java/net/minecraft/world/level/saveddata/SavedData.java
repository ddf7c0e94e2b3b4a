// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;
    public CompoundTag m_7176_(CompoundTag tag) { return save(tag); }
    /**
     * Minecraft leaves save abstract, while this stub returns the tag unchanged.
     */
    public CompoundTag save(CompoundTag tag) { return tag; }
    public void m_77762_() { dirty = true; }
    public void setDirty() { m_77762_(); }
    public void m_77760_(boolean v) { dirty = v; }
    public boolean m_77764_() { return dirty; }
}
