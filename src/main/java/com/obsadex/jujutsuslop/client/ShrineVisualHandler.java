/*
 * Draws a client-side shrine effect while the local player stands inside an area sent by the
 * server. receivePresence stores the areas with an expiry tick. On each end-of-tick, tick ramps a
 * fade envelope up or down, prunes cuts and spawns new ones around the player. render draws the
 * cuts after particles, or stores the frame for finishSmokeOverlay when a smoke or sky overlay
 * takes the slashes. weight interpolates the envelope for fog, the screen overlay, camera tremor
 * and finishPulse. All state lives in static fields shared by these event methods, and reset
 * clears it when the level changes or goes away.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketShrinePresence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineVisualHandler {
    // Packets come every 5 ticks; the areas expire 3 ticks after the next one is due.
    public static void receivePresence(ResourceLocation dimension, List<PacketShrinePresence.Area> next) {Minecraft mc=Minecraft.getInstance();if(mc.level==null||!mc.level.dimension().location().equals(dimension))return;presenceLevel=mc.level;areas=List.copyOf(next);presenceUntil=mc.level.getGameTime()+8;}
    /**
     * Bound to texture unit 0 for the second pass of renderCuts. fixedSprite samples u in 0..0.5
     * along a cut and v at 0 or 0.5 across it.
     */
    private static final ResourceLocation LINE=new ResourceLocation("jujutsuslop","textures/effect/dismantle/slash_atlas.png");
    /**
     * born is a fractional clock tick and life is measured in ticks. tint is 0 or 1, with an 18%
     * chance of 1. seed in [0,1) shifts the shimmer phase and shear, and when above 0.67 it adds a
     * second blade.
     */
    private record Cut(Vec3 center,Vec3 along,Vec3 across,double length,double width,double born,double life,float tint,float seed){}
    /**
     * Only the client tick adds or removes entries, and render reads them. Every emit slot checks
     * the size against MAX_CUTS before spawning.
     */
    private static final List<Cut> CUTS=new ArrayList<>();
    private static final boolean SHRINE_ANCHORING=false;
    private static final int MAX_CUTS=1664;
    /**
     * Used for per-tick emission, where positions need no repeatability.
     */
    private static final Random RANDOM=new Random();
    /**
     * Compared by identity in active and weight, so areas received for an earlier level object
     * never light the effect in a new one.
     */
    private static ClientLevel presenceLevel;
    private static List<PacketShrinePresence.Area> areas=List.of();
    /**
     * Exclusive game-time deadline: active needs getGameTime() to be below it, and receivePresence
     * sets it 8 ticks ahead.
     */
    private static long presenceUntil;
    /**
     * Counts only unpaused ticks with visuals enabled, so cut ages and all animation freeze while
     * paused.
     */
    private static long clock;
    /**
     * Fade in 0..1. It rises 0.16 per tick inside, reaching 1 on the 7th tick (0.96 then clamped
     * 1.12), and falls 0.22 per tick outside, reaching 0 on the 5th. previousEnvelope keeps the
     * last value for partial-tick interpolation.
     */
    private static float envelope,previousEnvelope;
    private record Cell(PacketShrinePresence.Area area,Vec3 origin,double horizontalStep,double verticalStep,long seed){}
    /**
     * A snapshot of a cut for one frame. head is the grown fraction of the length; with tail at 0
     * the drawn segment runs from one end to head. alpha stays 1 until the last 20% of life, so at
     * t=0.9 it is 0.5.
     */
    private record Stroke(Cut cut,Vec3 along,Vec3 across,Vec3 center,float head,float tail,float alpha,float exposure,float glitch){}
    /**
     * The matrices are copied with new Matrix4f, so later changes to the event's matrices cannot
     * alter a frame that is waiting to be drawn.
     */
    private record SmokeFrame(Vec3 camera,double time,Matrix4f view,Matrix4f projection){}
    /**
     * Set by render and taken by finishSmokeOverlay; null means nothing is pending.
     */
    private static SmokeFrame smokeFrame;
    /**
     * clock returns to 0, so cuts spawned afterwards start with a fresh timeline.
     */
    private static void reset(){ShrinePulseMaterial.release();ShrineSkyMaterial.release();smokeFrame=null;CUTS.clear();areas=List.of();presenceLevel=null;clock=0;previousEnvelope=envelope=0;}
    /**
     * Fails on an empty area list. It needs the enabled gamerule, a living player, the same level
     * object, an unexpired packet and the center of the player's bounding box inside at least one
     * area.
     */
    private static boolean active(){Minecraft mc=Minecraft.getInstance();return JslopGamerules.isClientShrineVisualEnabled()&&mc.player!=null&&mc.player.isAlive()&&mc.level!=null&&mc.level==presenceLevel&&mc.level.getGameTime()<presenceUntil&&areas.stream().anyMatch(a->a.contains(mc.player.getBoundingBox().getCenter()));}
    /**
     * Runs at END phase only. A null presenceLevel does not force a reset; only a different level
     * does. With the gamerule off, cuts and fade are cleared but the areas stay. Outside an area
     * every cut is dropped at once, but materials are released only when the envelope reaches 0,
     * so the fade-out can still render.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.getInstance();if(mc.level==null||mc.player==null||presenceLevel!=null&&mc.level!=presenceLevel){reset();return;}if(mc.isPaused())return;if(!JslopGamerules.isClientShrineVisualEnabled()){CUTS.clear();previousEnvelope=envelope=0F;ShrinePulseMaterial.release();ShrineSkyMaterial.release();return;}clock++;previousEnvelope=envelope;boolean inside=active();envelope=Mth.clamp(envelope+(inside?.16F:-.22F),0,1);CUTS.removeIf(c->clock-c.born()>c.life()||!inside);if(!inside){if(envelope==0F){ShrinePulseMaterial.release();ShrineSkyMaterial.release();}return;}Vec3 eye=mc.player.position();emitPlayerCentered(eye);}
    /**
     * Each tick offers 184 slots: 124 near points 3–19 blocks from the player, 30 far points 18–54
     * blocks away, and 30 column points. Column points are spread evenly over 94% of the area disk
     * by the square root. The sphere layers squash height by 0.6 and lift it by 1.5. In a loaded
     * chunk, a column snaps above the surface when the heightmap top is within 0.65 radius of the
     * center height. Each slot tries up to 7 positions. areas is non-empty here because tick only
     * gets this far when active.
     */
    private static void emitPlayerCentered(Vec3 eye){int[] counts={124,30,30};for(int layer=0;layer<counts.length;layer++)for(int i=0;i<counts[layer]&&CUTS.size()<MAX_CUTS;i++){PacketShrinePresence.Area area=areas.get(RANDOM.nextInt(areas.size()));for(int r=0;r<7;r++){Vec3 p;if(layer<2){Vec3 u=direction(RANDOM);double d=layer==0?3+RANDOM.nextDouble()*16:18+RANDOM.nextDouble()*36;p=eye.add(u.x*d,1.5+u.y*d*.6,u.z*d);}else{double angle=RANDOM.nextDouble()*Math.PI*2,rr=area.radius()*Math.sqrt(RANDOM.nextDouble())*.94;double x=area.center().x+Math.cos(angle)*rr,z=area.center().z+Math.sin(angle)*rr,y=eye.y-4+RANDOM.nextDouble()*30;ClientLevel level=Minecraft.getInstance().level;if(level.hasChunk(Mth.floor(x)>>4,Mth.floor(z)>>4)){int top=level.getHeight(Heightmap.Types.WORLD_SURFACE,Mth.floor(x),Mth.floor(z));if(Math.abs(top-area.center().y)<area.radius()*.65)y=top+1+RANDOM.nextDouble()*28;}p=new Vec3(x,y,z);}if(spawn(area,p,layer,RANDOM))break;}}}
    // SplitMix64 finalizer.
    private static long mix(long z){z=(z^z>>>30)*-4658895280553007687L;z=(z^z>>>27)*-7723592293110705685L;return z^z>>>31;}
    private static long areaSeed(PacketShrinePresence.Area area){return mix(Double.doubleToLongBits(area.center().x))^Long.rotateLeft(mix(Double.doubleToLongBits(area.center().y)),21)^Long.rotateLeft(mix(Double.doubleToLongBits(area.center().z)),42)^mix(Double.doubleToLongBits(area.radius()));}
    private static void emitCells(Vec3 eye,long worldTick,double h,double v,double hr,double vr,int maxCells,int attempts,int layerSalt){List<Cell>cells=new ArrayList<>();for(PacketShrinePresence.Area area:areas){int minX=Mth.floor((eye.x-area.center().x-hr)/h),maxX=Mth.floor((eye.x-area.center().x+hr)/h),minY=Mth.floor((eye.y-area.center().y-vr)/v),maxY=Mth.floor((eye.y-area.center().y+vr)/v),minZ=Mth.floor((eye.z-area.center().z-hr)/h),maxZ=Mth.floor((eye.z-area.center().z+hr)/h);long domainSeed=areaSeed(area);for(int x=minX;x<=maxX;x++)for(int y=minY;y<=maxY;y++)for(int z=minZ;z<=maxZ;z++){Vec3 origin=area.center().add(x*h,y*v,z*h),c=origin.add(h*.5,v*.5,h*.5),d=c.subtract(eye);if((d.x*d.x+d.z*d.z)/(hr*hr)+d.y*d.y/(vr*vr)>1)continue;double allowance=area.radius()+Math.sqrt(h*h*.5+v*v*.25);if(c.distanceToSqr(area.center())<=allowance*allowance){long seed=mix(domainSeed^mix(x*7146057691288625177L)^mix(y*-7046029254386353131L)^mix(z*-3335678366873096957L)^mix(layerSalt+31));cells.add(new Cell(area,origin,h,v,seed));}}}cells.sort(Comparator.comparingDouble(cell->cell.origin().add(cell.horizontalStep()*.5,cell.verticalStep()*.5,cell.horizontalStep()*.5).distanceToSqr(eye)));int selected=Math.min(maxCells,cells.size());for(int ci=0;ci<selected;ci++){Cell cell=cells.get(ci);for(int a=0;a<attempts&&CUTS.size()<MAX_CUTS;a++){Random random=new Random(mix(cell.seed()^mix(worldTick)^mix(a+1L)));for(int tries=0;tries<7;tries++){Vec3 candidate=cell.origin().add(random.nextDouble()*cell.horizontalStep(),random.nextDouble()*cell.verticalStep(),random.nextDouble()*cell.horizontalStep());if(spawn(cell.area(),candidate,layerSalt,random))break;}}}}
    /**
     * Picks a uniform point on the unit sphere: height uniform in [-1,1], azimuth uniform, ring
     * radius sqrt(1-z²).
     */
    private static Vec3 direction(Random r){double z=r.nextDouble()*2-1,a=r.nextDouble()*Math.PI*2,s=Math.sqrt(1-z*z);return new Vec3(Math.cos(a)*s,z,Math.sin(a)*s);}
    /**
     * Rejects points less than 1.2 blocks inside the area edge. Base length is 2–6 (30%), 6–16
     * (56%) or 17–32 (14%), scaled ×1.3 for layer 1 or ×2.2 for layer 2, then ×1.6905 and capped
     * at 1.2×available. For example, available 10 and a mid draw of 11 becomes 18.6, capped to 12.
     * Life is about 0.51–1.54 ticks, and born adds up to one tick of stagger.
     */
    private static boolean spawn(PacketShrinePresence.Area area,Vec3 p,int layer,Random r){double available=area.radius()-p.distanceTo(area.center());if(available<1.2)return false;double pick=r.nextDouble(),len=pick<.30?2+r.nextDouble()*4:pick<.86?6+r.nextDouble()*10:17+r.nextDouble()*15;if(layer==1)len*=1.3;else if(layer==2)len*=2.2;len=Math.min(available*1.2,len*1.6905);double bound=Math.min(available*.192,(.25+Math.pow(r.nextDouble(),2)*2.1)*(layer==2?2:1)*1.550016);Vec3 along=direction(r),normal=direction(r),across=along.cross(normal).normalize();if(across.lengthSqr()<.1)return false;CUTS.add(new Cut(p,along,across,len,bound,clock+r.nextDouble(),(.5847552+r.nextDouble()*1.1695104)*.88,r.nextFloat()<.18F?1F:0F,r.nextFloat()));return true;}
    /**
     * Acts only in the AFTER_PARTICLES stage. When either overlay claims the slashes it captures
     * the frame and draws nothing now. Otherwise it clears any stale frame and draws at once with
     * the position-color shader.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||!active()||CUTS.isEmpty())return;Vec3 camera=event.getCamera().getPosition();double time=clock+event.getPartialTick();if(ShrineSmokeRing.overlaysSlashes()||ShrineSkyMaterial.overlaysSlashes()){smokeFrame=new SmokeFrame(camera,time,new Matrix4f(event.getPoseStack().last().pose()),new Matrix4f(event.getProjectionMatrix()));}else{smokeFrame=null;renderCuts(camera,time,event.getPoseStack().last().pose(),null);}}
    /**
     * Taking and clearing the frame first means one capture draws at most once. The sky material
     * is preferred when it has depth, and nothing is drawn if the chosen prepareCut returns null.
     */
    public static void finishSmokeOverlay(){SmokeFrame frame=smokeFrame;smokeFrame=null;if(frame==null||!active())return;ShaderInstance shader=ShrineSkyMaterial.hasDepth()?ShrineSkyMaterial.prepareCut(frame.projection()):ShrineSmokeMaterial.prepareCut(frame.projection());if(shader!=null)renderCuts(frame.camera(),frame.time(),frame.view(),shader);}
    /**
     * Skips cuts whose born fraction lies ahead of time, and expired ones. grow reaches 1 after
     * min(0.38016, 0.35×life) ticks, and exposure dies out 0.1936 ticks after birth. Sorting
     * farthest first gives back-to-front blending, with depth writes off. The first pass draws
     * untextured blades and the second draws atlas sprites. For a custom shader the color channels
     * carry exposure, tint and glitch phase; with the vanilla textured fallback they are plain 1s.
     * finally restores the render state even if drawing throws.
     */
    private static void renderCuts(Vec3 camera,double time,Matrix4f matrix,ShaderInstance deferredShader){boolean deferred=deferredShader!=null;float meat=pulseCrest(time),meatGain=.35F+.9F*meat;List<Stroke>visible=new ArrayList<>(CUTS.size());for(Cut c:CUTS){double age=time-c.born(),t=age/c.life();if(age<0||t>=1)continue;float grow=(float)Mth.clamp(age/Math.min(.38016,c.life()*.35),0,1);visible.add(new Stroke(c,c.along(),c.across(),c.center(),grow,0F,(float)Math.min(1,(1-t)*5),.72F*(float)Math.pow(Math.max(0,1-age/.1936),2),(float)(.5+.5*Math.sin(age*26+c.seed()*50))));}visible.sort(Comparator.comparingDouble(s->-s.center.distanceToSqr(camera)));RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.disableCull();if(deferred)RenderSystem.disableDepthTest();else RenderSystem.enableDepthTest();RenderSystem.depthMask(false);RenderSystem.setShaderColor(1,1,1,1);try{RenderSystem.setShader(deferred?()->deferredShader:GameRenderer::getPositionColorShader);BufferBuilder b=Tesselator.getInstance().getBuilder();b.begin(VertexFormat.Mode.QUADS,deferred?DefaultVertexFormat.POSITION_TEX_COLOR:DefaultVertexFormat.POSITION_COLOR);for(Stroke s:visible){Cut c=s.cut();Vec3 a=s.center.add(s.along.scale((s.tail-.5)*c.length())),d=s.center.add(s.along.scale((s.head-.5)*c.length()));double shear=c.length()*(.002+.003*c.seed())+Math.min(c.length()*(.0008+.0012*c.seed()),c.width()*.05);double mainShift=.44*(.55+.9*meat)*shear;blade(b,deferred,matrix,camera,a.add(s.across.scale(mainShift)),d.add(s.across.scale(mainShift)),s.across,.5*(c.length()*.0035+Math.min(c.length()*.0012,c.width()*.025)),1,.025F,.12F,s.alpha*.462F*meatGain);if(c.seed()>.67)blade(b,deferred,matrix,camera,a.subtract(s.across.scale(mainShift)),d.subtract(s.across.scale(mainShift)),s.across,.5*(c.length()*.002+Math.min(c.length()*.0009,c.width()*.018)),.12F,.7F,1F,s.alpha*.352F*meatGain);if(s.exposure>.1){blade(b,deferred,matrix,camera,d.subtract(s.across.scale(c.length()*.035)),d.add(s.across.scale(c.length()*.035)),s.along,c.length()*.0018,1,.94F,.96F,s.exposure);blade(b,deferred,matrix,camera,a,d,s.across,.5*(c.length()*.008+Math.min(c.length()*.004,c.width()*.08)),1,1-.37F*Math.min(1F,meatGain),1-.31F*Math.min(1F,meatGain),s.exposure*.22F);}}BufferUploader.drawWithShader(b.end());ShaderInstance line=deferred?deferredShader:CleaveMaterial.get();RenderSystem.setShader(line==null?GameRenderer::getPositionTexColorShader:()->line);RenderSystem.setShaderTexture(0,LINE);b.begin(VertexFormat.Mode.QUADS,DefaultVertexFormat.POSITION_TEX_COLOR);for(Stroke s:visible){Cut c=s.cut();fixedSprite(b,matrix,camera,s.center,s.along,s.across,c.length(),c.width(),s.head,line==null?1:s.exposure,line==null?1:c.tint*.5192F*meatGain,line==null?1:.5F+(s.glitch-.5F)*.638F*(.25F+1.1F*meat),s.alpha);}BufferUploader.drawWithShader(b.end());}finally{RenderSystem.depthMask(true);RenderSystem.enableDepthTest();RenderSystem.enableCull();RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();RenderSystem.setShaderColor(1,1,1,1);}}
    /**
     * Splits the sprite into 10 pieces and stops at visible. With visible 0.35, pieces 0–2 are
     * whole, piece 3 spans 0.3–0.35 and piece 4 breaks the loop. Edge alpha follows sin(π·s)^0.35,
     * so both ends fade to zero.
     */
    private static void fixedSprite(BufferBuilder b,Matrix4f m,Vec3 camera,Vec3 center,Vec3 along,Vec3 across,double length,double width,float visible,float iris,float effectTint,float texturePhase,float alpha){final int PIECES=10;Vec3 side=across.scale(width*.5);for(int i=0;i<PIECES;i++){float start=i/(float)PIECES,end=Math.min((i+1)/(float)PIECES,visible);if(end<=start)break;Vec3 a=center.add(along.scale((start-.5)*length)),d=center.add(along.scale((end-.5)*length));float aa=alpha*(float)Math.pow(Math.sin(start*Math.PI),.35),ea=alpha*(float)Math.pow(Math.sin(end*Math.PI),.35);quad(b,m,camera,a.add(side),start*.5F,0F,iris,effectTint,texturePhase,aa);quad(b,m,camera,a.subtract(side),start*.5F,.5F,iris,effectTint,texturePhase,aa);quad(b,m,camera,d.subtract(side),end*.5F,.5F,iris,effectTint,texturePhase,ea);quad(b,m,camera,d.add(side),end*.5F,0F,iris,effectTint,texturePhase,ea);}}
    /**
     * Writes one camera-relative vertex; four calls make a quad.
     */
    private static void quad(BufferBuilder b,Matrix4f m,Vec3 camera,Vec3 p,float u,float v,float r,float g,float bl,float a){Vec3 q=p.subtract(camera);b.vertex(m,(float)q.x,(float)q.y,(float)q.z).uv(u,v).color(r,g,bl,a).endVertex();}
    /**
     * Draws a diamond with vertices a, the bulge at +w, d and the bulge at −w, its widest point
     * 45% of the way from a to d. The textured branch fills the UV element that POSITION_TEX_COLOR
     * requires with -1.
     */
    private static void blade(BufferBuilder b,boolean textured,Matrix4f m,Vec3 camera,Vec3 a,Vec3 d,Vec3 across,double w,float r,float g,float bl,float alpha){Vec3 imp=a.lerp(d,.45);Vec3[]vs={a,imp.add(across.scale(w)),d,imp.subtract(across.scale(w))};for(Vec3 p:vs){VertexConsumer vc=b.vertex(m,(float)(p.x-camera.x),(float)(p.y-camera.y),(float)(p.z-camera.z));if(textured)vc.uv(-1F,-1F);vc.color(r,g,bl,alpha).endVertex();}}
    /**
     * Does not check the packet expiry or area containment, so fog, overlay and tremor keep fading
     * out after the player leaves.
     */
    static float weight(float pt){Minecraft mc=Minecraft.getInstance();return mc.level==presenceLevel&&mc.player!=null&&mc.player.isAlive()&&JslopGamerules.isClientShrineVisualEnabled()?Mth.lerp(pt,previousEnvelope,envelope):0F;}
    /**
     * Cosine wave from 0 to 1 with a 64-tick period: 0 at time 0 and 1 at time 32.
     */
    private static double oppressivePulse(double time){return .5-.5*Math.cos(time*Math.PI*2/64.0);}
    /**
     * Maps pulse values above 0.25 onto 0..1, then smoothsteps. A pulse of 0.625 gives r=0.5,
     * which stays 0.5; anything at or below 0.25 gives 0.
     */
    private static float pulseCrest(double time){double value=oppressivePulse(time);float r=Mth.clamp((float)(value-.25)/.75F,0F,1F);return r*r*(3-2*r);}
    /**
     * Still calls the material with weight 0 under a screen or pause, rather than skipping it.
     */
    public static void finishPulse(float partialTick){Minecraft mc=Minecraft.getInstance();float weight=mc.screen==null&&!mc.isPaused()?weight(partialTick):0F;ShrinePulseMaterial.render(weight,pulseCrest(clock+partialTick),clock+partialTick);}
    /**
     * The blend toward the fixed color peaks at weight×0.52 when the pulse is full.
     */
    @SubscribeEvent public static void fog(ViewportEvent.ComputeFogColor event){float w=weight((float)event.getPartialTick())*(float)(.30+.22*oppressivePulse(clock+event.getPartialTick()));event.setRed(Mth.lerp(w,event.getRed(),.22F));event.setGreen(Mth.lerp(w,event.getGreen(),.012F));event.setBlue(Mth.lerp(w,event.getBlue(),.035F));}
    /**
     * Draws a full-screen tint and gradient, then 22 bands on each edge, each sh×1.2% thick (at
     * least 1 pixel) with alpha scaled by (1−i/22)^1.5. Glitch lines step every half tick. They
     * show for the first 3 to 6 steps of each 12, depending on meat, and a Random seeded by the
     * step keeps them steady within a step. Each alpha is computed as an int and shifted into the
     * top byte.
     */
    @SubscribeEvent public static void screen(RenderGuiEvent.Pre event){double time=clock+event.getPartialTick(),pulse=oppressivePulse(time);float meat=pulseCrest(time),meatGain=.35F+.9F*meat;Minecraft mc=Minecraft.getInstance();float w=weight(event.getPartialTick())*(float)(.52+.34*pulse);if(w<.01||mc.screen!=null||mc.isPaused())return;GuiGraphics g=event.getGuiGraphics();int sw=mc.getWindow().getGuiScaledWidth(),sh=mc.getWindow().getGuiScaledHeight();g.fill(0,0,sw,sh,((int)(w*(30+pulse*18))<<24)|0x30232a);g.fillGradient(0,0,sw,sh,((int)(w*105)<<24)|0x200007,((int)(w*8)<<24)|0x140006);int s=Math.max(1,(int)(sh*.012));for(int i=0;i<22;i++){double fade=Math.pow(1-i/22F,1.5);int a=(int)(w*fade*(35+pulse*55));g.fill(0,i*s,sw,(i+1)*s,(a<<24)|0x190008);g.fill(0,sh-(i+1)*s,sw,sh-i*s,(a<<24)|0x190008);g.fill(i*s,0,(i+1)*s,sh,(a<<24)|0x190008);g.fill(sw-(i+1)*s,0,sw-i*s,sh,(a<<24)|0x190008);}long c=(long)(time*2);Random r=new Random(c*7046029254386353131L);if(c%12<3+(int)(meat*3))for(int i=0;i<2+(int)(meat*3);i++){int y=r.nextInt(Math.max(1,sh)),x=r.nextInt(Math.max(1,sw/3)),ww=sw/4+r.nextInt(Math.max(1,sw/2));g.fill(x,y,Math.min(sw,x+ww),y+1+(int)meat,((int)(w*(46+pulse*21)*meatGain)<<24)|0xDE1738);g.fill(Math.max(0,x-4-(int)(meat*5)),y+2,Math.min(sw,x+ww-4-(int)(meat*5)),y+3+(int)meat,((int)(w*(28+pulse*14)*meatGain)<<24)|0x81DEEB);}}
    // Low-frequency camera tremor scaled by the shrine weight.
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event){Minecraft mc=Minecraft.getInstance();if(mc.screen!=null||mc.isPaused())return;double w=weight((float)event.getPartialTick()),t=clock+event.getPartialTick();double gate=.32+.18*Math.pow(Math.max(0,Math.sin(t*.31)),6);event.setYaw(event.getYaw()+(float)((Math.sin(t*2.1)+Math.sin(t*5.7)*.3)*gate*w));event.setPitch(event.getPitch()+(float)((Math.cos(t*2.7)+Math.sin(t*7.3)*.25)*gate*w));event.setRoll(event.getRoll()+(float)(Math.sin(t*1.7)*.23*w));}
    /**
     * Holds only static handlers, so no instances are made.
     */
    private ShrineVisualHandler(){}
}
