// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int f_173040_ = 15728880, FULL_BRIGHT = f_173040_, f_173041_ = 0, f_173042_ = 15728640;
    public static int m_109885_(int block, int sky) { return block << 4 | sky << 20; }
    public static int pack(int block, int sky) { return m_109885_(block, sky); }
    public static int m_109883_(int packed) { return packed >> 4 & 0xFFFF; }
    public static int m_109894_(int packed) { return packed >> 20 & 0xFFFF; }
    public void m_109896_() { }
    public void m_109891_() { }
}
