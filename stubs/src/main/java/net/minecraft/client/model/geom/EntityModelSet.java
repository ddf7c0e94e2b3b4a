// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.LayerDefinition;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
    public void register(ModelLayerLocation loc, LayerDefinition def) { roots.put(loc, def); }
    /**
     * Unknown layer: empty part here; Minecraft throws.
     */
    public ModelPart m_171103_(ModelLayerLocation loc) { LayerDefinition d = roots.get(loc); return d == null ? new ModelPart(java.util.List.of(), java.util.Map.of()) : d.m_171564_(); }
    public ModelPart bakeLayer(ModelLayerLocation loc) { return m_171103_(loc); }
}
