/*
 * Tracks each player's companion through two keys in the "PlayerPersisted" compound of the
 * player's persistent data: an enabled flag and the companion's UUID. summon reuses a live
 * companion in the player's level or discards it and spawns a fresh one, dismiss discards it and
 * clears both keys, and find looks up the stored UUID in every server level, accepting it only
 * when its owner matches. Event handlers respawn a missing companion once per second when enabled,
 * copy the flag onto cloned players, discard the companion on logout, and restore a saved gravity
 * flag on the other mod's Garuda entities. A nested mod-bus subscriber registers the companion's
 * attributes.
 */
package com.obsadex.jujutsuslop.yuki;

import com.obsadex.jujutsuslop.ModEntities;

import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class GarudaCompanions {
	private static final String KEY = "jslop_garuda_companion";
	private static final String ID = "jslop_garuda_companion_id";

	/**
	 * getCompound hands back a new empty compound when the key is absent, and that compound is not
	 * attached to the player, so every change must end with store.
	 */
	private static CompoundTag state(Player p) {
		return p.getPersistentData().getCompound("PlayerPersisted");
	}

	private static void store(Player p, CompoundTag data) {
		p.getPersistentData().put("PlayerPersisted", data);
	}

	public static boolean enabled(Player p) {
		return false;
	}

	public static boolean owns(Player p, GarudaCompanionEntity g) {
		CompoundTag data = state(p);
		// A dismissed or replaced companion fails because the stored ID no longer equals its UUID.
		return data.getBoolean(KEY) && data.contains(ID) && data.getUUID(ID).equals(g.getUUID());
	}

	public static GarudaCompanionEntity summon(ServerPlayer p) {
		CompoundTag data = state(p);
		var existing = find(p);
		// A companion left in another dimension is discarded and replaced, not reused.
		if (existing != null && existing.isAlive() && existing.level() == p.level()) {
			data.putBoolean(KEY, true);
			store(p, data);
			return existing;
		}
		if (existing != null)
			existing.discard();
		var g = (GarudaCompanionEntity) ((EntityType<?>) ModEntities.GARUDA_COMPANION.get()).create(p.serverLevel());
		// create can return null, for example when the type cannot be built in this level.
		if (g == null)
			throw new IllegalStateException("Companion entity registration failed");
		g.setOwner(p);
		g.setCustomName(Component.literal("Garuda"));
		Vec3 at = spawnPosition(p, g);
		g.moveTo(at.x, at.y, at.z, p.getYRot(), 0);
		// Both keys are written only once the entity is in the world, so a failed spawn leaves the
		// stored data untouched.
		if (!p.serverLevel().addFreshEntity(g))
			throw new IllegalStateException("Could not spawn companion");
		data.putBoolean(KEY, true);
		data.putUUID(ID, g.getUUID());
		store(p, data);
		return g;
	}

	public static void dismiss(ServerPlayer p) {
		var g = find(p);
		if (g != null)
			g.discard();
		CompoundTag data = state(p);
		data.remove(KEY);
		data.remove(ID);
		store(p, data);
	}

	public static GarudaCompanionEntity find(ServerPlayer p) {
		CompoundTag data = state(p);
		if (!data.contains(ID))
			return null;
		// Every level is searched because the companion may sit in a different dimension from the
		// player.
		for (ServerLevel level : p.server.getAllLevels()) {
			var entity = level.getEntity(data.getUUID(ID));
			// The owner check stops a stored UUID from matching an entity that belongs to someone
			// else.
			if (entity instanceof GarudaCompanionEntity g && p.getUUID().equals(g.ownerId()))
				return g;
		}
		return null;
	}

	public static Vec3 spawnPosition(ServerPlayer p, GarudaCompanionEntity g) {
		// Tries 24 spots, 8 directions 45° apart at radius 1.7 for each of three heights, starting
		// from the player's yaw; with yaw 0 the first candidate is the player's position plus
		// (1.7, 1.15, 0).
		for (double height : new double[]{1.15, 2.15, 3.15})
			for (int i = 0; i < 8; i++) {
				double a = Math.toRadians(p.getYRot()) + i * Math.PI / 4;
				Vec3 at = p.position().add(1.7 * Math.cos(a), height, 1.7 * Math.sin(a));
				// The entity's current box is shifted onto the candidate, then widened by 0.1 so
				// the spot keeps a margin from blocks.
				AABB box = g.getBoundingBox().move(at.subtract(g.position()));
				if (p.level().noCollision(g, box.inflate(0.1)))
					return at;
			}
		// Used only when all 24 candidates collide, and not itself checked for collision.
		return p.position().add(0, 2.2, 0);
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Runs on the server in the END phase, once every 20 ticks per player.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
				|| p.tickCount % 20 != 0 || !p.isAlive() || p.isSpectator() || !enabled(p))
			return;
		var g = find(p);
		if (g == null || !g.isAlive() || g.level() != p.level())
			summon(p);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		if (enabled(event.getOriginal())) {
			// Only the flag is copied here; the old companion ID is not.
			CompoundTag data = state(event.getEntity());
			data.putBoolean(KEY, true);
			store(event.getEntity(), data);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			var g = find(p);
			// The stored flag and ID stay, so find can match a new companion only after summon
			// records its UUID.
			if (g != null)
				g.discard();
		}
	}

	@SubscribeEvent
	public static void migrate(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide || !((Object) event.getEntity() instanceof GarudaEntity g))
			return;
		// Restore a saved gravity flag and clear it
		CompoundTag nbt = g.getPersistentData();
		String key = "jslop_garuda_saved_gravity";
		if (nbt.contains(key)) {
			g.setNoGravity(nbt.getBoolean(key));
			nbt.remove(key);
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent
		public static void attributes(EntityAttributeCreationEvent e) {
			// Attributes come from GarudaCompanionEntity.attributes, the 40-health,
			// knockback-immune set.
			e.put(ModEntities.GARUDA_COMPANION.get(), GarudaCompanionEntity.attributes().build());
		}
	}
}
