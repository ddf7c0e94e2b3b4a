/*
 * Loads the Mahoraga mesh from a JSON resource, checks it, and draws it as textured triangles with
 * an idle animation. The constructor reads materials, then parts with interleaved vertices and
 * optional joint weights, then the idle frames, and throws IOException on any inconsistency. Each
 * frame, the animation setup updates the idle pose and re-skins weighted parts into their own
 * animated arrays. The render method then emits those arrays into the buffer source held in the
 * buffers field, which the renderer sets only for the length of its call.
 */
package com.obsadex.jujutsuslop.client.mahoraga;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.tenshadows.MahoragaEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class MahoragaModel extends EntityModel<MahoragaEntity> {
    /**
     * For unweighted parts, animated is the same array as source. Weighted parts get a clone, so
     * deform never overwrites the rest pose it reads from.
     */
    private record Part(int material,float[] source,float[] weights,float[] animated){}
    private final List<ResourceLocation> materials=new ArrayList<>();
    private final List<Part> parts=new ArrayList<>();private final MahoragaIdleMotion idle;
    /**
     * The renderer sets this before drawing and clears it afterwards.
     */
    MultiBufferSource buffers;
    public MahoragaModel(ResourceManager resources)throws IOException{
        JsonObject root;try(BufferedReader reader=resources.m_215593_(new ResourceLocation("jujutsuslop","models/entity/mahoraga.mesh.json")).m_215508_()){root=JsonParser.parseReader(reader).getAsJsonObject();}
        // Two formats are accepted. v2 also needs exact cube, bone and blade-part counts, and
        // expects 13 blade parts where v1 expects 18.
        String format=root.get("format").getAsString();boolean nativeV50="jslop.mahoraga_mesh.v2".equals(format);
        if((!nativeV50&&!"jslop.mahoraga_mesh.v1".equals(format))||!root.get("blade_integrated").getAsBoolean())throw new IOException("Incomplete Mahoraga asset");
        int expectedBladeParts=nativeV50?13:18;
        if(nativeV50&&(root.get("native_cube_count").getAsInt()!=215||root.get("native_bone_count").getAsInt()!=46||root.get("blade_part_count").getAsInt()!=expectedBladeParts))throw new IOException("Incomplete JJC 50.1 Mahoraga geometry");
        // Each texture is looked up in the resource manager before it is recorded as a material.
        for(JsonElement value:root.getAsJsonArray("materials")){ResourceLocation texture=new ResourceLocation(value.getAsJsonObject().get("texture").getAsString());resources.m_215593_(texture);materials.add(texture);}
        int bladeParts=0;
        for(JsonElement value:root.getAsJsonArray("parts")){
            JsonObject part=value.getAsJsonObject();int material=part.get("material").getAsInt();float[] source=array(part.getAsJsonArray("vertices"));
            // 8 floats per vertex and 3 vertices per triangle, so every part must be a non-empty
            // multiple of 24.
            if(material<0||material>=materials.size()||source.length==0||(source.length%24)!=0)throw new IOException("Invalid Mahoraga surface");
            float[] weights=part.get("weights").isJsonNull()?null:array(part.getAsJsonArray("weights"));
            // One weight per vertex, between 0 and 37, matching the 38 joints that deform
            // interpolates between.
            if(weights!=null){if(weights.length!=source.length/8)throw new IOException("Invalid idle weights");for(float w:weights)if(w<0||w>37)throw new IOException("Idle weight outside rig");}
            // Parts whose name contains "Extermination" count as blade parts and must stay
            // unweighted, so they never move with the idle clip.
            if(part.get("name").getAsString().contains("Extermination")){bladeParts++;if(weights!=null)throw new IOException("Blade incorrectly assigned to ambient rig");}
            parts.add(new Part(material,source,weights,weights==null?source:source.clone()));
        }
        if(bladeParts!=expectedBladeParts||parts.isEmpty())throw new IOException("Mahoraga blade/cuff missing");
        // Frames are copied as nested arrays; their shape and values are checked by
        // MahoragaIdleMotion.
        JsonObject clip=root.getAsJsonObject("idle");JsonArray jsonFrames=clip.getAsJsonArray("frames");float[][][] frames=new float[jsonFrames.size()][][];
        for(int frameIndex=0;frameIndex<frames.length;frameIndex++){JsonArray joints=jsonFrames.get(frameIndex).getAsJsonArray();frames[frameIndex]=new float[joints.size()][];for(int j=0;j<joints.size();j++)frames[frameIndex][j]=array(joints.get(j).getAsJsonArray());}
        // The validation error is rethrown as IOException, so callers handle a single failure
        // type.
        try{idle=new MahoragaIdleMotion(frames,clip.get("period").getAsFloat());}catch(IllegalArgumentException exception){throw new IOException("Invalid Mahoraga idle",exception);}
    }
    /**
     * Rejects NaN and infinite values wherever mesh or animation data is read.
     */
    private static float[] array(JsonArray values)throws IOException{float[] out=new float[values.size()];for(int i=0;i<out.length;i++){out[i]=values.get(i).getAsFloat();if(!Float.isFinite(out[i]))throw new IOException("Nonfinite Mahoraga data");}return out;}
    /**
     * age is in ticks; dividing by 20 turns it into seconds at the standard 20 ticks per second.
     */
    @Override
    public void m_6973_(MahoragaEntity entity,float swing,float amount,float age,float yaw,float pitch){idle.update(age/20F);for(Part part:parts)if(part.weights!=null)idle.deform(part.source,part.weights,part.animated);}
    @Override
    public void m_7695_(PoseStack stack,VertexConsumer ignored,int light,int overlay,float r,float g,float b,float a){
        // Nothing is drawn unless the renderer has supplied buffers, and the finally block always
        // pops the pose it pushes.
        if(buffers==null)return;stack.m_85836_();try{
            stack.m_85837_(0,1.501,0);PoseStack.Pose pose=stack.m_85850_();
            // Each part draws into a buffer keyed by its own material texture, not into the
            // consumer passed in.
            for(Part part:parts){VertexConsumer out=buffers.m_6299_(RenderType.m_110458_(materials.get(part.material)));float[] v=part.animated;
                // Steps one triangle (3 vertices × 8 floats) at a time.
                for(int triangle=0;triangle<v.length;triangle+=24){
                    // Each triangle is emitted as a quad whose last vertex repeats the third.
                    for(int emitted=0;emitted<4;emitted++){int index=triangle+Math.min(emitted,2)*8;out.m_252986_(pose.m_252922_(),v[index],v[index+1],v[index+2]).m_85950_(r,g,b,a).m_7421_(v[index+3],v[index+4]).m_86008_(overlay).m_85969_(light).m_252939_(pose.m_252943_(),v[index+5],v[index+6],v[index+7]).m_5752_();}
                }
            }
        }finally{stack.m_85849_();}
    }
}
