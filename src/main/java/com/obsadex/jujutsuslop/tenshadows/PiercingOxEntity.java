/*
 * A persistent, owner-bound melee fighter that follows its owner, strikes back at whatever hurts
 * it, and refuses to target or hit its owner or the owner's other summons. Its only extra state is
 * the owner's UUID, which is saved with the entity and resolved on the server to an online
 * ServerPlayer when needed. Once a second the entity checks PiercingOxRoster and discards itself
 * unless it is still the owner's current summon and the owner is online, alive and in the same
 * level. PiercingOxSummons sets the owner before adding it and supplies the positions used for
 * catch-up teleports.
 */
package com.obsadex.jujutsuslop.tenshadows;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class PiercingOxEntity extends PathfinderMob {
	private UUID ownerId;
	/**
	 * Persistence stops natural despawning, and a step height of 1.0 lets it walk up full blocks
	 * without jumping.
	 */
	public PiercingOxEntity(EntityType<? extends PiercingOxEntity> type, Level level) { super(type, level); setPersistenceRequired(); setMaxUpStep(1.0F); }
	public static AttributeSupplier.Builder attributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 220.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.ATTACK_DAMAGE, 8.0).add(Attributes.ATTACK_KNOCKBACK, 2.0).add(Attributes.ARMOR, 2.0); }
	public void setOwner(ServerPlayer owner) { ownerId = owner.getUUID(); }
	public UUID ownerId() { return ownerId; }
	/**
	 * Null on the client, when no owner id is set, or when that player is not online.
	 */
	public ServerPlayer owner() { return ownerId == null || level().isClientSide ? null : level().getServer().getPlayerList().getPlayer(ownerId); }
	/**
	 * Melee at priority 1 outranks following at 2, and FollowOwner also yields whenever a target
	 * exists. HurtByTargetGoal picks whoever last hurt it.
	 */
	@Override protected void registerGoals() { goalSelector.addGoal(0, new FloatGoal(this)); goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15D, true)); goalSelector.addGoal(2, new FollowOwner()); targetSelector.addGoal(1, new HurtByTargetGoal(this)); goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0F)); goalSelector.addGoal(6, new RandomLookAroundGoal(this)); }
	/**
	 * Runs on the server every 20 ticks. It removes the roster entry only when that entry still
	 * names this entity, so a stale ox never erases a newer ox's record, and then discards itself.
	 */
	@Override public void tick() { super.tick(); if (!level().isClientSide && ownerId != null && tickCount % 20 == 0) { PiercingOxRoster roster = PiercingOxRoster.get(level().getServer()); ServerPlayer owner=owner(); if (!getUUID().equals(roster.current(ownerId)) || owner == null || !owner.isAlive() || owner.level() != level()) { if (getUUID().equals(roster.current(ownerId))) roster.remove(ownerId); discard(); } } }
	@Override public boolean removeWhenFarAway(double distance) { return false; }
	/**
	 * Allied to its owner, to any ox, agito, Mahoraga or tiger-funeral entity with the same owner
	 * id, and to anything the owner counts as allied through teams.
	 */
	@Override public boolean isAlliedTo(Entity entity) { if (ownerId != null && (ownerId.equals(entity.getUUID()) || entity instanceof PiercingOxEntity ox && ownerId.equals(ox.ownerId())||entity instanceof AgitoEntity agito&&ownerId.equals(agito.ownerId())||entity instanceof MahoragaEntity mahoraga&&ownerId.equals(mahoraga.ownerId())||entity instanceof TigerFuneralEntity tiger&&ownerId.equals(tiger.ownerId()))) return true; ServerPlayer owner = owner(); return owner != null && owner.isAlliedTo(entity) || super.isAlliedTo(entity); }

	/**
	 * Both overrides go through isAlliedTo, so allies are neither chosen as targets nor damaged by
	 * its hits.
	 */
	@Override public boolean canAttack(LivingEntity entity) { return !isAlliedTo(entity) && super.canAttack(entity); }
	@Override public boolean doHurtTarget(Entity entity) { return !isAlliedTo(entity) && super.doHurtTarget(entity); }
	@Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (ownerId != null) tag.putUUID("PiercingOxOwner", ownerId); }
	/**
	 * An entity loaded without the key gets a null owner, which skips the tick checks and all
	 * owner-based alliances.
	 */
	@Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); ownerId = tag.hasUUID("PiercingOxOwner") ? tag.getUUID("PiercingOxOwner") : null; }
	/**
	 * Uses Forge's spawning packet, as entities registered by a mod need.
	 */
	@Override public Packet<ClientGamePacketListener> getAddEntityPacket() { return NetworkHooks.getEntitySpawningPacket(this); }
	/**
	 * refresh counts down ticks between path updates.
	 */
	private final class FollowOwner extends Goal { private int refresh; FollowOwner() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
		/**
		 * Starts only beyond 4.5 blocks (20.25 squared), but continueToUse keeps going until
		 * within 3 blocks (9.0 squared). The gap stops it switching on and off at one distance.
		 */
		@Override public boolean canUse() { ServerPlayer o=owner(); return getTarget() == null && o != null && o.level() == level() && !o.isSpectator() && distanceToSqr(o)>20.25D; }
		@Override public boolean canContinueToUse() { ServerPlayer o=owner(); return getTarget() == null && o != null && o.level() == level() && !o.isSpectator() && distanceToSqr(o)>9.0D; }
		@Override public void start() { refresh=0; }
		@Override public void stop() { getNavigation().stop(); }
		/**
		 * Because start sets refresh to 0, the first tick decrements it to -1 and repaths at once,
		 * then every 10 ticks after. Beyond 32 blocks it teleports to a spot beside the owner when
		 * spawnPosition finds one; otherwise it walks toward the owner at speed 1.15.
		 */
		@Override public void tick() { ServerPlayer o=owner(); if (o == null) return; getLookControl().setLookAt(o,20.0F,20.0F); if (--refresh>0) return; refresh=10; if (distanceToSqr(o) > 32.0D * 32.0D) { Vec3 at=PiercingOxSummons.spawnPosition(o,PiercingOxEntity.this); if (at != null) { getNavigation().stop(); teleportTo(at.x,at.y,at.z); return; } } getNavigation().moveTo(o, 1.15D); } }
}
