// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);
    VertexConsumer m_6122_(int r, int g, int b, int a);
    VertexConsumer m_7421_(float u, float v);
    VertexConsumer m_7122_(int u, int v);
    VertexConsumer m_7120_(int u, int v);
    VertexConsumer m_5601_(float x, float y, float z);
    void m_5752_();
    void m_7404_(int r, int g, int b, int a);
    void m_141991_();

    default VertexConsumer vertex(double x, double y, double z) { return m_5483_(x, y, z); }
    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { Vector4f v = m.transform(new Vector4f(x, y, z, 1.0F)); return m_5483_(v.x(), v.y(), v.z()); }
    default VertexConsumer vertex(Matrix4f m, float x, float y, float z) { return m_252986_(m, x, y, z); }
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)); }
    default VertexConsumer color(float r, float g, float b, float a) { return m_85950_(r, g, b, a); }
    default VertexConsumer color(int r, int g, int b, int a) { return m_6122_(r, g, b, a); }
    default VertexConsumer m_193479_(int argb) { return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24); }
    default VertexConsumer color(int argb) { return m_193479_(argb); }
    default VertexConsumer uv(float u, float v) { return m_7421_(u, v); }
    default VertexConsumer m_86008_(int overlay) { return m_7122_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    default VertexConsumer overlayCoords(int overlay) { return m_86008_(overlay); }
    default VertexConsumer m_85969_(int light) { return m_7120_(light & 0xFFFF, light >> 16 & 0xFFFF); }
    default VertexConsumer uv2(int light) { return m_85969_(light); }
    default VertexConsumer normal(float x, float y, float z) { return m_5601_(x, y, z); }
    default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) { Vector3f v = m.transform(new Vector3f(x, y, z)); return m_5601_(v.x(), v.y(), v.z()); }
    default VertexConsumer normal(Matrix3f m, float x, float y, float z) { return m_252939_(m, x, y, z); }
    default void endVertex() { m_5752_(); }
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z); m_85950_(r, g, b, a); m_7421_(u, v); m_86008_(overlay); m_85969_(light); m_5601_(nx, ny, nz); m_5752_();
    }
}
