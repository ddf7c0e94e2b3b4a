// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity; }
    public Vec3 m_45693_() { return to; }
    public Vec3 m_45702_() { return from; }
    public Block m_45697_() { return block; }
    public Fluid m_45703_() { return fluid; }
}
