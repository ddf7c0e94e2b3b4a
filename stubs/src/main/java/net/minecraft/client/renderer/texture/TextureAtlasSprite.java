// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    public static final TextureAtlasSprite MISSING = new TextureAtlasSprite(TextureAtlas.f_118259_, 0, 1, 0, 1);
    private final ResourceLocation atlas;
    private final float u0, u1, v0, v1;
    public TextureAtlasSprite(ResourceLocation atlas, float u0, float u1, float v0, float v1) { this.atlas = atlas; this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1; }
    public ResourceLocation m_247685_() { return atlas; }
    public float m_118409_() { return u0; }
    public float m_118410_() { return u1; }
    public float m_118411_() { return v0; }
    public float m_118412_() { return v1; }
    public float m_118367_(double u) { return u0 + (u1 - u0) * (float) u / 16.0F; }
    public float m_118393_(double v) { return v0 + (v1 - v0) * (float) v / 16.0F; }
}
