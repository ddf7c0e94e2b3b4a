/*
 * Two handlers run at the end of Camera.setup and reposition the camera for the local player's
 * main view. The first places it behind a projection anchor supplied by ProjectionCamera. The
 * second pulls the third-person camera further back by a factor from SpeedChain. The second
 * returns early whenever an anchor is present, which is exactly when the first acts.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.ProjectionCamera;
import com.obsadex.jujutsuslop.client.projection.SpeedChain;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Repositions the main camera for a projection anchor or the speed overview. */
@Mixin(Camera.class)
public abstract class ProjectionCameraMixin {

    @Shadow private boolean f_90560_;

    @Shadow protected abstract void m_90584_(double x, double y, double z);

    @Shadow protected abstract void m_90572_(float yaw, float pitch);

    @Shadow protected abstract void m_90568_(double forward, double up, double right);

    @Shadow private double m_90566_(double distance) { throw new AssertionError(); }

    /**
     * Places the camera at the leading host frame instead of the player.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void jslop$followLeadingFrame(
        BlockGetter level, Entity entity, boolean thirdPerson, boolean mirrored, float partial, CallbackInfo ci
    ) {
        Minecraft client = Minecraft.m_91087_();
        // Other entities, and any camera other than the one client.f_91063_.m_109153_() returns,
        // keep vanilla placement.
        if (entity != client.f_91074_ || (Object) this != client.f_91063_.m_109153_()) {
            return;
        }
        Vec3 anchor = ProjectionCamera.anchor(partial);
        if (anchor == null) {
            return;
        }
        // Rotation is set before the position and the relative move, because m_90568_ takes
        // forward, up and right offsets that depend on the facing.
        this.f_90560_ = true;
        this.m_90572_(entity.m_5675_(partial), entity.m_5686_(partial));
        this.m_90584_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        // The negative forward offset moves the camera back by ProjectionCamera.rearDistance
        // applied to whatever m_90566_ yields for 4.0.
        this.m_90568_(-ProjectionCamera.rearDistance(this.m_90566_(4.0)), 0.0, 0.0);
    }

    /**
     * Draws the third-person camera further back as the overview factor grows.
     * The retraction is a pure view offset: nothing about the player or the world moves.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void jslop$speedOverview(
        BlockGetter level, Entity entity, boolean thirdPerson, boolean mirrored, float partial, CallbackInfo ci
    ) {
        Minecraft client = Minecraft.m_91087_();
        if (entity != client.f_91074_ || (Object) this != client.f_91063_.m_109153_()) {
            return;
        }
        double k = SpeedChain.overview(thirdPerson);
        // Unlike the anchor handler, this one is limited to third person, and it yields to an
        // active anchor.
        if (k <= 0.0 || !thirdPerson || ProjectionCamera.anchor(partial) != null) {
            return;
        }
        float yaw = entity.m_5675_(partial);
        float pitch = entity.m_5686_(partial);
        // A mirrored view faces the player, so the yaw turns half a circle and the pitch flips
        // sign.
        if (mirrored) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        this.m_90572_(yaw, pitch);
        this.m_90584_(
            Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_()),
            Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_()) + entity.m_20192_(),
            Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_())
        );
        // The requested distance grows linearly with k: a k of 0.5 asks for 8.0 and a k of 1.0
        // asks for 12.0. The value is passed through m_90566_ before the backward move.
        this.m_90568_(-this.m_90566_(4.0 + 8.0 * k), 0.0, 0.0);
    }
}
