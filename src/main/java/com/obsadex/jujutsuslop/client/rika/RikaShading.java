/*
 * Per-entity hooks that change how model vertices are transformed and written. of prefers the
 * shading from RikaVeilFx and otherwise returns what RikaWarpFx.probe gives.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public interface RikaShading {
    Matrix4f frame(PoseStack.Pose pose);
    void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f project, float x,float y,float z,float red,float green,float blue,float alpha,float u,float v,float nx,float ny,float nz,int overlay,int light);
    /**
     * By default implementations ignore which bone is being drawn.
     */
    default void bone(String bone){}
    static RikaShading of(Entity entity){ RikaShading veil=RikaVeilFx.shade(entity); return veil!=null?veil:RikaWarpFx.probe(entity); }
}
