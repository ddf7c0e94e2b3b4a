// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() { return model; }

    /**
     * Nothing here sets it, so null; GeckoLib's render stores the entity being drawn.
     */
    public T getAnimatable() { return animatable; }

    @Override
    public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); }
}
