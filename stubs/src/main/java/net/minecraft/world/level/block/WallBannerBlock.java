// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallBannerBlock extends Block {
    public static final DirectionProperty f_57916_ = BlockStateProperties.f_61374_;
    public WallBannerBlock(BlockBehaviour.Properties p) { super(p); }
}
