// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    private static final RenderType TRANSLUCENT_CULL_BLOCK = RenderType.m_110470_(TextureAtlas.f_118259_);
    private static final RenderType CUTOUT_BLOCK = RenderType.m_110458_(TextureAtlas.f_118259_);
    public static RenderType m_110791_() { return TRANSLUCENT_CULL_BLOCK; }
    public static RenderType m_110792_() { return CUTOUT_BLOCK; }
    public static RenderType m_110789_() { return CUTOUT_BLOCK; }
}
