// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /**
     * Always full bright, unlike the real per-position light.
     */
    public static int m_109541_(Level level, BlockPos pos) { return 15728880; }
    public static int getLightColor(Level level, BlockPos pos) { return m_109541_(level, pos); }
    public void m_109826_() { }
}
