// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.shaders;

/**
 * Values set on this uniform are dropped, while the real uniform stores them for upload.
 */
public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    public Uniform(String name) { this.name = name; }
    public String m_85599_() { return name; }
    public void m_85633_() { }
    @Override public void close() { }
}
