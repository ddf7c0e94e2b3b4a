// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_BLOCKS = f_118259_;
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");
    /**
     * Always MISSING here; Minecraft looks the sprite up in the atlas.
     */
    public TextureAtlasSprite m_118316_(ResourceLocation id) { return TextureAtlasSprite.MISSING; }
}
