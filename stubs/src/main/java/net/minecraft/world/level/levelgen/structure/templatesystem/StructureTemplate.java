// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {}
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;
    public List<StructureBlockInfo> blocks() { return blocks; }
    public void m_163802_(Vec3i size, List<StructureBlockInfo> infos) { this.size = size; blocks.clear(); blocks.addAll(infos); }
    public Vec3i m_163801_() { return size; }
    public Vec3i m_163808_(Rotation r) { return r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90 ? new Vec3i(size.m_123343_(), size.m_123342_(), size.m_123341_()) : size; }
    /**
     * Ignores pivot, mirror and entities and always returns true; Minecraft rotates about the
     * pivot and returns false for an empty template.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        for (StructureBlockInfo info : blocks) level.m_7731_(origin.m_121955_(info.f_74675_().m_7954_(settings.m_74404_())), info.f_74676_(), flags);
        return true;
    }
}
