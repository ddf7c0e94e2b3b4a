// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.entity.model;

import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class RikaModel extends GeoModel<RikaEntity> {
    @Override
    public ResourceLocation getModelResource(RikaEntity entity) { return new ResourceLocation("jujutsucraft", "geo/rika.geo.json"); }

    @Override
    public ResourceLocation getTextureResource(RikaEntity entity) { return new ResourceLocation("jujutsucraft", "textures/entities/" + entity.getTexture() + ".png"); }

    @Override
    public ResourceLocation getAnimationResource(RikaEntity entity) { return new ResourceLocation("jujutsucraft", "animations/rika.animation.json"); }
}
