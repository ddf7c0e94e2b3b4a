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
    /**
     * Collider gives the collision shape and every other mode the outline shape; Minecraft gives
     * the visual shape for VISUAL and a tag-dependent shape for FALLDAMAGE_RESETTING.
     */
    public net.minecraft.world.phys.shapes.VoxelShape m_45694_(net.minecraft.world.level.block.state.BlockState state, BlockGetter level, net.minecraft.core.BlockPos pos) { return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60808_(level, pos); }
    /**
     * Any mode but NONE counts every non-empty fluid; in Minecraft, SOURCE_ONLY picks only source
     * fluid and WATER only water.
     */
    public net.minecraft.world.phys.shapes.VoxelShape m_45698_(net.minecraft.world.level.material.FluidState state, BlockGetter level, net.minecraft.core.BlockPos pos) { return fluid != Fluid.NONE && !state.m_76178_() ? new net.minecraft.world.phys.shapes.VoxelShape(new net.minecraft.world.phys.AABB(0, 0, 0, 1, state.m_76155_(), 1)) : new net.minecraft.world.phys.shapes.VoxelShape(null); }
    public Vec3 m_45693_() { return to; }
    public Vec3 m_45702_() { return from; }
    public Block m_45697_() { return block; }
    public Fluid m_45703_() { return fluid; }
}
