/*
 * Hooks the start of EntityRenderDispatcher.getRenderer so that a client player found in one of
 * the three CLIENT_FORMS sets is drawn with that form's renderer instead of the dispatcher's
 * normal choice. The checks run in a fixed order: Naoya, then Yuki, then Dabura. A player found in
 * more than one set therefore gets the first match.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.client.dabura.DaburaClient;
import com.obsadex.jujutsuslop.client.naoya.NaoyaClient;
import com.obsadex.jujutsuslop.client.yuki.YukiClient;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.naoya.NaoyaForm;
import com.obsadex.jujutsuslop.yuki.YukiForm;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class DaburaPlayerRendererMixin {
	@Inject(method = "getRenderer", at = @At("HEAD"), cancellable = true)
	private <T extends Entity> void jslop$daburaRenderer(T entity, CallbackInfoReturnable<EntityRenderer<? super T>> cir) {
		// A null renderer from a client fails its check and falls through to the next one. If no
		// check sets a return value, the dispatcher's own lookup runs unchanged.
		if (entity instanceof AbstractClientPlayer player && NaoyaForm.CLIENT_FORMS.contains(player.m_20148_()) && NaoyaClient.renderer() != null) {
			cir.setReturnValue((EntityRenderer) NaoyaClient.renderer());
			return;
		}
		if (entity instanceof AbstractClientPlayer player && YukiForm.CLIENT_FORMS.contains(player.m_20148_()) && YukiClient.renderer() != null) {
			cir.setReturnValue((EntityRenderer) YukiClient.renderer());
			return;
		}
		if (entity instanceof AbstractClientPlayer player && DaburaForm.CLIENT_FORMS.contains(player.m_20148_()) && DaburaClient.renderer() != null) {
			cir.setReturnValue((EntityRenderer) DaburaClient.renderer());
		}
	}
}
