// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171162_ = new ModelLayerLocation(new ResourceLocation("player"), "main"), PLAYER = f_171162_;
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation(new ResourceLocation("player_slim"), "main"), PLAYER_SLIM = f_171166_;
    public static final ModelLayerLocation f_171163_ = new ModelLayerLocation(new ResourceLocation("player"), "inner_armor");
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(new ResourceLocation("player"), "outer_armor");
}
