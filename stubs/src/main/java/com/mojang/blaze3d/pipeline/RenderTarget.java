// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int f_83915_, f_83916_, f_83917_, f_83918_;
    public final boolean f_83919_;
    public int f_83920_;
    protected int f_83923_, f_83924_;
    public int f_83921_;
    private boolean stencil;

    public RenderTarget(boolean useDepth) { this.f_83919_ = useDepth; f_83920_ = GL30.glGenFramebuffers(); f_83923_ = GL30.glGenTextures(); f_83924_ = GL30.glGenTextures(); }
    /**
     * Size calls only record width and height; no buffers are created, bound or cleared, unlike
     * Blaze3D, which issues OpenGL calls.
     */
    public void m_83941_(int w, int h, boolean onOsx) { f_83915_ = f_83917_ = w; f_83916_ = f_83918_ = h; }
    public void resize(int w, int h, boolean onOsx) { m_83941_(w, h, onOsx); }
    public void m_83930_() { }
    public void destroyBuffers() { }
    public void m_83931_(float r, float g, float b, float a) { }
    public void setClearColor(float r, float g, float b, float a) { }
    public void m_83936_(int mode) { }
    public void setFilterMode(int mode) { }
    public void m_83947_(boolean viewport) { }
    public void bindWrite(boolean viewport) { }
    public void m_83970_() { }
    public void unbindWrite() { }
    public void m_83956_() { }
    public void m_83963_() { }
    public void m_83954_(boolean onOsx) { }
    public void clear(boolean onOsx) { }
    public void m_83945_(RenderTarget other) { }
    public void m_83938_(int w, int h) { }
    public void m_83957_(int w, int h, boolean disableBlend) { }
    public int m_83975_() { return f_83923_; }
    public int getColorTextureId() { return f_83923_; }
    public int m_83980_() { return f_83924_; }
    public int getDepthTextureId() { return f_83924_; }
    public boolean isStencilEnabled() { return stencil; }
    public void enableStencil() { stencil = true; }
}
