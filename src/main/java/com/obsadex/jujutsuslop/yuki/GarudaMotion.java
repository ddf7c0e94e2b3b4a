/*
 * Drives a companion's flight each server tick from per-entity state kept in a weak map, so an
 * entry goes away once its entity is no longer referenced. tick checks the owner, teleports the
 * companion back beyond 16 blocks, tracks the owner's smoothed movement and stillness, and blends
 * a trailing follow velocity with a tilted circular orbit around the owner. Orbit begins only
 * after 30 still ticks with room and no combat cooldown. The blended velocity is capped, turned
 * gradually by steer and checked for collisions before yaw and pitch are eased toward it. Every
 * fifth tick, tracking clients receive the coil amount and whether the companion is managed.
 */
package com.obsadex.jujutsuslop.yuki;

import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketGarudaMotion;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class GarudaMotion {
	public static final double RADIUS = 1.65;
	private static final Map<GarudaCompanionEntity, State> STATES = new WeakHashMap<>();

	private static final class State {
		/**
		 * Null until the first valid tick, so the first measured movement is zero.
		 */
		Vec3 ownerPosition;
		Vec3 ownerVelocity = Vec3.ZERO;
		Vec3 forward = new Vec3(0, 0, 1);
		double angle;
		/**
		 * Owner yaw in radians taken when orbit starts; the orbit peaks at 1.32 above the owner
		 * where angle equals it and dips to 0.48 opposite.
		 */
		double tiltAxis;
		float orbitWeight;
		boolean wasOrbit;
		/**
		 * Ranges 0 to 1; grows as the companion closes on its orbit target.
		 */
		float coil;
		int still;
		/**
		 * Ticks left, up to 80, before orbit is allowed again after fighting.
		 */
		int cooldown;
		boolean controlled;
		boolean room;
	}

	private GarudaMotion() {
	}

	public static void tick(GarudaCompanionEntity g) {
		if (!(g.level() instanceof ServerLevel level))
			return;
		State s = STATES.computeIfAbsent(g, ignored -> new State());
		LivingEntity owner = g.owner();
		boolean valid = owner instanceof ServerPlayer p && p.isAlive() && GarudaCompanions.owns(p, g) && !p.isSpectator()
				&& g.isAlive() && !g.isNoAi() && !g.isPassenger();
		if (!valid) {
			s.controlled = false;
			s.coil = 0;
			g.setDeltaMovement(Vec3.ZERO);
			sync(g, s, false);
			// After a 40-tick grace period the companion is discarded once its owner is gone,
			// dead, or a player who no longer owns it; an owner who is merely spectating only
			// freezes it.
			if (g.tickCount > 40 && (owner == null || !owner.isAlive() || owner instanceof Player other && !GarudaCompanions.owns(other, g)))
				g.discard();
			return;
		}
		// 256 is 16 blocks squared; tracking state is reset so the teleport is not read as owner
		// movement or mid-orbit.
		if (g.distanceToSqr(owner) > 256) {
			var at = GarudaCompanions.spawnPosition((ServerPlayer) owner, g);
			g.teleportTo(at.x, at.y, at.z);
			g.setDeltaMovement(Vec3.ZERO);
			s.still = 0;
			s.coil = 0;
			s.ownerPosition = owner.position();
			s.ownerVelocity = Vec3.ZERO;
			s.orbitWeight = 0;
			s.wasOrbit = false;
		}
		boolean fighting = g.getTarget() != null && g.getTarget().isAlive()
				|| busy(g) || busy(owner) || owner.swinging || owner.isUsingItem()
				|| owner instanceof Mob mob && mob.getTarget() != null;
		if (fighting)
			s.cooldown = 80;
		else if (s.cooldown > 0)
			s.cooldown--;
		Vec3 movement = s.ownerPosition == null ? Vec3.ZERO : owner.position().subtract(s.ownerPosition);
		s.ownerPosition = owner.position();
		// Exponential smoothing: each tick moves 35% of the way toward the latest displacement.
		s.ownerVelocity = s.ownerVelocity.lerp(movement, 0.35);
		if (s.ownerVelocity.horizontalDistanceSqr() > 0.0001)
			s.forward = new Vec3(s.ownerVelocity.x, 0, s.ownerVelocity.z).normalize();
		// Counts as still when the owner moved under 0.02 blocks this tick and its horizontal
		// velocity is under 0.03.
		boolean stationary = movement.lengthSqr() < 0.0004 && owner.getDeltaMovement().horizontalDistanceSqr() < 0.0009;
		s.still = stationary ? s.still + 1 : 0;
		if (!s.controlled) {
			s.controlled = true;
			s.angle = Math.atan2(g.getZ() - owner.getZ(), g.getX() - owner.getX());
		}
		// Room is rechecked every 10 ticks and again exactly at 30 still ticks, so orbit can begin
		// as soon as the owner has stood still long enough.
		if ((g.tickCount % 10) == 0 || s.still == 30)
			s.room = orbitRoom(g, owner, s.tiltAxis);
		boolean orbit = s.still >= 30 && s.room && !fighting && s.cooldown == 0;
		// On entering orbit the angle is taken from the current bearing so the companion does not
		// jump.
		if (orbit && !s.wasOrbit) {
			s.angle = Math.atan2(g.getZ() - owner.getZ(), g.getX() - owner.getX());
			s.tiltAxis = Math.toRadians(owner.getYRot());
		}
		s.wasOrbit = orbit;
		// Eases 9% per tick toward 1 while orbiting and 13% toward 0 otherwise, e.g. 0, 0.09,
		// 0.172.
		s.orbitWeight = Mth.lerp(orbit ? 0.09F : 0.13F, s.orbitWeight, orbit ? 1F : 0F);
		double omega = 0.032;
		// At 0.032 radians per tick and full weight a lap takes about 196 ticks.
		s.angle += omega * s.orbitWeight;
		Vec3 offset = g.position().subtract(owner.position());
		double bob = 0.025 * Math.sin(g.tickCount * 0.035 + g.getId());
		Vec3 follow = followVelocity(offset, s.ownerVelocity, s.forward, 0.92 + bob - offset.y);
		Vec3 target = owner.position().add(orbitOffset(s.angle, s.tiltAxis)).add(0, bob, 0);
		// The orbit offset's derivative with respect to angle, times omega, fed forward so the
		// companion keeps pace instead of lagging its moving target.
		Vec3 feed = new Vec3(-RADIUS * omega * Math.sin(s.angle), -0.42 * omega * Math.sin(s.angle - s.tiltAxis),
				RADIUS * omega * Math.cos(s.angle));
		Vec3 orbitVelocity = target.subtract(g.position()).scale(0.14).add(feed);
		// Speed cap is 0.48 plus the owner's movement this tick up to 0.42, so at most 0.9.
		Vec3 desired = limit(follow.lerp(orbitVelocity, s.orbitWeight), 0.48 + Math.min(0.42, movement.length()));
		Vec3 velocity = steer(g.getDeltaMovement(), desired);
		// When the next box is blocked the companion tries rising 0.09 and otherwise halts;
		// clearing orbit here only zeroes this tick's coil target.
		if (!clear(g, g.getBoundingBox().move(velocity).inflate(0.12, 0, 0.12))) {
			orbit = false;
			Vec3 up = new Vec3(0, 0.09, 0);
			velocity = clear(g, g.getBoundingBox().move(up).inflate(0.12, 0, 0.12)) ? up : Vec3.ZERO;
		}
		// 1 when on target, 0 at 1.2 or more away; 0.6 away gives 0.5.
		float targetCoil = orbit ? (float) Mth.clamp(1 - target.distanceTo(g.position()) / 1.2, 0, 1) : 0F;
		s.coil = Mth.lerp(orbit ? 0.07F : 0.15F, s.coil, targetCoil);
		g.getNavigation().stop();
		g.setNoGravity(true);
		g.setDeltaMovement(velocity);
		g.fallDistance = 0;
		// Facing only changes above about 0.0077 horizontal speed, and turns at most 9° per tick.
		if (velocity.horizontalDistanceSqr() > 0.00006) {
			float yaw = (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
			float facing = g.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - g.getYRot()), -9F, 9F);
			g.setYRot(facing);
			g.setYBodyRot(facing);
			g.setYHeadRot(facing);
			// The 0.08 floor on horizontal speed stops near-vertical pitch when almost hovering;
			// pitch is clamped to ±35° and eased 12% per tick.
			float pitch = (float) -Math.toDegrees(Math.atan2(velocity.y, Math.max(0.08, velocity.horizontalDistance())));
			g.setXRot(Mth.lerp(0.12F, g.getXRot(), Mth.clamp(pitch, -35F, 35F)));
		}
		sync(g, s, true);
	}

	private static boolean busy(LivingEntity e) {
		var data = e.getPersistentData();
		// Counts as busy with a nonzero "skill", a set "flag_attack", a current hurt animation, or
		// dealing or taking a hit in the last 80 ticks.
		return data.getDouble("skill") != 0
				|| data.getBoolean("flag_attack")
				|| e.hurtTime > 0
				|| e.getLastHurtByMob() != null && e.tickCount - e.getLastHurtByMobTimestamp() < 80
				|| e.getLastHurtMob() != null && e.tickCount - e.getLastHurtMobTimestamp() < 80;
	}

	public static Vec3 orbitOffset(double angle, double tiltAxis) {
		return new Vec3(RADIUS * Math.cos(angle), 0.9 + 0.42 * Math.cos(angle - tiltAxis), RADIUS * Math.sin(angle));
	}

	/**
	 * When the owner is almost still, only corrects distance toward RADIUS at 5% and height at
	 * 12%; e.g. 2.65 blocks out gives 0.05 inward.
	 */
	public static Vec3 followVelocity(Vec3 offset, Vec3 ownerVelocity, Vec3 forward, double heightError) {
		double speed = ownerVelocity.horizontalDistance();
		Vec3 horizontal = new Vec3(offset.x, 0, offset.z);
		if (speed < 0.012) {
			double radius = horizontal.length();
			return horizontal.normalize().scale((RADIUS - radius) * 0.05).add(0, heightError * 0.12, 0);
		}
		double ahead = horizontal.dot(forward);
		Vec3 side = horizontal.subtract(forward.scale(ahead));
		// Holds position about 2.05 blocks behind the owner: with speed 0.2 and ahead 0 the
		// formula gives 0.026, so the 22% floor of 0.044 applies.
		double along = Math.max(speed * 0.22, speed + (-2.05 - ahead) * 0.085);
		Vec3 velocity = forward.scale(along).add(limit(side.scale(-0.045), speed * 0.42 + 0.018));
		// Inside the box around the owner's body the companion is pushed sideways; directly in
		// line it uses a perpendicular to forward.
		if (ahead > -0.9 && ahead < 1.2 && side.length() < 0.95) {
			Vec3 outward = side.lengthSqr() > 0.0025 ? side.normalize() : new Vec3(forward.z, 0, -forward.x);
			velocity = velocity.add(outward.scale((0.95 - side.length()) * 0.09));
		}
		return velocity.add(0, ownerVelocity.y * 0.8 + heightError * 0.12, 0);
	}

	public static Vec3 steer(Vec3 current, Vec3 desired) {
		double speed = current.horizontalDistance();
		double target = desired.horizontalDistance();
		double heading = Math.atan2(current.z, current.x);
		double wanted = Math.atan2(desired.z, desired.x);
		if (speed < 0.003)
			heading = wanted;
		// Wraps the heading difference into -π to π so the turn goes the short way, then limits it
		// to 0.22 radians per tick.
		double turn = Math.atan2(Math.sin(wanted - heading), Math.cos(wanted - heading));
		heading += Mth.clamp(turn, -0.22, 0.22);
		// Horizontal speed and vertical velocity each change by at most 0.018 per tick.
		speed += Mth.clamp(target - speed, -0.018, 0.018);
		return new Vec3(Math.cos(heading) * speed, current.y + Mth.clamp(desired.y - current.y, -0.018, 0.018), Math.sin(heading) * speed);
	}

	private static boolean orbitRoom(GarudaCompanionEntity g, LivingEntity owner, double axis) {
		// Samples 16 orbit points 22.5° apart, each with a box 0.84 wide reaching from 0.12 below
		// to 0.65 above.
		for (int i = 0; i < 16; i++) {
			double a = i * Math.PI / 8;
			Vec3 p = owner.position().add(orbitOffset(a, axis));
			if (!clear(g, new AABB(p.x - 0.42, p.y - 0.12, p.z - 0.42, p.x + 0.42, p.y + 0.65, p.z + 0.42)))
				return false;
		}
		return true;
	}

	private static boolean clear(GarudaCompanionEntity g, AABB box) {
		// A box whose centre is in an unloaded chunk counts as blocked.
		return g.level().hasChunkAt(BlockPos.containing(box.getCenter())) && g.level().noCollision(g, box);
	}

	private static Vec3 limit(Vec3 v, double max) {
		return v.lengthSqr() > max * max ? v.normalize().scale(max) : v;
	}

	private static void sync(GarudaCompanionEntity g, State s, boolean managed) {
		// Sent every fifth tick to players tracking the entity.
		if (g.tickCount % 5 == 0 && !g.isRemoved())
			ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> g),
					new PacketGarudaMotion(g.getId(), g.getUUID(), s.coil, managed));
	}

	public static float coil(GarudaCompanionEntity g) {
		// No state yet gives 0.
		State s = STATES.get(g);
		return s == null ? 0F : s.coil;
	}

	public static boolean controlled(GarudaCompanionEntity g) {
		State s = STATES.get(g);
		return s != null && s.controlled;
	}
}
