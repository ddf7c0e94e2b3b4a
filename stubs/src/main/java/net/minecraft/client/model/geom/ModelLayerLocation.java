// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;
    public ModelLayerLocation(ResourceLocation model, String layer) { this.model = model; this.layer = layer; }
    public ResourceLocation m_171123_() { return model; }
    public String m_171124_() { return layer; }
    @Override public boolean equals(Object o) { return o instanceof ModelLayerLocation l && l.model.equals(model) && l.layer.equals(layer); }
    @Override public int hashCode() { return model.hashCode() * 31 + layer.hashCode(); }
    @Override public String toString() { return model + "#" + layer; }
}
