// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    public static final int f_118083_ = 655360, NO_OVERLAY = f_118083_;
    public static int m_118090_(float u, boolean hurt) { return (int) (u * 15) | (hurt ? 3 : 10) << 16; }
    public static int m_118093_(int u, int v) { return u | v << 16; }
    public static int m_118088_(float u) { return (int) (u * 15.0F); }
    @Override public void close() { }
}
