// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texW, texH;
    private LayerDefinition(MeshDefinition mesh, int w, int h) { this.mesh = mesh; this.texW = w; this.texH = h; }
    public static LayerDefinition m_171565_(MeshDefinition mesh, int w, int h) { return new LayerDefinition(mesh, w, h); }
    public static LayerDefinition create(MeshDefinition mesh, int w, int h) { return m_171565_(mesh, w, h); }
    public ModelPart m_171564_() { return mesh.m_171576_().m_171583_(texW, texH); }
    public ModelPart bakeRoot() { return m_171564_(); }
}
