// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * Always the empty model here, not the block's model as in Minecraft.
     */
    public BakedModel m_110910_(BlockState state) { return BakedModel.EMPTY; }
    public BakedModel getBlockModel(BlockState state) { return BakedModel.EMPTY; }
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay, net.minecraftforge.client.model.data.ModelData data, net.minecraft.client.renderer.RenderType type) { }
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) { }
}
