/*
 * Server-side entry points that create, locate and remove each player's single Tiger Funeral, plus
 * the operator command and event hooks that drive them. summon first calls find, which reads
 * TigerRoster and then scans every level. It reuses a tiger already in the owner's level;
 * otherwise it spawns a new one at a spot chosen by spawnPosition and records it in the roster
 * before removing the old one. dismiss clears the roster entry and removes every tiger the player
 * owns, and it also runs when the player logs out. The nested Registration class registers entity
 * attributes on the mod event bus.
 */
package com.obsadex.jujutsuslop.tenshadows;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.obsadex.jujutsuslop.ModEntities;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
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
public final class TigerSummons {
    /**
     * Thrown both when no candidate position passes the checks and when the level refuses to add
     * the entity.
     */
    private static final SimpleCommandExceptionType NO_SPACE =
            new SimpleCommandExceptionType(Component.m_237113_("No clear ground nearby for Tiger Funeral. Try an open area."));

    public static TigerFuneralEntity find(ServerPlayer owner) {
        UUID id = TigerRoster.get(owner.f_8924_).current(owner.m_20148_());
        if (id == null) return null;
        // The roster holds only a UUID, so each server level is searched; the owner check rejects
        // an id that resolves to another player's tiger.
        for (ServerLevel level : owner.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof TigerFuneralEntity tiger
                    && owner.m_20148_().equals(tiger.ownerId()) && tiger.m_6084_()) return tiger;
        }
        return null;
    }

    public static TigerFuneralEntity summon(ServerPlayer owner) throws CommandSyntaxException {
        TigerFuneralEntity old = find(owner);
        // A tiger left in another level is not reused; a fresh one is made and the old one is
        // removed after the roster switches.
        if (old != null && old.m_9236_() == owner.m_9236_()) return old;

        TigerFuneralEntity tiger = ModEntities.TIGER_FUNERAL.get().m_20615_(owner.m_284548_());
        if (tiger == null) throw new IllegalStateException("Tiger Funeral registration missing");
        Vec3 at = spawnPosition(owner, tiger);
        if (at == null) throw NO_SPACE.create();
        tiger.setOwner(owner);
        tiger.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner.m_146908_(), 0.0F);
        // The roster is written only after the entity is added, so a failed spawn leaves the
        // earlier record in place.
        if (!owner.m_284548_().m_7967_(tiger)) throw NO_SPACE.create();

        TigerRoster.get(owner.f_8924_).put(owner.m_20148_(), tiger.m_20148_());
        // Removed last; even without this call, the old tiger's own periodic check would see it is
        // no longer current and despawn.
        if (old != null) old.m_146870_();
        return tiger;
    }

    public static void dismiss(ServerPlayer owner) {
        TigerRoster.get(owner.f_8924_).remove(owner.m_20148_());
        // Scans all entities instead of only the roster id, so stale copies from earlier summons
        // are removed too.
        for (ServerLevel level : owner.f_8924_.m_129785_())
            for (Entity entity : level.m_8583_())
                if (entity instanceof TigerFuneralEntity tiger && owner.m_20148_().equals(tiger.ownerId()))
                    tiger.m_146870_();
    }

    /** Searches rings around the owner for a loaded, in-border, dry spot with solid ground and room for the tiger. */
    public static Vec3 spawnPosition(ServerPlayer owner, TigerFuneralEntity tiger) {
        // Up to 3 radii × 8 headings × 9 heights = 216 candidates, nearest ring first.
        for (double radius : new double[]{3.0D, 4.5D, 6.0D})
            for (int angle = 0; angle < 8; ++angle) {
                // Headings step by 45 degrees starting from the owner's m_146908_ angle; with that
                // angle at 0 and radius 3, the first candidate keeps x and adds 3 to z.
                double angleRad = Math.toRadians(owner.m_146908_() + angle * 45);
                double x = owner.m_20185_() - Math.sin(angleRad) * radius;
                double z = owner.m_20189_() + Math.cos(angleRad) * radius;
                // Heights are tried closest first, alternating above and below the owner's level.
                for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                    BlockPos feet = BlockPos.m_274561_(x, owner.m_20186_() + dy, z);
                    if (!owner.m_9236_().m_46805_(feet)
                            || !owner.m_9236_().m_6857_().m_61937_(feet)) continue;
                    BlockPos ground = feet.m_7495_();
                    if (!owner.m_9236_().m_8055_(ground).m_60783_(owner.m_9236_(), ground, Direction.UP))
                        continue;
                    // Lifted 0.01 above the block top so the box does not start out touching the
                    // ground.
                    Vec3 at = new Vec3(x, feet.m_123342_() + 0.01D, z);
                    // Shifts the tiger's current bounding box onto the candidate point.
                    AABB box = tiger.m_20191_().m_82383_(at.m_82546_(tiger.m_20182_()));
                    // The space check uses the box widened by 0.15 on X and Z as a margin, while
                    // the second check runs on the unwidened box.
                    if (owner.m_9236_().m_45756_(tiger, box.m_82377_(0.15D, 0.0D, 0.15D))
                            && !owner.m_9236_().m_46855_(box))
                        return at;
                }
            }
        return null;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Requires permission level 2; bare /jslopsummon summons, and /jslopsummon dismiss
        // dismisses, both acting on the command source's player.
        event.getDispatcher().register(Commands.m_82127_("jslopsummon")
                .requires(source -> isOperator(source))
                .executes(TigerSummons::summonCommand)
                .then(Commands.m_82127_("dismiss").executes(TigerSummons::dismissCommand)));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends the summon, so no tiger outlives its owner's session.
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
    }

    private static int dismissCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        dismiss(context.getSource().m_81375_());
        context.getSource().m_288197_(() -> Component.m_237113_("Tiger Funeral dismissed."), false);
        return 1;
    }

    private static int summonCommand(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        summon(context.getSource().m_81375_());
        context.getSource().m_288197_(() -> Component.m_237113_("Tiger Funeral summoned."), false);
        return 1;
    }

    private static boolean isOperator(CommandSourceStack source) {
        return source.m_6761_(2);
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void attributes(EntityAttributeCreationEvent event) {
            // Built from the builder returned by TigerFuneralEntity.attributes().
            event.put(ModEntities.TIGER_FUNERAL.get(), TigerFuneralEntity.attributes().m_22265_());
        }
    }
}
