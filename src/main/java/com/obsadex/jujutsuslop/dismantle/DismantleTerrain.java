/*
 * Resolves a slash's owner and decides whether the slash may remove a block, removing it when
 * allowed. Air or a block without a collision shape passes unchanged. Each other rule, checked in
 * order, returns false on failure, which DismantleMotion treats as the end of the slash.
 */
package com.obsadex.jujutsuslop.dismantle;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

public final class DismantleTerrain {
    private static final TagKey<Block> BARRIER = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("jujutsucraft:barrier"));

    private DismantleTerrain() {}

    /**
     * Falls back to the slash itself off the server side, when no entity has the stored UUID, or
     * when the string does not parse.
     */
    public static Entity owner(Entity slash) {
        if (!(slash.m_9236_() instanceof ServerLevel level)) {
            return slash;
        }
        try {
            Entity owner = level.m_8791_(UUID.fromString(slash.getPersistentData().m_128461_("OWNER_UUID")));
            return owner == null ? slash : owner;
        } catch (IllegalArgumentException ignored) {
            return slash;
        }
    }

    /** Breaks the block only if the owner is allowed to; returns false when the slash should stop. */
    public static boolean cut(ServerLevel level, BlockPos position, Entity slash, Entity owner) {
        BlockState state = level.m_8055_(position);
        if (state.m_60795_() || state.m_60812_(level, position).m_83281_()) {
            return true;
        }
        // Stops on a negative m_60800_ value, the barrier tag, a failed m_61937_ check, the
        // f_46132_ game rule being off, or a canEntityDestroy refusal.
        if (state.m_60800_(level, position) < 0.0F || state.m_204336_(BARRIER)
                || !level.m_6857_().m_61937_(position)
                || !level.m_46469_().m_46207_(GameRules.f_46132_)
                || !state.canEntityDestroy(level, position, owner)) {
            return false;
        }
        // An owner that is not a player also needs the Forge mob griefing event to allow it.
        if (!(owner instanceof ServerPlayer) && !ForgeEventFactory.getMobGriefingEvent(level, owner)) {
            return false;
        }
        // A player owner needs m_7966_ and m_36326_ to pass and the BreakEvent not to be
        // cancelled; Forge's post returns true on cancellation.
        if (owner instanceof ServerPlayer player && (!level.m_7966_(player, position)
                || !player.m_36326_()
                || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, state, player)))) {
            return false;
        }
        // The slash itself must be a LivingEntity to pass the Forge destroy-block check; otherwise
        // the slash stops.
        if (!(slash instanceof LivingEntity actor)
                || !ForgeEventFactory.onEntityDestroyBlock(actor, position, state)) {
            return false;
        }
        // Replaces the block with the state from m_60819_().m_76188_(), using flag 3 to update
        // neighbours and clients, and returns whether the set succeeded.
        return level.m_7731_(position, state.m_60819_().m_76188_(), 3);
    }
}
