// Stand-in for the host (Blaze3D): only what the mod calls; pixels are kept in memory.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;
    public NativeImage(int w, int h, boolean calloc) { width = w; height = h; pixels = new int[w * h]; }
    public int m_84982_() { return width; }
    public int m_85084_() { return height; }
    /**
     * An x past the width wraps into the next row here, while the real image throws on any
     * out-of-bounds pixel.
     */
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }
    public void m_84988_(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    public void m_84997_(int x, int y, int w, int h, int abgr) { for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) m_84988_(i, j, abgr); }
    @Override public void close() { }
}
