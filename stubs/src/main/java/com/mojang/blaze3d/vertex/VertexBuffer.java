// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }
    public VertexBuffer(Usage usage) { }
    public void m_85921_() { }
    public void bind() { }
    public static void m_85931_() { }
    public static void unbind() { }
    public void m_231221_(BufferBuilder.RenderedBuffer b) { }
    public void upload(BufferBuilder.RenderedBuffer b) { }
    public void m_166882_() { }
    public void draw() { }
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }
    /**
     * This stub always gives POSITION; Minecraft returns the format of the last uploaded buffer.
     */
    public VertexFormat m_166892_() { return DefaultVertexFormat.f_85814_; }
    @Override public void close() { }
}
