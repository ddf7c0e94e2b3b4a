// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);
    default BlockEntity m_7702_(BlockPos pos) { return null; }
    /**
     * Samples points every quarter block along the segment, so a ray that only clips a block's
     * corner can miss it; Minecraft walks every grid cell the segment crosses.
     */
    static <T, C> T m_151361_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C ctx, java.util.function.BiFunction<C, BlockPos, T> hit, java.util.function.Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(ctx);
        net.minecraft.world.phys.Vec3 d = to.m_82546_(from);
        int steps = Math.max(1, (int) Math.ceil(d.m_82553_() * 4));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos p = BlockPos.m_274446_(from.m_165921_(to, (double) i / steps));
            if (p.equals(last)) continue;
            last = p;
            T t = hit.apply(ctx, p);
            if (t != null) return t;
        }
        return miss.apply(ctx);
    }
    default net.minecraft.world.phys.BlockHitResult m_45558_(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, BlockPos pos, net.minecraft.world.phys.shapes.VoxelShape shape, BlockState state) { return shape.m_83220_(from, to, pos); }
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
}
