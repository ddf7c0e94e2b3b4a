/*
 * A gravity-free, invulnerable, persistent mob that has no AI goals, cannot be pushed or push
 * anything, and remembers the UUID of the living entity it belongs to. Its own tick only forces
 * invisibility and zero velocity, and travel moves it by its current delta movement on the server
 * side alone. The owner UUID is saved under "Owner" and turned back into a live entity through the
 * server level.
 */
package com.obsadex.jujutsuslop.yuki;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class GarudaCompanionEntity extends PathfinderMob {
	/**
	 * Null until setOwner is called or a save with an "Owner" key is loaded; owner() returns null
	 * while it is null.
	 */
	private UUID ownerId;

	public GarudaCompanionEntity(EntityType<? extends GarudaCompanionEntity> type, Level level) {
		super(type, level);
		setNoGravity(true);
		setPersistenceRequired();
		setInvulnerable(true);
	}

	public static AttributeSupplier.Builder attributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 40.0)
				.add(Attributes.MOVEMENT_SPEED, 0.3)
				.add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}

	public void setOwner(LivingEntity owner) {
		ownerId = owner.getUUID();
	}

	public UUID ownerId() {
		return ownerId;
	}

	public LivingEntity owner() {
		// On the client side, or before an owner is set, the UUID cannot be looked up, so the
		// result is null.
		if (ownerId == null || !(level() instanceof ServerLevel server))
			return null;
		var entity = server.getEntity(ownerId);
		// The UUID gives null both when nothing with it is loaded in this same level and when the
		// match is not a living entity.
		return entity instanceof LivingEntity living ? living : null;
	}

	@Override
	protected void registerGoals() {
	}

	@Override
	public void tick() {
		setInvisible(true);
		setDeltaMovement(Vec3.ZERO);
	}

	@Override
	public void travel(Vec3 input) {
		// Moves by delta movement with no call to super.travel, so no friction or gravity is
		// applied here; clients do not simulate the move.
		if (!level().isClientSide())
			move(MoverType.SELF, getDeltaMovement());
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void push(Entity entity) {
	}

	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (ownerId != null)
			tag.putUUID("Owner", ownerId);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing key clears any earlier owner rather than keeping it.
		ownerId = tag.contains("Owner") ? tag.getUUID("Owner") : null;
		// Set again after loading so saved entity data cannot leave the companion falling.
		setNoGravity(true);
	}

	@Override
	public Packet<ClientGamePacketListener> getAddEntityPacket() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
