/*
 * Intercepts three Level primitives at their head on server levels: setBlock, destroyBlock and
 * playSound. When route yields a redirect for the call's coordinates, the crossing is audited and
 * the same operation runs on the redirect's level at the redirect's position, replacing the
 * original call. A per-thread flag is held around the forwarded call so the nested invocation on
 * the destination level passes straight through instead of being routed again.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes JJC procedure calls that place blocks, destroy blocks, or play sounds. The supplied
 * coordinates are transformed across a managed portal before the operation is applied in the
 * destination level.
 */
@Mixin(Level.class)
public abstract class JjcLevelCoordinatePortalMixin {

    /**
     * Reentry guard, true only while a forwarded operation runs on this thread. The finally blocks
     * call remove() rather than set(false), which restores the initial false.
     */
    @Unique
    private static final ThreadLocal<Boolean> JSLOP_COORDINATE_RUNNING =
            ThreadLocal.withInitial(() -> false);

    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jslop$routeSetBlock(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursion,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Client levels, and calls made from inside a forwarded operation, fall through to
        // vanilla.
        if (JSLOP_COORDINATE_RUNNING.get() || !((Object) this instanceof ServerLevel source)) {
            return;
        }
        // The block position is turned into a Vec3 so block and sound calls share one routing
        // path; a null redirect means no portal mapping applies.
        JjcPortalCompatibility.VirtualRedirect redirect = route(source, Vec3.m_82512_(pos));
        if (redirect == null) {
            return;
        }

        // The flag is set before both the audit and the forwarded call, so a setBlock made by
        // either one is not routed again.
        JSLOP_COORDINATE_RUNNING.set(true);
        try {
            JjcPortalCompatibility.auditSpatialCall(
                    source,
                    redirect.level(),
                    JjcPortalAudit.Primitive.BLOCK_OPERATION,
                    "set_block_crossed"
            );
            // The redirected Vec3 is turned back into a BlockPos. Setting the return value cancels
            // the original call, so the source level is never written.
            cir.setReturnValue(redirect.level().m_6933_(
                    BlockPos.m_274446_(redirect.position()),
                    state,
                    flags,
                    recursion
            ));
        } finally {
            // This runs even if the forwarded call throws, so later calls on this thread are still
            // routed.
            JSLOP_COORDINATE_RUNNING.remove();
        }
    }

    /**
     * Same routing as setBlock; drops, breaker and recursion are passed through unchanged.
     */
    @Inject(
            method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jslop$routeDestroyBlock(
            BlockPos pos,
            boolean drops,
            Entity breaker,
            int recursion,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (JSLOP_COORDINATE_RUNNING.get() || !((Object) this instanceof ServerLevel source)) {
            return;
        }
        JjcPortalCompatibility.VirtualRedirect redirect = route(source, Vec3.m_82512_(pos));
        if (redirect == null) {
            return;
        }

        JSLOP_COORDINATE_RUNNING.set(true);
        try {
            JjcPortalCompatibility.auditSpatialCall(
                    source,
                    redirect.level(),
                    JjcPortalAudit.Primitive.BLOCK_OPERATION,
                    "destroy_block_crossed"
            );
            // The destination level's destroyBlock result becomes the return value and cancels the
            // source-level destroy.
            cir.setReturnValue(redirect.level().m_7740_(
                    BlockPos.m_274446_(redirect.position()),
                    drops,
                    breaker,
                    recursion
            ));
        } finally {
            JSLOP_COORDINATE_RUNNING.remove();
        }
    }

    /**
     * Same routing for point sounds, using the raw x, y, z as the position without any block
     * conversion.
     */
    @Inject(
            method = "playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jslop$routeSound(
            Player excluded,
            double x,
            double y,
            double z,
            SoundEvent sound,
            SoundSource category,
            float volume,
            float pitch,
            CallbackInfo ci
    ) {
        if (JSLOP_COORDINATE_RUNNING.get() || !((Object) this instanceof ServerLevel source)) {
            return;
        }
        JjcPortalCompatibility.VirtualRedirect redirect = route(source, new Vec3(x, y, z));
        if (redirect == null) {
            return;
        }

        JSLOP_COORDINATE_RUNNING.set(true);
        try {
            JjcPortalCompatibility.auditSpatialCall(
                    source,
                    redirect.level(),
                    JjcPortalAudit.Primitive.SOUND,
                    "sound_crossed"
            );
            // f_82479_, f_82480_ and f_82481_ are the transformed x, y and z; the excluded player,
            // category, volume and pitch are passed unchanged.
            redirect.level().m_6263_(
                    excluded,
                    redirect.position().f_82479_,
                    redirect.position().f_82480_,
                    redirect.position().f_82481_,
                    sound,
                    category,
                    volume,
                    pitch
            );
            // playSound returns void, so the original is skipped with an explicit cancel rather
            // than a return value.
            ci.cancel();
        } finally {
            JSLOP_COORDINATE_RUNNING.remove();
        }
    }

    /**
     * Returns null, which leaves the call untouched, unless JjcPortalCompatibility reports a JJC
     * procedure call; after that, redirectCoordinateEffect decides and may also return null.
     */
    @Unique
    private static JjcPortalCompatibility.VirtualRedirect route(ServerLevel source, Vec3 position) {
        if (!JjcPortalCompatibility.isJjcProcedureCall()) {
            return null;
        }
        return JjcPortalCompatibility.redirectCoordinateEffect(source, position);
    }
}
