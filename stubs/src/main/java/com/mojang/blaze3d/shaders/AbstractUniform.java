// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class AbstractUniform {
    public void m_5985_(float a) { }
    public void m_7971_(float a, float b) { }
    public void m_5889_(float a, float b, float c) { }
    public void m_5805_(float a, float b, float c, float d) { }
    public void m_142617_(int a) { }
    public void m_142588_(int a, int b) { }
    public void m_141978_(int a, int b, int c) { }
    public void m_142326_(int a, int b, int c, int d) { }
    public void m_142276_(Vector3f v) { }
    public void m_142558_(Vector4f v) { }
    public void m_5679_(Matrix4f m) { }
    public void m_200759_(Matrix3f m) { }
    public void set(float a) { m_5985_(a); }
    public void set(Matrix4f m) { m_5679_(m); }
}
