/*
 * Builds Rika's ink as camera-facing quads (flame strips, bursts and wisps) in a buffer source of
 * its own. INK draws colour and INK_DEPTH writes depth only. When the rika_veil shader failed to
 * load, a stock shader and a dark fixed colour are used. Callers must set camera, right, up and
 * matrix before queueing quads. The queued quads are drawn by endInk, which
 * RikaEffectComposite.finishScene calls when drawing was deferred, or thrown away by discard.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.dabura.DaburaPhotonShaders;

import java.io.IOException;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ink sprites drawn with the rika_veil shader, which can compare against the captured scene depth. */
@Mod.EventBusSubscriber(modid="jujutsuslop", value=Dist.CLIENT, bus=Mod.EventBusSubscriber.Bus.MOD)
final class RikaVeilDraw extends RenderType {
    /**
     * Kind codes written into the blue channel, which let the shader tell quad shapes apart.
     */
    static final float FLAME=0, BURST=.5f, WISP=1;
    /**
     * Stays null until the registration callback supplies a shader, and is null again after a
     * failed load; fallback tests it.
     */
    private static ShaderInstance shader;

    /** While the deferred composite draws, the depth test is turned off; the shader uses the captured depth instead. */
    private static final RenderStateShard.DepthTestStateShard SCENE_DEPTH_TEST = new RenderStateShard.DepthTestStateShard("rika_scene_depth", 515) {
        @Override public void m_110185_(){ if(RikaEffectComposite.drawing()) RenderSystem.disableDepthTest(); else super.m_110185_(); }
        // Depth testing is turned back on after the replay so later draws get the state they
        // expect.
        @Override public void m_110188_(){ super.m_110188_(); if(RikaEffectComposite.drawing()) RenderSystem.enableDepthTest(); }
    };

