/*
 * Plans and replays the ten-ray barrage of the photon side clip. When the clip starts, the server
 * aims once: it takes the nearest block or living entity hit within 72 blocks along the look, and
 * it places ten origins around the caster, each clipped against blocks. That Plan goes to the
 * caster and trackers. On each player tick the server fires one Ray at each age listed in
 * RELEASES, stores it and sends it, and late trackers get the plan and all fired rays replayed.
 * Clients keep a plan only if it matches their current playback serial, and they keep rays only
 * for a matching plan.
 */
package com.obsadex.jujutsuslop.dabura;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DaburaBarrage {
  /**
   * Ages after clip start at which each ray fires, one per origin; PlanPacket.read relies on there
   * being exactly RELEASES.length origins. The last age, 43, is below the SIDE length of 76, so
   * every ray fires while tick is still being called.
   */
  public static final int[] RELEASES={28,30,31,33,35,36,38,40,41,43};
  /**
   * impactTarget is true when the aim struck an entity or a block, and false when the look ray ran
   * the full 72 blocks into open air.
   */
  public record Plan(UUID caster,long serial,long start,float yaw,float pitch,Vec3 target,boolean entityTarget,boolean impactTarget,List<Vec3>origins){}
  public record Ray(long serial,int index,Vec3 origin,Vec3 end,Direction normal,boolean hit){}
  /**
   * Client rays are keyed by release index, so a repeated ray packet overwrites rather than
   * duplicates.
   */
  public static final Map<UUID,Plan> CLIENT=new ConcurrentHashMap<>(); public static final Map<UUID,Map<Integer,Ray>> CLIENT_RAYS=new ConcurrentHashMap<>();
  /**
   * SERVER and SERVER_RAYS are always set and removed together, which tick depends on when it
   * reads the ray list without a null check.
   */
  private static final Map<UUID,Plan> SERVER=new HashMap<>(); private static final Map<UUID,List<Ray>> SERVER_RAYS=new HashMap<>(); private static SimpleChannel channel;
  public static void register(SimpleChannel c){channel=c;c.registerMessage(3,PlanPacket.class,PlanPacket::encode,PlanPacket::new,PlanPacket::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));c.registerMessage(4,RayPacket.class,RayPacket::encode,RayPacket::new,RayPacket::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));}
  /**
   * best holds the squared distance to the current target. Each candidate's box, grown by 0.1, is
   * clipped against the segment from the eye to the current target, and a nearer hit replaces it.
   * Example: a wall 40 blocks away gives best 1600; an entity hit at 10 blocks gives 100 and wins.
   */
  public static void begin(ServerPlayer p,DaburaAnimations.Playback state){Vec3 eye=p.m_146892_(),look=p.m_20154_();BlockHitResult block=p.m_9236_().m_45547_(new ClipContext(eye,eye.m_82549_(look.m_82490_(72.0)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Vec3 target=block.m_82450_();double best=eye.m_82557_(target);boolean entity=false;for(Entity e:p.m_9236_().m_6249_(p,p.m_20191_().m_82369_(look.m_82490_(72.0)).m_82400_(1.0),candidate->candidate instanceof LivingEntity&&candidate.m_6084_()&&candidate.m_6087_()&&!candidate.m_5833_())){Optional<Vec3> hit=e.m_20191_().m_82400_(0.1).m_82371_(eye,target);if(hit.isPresent()&&eye.m_82557_(hit.get())<best){best=eye.m_82557_(hit.get());target=hit.get();entity=true;}}
    // From the yaw, right and forward are horizontal unit vectors; yaw 0 gives right (1,0,0) and
    // forward (0,0,1). Each offset is (right, up, forward), so negative third values sit behind
    // the caster. Each point is raycast from an anchor 1.4 above the feet so no origin ends inside
    // a wall. Origin 0 equals the anchor, but tick replaces it with the palm position.
    double yawRadians=Math.toRadians(p.m_146908_());Vec3 right=new Vec3(Math.cos(yawRadians),0,Math.sin(yawRadians)),forward=new Vec3(-Math.sin(yawRadians),0,Math.cos(yawRadians));double[][] side={{0,1.4,0},{-1.5,1.1,-.4},{1.6,1.7,-.6},{-.8,2.9,-.4},{.6,3.4,-.7},{2.25,2.4,-.85},{-2.25,2.15,-.9},{-1.05,.75,-1.4},{1.6,3.15,-1.05},{-1.55,3.2,-1.1}};ArrayList<Vec3>origins=new ArrayList<>();Vec3 anchor=p.m_20182_().m_82520_(0,1.4,0);for(double[] offset:side){Vec3 desired=p.m_20182_().m_82549_(right.m_82490_(offset[0])).m_82520_(0,offset[1],0).m_82549_(forward.m_82490_(offset[2]));BlockHitResult clipped=p.m_9236_().m_45547_(new ClipContext(anchor,desired,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Vec3 location=clipped.m_82450_();
      // Nudge origins that hit a block back toward the anchor so they sit just outside it.
      if(clipped.m_6662_()==HitResult.Type.BLOCK)location=location.m_82549_(anchor.m_82546_(location).m_82541_().m_82490_(.06));origins.add(location);}
    // Saving the plan resets the fired-ray list, so a new cast starts with none.
    Plan plan=new Plan(p.m_20148_(),state.serial(),state.start(),p.m_146908_(),p.m_146909_(),target,entity,entity||block.m_6662_()==HitResult.Type.BLOCK,List.copyOf(origins));SERVER.put(p.m_20148_(),plan);SERVER_RAYS.put(p.m_20148_(),new ArrayList<>());channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),new PlanPacket(plan));}
  /**
   * A plan with a different serial belongs to an older clip and is ignored. RELEASES holds no
   * repeated ages, so at most one ray fires per tick; age 31 fires index 2. A ray counts as a hit
   * if it struck a block, or if it reached the target point (squared gap under 0.001) and the plan
   * aimed at something solid.
   */
  public static void tick(ServerPlayer p,DaburaAnimations.Playback state){Plan plan=SERVER.get(p.m_20148_());if(plan==null||plan.serial()!=state.serial())return;long age=p.m_9236_().m_46467_()-state.start();for(int i=0;i<RELEASES.length;i++)if(age==RELEASES[i]){Vec3 origin=i==0?DaburaPhotonPose.sideReleasePalm(p.m_20182_(),p.f_20883_,plan.yaw(),plan.pitch()):plan.origins().get(i);BlockHitResult block=p.m_9236_().m_45547_(new ClipContext(origin,plan.target(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));Ray ray=new Ray(state.serial(),i,origin,block.m_82450_(),block.m_82434_(),block.m_6662_()==HitResult.Type.BLOCK||(plan.impactTarget()&&block.m_82450_().m_82557_(plan.target())<.001));SERVER_RAYS.get(p.m_20148_()).add(ray);channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),new RayPacket(p.m_20148_(),ray));}}
  public static void forget(UUID player){SERVER.remove(player);SERVER_RAYS.remove(player);} public static void clear(){SERVER.clear();SERVER_RAYS.clear();} public static void clearClient(UUID player){CLIENT.remove(player);CLIENT_RAYS.remove(player);}
  /**
   * Sends the plan before the rays because the client's ray handler discards rays with no stored
   * plan.
   */
  public static void track(ServerPlayer viewer,UUID player,long serial){Plan plan=SERVER.get(player);if(plan==null||plan.serial()!=serial)return;channel.send(PacketDistributor.PLAYER.with(()->viewer),new PlanPacket(plan));for(Ray ray:SERVER_RAYS.getOrDefault(player,List.of()))channel.send(PacketDistributor.PLAYER.with(()->viewer),new RayPacket(player,ray));}
  /**
   * Each vector is written as x, y, z doubles and read back in the same order.
   */
  private static Vec3 vec(FriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());} private static void vec(FriendlyByteBuf b,Vec3 v){b.writeDouble(v.f_82479_);b.writeDouble(v.f_82480_);b.writeDouble(v.f_82481_);}
  /**
   * The origin count is not written; the reader takes RELEASES.length vectors. The client keeps
   * the plan only while its own playback for the caster is a photon SIDE clip with the same
   * serial, and it starts an empty ray map each time.
   */
  private record PlanPacket(Plan p){PlanPacket(FriendlyByteBuf b){this(read(b));}static Plan read(FriendlyByteBuf b){UUID id=b.m_130259_();long serial=b.readLong();long start=b.readLong();float yaw=b.readFloat();float pitch=b.readFloat();Vec3 target=vec(b);boolean entity=b.readBoolean(),impact=b.readBoolean();ArrayList<Vec3>origins=new ArrayList<>();for(int i=0;i<RELEASES.length;i++)origins.add(vec(b));return new Plan(id,serial,start,yaw,pitch,target,entity,impact,List.copyOf(origins));}void encode(FriendlyByteBuf b){b.m_130077_(p.caster());b.writeLong(p.serial());b.writeLong(p.start());b.writeFloat(p.yaw());b.writeFloat(p.pitch());vec(b,p.target());b.writeBoolean(p.entityTarget());b.writeBoolean(p.impactTarget());for(Vec3 v:p.origins())vec(b,v);}void handle(Supplier<NetworkEvent.Context> s){var c=s.get();c.enqueueWork(()->{var state=DaburaAnimations.CLIENT.get(p.caster());if(state!=null&&state.serial()==p.serial()&&state.photon()&&state.clip()==DaburaAnimations.Clip.SIDE){CLIENT.put(p.caster(),p);CLIENT_RAYS.put(p.caster(),new ConcurrentHashMap<>());}});c.setPacketHandled(true);}}
  /**
   * Rays are dropped if their plan is missing, their serial differs or their index lies outside
   * RELEASES. The ray map is non-null whenever the plan exists, because both are put and cleared
   * together.
   */
  private record RayPacket(UUID id,Ray r){RayPacket(FriendlyByteBuf b){this(b.m_130259_(),new Ray(b.readLong(),b.m_130242_(),vec(b),vec(b),b.m_130066_(Direction.class),b.readBoolean()));}void encode(FriendlyByteBuf b){b.m_130077_(id);b.writeLong(r.serial());b.m_130130_(r.index());vec(b,r.origin());vec(b,r.end());b.m_130068_(r.normal());b.writeBoolean(r.hit());}void handle(Supplier<NetworkEvent.Context> s){var c=s.get();c.enqueueWork(()->{Plan plan=CLIENT.get(id);if(plan!=null&&plan.serial()==r.serial()&&r.index()>=0&&r.index()<RELEASES.length)CLIENT_RAYS.get(id).put(r.index(),r);});c.setPacketHandled(true);}}
}
