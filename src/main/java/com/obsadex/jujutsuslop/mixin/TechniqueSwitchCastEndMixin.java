/*
 * Runs at the start of the native cursed-technique expiry procedure. It ends the entity's cast
 * cooldown through CsmCastCooldowns and stores false under CSM_EXTRACT_ACTIVE for players. It
 * skips the native expiry entirely when TechniqueSwitches.cleaning is true for the entity.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniquePotionExpiresProcedure", remap = false)
public abstract class TechniqueSwitchCastEndMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$interrupted(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) { CsmCastCooldowns.finish(entity); if (entity instanceof Player) entity.getPersistentData().m_128379_("CSM_EXTRACT_ACTIVE", false); if (TechniqueSwitches.cleaning(entity)) ci.cancel(); }
}