    /**
     * The shader supplier is evaluated each time the type is set up, so the fallback choice
     * follows the current shader field.
     */
    static final RenderType INK = m_173215_("jujutsuslop:rika_veil_ink", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384, false, true, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(() -> fallback() ? GameRenderer.m_234223_() : RikaEffectComposite.prepare(shader)))
        .m_173290_(new RenderStateShard.TextureStateShard(DaburaPhotonShaders.GLOW, true, false))
        .m_110685_(f_110139_).m_110663_(SCENE_DEPTH_TEST).m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_).m_110687_(f_110115_).m_110691_(false));

    /** Writes depth only, no colour. */
    static final RenderType INK_DEPTH = m_173215_("jujutsuslop:rika_veil_depth", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384, false, false, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(() -> RikaEffectComposite.prepare(shader)))
        .m_173290_(new RenderStateShard.TextureStateShard(DaburaPhotonShaders.GLOW, true, false))
        /* Raises the alpha cutoff while drawing and lowers it again afterwards. */
        .m_110683_(new RenderStateShard.TexturingStateShard("jujutsuslop:rika_veil_cutoff",
            () -> cutoff(.30f), () -> cutoff(.004f)))
        .m_110685_(f_110139_).m_110663_(SCENE_DEPTH_TEST).m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_).m_110687_(f_110116_).m_110691_(false));
    /** Allocated once: the native memory of a BufferBuilder is never freed. */
    private static final BufferBuilder INK_BUILDER=new BufferBuilder(65536), DEPTH_BUILDER=new BufferBuilder(65536), OTHER_BUILDER=new BufferBuilder(65536);
    /**
     * Replaced by discard around the same builders, after any queued ink is ended and released
     * undrawn, so it is thrown away.
     */
    static MultiBufferSource.BufferSource BUFFERS=buffers();
    static void discard(){ for(BufferBuilder b:new BufferBuilder[]{INK_BUILDER,DEPTH_BUILDER,OTHER_BUILDER}) if(b.m_85732_()) b.m_231175_().m_231201_(); BUFFERS=buffers(); }
    /**
     * INK and INK_DEPTH each batch into their own builder, and every other type shares
     * OTHER_BUILDER.
     */
    private static MultiBufferSource.BufferSource buffers(){ return MultiBufferSource.m_109900_(Map.of(INK,INK_BUILDER,INK_DEPTH,DEPTH_BUILDER),OTHER_BUILDER); }
    private RikaVeilDraw(String n,VertexFormat f,VertexFormat.Mode m,int s,boolean c,boolean o,Runnable a,Runnable b){super(n,f,m,s,c,o,a,b);} 
    /**
     * The field is cleared before registering, so a failed reload leaves fallback on instead of
     * keeping an older shader instance.
     */
    @SubscribeEvent public static void register(RegisterShadersEvent e){ shader=null; try{e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("jujutsuslop","rika_veil"), DefaultVertexFormat.f_85812_),s->shader=s);}catch(IOException ex){ JujutsuSlop.LOGGER.error("[JSlop] Rika veil GLSL unavailable; falling back to plain ink sprites",ex);} }
    static boolean fallback(){ return shader==null; }
    /**
     * Without a shader the cutoff calls do nothing.
     */
    private static void cutoff(float value){ if(shader!=null) shader.m_173356_("Cutoff").m_5985_(value); }

    /**
     * Quad positions are written relative to camera and transformed by matrix. right and up span
     * each sprite, and right also stands in for a flame's side vector when that vector vanishes.
     */
    static Vec3 camera=Vec3.f_82478_, right=new Vec3(1,0,0), up=new Vec3(0,1,0); static PoseStack.Pose matrix;

    private static VertexConsumer inkBuffer(){
        // With the fallback, or while shaders are active, only the colour pass is fed. Otherwise
        // each vertex goes to both the colour and the depth buffers.
        if(fallback()||OculusCompat.isShadersActive()) return BUFFERS.m_6299_(INK);
        return VertexMultiConsumer.m_86168_(BUFFERS.m_6299_(INK), BUFFERS.m_6299_(INK_DEPTH));
    }
    static void endInk(){ BUFFERS.m_109912_(INK); BUFFERS.m_109912_(INK_DEPTH); }

    static void flame(Vec3 base, double radius, double length, float mode, float alpha, float seed){
        // side is the horizontal vector at right angles to the direction toward the camera. With
        // toCam (1,0,0), side is (0,0,1), so the strip faces the viewer and only turns about the
        // vertical axis.
        if(alpha<=.002f||length<=.02)return; Vec3 toCam=camera.m_82546_(base); Vec3 side=new Vec3(-toCam.f_82481_,0,toCam.f_82479_);
        // When the camera is almost straight above or below the base, side is near zero, so right
        // is used instead; it is then scaled to the half-width radius.
        if(side.m_82556_()<1.0E-6) side=right; side=side.m_82541_().m_82490_(radius); Vec3 tip=base.m_82520_(0,length,0); VertexConsumer v=inkBuffer();
        ink(v,base.m_82546_(side),0,0,mode,FLAME,alpha,seed); ink(v,base.m_82549_(side),1,0,mode,FLAME,alpha,seed);
        ink(v,tip.m_82549_(side),1,1,mode,FLAME,alpha,seed); ink(v,tip.m_82546_(side),0,1,mode,FLAME,alpha,seed);
    }
    static void burst(Vec3 c,double radius,float mode,float alpha,float seed){sprite(c,radius,radius,mode,BURST,alpha,seed);}
    /**
     * A wisp's centre sits 1.1 * size above p, with half-extents of .55 * size and 1.2 * size.
     * With size 1 it spans x ±0.55 and y from -0.1 to 2.3 around p.
     */
    static void wisp(Vec3 p,double size,float alpha,float seed){sprite(p.m_82520_(0,size*1.1,0),size*.55,size*1.2,0,WISP,alpha,seed);}
    private static void sprite(Vec3 c,double w,double h,float mode,float kind,float alpha,float seed){
        // w and h are half-extents along the camera axes, and quads that are nearly invisible or
        // have no width are skipped.
        if(alpha<=.002f||w<=0)return; Vec3 r=right.m_82490_(w), u=up.m_82490_(h); VertexConsumer v=inkBuffer();
        ink(v,c.m_82546_(r).m_82546_(u),0,0,mode,kind,alpha,seed); ink(v,c.m_82549_(r).m_82546_(u),1,0,mode,kind,alpha,seed);
        ink(v,c.m_82549_(r).m_82549_(u),1,1,mode,kind,alpha,seed); ink(v,c.m_82546_(r).m_82549_(u),0,1,mode,kind,alpha,seed);
    }
    private static void ink(VertexConsumer v,Vec3 point,double u,double s,float mode,float kind,float alpha,float seed){
        // Subtracting camera keeps the coordinates small before they are cast to float.
        Vec3 rel=point.m_82546_(camera); v.m_252986_(matrix.m_252922_(),(float)rel.f_82479_,(float)rel.f_82480_,(float)rel.f_82481_);
        // Colour channels carry parameters for the shader: red holds mode, blue holds kind and
        // alpha holds opacity, each clamped to 0..1. The fallback instead uses a fixed near-black
        // colour at a quarter of alpha.
        if(fallback()) v.m_85950_(.01f,.01f,.015f,Mth.m_14036_(alpha*.25f,0,1)); else v.m_85950_(Mth.m_14036_(mode,0,1),0,kind,Mth.m_14036_(alpha,0,1));
        // seed is passed as the first of the three floats given to m_5601_, and u and s become the
        // texture coordinates.
        v.m_7421_((float)u,(float)s).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(seed,0,0).m_5752_();
    }
}
