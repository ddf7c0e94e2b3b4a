// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    public LiquidBlock() { super(new BlockBehaviour.Properties().m_60910_().m_60978_(100.0F)); }
}
