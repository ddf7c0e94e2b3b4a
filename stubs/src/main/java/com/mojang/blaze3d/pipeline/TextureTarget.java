// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int w, int h, boolean useDepth, boolean onOsx) { super(useDepth); m_83941_(w, h, onOsx); }
}
