/*
 * Draws client-side flight effects for players in DaburaForm.CLIENT_FORMS who have a
 * DaburaFlight.CLIENT entry. The tick handler turns flight state into timed events (launch, burst,
 * landing impact), queues Pulse and Mote records and a per-player History wake, and plays sounds.
 * The render handler, at the AFTER_ENTITIES stage, rebuilds every visual each frame from those
 * queues and the live flight state, as quads oriented against the camera in one shared buffer. The
 * camera, right, up, matrix, halo and shaders fields are set at the start of render, so the
 * drawing helpers only work inside that handler. The camera handler adds decaying shake from
 * landing-impact pulses, and every queue is cleared on logout or when the client level changes.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.dabura.DaburaFlight;
import com.obsadex.jujutsuslop.dabura.DaburaForm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the client side only; all state is static, so one set of effects exists per
 * client.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DaburaFlightEffects {
  /**
   * Colours are RGB triples in 0..1, later scaled by the shader brightness factor in vertex.
   */
  private static final float[] WHITE={1f,.97f,.84f};
  private static final float[] GOLD={1f,.70f,.30f};
  private static final float[] ICE={.65f,.82f,1f};
  private static final float[] VIOLET={.63f,.43f,1f};
  /**
   * Fixed axes: X and Z span the ground plane for flat rings, and axis() uses Y or X as its
   * reference.
   */
  private static final Vec3 Y=new Vec3(0,1,0),X=new Vec3(1,0,0),Z=new Vec3(0,0,1);
  /**
   * One buffer source shared by every draw call, built on a BufferBuilder with an initial capacity
   * of 1<<18; render ends its batch in a finally block.
   */
  private static final MultiBufferSource.BufferSource BUFFERS=MultiBufferSource.m_109898_(new BufferBuilder(1<<18));
  /**
   * One History per player UUID; tick drops an entry once the player leaves DaburaFlight.CLIENT.
   */
  private static final Map<UUID,History> HISTORIES=new HashMap<>();
  /**
   * Holds the impact tick already shown for each player, so one impact value triggers its landing
   * effect once; entries expire after 100 ticks.
   */
  private static final Map<UUID,Long> SEEN_IMPACTS=new HashMap<>();
  /**
   * Bounded to 32 entries by pulse() and to 512 motes by mote(), which evict the oldest first.
   */
  private static final Deque<Pulse> PULSES=new ArrayDeque<>();
  private static final Deque<Mote> MOTES=new ArrayDeque<>();
  /**
   * Per-frame camera state written by render: right and up span the sprite billboard plane, and
   * matrix is the pose used for every vertex.
   */
  private static ClientLevel world; private static Vec3 camera,right,up; private static PoseStack.Pose matrix;
  /**
   * Under shaders, halo drops to 0.24 to dim glow sprites and ribbons, and vertex brightness drops
   * to 0.78.
   */
  private static float halo=1f; private static boolean shaders;
  /**
   * Diagnostic counters that are only ever incremented.
   */
  public static int launchEvents,burstEvents,impactEvents,renderedFrames,renderedQuads;
  /**
   * start identifies the flight, so a new start value means a new History. launched makes the
   * launch effect fire at most once per flight. burst starts at -1000 so the first observed burst
   * tick counts as a change.
   */
  private static final class History{long start;long burst=-1000;boolean launched;Deque<Wake> wake=new ArrayDeque<>();History(long start){this.start=start;}}
  private record Wake(long time,DaburaFlightAnchors.Nozzle[]nozzles) {}
  // kind: 0 = launch, 1 = burst, 2 = landing impact
  private record Pulse(int kind,long time,Vec3 origin,Vec3 direction,double power,DaburaFlightAnchors.Nozzle[]nozzles) {}
  /**
   * A mote moves along origin plus velocity times age, with an extra drop of 0.0015 times age
   * squared, and lives for life ticks.
   */
  private record Mote(long time,int life,Vec3 origin,Vec3 velocity,double size,float[]color) {}

  public static int particleCount(){return MOTES.size();} public static int pulseCount(){return PULSES.size();}

  /**
   * All three player checks must pass, and the player's m_20148_ key must be in
   * DaburaForm.CLIENT_FORMS.
   */
  private static boolean visible(AbstractClientPlayer p){
    return p.m_6084_() && !p.m_20145_() && !p.m_5833_() &&
      DaburaForm.CLIENT_FORMS.contains(p.m_20148_());
  }
  private static void reset(ClientLevel level){
    world=level;HISTORIES.clear();SEEN_IMPACTS.clear();PULSES.clear();MOTES.clear();
  }
  @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){reset(null);}
  /**
   * Runs at the end of each client tick. A level change resets every queue before anything else,
   * so effects from the old level are never kept.
   */
  @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){
    if(event.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.m_91087_();
    if(world!=mc.f_91073_)reset(mc.f_91073_);
    if(mc.f_91073_==null||mc.m_91104_()||mc.f_91074_==null){return;}
    long now=mc.f_91073_.m_46467_();
    // Pulses expire after 40 ticks, which matches the age cap in render; motes expire after their
    // own life.
    PULSES.removeIf(p->now-p.time>40);MOTES.removeIf(p->now-p.time>p.life);
    SEEN_IMPACTS.entrySet().removeIf(e->now-e.getValue()>100);
    HISTORIES.entrySet().removeIf(e->!DaburaFlight.CLIENT.containsKey(e.getKey()));
    // Players are sorted nearest first, so the eight-owner cap below keeps the closest ones.
    int owners=0;ArrayList<AbstractClientPlayer> players=new ArrayList<>(mc.f_91073_.m_6907_());
    players.sort(Comparator.comparingDouble(p->p.m_20280_(mc.f_91074_)));
    for(AbstractClientPlayer player:players){
      // Because owners++ is a post-increment, the first eight eligible players within the 96*96
      // distance limit pass, and the ninth and later are skipped.
      if(!visible(player)||player.m_20280_(mc.f_91074_)>96*96||owners++>=8)continue;
      Long impact=DaburaFlight.CLIENT_IMPACTS.get(player.m_20148_());
      // An impact plays only within 8 ticks of its tick and only once. For example, an impact at
      // tick 1000 plays at 1007 but not at 1008.
      if(impact!=null&&now-impact>=0&&now-impact<8&&!Objects.equals(SEEN_IMPACTS.get(player.m_20148_()),impact)){
        SEEN_IMPACTS.put(player.m_20148_(),impact);++impactEvents;
        DaburaFlight.View flight=DaburaFlight.CLIENT.get(player.m_20148_());
        // power is sqrt(scale) capped at 2.4: scale 4 gives 2, scale 9 gives 2.4, and a missing
        // flight gives 1.
        double power=flight==null?1:Math.min(2.4,Math.sqrt(flight.scale()));
        Vec3 origin=player.m_20182_().m_82520_(0,0.045,0);
        pulse(new Pulse(2,impact,origin,Y,power,null));
        scatter(origin,Y,96,impact,2.3+0.5*power,true);
        sound(origin,"dabura_landing",1.8f,0.9f);
      }
      DaburaFlight.View state=DaburaFlight.CLIENT.get(player.m_20148_());
      // Once state.impact() is non-negative, the flight has landed and gets no launch, burst, wake
      // or motes.
      if(state==null||state.impact()>=0)continue;
      History h=HISTORIES.computeIfAbsent(player.m_20148_(),id->new History(state.start()));
      // A changed start value replaces the History, which clears launched, burst and the wake
      // trail.
      if(h.start!=state.start()){h=new History(state.start());HISTORIES.put(player.m_20148_(),h);}
      DaburaFlightAnchors.Nozzle[]nozzles=DaburaFlightAnchors.sample(player,1);
      Vec3 velocity=player.m_7578_()?DaburaFlight.localVelocity():state.velocity();
      // launched is set even when the flight is first seen 10 or more ticks after start. With
      // start 500, a first sight at 505 plays the launch, while a first sight at 512 only marks it
      // as done.
      if(state.launch()&&!h.launched&&now-state.start()>=2){
        h.launched=true;if(now-state.start()<10){++launchEvents;Vec3 ground=player.m_20182_().m_82520_(0,-0.12,0);
          pulse(new Pulse(0,now,ground,Y,1,nozzles));scatter(ground,Y,26,now,0.65,false);sound(ground,"dabura_burst",0.65f,1.15f);}
      }
      if(h.burst!=state.burst()){h.burst=state.burst();
        // Burst effects fire only within 8 ticks of the burst tick. The exhaust points opposite
        // the impulse, and one scatter of 9 motes comes from each nozzle.
        if(now-state.burst()>=0&&now-state.burst()<8){++burstEvents;Vec3 exhaust=state.impulse().m_82541_().m_82490_(-1);
          pulse(new Pulse(1,state.burst(),player.m_20182_().m_82520_(0,0.85,0),exhaust,Math.min(2.4,Math.sqrt(state.scale())),nozzles));
          for(DaburaFlightAnchors.Nozzle n:nozzles)scatter(n.point(),exhaust,9,now,0.6,false);
          sound(player.m_20182_(),"dabura_burst",0.8f,1);
        }
      }
      if(velocity.m_82556_()>0.015){
        // When the first nozzle's point jumps by more than 4096 (measured with m_82557_) from the
        // last sample, the trail restarts so no streak spans the gap.
        if(!h.wake.isEmpty()&&h.wake.getLast().nozzles[0].point().m_82557_(nozzles[0].point())>4096)h.wake.clear();
        // Wake samples are taken only while moving and are capped at 14 entries.
        h.wake.addLast(new Wake(now,nozzles));while(h.wake.size()>14)h.wake.removeFirst();
      }
      // Samples older than 14 ticks are dropped even when the player is still, so a trail fades
      // out after stopping.
      h.wake.removeIf(w->now-w.time>14);
      // Every third tick, unless casting, each of the first four nozzles emits one mote. Even
      // nozzles get white with life 16 and odd nozzles violet with life 21; speed is 0.035 plus
      // min(0.12, |v|*0.05), so |v| = 1 gives 0.085.
      if(now%3==0&&!DaburaFlight.casting(player))for(int i=0;i<4;i++){
        DaburaFlightAnchors.Nozzle n=nozzles[i];Vec3 d=exhaust(n,velocity);
        mote(new Mote(now,16+i%2*5,n.point(),d.m_82490_(0.035+Math.min(.12,velocity.m_82553_()*.05)),0.018,i%2==0?WHITE:VIOLET));
      }
    }
  }
  /**
   * Only called from tick after world has been matched to the current non-null level.
   */
  private static void sound(Vec3 p,String name,float volume,float pitch){
    world.m_7785_(p.f_82479_,p.f_82480_,p.f_82481_,SoundEvent.m_262824_(new ResourceLocation("jujutsuslop",name)),SoundSource.PLAYERS,volume,pitch,false);
  }
  private static void pulse(Pulse p){while(PULSES.size()>=32)PULSES.removeFirst();PULSES.addLast(p);}
  private static void mote(Mote p){while(MOTES.size()>=512)MOTES.removeFirst();MOTES.addLast(p);}
  /**
   * Spreads count motes around the plane at right angles to n, stepping 2.399963 radians per mote.
   * Each mote gets a radial speed factor r of 0.55 to 1.0 (sin squared is in 0..1) and an upward
   * push along n that grows with i%7.
   */
  private static void scatter(Vec3 p,Vec3 n,int count,long now,double power,boolean impact){
    Vec3 u=axis(n),v=n.m_82537_(u).m_82541_();
    for(int i=0;i<count;i++){
      double a=i*2.399963,r=0.55+0.45*Math.sin(i*7.17)*Math.sin(i*7.17);
      Vec3 d=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
      Vec3 velocity=d.m_82490_((impact?0.12:0.045)*power*r).m_82549_(n.m_82490_((impact?0.04:0.07)+i%7*0.012));
      // Lives run from 16 to 34 ticks and sizes from 0.018 to 0.036. Colour is violet when i%5 is
      // 0, otherwise gold when i%3 is 0, otherwise white; for example, i = 15 gives violet.
      mote(new Mote(now,16+i%19,p.m_82549_(d.m_82490_(0.06)),velocity,0.018+i%4*0.006,i%5==0?VIOLET:i%3==0?GOLD:WHITE));
    }
  }
  /**
   * Below the 0.015 threshold the outward direction is used unchanged, so no direction is built
   * from a near-zero velocity. Otherwise the outward direction is combined with the reversed
   * velocity by 0.42 for foot nozzles and 0.72 for others.
   */
  private static Vec3 exhaust(DaburaFlightAnchors.Nozzle nozzle,Vec3 velocity){
    if(velocity.m_82556_()<0.015)return nozzle.outward();
    return nozzle.outward().m_165921_(velocity.m_82541_().m_82490_(-1),nozzle.foot()?0.42:0.72).m_82541_();
  }

  @SubscribeEvent public static void render(RenderLevelStageEvent event){
    if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_ENTITIES)return;
    Minecraft mc=Minecraft.m_91087_();
    // Skips drawing until tick has adopted the current level, so state from another level is never
    // drawn.
    if(mc.f_91073_==null||mc.f_91074_==null||world!=mc.f_91073_)return;
    camera=event.getCamera().m_90583_();right=new Vec3(event.getCamera().m_252775_()).m_82490_(-1);
    up=new Vec3(event.getCamera().m_253028_());matrix=event.getPoseStack().m_85850_();
    shaders=OculusCompat.isShadersActive();halo=shaders?0.24f:1f;
    // now includes the partial tick, so ages move smoothly between ticks. before lets the finally
    // block tell whether this frame drew anything.
    float partial=event.getPartialTick();double now=mc.f_91073_.m_46467_()+partial;int owners=0,before=renderedQuads;
    try{
      for(AbstractClientPlayer player:mc.f_91073_.m_6907_()){
        DaburaFlight.View state=DaburaFlight.CLIENT.get(player.m_20148_());
        // Players here are taken in list order rather than by distance, so the eight drawn are
        // simply the first eight eligible within 96 blocks of the camera.
        if(state==null||state.impact()>=0||!visible(player)||player.m_20182_().m_82557_(camera)>96*96||owners++>=8)continue;
        Vec3 velocity=player.m_7578_()?DaburaFlight.localVelocity():state.velocity();
        // strength is speed relative to 0.64*scale, floored at 0.1 and capped at 1. For example,
        // scale 1 and speed 0.32 give 0.5.
        float strength=(float)Math.min(1,velocity.m_82553_()/Math.max(0.1,0.64*state.scale()));
        // burst stays at 1 until burstHold ticks after the burst, then eases to 0 over the next 9
        // ticks; before the burst tick it is forced to 0.
        float burst=1-smooth(DaburaFlight.burstHold(state.scale()),DaburaFlight.burstHold(state.scale())+9,(float)(now-state.burst()));
        if(now-state.burst()<0)burst=0;
        // The launch kick ramps up over the first 2 ticks and eases out between ticks 5 and 13
        // after start.
        float launch=state.launch()?smooth(0,2,(float)(now-state.start()))*(1-smooth(5,13,(float)(now-state.start()))):0;
        float kick=Math.max(burst,launch);boolean casting=DaburaFlight.casting(player);
        DaburaFlightAnchors.Nozzle[]nozzles=DaburaFlightAnchors.sample(player,partial);
        for(int i=0;i<4;i++){
          DaburaFlightAnchors.Nozzle n=nozzles[i];
          // While casting, only foot nozzles draw seals and jets.
          if(casting&&!n.foot())continue;
          Vec3 d=exhaust(n,velocity);Vec3 p=n.point().m_82549_(d.m_82490_(0.035));
          // For example, a foot nozzle at full strength and kick has radius 0.17*(1+0.5+0.8) =
          // 0.391.
          double r=(n.foot()?0.17:0.23)*(1+0.5*strength+0.8*kick);
          seal(p,d,r,0.55f+0.4f*kick,now*0.025*(i%2==0?1:-1),i%2==0?WHITE:GOLD);
          jet(p,d,(n.foot()?0.25:0.20)+strength*0.65+kick*1.45,r,now+i*1.4,0.5f+kick*0.5f);
        }
        aura(player.m_20318_(partial).m_82520_(0,0.95,0),now,strength,kick,mc.f_91066_.m_92176_().m_90612_()&&player.m_7578_());
        History h=HISTORIES.get(player.m_20148_());if(h!=null)wake(h,now);
      }
      for(Pulse p:PULSES){
        if(p.origin.m_82557_(camera)>=128*128)continue;float age=(float)(now-p.time);if(age<0||age>40)continue;
        if(p.kind==2)impact(p,age);else eruption(p,age);
      }
      for(Mote p:MOTES){
        // t fades in over the first 0.7 ticks and fades out from 45% of life; with life 20, the
        // fade-out runs from age 9 to age 20.
        float age=(float)(now-p.time);if(age<0||age>p.life)continue;float t=(1-smooth(p.life*0.45f,p.life,age))*smooth(0,0.7f,age);
        Vec3 pos=p.origin.m_82549_(p.velocity.m_82490_(age)).m_82520_(0,-0.0015*age*age,0);if(pos.m_82557_(camera)>96*96)continue;
        sprite(DaburaPhotonShaders.TWINKLE,pos,p.size*(1+0.8*t),p.color,0.9f*t);
        // A short streak behind the mote, 1.5 ticks of travel long, is drawn only during its first
        // 10 ticks.
        if(age<10)line(pos.m_82546_(p.velocity.m_82490_(1.5)),pos,0.009,p.color,0.35f*t);
      }
    }finally{
      // The batch is ended even if drawing throws, and finishWorldBatch plus the frame counter run
      // only when quads were added this frame.
      BUFFERS.m_109911_();
      if(renderedQuads!=before){DaburaPhotonShaders.finishWorldBatch();++renderedFrames;}
    }
  }

  /**
   * Builds a glyph around point p facing n: two counter-rotating partial arcs, an inner circle,
   * four spokes with cross-bars, small circles on the even spokes, and glow sprites.
   */
  private static void seal(Vec3 p,Vec3 n,double r,float alpha,double phase,float[]color){
    Vec3 u=axis(n),v=n.m_82537_(u).m_82541_();arc(p,u,v,r,0.014,color,alpha,12,phase,Math.PI*1.66);
    arc(p,u,v,r*0.68,0.009,GOLD,alpha*0.8f,12,-phase,Math.PI*1.46);
    arc(p,u,v,r*0.22,0.012,WHITE,alpha,12,0,Math.PI*2);
    for(int i=0;i<4;i++){
      double a=i*Math.PI/2+phase*0.24;Vec3 d=u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));Vec3 t=n.m_82537_(d);
      Vec3 start=p.m_82549_(d.m_82490_(r*0.34)),end=p.m_82549_(d.m_82490_(r*1.23));line(start,end,0.011,color,alpha);
      for(int j=0;j<2;j++){Vec3 q=p.m_82549_(d.m_82490_(r*(0.68+j*0.31)));double w=r*(j==0?0.28:0.18);line(q.m_82549_(t.m_82490_(w)),q.m_82546_(t.m_82490_(w)),0.01,color,alpha*0.85f);}
      Vec3 q=p.m_82549_(d.m_82490_(r*1.18));if(i%2==0)arc(q,u,v,r*0.09,0.009,WHITE,alpha,8,0,Math.PI*2);
    }
    sprite(DaburaPhotonShaders.AURA,p,r*2.1,GOLD,0.18f*alpha*halo);sprite(DaburaPhotonShaders.AURA,p,r*0.9,WHITE,0.24f*alpha*halo);
    sprite(DaburaPhotonShaders.TWINKLE,p,r*0.3,WHITE,alpha*0.85f);
  }

  /**
   * The core line and translucent ribbon run to the tip. Three strands orbit through a bend at 45%
   * of the length, and two rings travel from p to the tip, shrinking to 28% of radius and fading
   * as fract advances.
   */
  private static void jet(Vec3 p,Vec3 direction,double length,double radius,double time,float alpha){
    Vec3 u=axis(direction),v=direction.m_82537_(u).m_82541_();Vec3 tip=p.m_82549_(direction.m_82490_(length));
    line(p,tip,0.045,WHITE,alpha*0.65f);ribbon(p,tip,radius*0.52,ICE,alpha*0.14f*halo,time*0.04,true);
    for(int i=0;i<3;i++){double a=i*Math.PI*2/3+time*0.055;Vec3 bend=p.m_82549_(direction.m_82490_(length*0.45)).m_82549_(u.m_82490_(Math.cos(a)*radius*0.54)).m_82549_(v.m_82490_(Math.sin(a)*radius*0.54));line(p,bend,0.013,i==0?GOLD:VIOLET,alpha*0.63f);line(bend,tip,0.009,i==0?GOLD:ICE,alpha*0.4f);}
    for(int i=0;i<2;i++){double f=fract(time*0.065+i*0.5),r=radius*(1-f*0.72);arc(p.m_82549_(direction.m_82490_(length*f)),u,v,r,0.009,WHITE,alpha*(float)(1-f)*0.8f,8,time*0.02,Math.PI*1.65);}

  }

  /**
   * For example, speed 1 and kick 0 give alpha 0.24, which first person scales down to about
   * 0.067.
   */
  private static void aura(Vec3 center,double time,float speed,float kick,boolean firstPerson){
    float alpha=(0.12f+0.12f*speed+0.13f*kick)*(firstPerson?0.28f:1f);
    // Three bands 120 degrees apart, each a 12-segment curve spanning 1.45 pi and rotating over
    // time.
    for(int band=0;band<3;band++){Vec3 prev=null;for(int j=0;j<=12;j++){double a=j*Math.PI*1.45/12+time*0.035+band*Math.PI*2/3;Vec3 p=center.m_82520_(Math.cos(a)*(0.61+0.09*Math.sin(a*3)),Math.sin(a*1.6+band)*0.68,Math.sin(a)*0.45);if(prev!=null)line(prev,p,0.01,band==0?GOLD:VIOLET,alpha);prev=p;}}
    sprite(DaburaPhotonShaders.AURA,center,1.1,ICE,0.035f*halo*(firstPerson?0.15f:1f));
  }

  /**
   * Joins consecutive samples per nozzle. Brightness follows (1 - age/14)^1.6, so a 7-tick-old
   * sample is drawn at about 0.33; near-coincident points are skipped.
   */
  private static void wake(History h,double now){
    Wake previous=null;
    for(Wake w:h.wake){
      if(previous!=null){float a=(float)Math.pow(Math.max(0,1-(now-w.time)/14.0),1.6);
        for(int i=0;i<4;i++){Vec3 p=previous.nozzles[i].point(),q=w.nozzles[i].point();if(p.m_82557_(q)<0.008)continue;line(p,q,i<2?0.016:0.011,i%2==0?WHITE:GOLD,a*0.35f);ribbon(p,q,0.09,i%2==0?ICE:VIOLET,a*0.08f*halo,now*0.03,true);}}
      previous=w;
    }
  }

  private static void eruption(Pulse pulse,float age){
    // Fades out between ages 3 and 17; a launch (kind 0) also gets a growing ground seal and a
    // 32-segment ring.
    float fade=1-smooth(3,17,age);if(fade<=0)return;
    if(pulse.kind==0){Vec3 c=pulse.origin;seal(c,Y,0.45+age*0.075,fade,0,WHITE);arc(c,X,Z,0.6+age*0.16,0.035,GOLD,fade*0.8f,32,0,Math.PI*2);}
    for(DaburaFlightAnchors.Nozzle nozzle:pulse.nozzles){
      // Launch rings move straight down from each nozzle, and burst rings move along the exhaust
      // direction.
      Vec3 n=pulse.kind==0?new Vec3(0,-1,0):pulse.direction,u=axis(n),v=n.m_82537_(u).m_82541_(),p=nozzle.point();double r=0.25+age*0.09*pulse.power;
      for(int k=0;k<2;k++){Vec3 center=p.m_82549_(n.m_82490_(age*(0.12+k*0.09)));arc(center,u,v,r*(1-k*0.25),0.017,WHITE,fade*(1-k*0.3f),12,k*0.3,Math.PI*1.83);}
      for(int i=0;i<4;i++){double a=i*Math.PI/2;Vec3 rim=p.m_82549_(u.m_82490_(Math.cos(a)*r)).m_82549_(v.m_82490_(Math.sin(a)*r));line(rim,p.m_82549_(n.m_82490_(0.35+age*0.3)),0.012,i%2==0?GOLD:VIOLET,fade*0.7f);}
      sprite(DaburaPhotonShaders.TWINKLE,p,0.4+age*0.018,WHITE,fade*0.8f);sprite(DaburaPhotonShaders.AURA,p,0.75,ICE,fade*0.15f*halo);
    }
  }

  private static void impact(Pulse pulse,float age){
    // The rings fade between ages 10 and 36, while the central flash is gone by age 5.
    float fade=1-smooth(10,36,age),flash=1-smooth(0.8f,5,age);double power=pulse.power;Vec3 p=pulse.origin;
    seal(p,Y,1.1+Math.min(age,8)*0.11,fade*0.95f,0,WHITE);
    // Three ground rings start 2.4 ticks apart; each one's radius grows with power and stops after
    // 27 ticks of its own age.
    for(int ring=0;ring<3;ring++){float t=age-ring*2.4f;if(t<0||t>26+1)continue;double r=0.5+t*(0.46+0.08*power);float a=1-smooth(4,27,t);arc(p.m_82520_(0,ring*0.05,0),X,Z,r,0.027+ring*0.012,ring==0?WHITE:GOLD,a*0.9f,64,0,Math.PI*2);arc(p.m_82520_(0,ring*0.05+0.01,0),X,Z,r,0.14+ring*0.05,ICE,a*0.1f*halo,64,0,Math.PI*2);}
    // The spike crown rises over 3 ticks and sinks between ages 8 and 25; its radius uses power
    // capped at 1.4.
    float rise=smooth(0,3,age);double r=(1.3+age*0.09)*Math.min(1.4,power);double height=(2.3+0.65*power)*rise*(1-smooth(8,25,age));
    // Twelve spikes 30 degrees apart, with odd spikes reaching 0.73 of the full height.
    for(int i=0;i<12;i++){
      double a=i*Math.PI/6;Vec3 d=new Vec3(Math.cos(a),0,Math.sin(a)),t=Y.m_82537_(d);
      Vec3 base=p.m_82549_(d.m_82490_(r*0.6)),shoulder=p.m_82549_(d.m_82490_(r*1.18)).m_82520_(0,height*0.62,0),tip=p.m_82549_(d.m_82490_(r*1.65)).m_82520_(0,height*(i%2==0?1:0.73),0);
      flare(base,base.m_165921_(shoulder,0.8),0.025,fade*0.9f);flare(shoulder.m_165921_(tip,0.16),tip,0.019,fade*0.9f);
      Vec3 cross=base.m_165921_(shoulder,0.42);line(cross.m_82546_(t.m_82490_(0.28)),cross.m_82549_(t.m_82490_(0.28)),0.016,GOLD,fade*0.9f);
      Vec3 offset=t.m_82490_(0.16);line(shoulder.m_82546_(offset),tip,0.015,VIOLET,fade*0.7f);line(shoulder.m_82549_(offset),tip,0.015,GOLD,fade*0.75f);
      if(i%2==0){line(p.m_82549_(d.m_82490_(0.7)),base,0.025,WHITE,fade*0.8f);sprite(DaburaPhotonShaders.TWINKLE,tip,0.1,WHITE,fade);}
      Vec3 ray=p.m_82549_(d.m_82490_(0.9+age*0.26));line(ray,ray.m_82549_(d.m_82490_(0.75+age*0.07)),0.018,WHITE,fade*0.7f);
    }
    if(height>0.05)for(int i=0;i<4;i++)arc(p.m_82520_(0,height*0.62,0),X,Z,r*1.18,0.015,GOLD,fade*0.65f,6,i*Math.PI/2,Math.PI*0.3);
    sprite(DaburaPhotonShaders.TWINKLE,p.m_82520_(0,0.25,0),1.5+age*0.12,WHITE,flash);sprite(DaburaPhotonShaders.AURA,p.m_82520_(0,0.5,0),3,ICE,flash*0.3f*halo);
  }

  /**
   * Returns pitch, yaw and roll offsets. They are zero outside ages 0..26 or at 36 blocks and
   * beyond, and fall off by (1 - d/36)^1.6, so 18 blocks gives about 0.33. They decay by
   * exp(-0.16*age), and pitch gets an extra thump during the first 2.5 ticks.
   */
  public static float[]shake(float age,double distance,double power){
    if(age<0||age>26||distance>=36)return new float[3];float falloff=(float)Math.pow(Math.max(0,1-distance/36.0),1.6);float envelope=(float)Math.exp(-age*0.16)*falloff*(float)Math.min(1.6,power);
    float thump=(1-smooth(0,2.5f,age))*5;return new float[]{((float)(Math.sin(age*2.9)*4.5+Math.sin(age*5.3)*1.8)-thump)*envelope,(float)(Math.sin(age*3.7+0.4)*3.4)*envelope,(float)Math.sin(age*2.3)*1.8f*envelope};
  }
  @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles e){
    Minecraft mc=Minecraft.m_91087_();if(mc.f_91073_==null||world!=mc.f_91073_||mc.m_91104_())return;double now=mc.f_91073_.m_46467_()+e.getPartialTick();Vec3 p=e.getCamera().m_90583_();float pitch=0,yaw=0,roll=0;
    // Shake from every landing pulse is summed, then clamped to ±10 pitch, ±7 yaw and ±3 roll, and
    // scaled by the client option read through m_231924_.
    for(Pulse pulse:PULSES)if(pulse.kind==2){float[]kick=shake((float)(now-pulse.time),p.m_82554_(pulse.origin),pulse.power);pitch+=kick[0];yaw+=kick[1];roll+=kick[2];}
    float strength=(float)(double)mc.f_91066_.m_231924_().m_231551_();e.setPitch(e.getPitch()+Mth.m_14036_(pitch,-10,10)*strength);e.setYaw(e.getYaw()+Mth.m_14036_(yaw,-7,7)*strength);e.setRoll(e.getRoll()+Mth.m_14036_(roll,-3,3)*strength);
  }

  /**
   * Uses Y as the reference unless n is nearly vertical (|y| at least 0.9), in which case X is
   * used, so the reference is never close to parallel with n.
   */
  private static Vec3 axis(Vec3 n){return n.m_82537_(Math.abs(n.f_82480_)<0.9?Y:X).m_82541_();}
  /**
   * Smooth ease from 0 at a to 1 at b; every caller passes b greater than a.
   */
  private static float smooth(float a,float b,float x){float t=Mth.m_14036_((x-a)/(b-a),0,1);return t*t*(3-2*t);}
  private static double fract(double a){return a-Math.floor(a);}

  private static void line(Vec3 a,Vec3 b,double width,float[]color,float alpha){ribbon(a,b,width,color,alpha,0,false);}
  private static void flare(Vec3 a,Vec3 b,double width,float alpha){ribbon(a,b,width*5,GOLD,alpha*0.22f*halo,0,true);ribbon(a,b,width*2,ICE,alpha*0.18f*halo,0,true);line(a,b,width,WHITE,alpha);}
  private static void ribbon(Vec3 a,Vec3 b,double width,float[]color,float alpha,double scroll,boolean flow){
    // The side vector is at right angles to both the segment and the line to the camera, so the
    // strip faces the viewer. Very short segments and zero alpha are skipped.
    if(alpha<0.001||a.m_82557_(b)<1e-8)return;Vec3 direction=b.m_82546_(a).m_82541_(),side=direction.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5))).m_82541_();
    if(side.m_82556_()<0.01)side=axis(direction);side=side.m_82490_(width);
    // flow selects the FLIGHT render type instead of STRAND, and the U coordinate runs from scroll
    // to scroll+1.
    quad(BUFFERS.m_6299_(flow?DaburaPhotonShaders.FLIGHT:DaburaPhotonShaders.STRAND),a.m_82546_(side),a.m_82549_(side),b.m_82549_(side),b.m_82546_(side),color,alpha,scroll,scroll+1);
  }

  /**
   * Splits the span starting at phase into sides straight segments; a span of 2 pi closes the
   * circle.
   */
  private static void arc(Vec3 p,Vec3 u,Vec3 v,double radius,double width,float[]color,float alpha,int sides,double phase,double span){
    Vec3 previous=p.m_82549_(u.m_82490_(Math.cos(phase)*radius)).m_82549_(v.m_82490_(Math.sin(phase)*radius));
    for(int i=1;i<=sides;i++){double a=phase+span*i/sides;Vec3 q=p.m_82549_(u.m_82490_(Math.cos(a)*radius)).m_82549_(v.m_82490_(Math.sin(a)*radius));line(previous,q,width,color,alpha);previous=q;}
  }

  /**
   * size is a half-extent, so the drawn square is 2*size wide along right and up.
   */
  private static void sprite(RenderType type,Vec3 p,double size,float[]color,float alpha){
    if(alpha<0.001)return;Vec3 r=right.m_82490_(size),u=up.m_82490_(size);
    quad(BUFFERS.m_6299_(type),p.m_82546_(r).m_82546_(u),p.m_82549_(r).m_82546_(u),p.m_82549_(r).m_82549_(u),p.m_82546_(r).m_82549_(u),color,alpha,0,1);
  }

  private static void quad(VertexConsumer out,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float[]color,float alpha,double u0,double u1){
    // UV runs (u0,0), (u0,1), (u1,1), (u1,0) around the quad, and each quad adds one to
    // renderedQuads.
    vertex(out,a,u0,0,color,alpha);vertex(out,b,u0,1,color,alpha);vertex(out,c,u1,1,color,alpha);vertex(out,d,u1,0,color,alpha);++renderedQuads;
  }

  private static void vertex(VertexConsumer out,Vec3 point,double u,double v,float[]color,float alpha){
    // Positions are made relative to the camera before the pose matrix is applied, and alpha is
    // clamped to 0..1.
    Vec3 p=point.m_82546_(camera);float brightness=shaders?0.78f:1f;
    out.m_252986_(matrix.m_252922_(),(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_85950_(color[0]*brightness,color[1]*brightness,color[2]*brightness,Mth.m_14036_(alpha,0,1)).m_7421_((float)u,(float)v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(matrix.m_252943_(),0,1,0).m_5752_();
  }
}
