/*
 * Puts off Rika veil and warp drawing while OculusCompat reports shaders active. defer records
 * which kinds are waiting. capture, after particles, saves the projection, model-view and fog
 * state and copies the main target's depth into a texture of its own. finishScene then replays the
 * queued geometry under that saved state and restores all it touched. The shared static flags need
 * the order defer, capture, finishScene. discard drops queued work, and logout also frees the
 * depth texture.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.dabura.DaburaPhotonShaders;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid="jujutsuslop", value=Dist.CLIENT) public final class RikaEffectComposite {
    /**
     * veil and warp mark the queued kinds, and captured is set once depth has been copied. drawing
     * is true only during the replay in finishScene. depth is -1 while no texture exists, and
     * width and height are the size it was allocated at.
     */
    private static boolean veil,warp,captured,drawing; private static Matrix4f projection,modelView; private static float fogStart,fogEnd; private static FogShape fogShape; private static int depth=-1,width,height;
    private RikaEffectComposite(){}
    /**
     * A false result tells the caller to draw right away; true means the geometry stays queued
     * until finishScene.
     */
    static boolean defer(boolean ink){ if(!OculusCompat.isShadersActive()) return false; if(ink) veil=true; else warp=true; return true; }
    static boolean drawing(){ return drawing; }
    /**
     * During the replay the shader gets DeferredDepth 1 and samples the captured depth texture.
     * Otherwise it gets 0 and the texture looked up for DaburaPhotonShaders.GLOW.
     */
    static ShaderInstance prepare(ShaderInstance shader){ if(shader!=null){ shader.m_173356_("DeferredDepth").m_142617_(drawing?1:0); shader.m_173350_("SceneDepth", drawing?depth:Minecraft.m_91087_().m_91097_().m_118506_(DaburaPhotonShaders.GLOW).m_117963_()); } return shader; }

    /**
     * The handler runs at the lowest priority, only at the after-particles stage, never during the
     * shadow pass, and only when something was deferred.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void capture(RenderLevelStageEvent e){ if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||OculusCompat.isRenderingShadowPass()||!(veil||warp)) return;
        // The saved matrices and fog are copies, so later changes to RenderSystem state do not
        // alter them. The framebuffer and texture bindings read here are put back in the finally
        // block.
        RenderTarget main=Minecraft.m_91087_().m_91385_(); projection=new Matrix4f(RenderSystem.getProjectionMatrix()); modelView=new Matrix4f(RenderSystem.getModelViewMatrix()); fogStart=RenderSystem.getShaderFogStart(); fogEnd=RenderSystem.getShaderFogEnd(); fogShape=RenderSystem.getShaderFogShape(); int read=GL11.glGetInteger(36010), draw=GL11.glGetInteger(36006), active=GL11.glGetInteger(34016); RenderSystem.activeTexture(33984); int texture=GL11.glGetInteger(32873);
        // The texture is reallocated when none exists or the main target has changed size, and the
        // old one is deleted first. The main target's width by height area is then copied into it.
        try{ if(depth==-1||width!=main.f_83915_||height!=main.f_83916_){ if(depth!=-1) RenderSystem.deleteTexture(depth); depth=GL11.glGenTextures(); width=main.f_83915_; height=main.f_83916_; RenderSystem.bindTexture(depth); GL11.glTexImage2D(3553,0,33190,width,height,0,6402,5126,(ByteBuffer)null); GL11.glTexParameteri(3553,10241,9728); GL11.glTexParameteri(3553,10240,9728); GL11.glTexParameteri(3553,10242,33071); GL11.glTexParameteri(3553,10243,33071); } main.m_83947_(false); RenderSystem.bindTexture(depth); GL11.glCopyTexSubImage2D(3553,0,0,0,0,0,width,height); captured=true; }
        finally{ RenderSystem.bindTexture(texture); RenderSystem.activeTexture(active); GlStateManager._glBindFramebuffer(36008, read); GlStateManager._glBindFramebuffer(36009, draw); } }

    /**
     * When work is queued but capture never ran, the queue is dropped, because there is no depth
     * to compare against. Otherwise every bit of state the replay changes is saved first, and the
     * model-view stack is pushed.
     */
    public static void finishScene(){ if(!(veil||warp)) return; if(!captured){ discard(); return; } RenderTarget main=Minecraft.m_91087_().m_91385_(); Matrix4f previousProjection=new Matrix4f(RenderSystem.getProjectionMatrix()); VertexSorting vs=RenderSystem.getVertexSorting(); PoseStack ms=RenderSystem.getModelViewStack(); float s=RenderSystem.getShaderFogStart(),e=RenderSystem.getShaderFogEnd(); FogShape shape=RenderSystem.getShaderFogShape(); float[] color=RenderSystem.getShaderColor().clone(); ShaderInstance shader=RenderSystem.getShader(); int read=GL11.glGetInteger(36010),draw=GL11.glGetInteger(36006); ms.m_85836_();
        // The captured projection, model-view and fog make the replayed geometry line up with the
        // captured depth. drawing makes prepare and the veil depth shard use that depth, and warp
        // buffers are ended before veil ink.
        try{ main.m_83947_(false); RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_); ms.m_85850_().m_252922_().set(modelView); RenderSystem.applyModelViewMatrix(); RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd); RenderSystem.setShaderFogShape(fogShape); RenderSystem.setShaderColor(1,1,1,1); drawing=true; if(warp) RikaWarpDraw.BUFFERS.m_109911_(); if(veil) RikaVeilDraw.endInk(); }
        finally{ captured=false; warp=false; veil=false; drawing=false; ms.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(previousProjection,vs); RenderSystem.setShaderFogStart(s); RenderSystem.setShaderFogEnd(e); RenderSystem.setShaderFogShape(shape); RenderSystem.setShaderColor(color[0],color[1],color[2],color[3]); RenderSystem.setShader(()->shader); GlStateManager._glBindFramebuffer(36008, read); GlStateManager._glBindFramebuffer(36009, draw); } }
    /**
     * Drops both queues and resets every flag, so nothing stale is drawn in a later frame.
     */
    private static void discard(){ RikaVeilDraw.discard(); RikaWarpDraw.discard(); captured=false; warp=false; veil=false; drawing=false; }
    /**
     * Freeing the texture here means the next capture allocates a new one.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){ discard(); if(depth!=-1){ RenderSystem.deleteTexture(depth); depth=-1; } }
}
