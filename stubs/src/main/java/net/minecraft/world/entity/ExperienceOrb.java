// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public int f_20770_;
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    @Override protected void m_7378_(CompoundTag tag) { f_20770_ = tag.m_128448_("Value"); }
    /**
     * Writes only Value, while Minecraft also saves Health, Age and Count.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128376_("Value", (short) f_20770_); }
}
