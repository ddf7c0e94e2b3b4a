/*
 * Manages the single Piercing Ox each player owns, tracking the current one through
 * PiercingOxRoster. summon reuses a live ox in the owner's level, or places a new one at a spot
 * from spawnPosition and records it before discarding any ox in another level. dismiss, also run
 * on logout, clears the roster entry and discards every ox the player owns in any level. The
 * entity's FollowOwner goal also calls spawnPosition for long-distance teleports, and a nested
 * mod-bus class registers its attributes.
 */
package com.obsadex.jujutsuslop.tenshadows;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.obsadex.jujutsuslop.ModEntities;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PiercingOxSummons {
	/**
	 * Thrown when no spot passes the checks or the level refuses the new entity.
	 */
	private static final SimpleCommandExceptionType NO_SPACE = new SimpleCommandExceptionType(Component.literal("No clear ground nearby for Piercing Ox. Try an open area."));

	/**
	 * The roster id alone is not enough: the entity must be loaded in some level, alive, and still
	 * carry this owner's id.
	 */
	public static PiercingOxEntity find(ServerPlayer owner) {
		UUID id = PiercingOxRoster.get(owner.server).current(owner.getUUID());
		if (id == null) return null;
		for (ServerLevel level : owner.server.getAllLevels()) {
			if (level.getEntity(id) instanceof PiercingOxEntity tiger && owner.getUUID().equals(tiger.ownerId()) && tiger.isAlive()) return tiger;
		}
		return null;
	}

	public static PiercingOxEntity summon(ServerPlayer owner) throws CommandSyntaxException {
		PiercingOxEntity old = find(owner);
		// An ox in another dimension is not reused; a new one is placed beside the owner instead.
		if (old != null && old.level() == owner.level()) return old;
		PiercingOxEntity tiger = ModEntities.PIERCING_OX.get().create(owner.serverLevel());
		if (tiger == null) throw new IllegalStateException("Piercing Ox registration missing");
		Vec3 at = spawnPosition(owner, tiger);
		if (at == null) throw NO_SPACE.create();
		tiger.setOwner(owner);
		tiger.moveTo(at.x, at.y, at.z, owner.getYRot(), 0.0F);
		if (!owner.serverLevel().addFreshEntity(tiger)) throw NO_SPACE.create();
		// Writing the new id first makes the old ox no longer current, and discarding it only
		// after a successful add means a failed summon leaves the old ox and its entry intact.
		PiercingOxRoster.get(owner.server).put(owner.getUUID(), tiger.getUUID());
		if (old != null) old.discard();
		return tiger;
	}

	public static void dismiss(ServerPlayer owner) {
		PiercingOxRoster.get(owner.server).remove(owner.getUUID());
		// Discards by owner id across all levels, so strays missing from the roster go too.
		for (ServerLevel level : owner.server.getAllLevels()) for (Entity entity : level.getAllEntities()) if (entity instanceof PiercingOxEntity tiger && owner.getUUID().equals(tiger.ownerId())) tiger.discard();
	}

	/**
	 * Checks rings of 3, 4.5 and 6 blocks, eight directions 45 degrees apart, and nine heights
	 * each, and returns the first fit. With yaw 90 and angle 0, sin is 1 and cos is 0, so the
	 * first candidate is 3 blocks toward negative x at the owner's z, the way the owner faces.
	 */
	public static Vec3 spawnPosition(ServerPlayer owner, PiercingOxEntity tiger) {
		for (double radius : new double[] {3.0D, 4.5D, 6.0D}) {
			for (int angle = 0; angle < 8; angle++) {
				double a = Math.toRadians(owner.getYRot() + angle * 45);
				double x = owner.getX() - Math.sin(a) * radius;
				double z = owner.getZ() + Math.cos(a) * radius;
				for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
					BlockPos feet = BlockPos.containing(x, owner.getY() + dy, z);
					// Unloaded positions and positions outside the world border are skipped before
					// any block state is read.
					if (!owner.level().isLoaded(feet) || !owner.level().getWorldBorder().isWithinBounds(feet)) continue;
					BlockPos ground = feet.below();
					if (!owner.level().getBlockState(ground).isFaceSturdy(owner.level(), ground, Direction.UP)) continue;
					Vec3 at = new Vec3(x, feet.getY() + 0.01D, z);
					AABB box = tiger.getBoundingBox().move(at.subtract(tiger.position()));
					// The box needs 0.15 blocks of horizontal clearance and no liquid inside it.
					if (owner.level().noCollision(tiger, box.inflate(0.15D, 0.0D, 0.15D)) && !owner.level().containsAnyLiquid(box)) return at;
				}
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Leaving the server dismisses the player's ox, so none outlives its owner's session.
		if (event.getEntity() instanceof ServerPlayer p) dismiss(p);
	}

	private static int dismissCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		dismiss(context.getSource().getPlayerOrException());
		context.getSource().sendSuccess(() -> Component.literal("Piercing Ox dismissed."), false);
		return 1;
	}

	private static int summonCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		summon(context.getSource().getPlayerOrException());
		context.getSource().sendSuccess(() -> Component.literal("Piercing Ox summoned."), false);
		return 1;
	}

	private static boolean hasPermission(CommandSourceStack source) {
		return source.hasPermission(2);
	}

	@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class PiercingOxRegistration {
		@SubscribeEvent
		public static void registerPiercingOxAttributes(EntityAttributeCreationEvent e) {
			// Registers the attributes from PiercingOxEntity.attributes for the entity type during
			// the mod-bus event.
			e.put(ModEntities.PIERCING_OX.get(), PiercingOxEntity.attributes().build());
		}
	}
}
