// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    /**
     * Every id gives BakedModel.EMPTY here, unlike Minecraft, which looks the model up.
     */
    public BakedModel getModel(ResourceLocation id) { return BakedModel.EMPTY; }
    public BakedModel m_119409_() { return BakedModel.EMPTY; }
}
