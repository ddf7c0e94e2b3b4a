/*
 * Renders Mahoraga with the JSON-driven model, gives the model this call's buffer source while
 * rendering, and widens the box used for culling.
 */
package com.obsadex.jujutsuslop.client.mahoraga;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.tenshadows.MahoragaEntity;

import java.io.IOException;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class MahoragaRenderer extends MobRenderer<MahoragaEntity,MahoragaModel> {
    private static final ResourceLocation BASE=new ResourceLocation("jujutsuslop","textures/entity/mahoraga/mahoraga_head_depth012.png");
    public MahoragaRenderer(EntityRendererProvider.Context context){super(context,load(context),0.8F);}
    /**
     * A load failure becomes IllegalStateException, so a bad mesh stops the renderer from being
     * built.
     */
    private static MahoragaModel load(EntityRendererProvider.Context context){try{return new MahoragaModel(context.m_174026_());}catch(IOException exception){throw new IllegalStateException("Could not load approved Mahoraga mesh",exception);}}
    /**
     * Returns one fixed texture for every entity, while the model draws each part with its own
     * material texture.
     */
    @Override public ResourceLocation m_5478_(MahoragaEntity entity){return BASE;}
    /**
     * The finally block clears buffers even if rendering throws, so the model keeps no stale
     * buffer source after the call.
     */
    @Override public void m_7392_(MahoragaEntity entity,float yaw,float partial,PoseStack pose,MultiBufferSource buffers,int light){f_115290_.buffers=buffers;try{super.m_7392_(entity,yaw,partial,pose,buffers,light);}finally{f_115290_.buffers=null;}}
    /**
     * The entity is drawn only if the entity's own check passes and its bounding box, grown by 3.5
     * horizontally and 1.5 vertically, meets the frustum.
     */
    @Override public boolean m_5523_(MahoragaEntity entity,Frustum frustum,double x,double y,double z){return entity.m_6000_(x,y,z)&&frustum.m_113029_(entity.m_20191_().m_82377_(3.5,1.5,3.5));}
}
