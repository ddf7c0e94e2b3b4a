// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import java.util.List;

/**
 * Every method has a default here (no quads, MISSING sprite); in Minecraft each model supplies
 * them.
 */
public interface BakedModel {
    BakedModel EMPTY = new BakedModel() { };
    default List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, net.minecraft.client.renderer.RenderType type) { return m_213637_(state, side, random); }
    default TextureAtlasSprite m_6160_() { return TextureAtlasSprite.MISSING; }
    default TextureAtlasSprite getParticleIcon(ModelData data) { return m_6160_(); }
    default boolean m_7541_() { return false; }
}
