/*
 * Picks and broadcasts the target of a photon beam for one animation playback. When the cast
 * starts, begin traces along the player's look and stores a Plan that holds the chosen endpoint
 * and the aim angles. When the pose releases, fire re-traces from the aimed palm toward that
 * endpoint and broadcasts the final Shot. Every record carries the playback serial, so fire, track
 * and the client handlers drop data from an older playback. Server maps are cleared through forget
 * and clear, and client maps through clearClient.
 */
package com.obsadex.jujutsuslop.dabura;

import java.util.HashMap;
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

public final class DaburaPhotonCast {
    /**
     * RELEASE_TICK is also the keyframe that the pose class reads for the forward release, so the
     * palm position matches the animation frame. RANGE is the beam's reach in blocks.
     */
    public static final int RELEASE_TICK = 19; public static final double RANGE = 72;
    /**
     * serial and start tie the shot to one animation playback. normal is the struck face when hit
     * is true.
     */
    public record Shot(UUID caster,long serial,long start,Vec3 origin,Vec3 end,Direction normal,boolean hit) {}
    /**
     * yaw and pitch are captured when the plan is made, so the palm aim at release does not follow
     * later head movement.
     */
    public record Plan(Shot target,float yaw,float pitch) {}
    public static final Map<UUID,Plan> CLIENT_PLANS=new ConcurrentHashMap<>(); private static final Map<UUID,Plan> SERVER_PLANS=new HashMap<>();
    public static final Map<UUID,Shot> CLIENT=new ConcurrentHashMap<>(); private static final Map<UUID,Shot> SERVER=new HashMap<>(); private static SimpleChannel channel;
    /**
     * Must run before any send, because begin, fire and track all use the static channel. Ids 2
     * and 5 must stay unique on the shared channel.
     */
    public static void register(SimpleChannel result){channel=result;result.registerMessage(2,Packet.class,Packet::encode,Packet::new,Packet::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));result.registerMessage(5,PlanPacket.class,PlanPacket::encode,PlanPacket::new,PlanPacket::handle,Optional.of(NetworkDirection.PLAY_TO_CLIENT));}
    /**
     * The block trace sets the first limit. Each living entity in the box swept along the look,
     * widened by 1, is tested against the segment origin→end using a box inflated by .1. A nearer
     * entity intersection, compared by squared distance, replaces the end and sets hit, but it
     * keeps the block trace's normal.
     */
    public static void begin(ServerPlayer p,DaburaAnimations.Playback current){var origin=p.m_146892_();var shot=trace(p,origin,origin,p.m_20154_(),current.serial(),current.start());var best=origin.m_82557_(shot.end());for(var target:p.m_9236_().m_6249_(p,p.m_20191_().m_82369_(p.m_20154_().m_82490_(RANGE)).m_82400_(1),entity->entity instanceof LivingEntity l&&l.m_6084_()&&l.m_6087_()&&!l.m_5833_())){var hit=target.m_20191_().m_82400_(.1).m_82371_(origin,shot.end());if(hit.isPresent()&&origin.m_82557_(hit.get())<best){best=origin.m_82557_(hit.get());shot=new Shot(p.m_20148_(),current.serial(),current.start(),origin,hit.get(),shot.normal(),true);}}var plan=new Plan(shot,p.m_146908_(),p.m_146909_());SERVER_PLANS.put(p.m_20148_(),plan);channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),new PlanPacket(plan));}
    /**
     * If a block stands between the palm and the planned end, the final shot stops at that block.
     */
    public static void fire(ServerPlayer p,DaburaAnimations.Playback current){var plan=SERVER_PLANS.get(p.m_20148_());if(plan==null||plan.target().serial()!=current.serial())return;var origin=DaburaPhotonPose.aimedReleasePalm(p.m_20182_(),p.f_20883_,plan.yaw(),plan.pitch());var shot=traceCommitted(p,origin,plan);SERVER.put(p.m_20148_(),shot);channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),new Packet(shot));}
    /**
     * The first ray runs from the look point for RANGE blocks. The second runs from origin to
     * where the first stopped. If the two endpoints lie within 0.01 blocks of each other (squared
     * distance .0001), the muzzle reached the eye target and reports the eye hit's face. Otherwise
     * the muzzle's own hit wins.
     */
    public static Shot trace(Entity e,Vec3 origin,Vec3 look,Vec3 rawLook,long serial,long start){var eye=e.m_9236_().m_45547_(new ClipContext(look,look.m_82549_(rawLook.m_82490_(RANGE)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,e));var muzzle=e.m_9236_().m_45547_(new ClipContext(origin,eye.m_82450_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,e));var eyeHit=muzzle.m_82450_().m_82557_(eye.m_82450_())<.0001;return new Shot(e.m_20148_(),serial,start,origin,muzzle.m_82450_(),eyeHit?eye.m_82434_():muzzle.m_82434_(),muzzle.m_6662_()==HitResult.Type.BLOCK||(eyeHit&&eye.m_6662_()==HitResult.Type.BLOCK));}
    /**
     * Same rule as trace, but it reuses the plan's normal and hit flag when the planned end is
     * reached, so an entity target stays a hit.
     */
    public static Shot traceCommitted(Entity e,Vec3 origin,Plan plan){var target=plan.target();var muzzle=e.m_9236_().m_45547_(new ClipContext(origin,target.end(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,e));var eyeHit=muzzle.m_82450_().m_82557_(target.end())<.0001;return new Shot(target.caster(),target.serial(),target.start(),origin,muzzle.m_82450_(),eyeHit?target.normal():muzzle.m_82434_(),muzzle.m_6662_()==HitResult.Type.BLOCK||(eyeHit&&target.hit()));}
    /**
     * track sends a player who starts watching the caster the stored plan and shot, but only when
     * their serial matches the playback being tracked.
     */
    public static void forget(UUID id){SERVER.remove(id);SERVER_PLANS.remove(id);}public static void clear(){SERVER.clear();SERVER_PLANS.clear();}public static void clearClient(UUID id){CLIENT.remove(id);CLIENT_PLANS.remove(id);}public static void track(ServerPlayer p,UUID id,long serial){var plan=SERVER_PLANS.get(id);if(plan!=null&&plan.target().serial()==serial)channel.send(PacketDistributor.PLAYER.with(()->p),new PlanPacket(plan));var shot=SERVER.get(id);if(shot!=null&&shot.serial()==serial)channel.send(PacketDistributor.PLAYER.with(()->p),new Packet(shot));}
    /**
     * Decoding reads the Shot fields first and then yaw and pitch, mirroring encode. The client
     * keeps a plan only while the caster's pose is a forward photon clip with the same serial.
     */
    private record PlanPacket(Plan plan){PlanPacket(FriendlyByteBuf b){this(new Plan(new Packet(b).shot(),b.readFloat(),b.readFloat()));}void encode(FriendlyByteBuf b){new Packet(plan.target()).encode(b);b.writeFloat(plan.yaw());b.writeFloat(plan.pitch());}void handle(Supplier<NetworkEvent.Context> s){var c=s.get();c.enqueueWork(()->{var pose=DaburaAnimations.CLIENT.get(plan.target().caster());if(pose!=null&&pose.photon()&&pose.clip()==DaburaAnimations.Clip.FORWARD&&pose.serial()==plan.target().serial())CLIENT_PLANS.put(plan.target().caster(),plan);});c.setPacketHandled(true);}}
    /**
     * Field order in the constructor and encode must match exactly. The handler skips the clip
     * check, so it accepts a shot for any photon pose with a matching serial.
     */
    private record Packet(Shot shot){Packet(FriendlyByteBuf b){this(new Shot(b.m_130259_(),b.readLong(),b.readLong(),vec(b),vec(b),b.m_130066_(Direction.class),b.readBoolean()));}void encode(FriendlyByteBuf b){b.m_130077_(shot.caster());b.writeLong(shot.serial());b.writeLong(shot.start());vec(b,shot.origin());vec(b,shot.end());b.m_130068_(shot.normal());b.writeBoolean(shot.hit());}private static void vec(FriendlyByteBuf b,Vec3 v){b.writeDouble(v.f_82479_);b.writeDouble(v.f_82480_);b.writeDouble(v.f_82481_);}private static Vec3 vec(FriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());}void handle(Supplier<NetworkEvent.Context> s){var c=s.get();c.enqueueWork(()->{var pose=DaburaAnimations.CLIENT.get(shot.caster());if(pose!=null&&pose.photon()&&pose.serial()==shot.serial())CLIENT.put(shot.caster(),shot);});c.setPacketHandled(true);}}
}
