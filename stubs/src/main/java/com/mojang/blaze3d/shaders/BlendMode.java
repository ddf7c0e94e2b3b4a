// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.shaders;

public class BlendMode {
    public BlendMode() { }
    public BlendMode(int src, int dst, int func) { }
    public void m_85526_() { }
    public void apply() { }
}
