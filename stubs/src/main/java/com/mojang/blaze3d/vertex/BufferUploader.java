// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer b) { }
    public static void drawWithShader(BufferBuilder.RenderedBuffer b) { }
    public static void m_231209_(BufferBuilder.RenderedBuffer b) { }
    public static void m_231208_() { }
    public static void m_166835_() { }
}
