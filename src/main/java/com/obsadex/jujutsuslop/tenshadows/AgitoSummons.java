/*
 * Server-side lifecycle of each player's Agito: find resolves the roster entry to a live entity in
 * any level, summon reuses or replaces it at a clear spot, and dismiss clears the entry and
 * discards the player's Agitos. spawnPosition is shared with the follow goal's long-range
 * teleport. Logging out dismisses, and a nested MOD-bus subscriber registers the entity's
 * attributes.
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
public final class AgitoSummons {
    private static final SimpleCommandExceptionType NO_SPACE = new SimpleCommandExceptionType(
            Component.m_237113_("No clear ground nearby for Merged Beast Agito. Try an open area."));

    public static AgitoEntity find(ServerPlayer owner) {
        // Returns null when there is no entry, or the recorded entity is not loaded, is dead or
        // belongs to someone else.
        UUID id = AgitoRoster.get(owner.f_8924_).current(owner.m_20148_());
        if (id == null) return null;
        for (ServerLevel level : owner.f_8924_.m_129785_()) {
            if (level.m_8791_(id) instanceof AgitoEntity tiger
                    && owner.m_20148_().equals(tiger.ownerId()) && tiger.m_6084_()) return tiger;
        }
        return null;
    }

    public static AgitoEntity summon(ServerPlayer owner) throws CommandSyntaxException {
        AgitoEntity old = find(owner);
        // An existing Agito in the player's level is returned unchanged; one in another level is
        // replaced.
        if (old != null && old.m_9236_() == owner.m_9236_()) return old;
        AgitoEntity tiger = ModEntities.AGITO.get().m_20615_(owner.m_284548_());
        if (tiger == null) throw new IllegalStateException("Merged Beast Agito registration missing");
        Vec3 at = spawnPosition(owner, tiger);
        // No clear ground and a refused add both surface as the same command error.
        if (at == null) throw NO_SPACE.create();
        tiger.setOwner(owner);
        tiger.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner.m_146908_(), 0.0F);
        if (!owner.m_284548_().m_7967_(tiger)) throw NO_SPACE.create();
        // The roster names the new summon before the old one is discarded; any other stale Agito
        // fails the current check in its own tick and removes itself.
        AgitoRoster.get(owner.f_8924_).put(owner.m_20148_(), tiger.m_20148_());
        if (old != null) old.m_146870_();
        return tiger;
    }

    public static void dismiss(ServerPlayer owner) {
        // Clearing the entry first also makes any Agito this scan misses discard itself at its
        // next roster check.
        AgitoRoster.get(owner.f_8924_).remove(owner.m_20148_());
        for (ServerLevel level : owner.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof AgitoEntity tiger && owner.m_20148_().equals(tiger.ownerId()))
                    tiger.m_146870_();
            }
        }
    }

    public static Vec3 spawnPosition(ServerPlayer owner, AgitoEntity tiger) {
        // Searches nearest first: radii 3, 4.5 and 6, eight directions 45° apart starting at the
        // owner's facing, and heights alternating outward to ±4, 216 tries before null. Example:
        // owner at (0, 64, 0), yaw 0, radius 3 gives x = 0 − sin 0·3 = 0, z = 0 + cos 0·3 = 3.
        for (double radius : new double[] {3.0D, 4.5D, 6.0D}) {
            for (int angle = 0; angle < 8; angle++) {
                double angleRad = Math.toRadians(owner.m_146908_() + angle * 45);
                double x = owner.m_20185_() - Math.sin(angleRad) * radius, z = owner.m_20189_() + Math.cos(angleRad) * radius;
                for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                    BlockPos feet = BlockPos.m_274561_(x, owner.m_20186_() + dy, z);
                    // Skips unloaded chunks and positions outside the world border.
                    if (!owner.m_9236_().m_46805_(feet) || !owner.m_9236_().m_6857_().m_61937_(feet)) continue;
                    BlockPos ground = feet.m_7495_();
                    // Requires a block below whose top face is sturdy.
                    if (!owner.m_9236_().m_8055_(ground).m_60783_(owner.m_9236_(), ground, Direction.UP)) continue;
                    Vec3 at = new Vec3(x, feet.m_123342_() + 0.01D, z);
                    // Shifts the tiger's current box by the offset to the candidate, then requires
                    // no collision even widened by 0.15 horizontally, and no liquid.
                    AABB box = tiger.m_20191_().m_82383_(at.m_82546_(tiger.m_20182_()));
                    if (owner.m_9236_().m_45756_(tiger, box.m_82377_(0.15D, 0.0D, 0.15D))
                            && !owner.m_9236_().m_46855_(box)) return at;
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
        // Clears the entry and discards at once rather than waiting for each Agito's own owner
        // check.
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
    }

    private static int dismissCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        dismiss(context.getSource().m_81375_());
        context.getSource().m_288197_(() -> Component.m_237113_("Merged Beast Agito dismissed."), false);
        return 1;
    }

    private static int summonCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        summon(context.getSource().m_81375_());
        context.getSource().m_288197_(() -> Component.m_237113_("Merged Beast Agito summoned."), false);
        return 1;
    }

    private static boolean hasOpPermission(CommandSourceStack source) {
        return source.m_6761_(2);
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class AgitoRegistration {
        @SubscribeEvent
        public static void registerAgitoAttributes(EntityAttributeCreationEvent event) {
            // Builds the attribute set from AgitoEntity.attributes for the registered type.
            event.put(ModEntities.AGITO.get(), AgitoEntity.attributes().m_22265_());
        }
    }
}
