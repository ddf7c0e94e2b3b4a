// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    public DynamicTexture(NativeImage image) { this.pixels = image; }
    public DynamicTexture(int w, int h, boolean calloc) { this(new NativeImage(w, h, calloc)); }
    /**
     * Does nothing here; Minecraft uploads the pixels to the GPU.
     */
    public void m_117985_() { }
    public void upload() { }
    public NativeImage m_117991_() { return pixels; }
    public void m_117988_(NativeImage image) { pixels = image; }
}
