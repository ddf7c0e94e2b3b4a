/*
 * Client-side effect renderer for cleave packets. Each accepted packet becomes a pulse in a shared
 * list, which the tick handler ages and prunes using a shared tick clock. Each frame draws each
 * pulse as procedurally seeded slash strokes, fragments and textured cuts at its target entity.
 * The same list also drives a camera shake and full-screen impact overlays. Receiving, ticking and
 * rendering all compare the stored level with the client's current one and wipe the state when
 * they differ.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketCleave;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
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
public final class CleaveRenderer {
    private static final ResourceLocation LINE = new ResourceLocation("jujutsuslop", "textures/effect/dismantle/slash_atlas.png");
    /**
     * The pulse list and clock are static and shared by every handler. The clock counts unpaused
     * client ticks since the last clear, and pulse times are measured on it.
     */
    private static final List<Pulse> PULSES = new ArrayList<>(); private static ClientLevel world; private static long clock;
    /**
     * A shown value of -1 means the pulse has not been drawn yet. lastCenter keeps the last known
     * target centre, so the effect can finish after the entity is gone.
     */
    private static final class Pulse { final PacketCleave packet; final double born; final boolean opening; final Cut[] cuts; double shown = -1; Vec3 lastCenter;
        /**
         * Cuts come from a Random seeded by the packet seed, so one packet always yields the same
         * layout. Dismantle gives 4 plus intensity times 4 cuts (truncated), a finisher gives 12,
         * and any other packet gives 8.
         */
        Pulse(PacketCleave p, double born, boolean opening){ packet=p; this.born=born; this.opening=opening; lastCenter=p.center(); Random r=new Random(p.seed()); cuts=new Cut[p.dismantle()?4+(int)(p.intensity()*4):p.finisher()?12:8];
            // With 8 cuts, (i*5)%8 visits every band 0..7 once, so consecutive cuts land in
            // different vertical bands. y then spans about -0.47 to 0.47 of the height. Delays
            // step 0.21 ticks per cut plus up to 0.11 of jitter, and about 30% of cuts are flagged
            // red.
            for(int i=0;i<cuts.length;i++) { double y=((i*5)%cuts.length+0.25+r.nextDouble()*0.5)/cuts.length-0.5; cuts[i]=new Cut(i*0.21+r.nextDouble()*0.11,1.05+r.nextDouble()*0.8,r.nextDouble()*Math.PI*2,(r.nextDouble()-0.5)*0.85,y,0.85+r.nextDouble()*0.9,(r.nextDouble()-0.5)*0.3,r.nextDouble()<0.3); }
        }
    }
    private record Cut(double delay,double life,double angle,double x,double y,double length,double turn,boolean red){}
    /**
     * Packets for another dimension, invalid packets, and shrine packets while shrine visuals are
     * off are dropped. The birth time includes the partial tick for sub-tick precision.
     */
    public static void receive(PacketCleave p){ Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_==null||!mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())||!p.valid() || (p.shrine() && !JslopGamerules.isClientShrineVisualEnabled())) return; if(world!=mc.f_91073_){clear(mc.f_91073_);} double now=clock+mc.m_91296_();
        // A pulse counts as an opening when no pulse for the same target with the same dismantle
        // flag was born within the last 5 ticks. Openings get the stronger flash, more fragments
        // and a full-strength impact.
        boolean opening=PULSES.stream().noneMatch(x->x.packet.targetUuid().equals(p.targetUuid())&&x.packet.dismantle()==p.dismantle()&&now-x.born<5.0);
        // Before adding, the earliest-listed pulses for this target are removed until fewer than 4
        // remain, so each target holds at most 4 pulses after the add.
        while(PULSES.stream().filter(x->x.packet.targetUuid().equals(p.targetUuid())).count()>=4) { for(int i=0;i<PULSES.size();i++) if(PULSES.get(i).packet.targetUuid().equals(p.targetUuid())){PULSES.remove(i);break;} }
        // Past 32 pulses in total, the oldest entries are dropped from the front.
        PULSES.add(new Pulse(p,now,opening)); while(PULSES.size()>32) PULSES.remove(0);
    }
    private static void clear(ClientLevel level){PULSES.clear(); world=level; clock=0;}
    /**
     * A changed or missing level clears all state. Pulses expire 10 ticks after first being shown,
     * or 10 ticks after birth if never drawn.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){ if(e.phase!=TickEvent.Phase.END) return; Minecraft mc=Minecraft.m_91087_(); if(mc.f_91073_!=world || mc.f_91073_==null) { clear(mc.f_91073_); return; } if(mc.m_91104_()) return; clock++; PULSES.removeIf(p->clock-(p.shown<0?p.born:p.shown)>10 || (p.packet.shrine() && !JslopGamerules.isClientShrineVisualEnabled())); }
    /**
     * The entity looked up by id is used only if its UUID matches the packet, so a reused id does
     * not pull the effect onto another entity.
     */
    private static Entity target(Pulse p){Entity e=world.m_6815_(p.packet.targetId()); return e!=null&&e.m_20148_().equals(p.packet.targetUuid())?e:null;}
    /**
     * Interpolates between the previous and current position and lifts the point by half the
     * entity height. This side effect refreshes lastCenter, which impactWeight reads later.
     */
    private static Vec3 center(Pulse p,float pt){Entity e=target(p); if(e!=null)p.lastCenter=new Vec3(Mth.m_14139_(pt,e.f_19854_,e.m_20185_()),Mth.m_14139_(pt,e.f_19855_,e.m_20186_())+e.m_20206_()*.5,Mth.m_14139_(pt,e.f_19856_,e.m_20189_())); return p.lastCenter;}
    @SubscribeEvent public static void render(RenderLevelStageEvent e){
        if(e.getStage()!= RenderLevelStageEvent.Stage.AFTER_PARTICLES || world==null || Minecraft.m_91087_().f_91073_!=world || PULSES.isEmpty()) return;
        // The pose is pushed here and popped in the finally block. depthFunc 515 is GL_LEQUAL.
        // With depth writes off, translucent strokes do not hide one another.
        Minecraft mc=Minecraft.m_91087_(); Vec3 camera=e.getCamera().m_90583_(); Vec3 right=new Vec3(e.getCamera().m_252775_()).m_82490_(-1); Vec3 up=new Vec3(e.getCamera().m_253028_()); Vec3 forward=new Vec3(e.getCamera().m_253058_()); double time=clock+e.getPartialTick(); PoseStack pose=e.getPoseStack(); pose.m_85836_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthFunc(515); RenderSystem.depthMask(false); RenderSystem.setShaderColor(1,1,1,1); try {
        // Pulses are drawn far to near by squared distance so that blending stacks correctly.
        List<Pulse> sorted=new ArrayList<>(PULSES); sorted.sort(Comparator.<Pulse>comparingDouble(p->center(p,e.getPartialTick()).m_82557_(camera)).reversed());
        for(Pulse pulse:sorted){
            // The animation clock starts on first draw, not on receipt.
            if(pulse.shown<0)pulse.shown=time;
            // Dismantle pulses age 1.35 times faster. Anything past age 6 is not drawn, although
            // it stays listed until the tick prune.
            double age=(time-pulse.shown)*(pulse.packet.dismantle()?1.35:1.0);
            if(age<0||age>6)continue; boolean self=mc.f_91074_!=null&&pulse.packet.targetUuid().equals(mc.f_91074_.m_20148_())&&mc.f_91066_.m_92176_().m_90612_();
            // Pulses beyond 96 blocks are skipped by comparing squared distances. Height is
            // clamped to 0.7..9 and width to 0.45..7.
            Vec3 body=center(pulse,e.getPartialTick()); if(body.m_82557_(camera)>96.0*96.0)continue; double h=Mth.m_14008_(pulse.packet.height(),.7,9.0), w=Mth.m_14008_(pulse.packet.width(),.45,7.0);
            // On the local player's own target, the effect is pinned 1.6 ahead of the camera at a
            // fixed size and drawn without depth testing. Otherwise it is pushed toward the camera
            // by the box's half-extent along the view direction plus 0.035. For example, a view
            // along z with width 0.6 gives 0.3 + 0.035 = 0.335.
            if(self){ body=camera.m_82549_(forward.m_82490_(1.6)); h=1.45; w=.8; RenderSystem.disableDepthTest(); }
            else { Vec3 normal=camera.m_82546_(body).m_82541_(); double support=Math.abs(normal.f_82479_)*w*.5+Math.abs(normal.f_82480_)*h*.5+Math.abs(normal.f_82481_)*w*.5; body=body.m_82549_(normal.m_82490_(support+.035)); RenderSystem.enableDepthTest(); }
            // Dismantle shrinks height to 0.6..0.9 times its value, depending on intensity, and
            // width to 80%.
            if(pulse.packet.dismantle()) { h*=0.6+pulse.packet.intensity()*0.3; w*=0.8; }
            double heavyLength=pulse.packet.dismantle()?1.65:1.0; double heavyWidth=pulse.packet.dismantle()?0.62:1.0;

            // Colored accent strokes, flash slashes and fragments are batched and drawn before the textured cuts.
            Geometry g=new Geometry(pose.m_85850_().m_252922_(),camera);
            for(int i=0;i<pulse.cuts.length;i++){
                // d runs along the cut and m is perpendicular to it in the screen plane. Both
                // rotate by turn as n goes from 0 to 1 over the cut's life.
                Cut c=pulse.cuts[i]; double t=age-c.delay(); if(t<0||t>c.life())continue; double n=t/c.life(),angle=c.angle()+c.turn()*n; Vec3 d=right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))),m=right.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
                // The stroke head grows from 0 to 1 over the first 0.28 ticks. The tail starts
                // moving at n=0.46 and reaches the head at n=1, so the stroke sweeps across and
                // then retracts. The base drifts along m by plus or minus 5.5% of the height.
                Vec3 base=body.m_82549_(right.m_82490_(c.x()*w)).m_82549_(up.m_82490_(c.y()*h)).m_82549_(m.m_82490_((n-.5)*h*.11)); double len=Math.max(w*1.7,h*.9)*c.length()*(pulse.packet.finisher()?1.2:1)*heavyLength; double grow=Mth.m_14008_(t/.28,0,1); double tail=Mth.m_14008_((n-.46)/.54,0,1);
                // Alpha stays at 1 until the final third of the life, then falls linearly to 0.
                // Thickness flickers with t and the cut index.
                Vec3 p1=base.m_82549_(d.m_82490_((tail-.5)*len)); Vec3 p2=base.m_82549_(d.m_82490_((grow-.5)*len)); float a=(float)Math.min(1,(1-n)*3); double thickness=(0.022+Math.abs(Math.sin(t*17+i))*0.045)*heavyWidth;
                // A dark red stroke sits on one side of each cut.
                g.blade(p1.m_82549_(m.m_82490_(thickness)), p2.m_82549_(m.m_82490_(thickness)),m,.016*h*heavyWidth,1,.035f,.16f,a*(pulse.packet.dismantle()?0.88f:0.7f));
                // Every third cut also gets a pale stroke on the opposite side.
                if(i%3==0) g.blade(p1.m_82546_(m.m_82490_(thickness)), p2.m_82546_(m.m_82490_(thickness)),m,.012*h*heavyWidth,.15f,.85f,1f,a*(pulse.packet.dismantle()?0.75f:0.6f));
                // For the first 0.5 ticks, a white-and-pink cross marks the growing head.
                if(t<.5){ g.blade(p2.m_82546_(d.m_82490_(.09*h)),p2.m_82549_(d.m_82490_(.09*h)),m,.012*h,1,1,1,a); g.blade(p2.m_82546_(m.m_82490_(.05*h)),p2.m_82549_(m.m_82490_(.05*h)),d,.006*h,1,.4f,.48f,a*.8f); }
            }
            // Dismantle, opening and finisher pulses flash at full strength, fading over 1.15 age.
            // Others fade over 0.45 at 35%, and dismantle is also scaled by intensity. The three
            // flash strokes share a seed-based angle stepped by 1.19 rad. They are stacked at
            // -0.24, 0 and +0.24 of the height, each a wide dark stroke under a narrow bright one.
            double flash=pulse.packet.dismantle()||pulse.opening||pulse.packet.finisher()?Math.max(0,1-age/1.15):Math.max(0,1-age/.45)*.35; if(pulse.packet.dismantle())flash*=pulse.packet.intensity(); if(flash>0){for(int i=0;i<3;i++){double offset=(pulse.packet.seed()%31L)*.1+i*1.19; Vec3 d=right.m_82490_(Math.cos(offset)).m_82549_(up.m_82490_(Math.sin(offset))),m=right.m_82490_(-Math.sin(offset)).m_82549_(up.m_82490_(Math.cos(offset))); Vec3 base=body.m_82549_(up.m_82490_((i-1)*h*.24)); g.blade(base.m_82546_(d.m_82490_(h*.75*heavyLength)),base.m_82549_(d.m_82490_(h*.75*heavyLength)),m,h*.085*heavyWidth,.25f,0,.02f,(float)flash*.95f); g.blade(base.m_82546_(d.m_82490_(h*.68*heavyLength)),base.m_82549_(d.m_82490_(h*.68*heavyLength)),m,h*.035*heavyWidth,1,.96f,.97f,(float)flash);} }
            fragments(g,pulse,body,right,up,h,w,age);
            // All colored blades for this pulse are uploaded in one batch before the textured
            // pass.
            g.draw();
            // Without the custom shader, a stock shader is used and the color channels are fed 1,
            // giving an untinted texture.
            ShaderInstance shader=CleaveMaterial.get(); RenderSystem.setShader(shader==null? GameRenderer::m_172820_ : ()->shader); RenderSystem.setShaderTexture(0,LINE); BufferBuilder b=Tesselator.m_85913_().m_85915_(); b.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85819_);
            for(int i=0;i<pulse.cuts.length;i++){
                Cut c=pulse.cuts[i]; double t=age-c.delay(); if(t<0||t>c.life())continue; double n=t/c.life(),angle=c.angle()+c.turn()*n; Vec3 d=right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))),m=right.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
                // The 0.006 step back along the forward vector puts textured cuts nearer the
                // camera than the colored strokes. collapse falls quadratically from 1 to 0 over
                // 0.7 ticks for dismantle and 0.55 otherwise. glitch oscillates within 0..1.
                Vec3 base=body.m_82549_(right.m_82490_(c.x()*w)).m_82549_(up.m_82490_(c.y()*h)).m_82549_(m.m_82490_((n-.5)*h*.11)).m_82546_(forward.m_82490_(.006)); double len=Math.max(w*1.7,h*.9)*c.length()*(pulse.packet.finisher()?1.2:1)*heavyLength; float grow=(float)Mth.m_14008_(t/.28,0,1); float tail=(float)Mth.m_14008_((n-.46)/.54,0,1); float alpha=(float)Math.min(1,(1-n)*3.0); float collapse=(float)Math.pow(Math.max(0,1-t/(pulse.packet.dismantle()?.7:.55)),2); float glitch=(float)(Math.sin(t*19+i)*.5+.5);
                // With the custom shader, the red, green and blue channels carry collapse, the red
                // flag (1 or 0) and glitch instead of color.
                sprite(b,pose.m_85850_().m_252922_(),camera,base,d,m,len,h*(.45+.16*(i%3))*heavyWidth,tail,grow,shader==null?1:collapse,shader==null?1:(c.red()?1f:0f),shader==null?1:glitch,alpha);
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
        } finally { pose.m_85849_(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShaderColor(1,1,1,1); }
    }

    /**
     * The seed is XORed with a constant so fragments get a different but still deterministic
     * sequence from the cuts. Dismantle gives 3 plus intensity times 8 fragments, an opening or
     * finisher gives 18, and others give 6.
     */
    private static void fragments(Geometry g,Pulse pulse,Vec3 body,Vec3 right,Vec3 up,double h,double w,double age){Random r=new Random(pulse.packet.seed()^0x6a09e667f3bcc909L); boolean burst=pulse.opening||pulse.packet.finisher(); int count=pulse.packet.dismantle()?3+(int)(pulse.packet.intensity()*8):(burst?18:6);
        // Every random value is drawn before the visibility skip, so each index receives the same
        // numbers every frame. Drifting by speed*(1-e^(-1.8t)) eases out toward speed, and alpha
        // fades as (1-t/life) squared.
        for(int i=0;i<count;i++){double yaw=r.nextDouble()*Math.PI*2,delay=r.nextDouble()*.45,life=1.8+r.nextDouble()*1.6,t=age-delay,x=(r.nextDouble()-.5)*w*.75,y=(r.nextDouble()-.5)*h*.85,speed=h*(.11+r.nextDouble()*.16),size=h*(.025+r.nextDouble()*.045); if(t<0||t>life)continue; Vec3 d=right.m_82490_(Math.cos(yaw)).m_82549_(up.m_82490_(Math.sin(yaw))),m=right.m_82490_(-Math.sin(yaw)).m_82549_(up.m_82490_(Math.cos(yaw))); Vec3 p=body.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82549_(d.m_82490_(speed*(1-Math.exp(-t*1.8)))); float a=(float)Math.pow(1-t/life,2);
            // The three layered blades, dark then red then near-white, narrow toward a bright
            // core.
            g.blade(p.m_82546_(d.m_82490_(size*2.8)),p.m_82549_(d.m_82490_(size)),m,size*.36,.02f,0,.008f,a); g.blade(p.m_82546_(d.m_82490_(size*2.2)),p.m_82549_(d.m_82490_(size*.7)),m,size*.2,1,.035f,.11f,a*.9f); g.blade(p.m_82546_(d.m_82490_(size*.65)),p.m_82549_(d.m_82490_(size)),m,size*.11,1,.97f,.98f,a);
            // Every third fragment gets a short crosswise stroke during its first 0.8 ticks.
            if(i%3==0&&t<.8)g.blade(p.m_82546_(m.m_82490_(size*.9)),p.m_82549_(m.m_82490_(size*.9)),d,size*.055,.55f,.9f,1,a); }
    }
    /**
     * Builds a strip of 10 quads spanning fractions t0..t1 of len along a, extending half*0.5
     * either side along s. U runs 0..0.5 with the strip position and V runs 0..0.5 across it.
     * Alpha tapers as sin^0.35, so both ends fade to 0.
     */
    static void sprite(BufferBuilder b,org.joml.Matrix4f m,Vec3 camera,Vec3 center,Vec3 a,Vec3 s,double len,double half,float t0,float t1,float r,float g,float be,float alpha){
        for(int i=0;i<10;i++){float p0=i/10f,p1=(i+1)/10f,x0=Mth.m_14179_(p0,t0,t1),x1=Mth.m_14179_(p1,t0,t1); Vec3 c0=center.m_82549_(a.m_82490_((x0-.5)*len)),c1=center.m_82549_(a.m_82490_((x1-.5)*len)); Vec3 sp=s.m_82490_(half*.5); float ba=alpha*(float)Math.pow(Math.sin(Math.PI*p0),.35),bb=alpha*(float)Math.pow(Math.sin(Math.PI*p1),.35);
            vertex(b,m,camera,c0.m_82549_(sp),x0*.5f,0,r,g,be,ba); vertex(b,m,camera,c0.m_82546_(sp),x0*.5f,.5f,r,g,be,ba); vertex(b,m,camera,c1.m_82546_(sp),x1*.5f,.5f,r,g,be,bb); vertex(b,m,camera,c1.m_82549_(sp),x1*.5f,0,r,g,be,bb);}
    }
    /**
     * Positions are written relative to the camera, matching the camera-relative pose matrix.
     */
    private static void vertex(BufferBuilder b,org.joml.Matrix4f m,Vec3 c,Vec3 p,float u,float v,float r,float g,float be,float a){b.m_252986_(m,(float)(p.f_82479_-c.f_82479_),(float)(p.f_82480_-c.f_82480_),(float)(p.f_82481_-c.f_82481_)).m_7421_(u,v).m_85950_(r,g,be,a).m_5752_();}
    /**
     * Collects blades so that each pulse's colored geometry is uploaded with a single draw.
     */
    private static final class Geometry { private record Blade(Vec3 a,Vec3 b,Vec3 c,Vec3 d,float r,float g,float be,float alpha){} final List<Blade> blades=new ArrayList<>(); final Matrix4f matrix; final Vec3 camera;
        Geometry(Matrix4f m,Vec3 c){matrix=m;camera=c;}
        /**
         * Each blade is a four-point kite: from, a side point, to, and the opposite side point.
         * The widest part is 0.44 of the way from `from` toward `to`, offset by width along
         * across.
         */
        void blade(Vec3 from,Vec3 to,Vec3 across,double width,float r,float g,float b,float alpha){Vec3 m=from.m_165921_(to,0.44);blades.add(new Blade(from,m.m_82549_(across.m_82490_(width)),to,m.m_82546_(across.m_82490_(width)),r,g,b,alpha));}
        /**
         * Uses a position-color format with no texture and ignores the shader's color slots.
         */
        void draw(){RenderSystem.setShader(GameRenderer::m_172811_);BufferBuilder buffer=Tesselator.m_85913_().m_85915_();buffer.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);for(Blade q:blades)for(Vec3 p:new Vec3[]{q.a,q.b,q.c,q.d})buffer.m_252986_(matrix,(float)(p.f_82479_-camera.f_82479_),(float)(p.f_82480_-camera.f_82480_),(float)(p.f_82481_-camera.f_82481_)).m_85950_(q.r,q.g,q.be,q.alpha).m_5752_();BufferUploader.m_231202_(buffer.m_231175_());}
    }

    /** Strongest impact weight among nearby visible pulses; 0 when there is nothing to show. */
    private static double impactWeight(double time, boolean flash, boolean white) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns 0 unless the stored level is current and all of the client checks pass.
        if (world == null || mc.f_91073_ != world || mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91104_()) return 0.0;
        double result = 0.0;
        for (Pulse p : PULSES) {
            // Pulses not yet drawn have no shown time and add nothing.
            if (p.shown < 0) continue; double age = time - p.shown;
            if (age < 0 || age > 10) continue;
            // A target that the local player's check rejects is ignored; the player's own target
            // is always kept.
            Entity target = target(p); if (target != null && target != mc.f_91074_ && !mc.f_91074_.m_142582_(target)) continue;
            // The closeness factor is 1 at the camera and falls linearly to 0 at 18 blocks from
            // lastCenter. It is squared below.
            double lock = Math.max(0, 1 - mc.f_91063_.m_109153_().m_90583_().m_82554_(p.lastCenter) / 18.0);
            // For shake, the envelope holds at full strength until the hold age, then eases out
            // with smoothstep. Dismantle holds 0.55 and fades over 2.6 at weight 1.6, finishers
            // hold 1.5 and fade over 4 at weight 1.2, and others hold 6.5 and fade over 3 at
            // weight 1.0.
            double envelope;
            // The white burst stays at 1 until age 0.15 and falls to 0 by 0.95. The dark frame
            // ramps up from 0.35 to 0.6, holds until 0.8 and falls to 0 by 2.3. Pulses that are
            // not dismantle, opening or finisher count at 24%.
            if (flash) envelope = (white ? Mth.m_14008_((0.95 - age) / 0.80, 0, 1) : Mth.m_14008_((age - 0.35) / 0.25, 0, 1) * Mth.m_14008_((2.3 - age) / 1.5, 0, 1)) * (p.packet.dismantle() || p.opening || p.packet.finisher() ? 1.0 : 0.24);
            else {double hold=p.packet.dismantle()?0.55:p.packet.finisher()?1.5:6.5;double t=Mth.m_14008_((age-hold)/(p.packet.dismantle()?2.6:p.packet.finisher()?4.0:3.0),0,1);envelope=(1-t*t*(3-2*t))*(p.packet.dismantle()?1.6:p.packet.finisher()?1.2:1.0);}
            // The strongest single pulse wins; weights are not summed.
            result=Math.max(result,lock*lock*envelope*p.packet.intensity());
        }
        return result;
    }

    /** Shakes the camera in proportion to the current impact weight. */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles e) {
        double hit = impactWeight(clock + e.getPartialTick(), false, false);
        // The three axes use different sine frequencies, so the shake does not repeat as a simple
        // loop.
        double phase = (clock + e.getPartialTick()) * 8.3;
        // Pitch moves by up to about 4.9 times hit, clamped to plus or minus 4.5. Yaw and roll are
        // clamped more tightly, to plus or minus 2.0 and 2.5.
        e.setPitch(e.getPitch() + (float) Mth.m_14008_((Math.sin(phase) + Math.sin(phase * 0.47) * .25) * hit * 3.9, -4.5, 4.5));
        e.setYaw(e.getYaw() + (float) Mth.m_14008_(Math.sin(phase * 1.31) * hit * 1.65, -2.0, 2.0));
        e.setRoll(e.getRoll() + (float) Mth.m_14008_(Math.cos(phase * 0.83) * hit * 2.15, -2.5, 2.5));
    }

    /** Full-screen dark and white impact overlays with red bands along the top and bottom edges. */
    @SubscribeEvent public static void impactFrame(RenderGuiEvent.Pre e) {
        double time = clock + e.getPartialTick(); double hit = impactWeight(time, true, false), burst = impactWeight(time, true, true);
        // Nothing is drawn while both weights are below 0.01.
        if (Math.max(hit, burst) < .01) return; Minecraft mc = Minecraft.m_91087_(); int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // A dark tint reaches alpha 175 when hit is 1. The white burst is drawn over it with alpha
        // up to 225.
        int darkness = (int)(Math.min(1,hit)*175.0); e.getGuiGraphics().m_280509_(0,0,w,h,(darkness<<24)|0x200007);
        if (burst > .01) { int light = (int)(Math.min(1,burst)*225.0); e.getGuiGraphics().m_280509_(0,0,w,h,(light<<24)|0xFFF4F7); }
        // Eight bands at each screen edge are each h/80 pixels tall, at least 1. Their alpha falls
        // from 44 at the edge to 5.5 at the innermost band when hit is 1.
        for (int i=0;i<8;i++){int y=Math.max(1,h/80); int a=(int)(Math.min(1,hit)*(8-i)*5.5); e.getGuiGraphics().m_280509_(0,i*y,w,(i+1)*y,(a<<24)|0xB50022); e.getGuiGraphics().m_280509_(0,h-(i+1)*y,w,h-i*y,(a<<24)|0xB50022);}
    }

    /**
     * Only static members exist, so no instances are created.
     */
    private CleaveRenderer() {}
}
