// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Baking ignores the texture width and height, which Minecraft uses for the cubes' texture
 * coordinates; cubes carry only their bounds.
 */
public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) { this.cubes = cubes; this.pose = pose; }
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) { PartDefinition d = new PartDefinition(List.copyOf(cubes.cubes), pose); children.put(name, d); return d; }
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) { return m_171599_(name, cubes, pose); }
    public PartDefinition m_171597_(String name) { return children.get(name); }
    public ModelPart m_171583_(int texW, int texH) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((n, d) -> baked.put(n, d.m_171583_(texW, texH)));
        ModelPart p = new ModelPart(cubes, baked);
        p.m_233560_(pose); p.m_171322_(pose);
        return p;
    }
}
