/*
 * Creates, finds and removes the single Mahoraga entity each player owns, using a server-wide
 * roster that maps the owner's UUID to the entity's UUID. summon first asks find for a live one
 * and reuses it when it is in the owner's level. Otherwise it places a fresh one at a spot from
 * spawnPosition, records it in the roster and only then discards the old one. dismiss, also run on
 * logout, clears the roster entry and discards every Mahoraga owned by the player in any level. A
 * nested mod-bus class registers the entity's attributes.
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

/**
 * Subscribes on the default Forge bus, where player logout events are posted; attribute
 * registration lives in the nested class on the mod bus.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class MahoragaSummons {
	private static final SimpleCommandExceptionType NO_SPACE = new SimpleCommandExceptionType(Component.literal("No clear ground nearby for Mahoraga. Try an open area."));

	/**
	 * Searches every loaded level because the summon may be in another dimension. Returns null
	 * when the roster has no id, no level holds that entity, its owner id differs or it is dead.
	 */
	public static MahoragaEntity find(ServerPlayer owner) {
		UUID id = MahoragaRoster.get(owner.server).current(owner.getUUID());
		if (id == null) return null;
		for (ServerLevel level : owner.server.getAllLevels()) {
			if (level.getEntity(id) instanceof MahoragaEntity tiger && owner.getUUID().equals(tiger.ownerId()) && tiger.isAlive()) return tiger;
		}
		return null;
	}

	public static MahoragaEntity summon(ServerPlayer owner) throws CommandSyntaxException {
		MahoragaEntity old = find(owner);
		// A live summon in the owner's own level is handed back unchanged, so repeated summons
		// never stack.
		if (old != null && old.level() == owner.level()) return old;
		MahoragaEntity tiger = ModEntities.MAHORAGA.get().create(owner.serverLevel());
		if (tiger == null) throw new IllegalStateException("Mahoraga registration missing");
		// Placement is checked before the owner is set or the entity added, so a failed search
		// leaves nothing in the world.
		Vec3 at = spawnPosition(owner, tiger);
		if (at == null) throw NO_SPACE.create();
		tiger.setOwner(owner);
		tiger.moveTo(at.x, at.y, at.z, owner.getYRot(), 0.0F);
		if (!owner.serverLevel().addFreshEntity(tiger)) throw NO_SPACE.create();
		// The roster switches to the new id before the old summon is discarded, and both happen
		// only after the add succeeded. A failed summon keeps the old entity and its entry.
		MahoragaRoster.get(owner.server).put(owner.getUUID(), tiger.getUUID());
		if (old != null) old.discard();
		return tiger;
	}

	public static void dismiss(ServerPlayer owner) {
		MahoragaRoster.get(owner.server).remove(owner.getUUID());
		// Scans all entities instead of relying on the roster, so any stray Mahoraga owned by this
		// player is removed too.
		for (ServerLevel level : owner.server.getAllLevels()) for (Entity entity : level.getAllEntities()) if (entity instanceof MahoragaEntity tiger && owner.getUUID().equals(tiger.ownerId())) tiger.discard();
	}

	/**
	 * Tries up to 3 radii × 8 directions × 9 heights = 216 spots, nearest ring first, and returns
	 * the first that passes. With yaw 0 and angle 0, a is 0, so x stays at the owner's x and z
	 * grows by 4: the first candidate is 4 blocks straight ahead, and each later step turns 45
	 * degrees. Returns null when nothing fits.
	 */
	public static Vec3 spawnPosition(ServerPlayer owner, MahoragaEntity tiger) {
		for (double radius : new double[] {4.0D, 5.5D, 7.0D}) {
			for (int angle = 0; angle < 8; angle++) {
				double a = Math.toRadians(owner.getYRot() + angle * 45);
				double x = owner.getX() - Math.sin(a) * radius;
				double z = owner.getZ() + Math.cos(a) * radius;
				// Height offsets alternate above and below the owner's level, nearest first.
				for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
					BlockPos feet = BlockPos.containing(x, owner.getY() + dy, z);
					if (!owner.level().isLoaded(feet) || !owner.level().getWorldBorder().isWithinBounds(feet)) continue;
					BlockPos ground = feet.below();
					// The block under the feet needs a full upward face to stand on.
					if (!owner.level().getBlockState(ground).isFaceSturdy(owner.level(), ground, Direction.UP)) continue;
					// The 0.01 lift keeps the box from touching the ground block's top face.
					Vec3 at = new Vec3(x, feet.getY() + 0.01D, z);
					// Moves the entity's current box by the offset to the candidate, so the test
					// uses its real size wherever it now sits.
					AABB box = tiger.getBoundingBox().move(at.subtract(tiger.position()));
					// The 0.15 horizontal padding demands free space around the body; the liquid
					// test uses the unpadded box.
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
		// Only server players are handled; their summons are cleared when they leave.
		if (event.getEntity() instanceof ServerPlayer p) dismiss(p);
	}

	private static int dismissCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		dismiss(context.getSource().getPlayerOrException());
		context.getSource().sendSuccess(() -> Component.literal("Mahoraga dismissed."), false);
		return 1;
	}

	private static int summonCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		summon(context.getSource().getPlayerOrException());
		context.getSource().sendSuccess(() -> Component.literal("Mahoraga summoned."), false);
		return 1;
	}

	private static boolean hasPermission(CommandSourceStack source) {
		return source.hasPermission(2);
	}

	@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class MahoragaRegistration {
		/**
		 * Supplies the attribute set built by MahoragaEntity.attributes on the mod-bus
		 * EntityAttributeCreationEvent.
		 */
		@SubscribeEvent
		public static void registerMahoragaAttributes(EntityAttributeCreationEvent e) {
			e.put(ModEntities.MAHORAGA.get(), MahoragaEntity.attributes().build());
		}
	}

}
