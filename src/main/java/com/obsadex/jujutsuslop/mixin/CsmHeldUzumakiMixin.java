/*
 * Takes over the native Uzumaki AI for entities tagged JSLOP_HELD_UZUMAKI and leaves untagged ones
 * to it. On the server it looks up the owner from OWNER_UUID each tick. It discards the shell if
 * that owner is gone, dead or in another level, and calls UzumakiAim.release once the owner's
 * PRESS_Z is false. Otherwise it pins, aims, grows and decorates the shell. Every tagged case
 * cancels the native AI.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.UzumakiAim;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds an Uzumaki above its owner while PRESS_Z is held and releases it afterwards. */
@Mixin(targets="net.mcreator.jujutsucraft.procedures.AIUzumakiProcedure",remap=false)
public class CsmHeldUzumakiMixin {
@Inject(method="execute",at=@At("HEAD"),cancellable=true,remap=false)
private static void jslop$holdUntilRelease(LevelAccessor world,double x,double y,double z,Entity entity,CallbackInfo ci){
if(entity==null||!entity.getPersistentData().m_128471_("JSLOP_HELD_UZUMAKI"))return;
// Client side does nothing.
if(entity.m_9236_().m_5776_()){ci.cancel();return;}
String ownerUuid=entity.getPersistentData().m_128461_("OWNER_UUID");
// An empty OWNER_UUID skips the lookup and counts as no owner.
Entity owner=ownerUuid.isEmpty()?null:GetEntityFromUUIDProcedure.execute(world,ownerUuid);
if(owner==null||!owner.m_6084_()||owner.m_9236_()!=entity.m_9236_()){entity.m_146870_();ci.cancel();return;}
if(!owner.getPersistentData().m_128471_("PRESS_Z")){UzumakiAim.release(owner,entity);ci.cancel();return;}
// Pin the shell above the owner, slightly ahead along the horizontal look direction.
net.minecraft.world.phys.Vec3 look=owner.m_20154_();
double flatLength=Math.sqrt(look.f_82479_*look.f_82479_+look.f_82481_*look.f_82481_);
// A look nearly straight up or down has almost no horizontal length, so the forward offset drops
// to zero instead of dividing by it.
double flatX=flatLength<1.0E-4?0.0:look.f_82479_/flatLength,flatZ=flatLength<1.0E-4?0.0:look.f_82481_/flatLength;
double tx=owner.m_20185_()+flatX*0.8,ty=owner.m_20186_()+owner.m_20206_()+2.75,tz=owner.m_20189_()+flatZ*0.8;
// Zeroed velocity keeps the shell on the pinned spot between ticks.
entity.m_7678_(tx,ty,tz,owner.m_146908_(),0);entity.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
// Reset the native counters and aim the launch power along the owner's look.
entity.getPersistentData().m_128347_("cnt1",0);entity.getPersistentData().m_128347_("cnt2",0);
// Example: looking straight along +X stores x_power 3.0 and zero for the other two.
entity.getPersistentData().m_128347_("x_power",look.f_82479_*3.0);entity.getPersistentData().m_128347_("y_power",look.f_82480_*3.0);entity.getPersistentData().m_128347_("z_power",look.f_82481_*3.0);
// Grow the shell by 0.1 per tick, kept between 0.1 and 1.5.
if(entity instanceof LivingEntity living&&living.m_21204_().m_22171_(JujutsucraftModAttributes.SIZE.get())){
double size=living.m_21133_(JujutsucraftModAttributes.SIZE.get());
// Example: a size of 1.0 reaches the 1.5 cap after five ticks.
living.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(Math.min(1.5,Math.max(0.1,size+0.1)));
}
if(world instanceof net.minecraft.server.level.ServerLevel releaseLevel){
// Spread is at least 0.8 blocks and scales with the shell, so a 4-wide shell spreads 1.4 sideways.
double minRadius=Math.max(0.8,entity.m_20205_()*0.35),minRise=Math.max(0.8,entity.m_20206_()*0.25);
releaseLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
	entity.m_20185_(),entity.m_20186_(),entity.m_20189_(),8,minRadius,minRise,minRadius,0.025);
releaseLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123784_,
	entity.m_20185_(),entity.m_20186_(),entity.m_20189_(),12,minRadius,minRise,minRadius,0.01);
}
ci.cancel();
}
}
