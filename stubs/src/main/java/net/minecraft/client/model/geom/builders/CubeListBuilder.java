// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

import java.util.ArrayList;
import java.util.List;

/**
 * Texture offsets and mirroring are stored but never used, and deformation is ignored, so cubes
 * keep only bounds, unlike Minecraft's.
 */
public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;
    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }
    public static CubeListBuilder create() { return m_171558_(); }
    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder m_171480_() { return m_171555_(true); }
    public CubeListBuilder m_171555_(boolean m) { mirror = m; return this; }
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) { cubes.add(new ModelPart.Cube(x, y, z, x + w, y + h, z + d)); return this; }
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation def) { return m_171481_(x, y, z, w, h, d); }
    public CubeListBuilder m_171506_(float x, float y, float z, float w, float h, float d, boolean m) { return m_171481_(x, y, z, w, h, d); }
    public CubeListBuilder m_171517_(String name, float x, float y, float z, int w, int h, int d) { return m_171481_(x, y, z, w, h, d); }
}
