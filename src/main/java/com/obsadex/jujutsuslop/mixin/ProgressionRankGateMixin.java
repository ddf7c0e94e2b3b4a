/*
 * Stops the jujutsucraft entity-death procedure from granting sorcerer-grade advancements while
 * the overhauled progression gamerule is on. Each advancement award inside execute is wrapped:
 * with a running server, the rule true and an advancement id in the jujutsucraft namespace whose
 * path starts with sorcerer_grade_, the award is skipped and false is returned. Every other award
 * runs unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.JslopGamerules;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.WhenEntityDieProcedure", remap = false)
public abstract class ProgressionRankGateMixin
{
	@WrapOperation(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/PlayerAdvancements;award(Lnet/minecraft/advancements/Advancement;Ljava/lang/String;)Z", remap = true))
	private static boolean jslop$recommendations(PlayerAdvancements progress, Advancement advancement, String criterion, Operation<Boolean> original)
	{
		// The wrapped call carries no level, so the server is fetched globally; with no server the
		// award always goes through.
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null && server.m_129900_().m_46207_(JslopGamerules.OVERHAULED_PROGRESSION)
				&& advancement.m_138327_().m_135827_().equals("jujutsucraft")
				&& advancement.m_138327_().m_135815_().startsWith("sorcerer_grade_"))
			return false;
		return original.call(progress, advancement, criterion);
	}
}
