// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Collections.unmodifiableMap(new HashMap<>(values)); }
    public Block m_60734_() { return owner; }
    public Block getBlock() { return owner; }
    public boolean m_60713_(Block b) { return owner == b; }
    public boolean is(Block b) { return m_60713_(b); }
    public boolean m_204336_(TagKey<Block> tag) { return net.minecraft.core.registries.BuiltInRegistries.BLOCK.m_203561_(tag).m_203614_().anyMatch(h -> h.m_203334_() == owner); }
    public boolean m_60795_() { return owner instanceof AirBlock; }
    public boolean isAir() { return m_60795_(); }
    /**
     * Always false in this stub, even for blocks that carry a block entity in Minecraft.
     */
    public boolean m_155947_() { return false; }
    public RenderShape m_60799_() { return m_60795_() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    public float m_60800_(BlockGetter level, BlockPos pos) { return owner.m_155943_(); }
    /**
     * Always true here; Minecraft asks the block whether it can stay at that position.
     */
    public boolean m_60710_(BlockGetter level, BlockPos pos) { return true; }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return !m_60795_() && !(owner instanceof LiquidBlock); }
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60804_(level, pos); }
    public boolean m_60783_(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return m_60804_(level, pos); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return m_60783_(level, pos, face); }
    public boolean m_60815_() { return m_60804_(null, null); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60795_() || owner instanceof LiquidBlock || !owner.m_49952_() ? new VoxelShape(null) : new VoxelShape(new AABB(0, 0, 0, 1, 1, 1)); }
    /**
     * Every non-air state gets a full one-block cube here, where Minecraft uses each block's own
     * shape.
     */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60795_() ? new VoxelShape(null) : new VoxelShape(new AABB(0, 0, 0, 1, 1, 1)); }
    public FluidState m_60819_() { return owner instanceof LiquidBlock ? FluidState.WATER : FluidState.EMPTY; }
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return m_60800_(level, pos) >= 0; }
    public boolean m_247087_() { return m_60795_() || owner instanceof LiquidBlock; }
    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    /**
     * A property the state lacks gives null here, unlike Minecraft, which throws.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) { return (T) values.get(p); }
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) { Map<Property<?>, Comparable<?>> m = new HashMap<>(values); m.put(p, v); return new BlockState(owner, m); }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) { return m_61124_(p, v); }
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.owner == owner && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString()); }
}
