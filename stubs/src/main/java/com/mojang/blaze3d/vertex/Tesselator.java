// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);
    public Tesselator() { }
    public Tesselator(int size) { }
    public static Tesselator m_85913_() { return INSTANCE; }
    public static Tesselator getInstance() { return INSTANCE; }
    public BufferBuilder m_85915_() { return builder; }
    public BufferBuilder getBuilder() { return builder; }
    public void m_85914_() { BufferUploader.m_231202_(builder.m_231175_()); }
    public void end() { m_85914_(); }
}
