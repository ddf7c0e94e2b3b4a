/*
 * Cancels the jujutsucraft slash projectile renderer at its start for any entity whose m_20148_
 * value DismantleRenderer.replaces accepts. That renderer's drawing is skipped for those entities,
 * and every other slash draws as before.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.DismantleRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.client.renderer.ProjectileSlashRenderer", remap = false)
public class DismantleRendererMixin {
	@Inject(method = "render(Lnet/mcreator/jujutsucraft/entity/ProjectileSlashEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
			at = @At("HEAD"), cancellable = true)
	private void jslop$replace(@Coerce Entity entity, float yaw, float partial,
			PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
		if (DismantleRenderer.replaces(entity.m_20148_())) ci.cancel();
	}
}
