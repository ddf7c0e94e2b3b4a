// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob f_24974_;
    public MoveControl(Mob mob) { this.f_24974_ = mob; }
    /**
     * Both do nothing here; the game steers the mob toward the wanted position.
     */
    public void m_6849_(double x, double y, double z, double speed) {}
    public void m_8126_() {}
}
