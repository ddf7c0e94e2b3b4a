/*
 * Cancels the mod's Reverse Cursed Technique key procedure at its start whenever the entity's
 * persistent data answers m_128471_ for the rct_burnout_recovering key, so nothing in that
 * procedure runs. A player also receives a red explanatory message, but only when m_5776_ on its
 * level returns false.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks Reverse Cursed Technique while burnout recovery is being channeled.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure", remap = false)
public class BurnoutRecoveryRctBlockMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void blockDuringBurnoutRecovery(Entity entity, CallbackInfo ci) {
        // A null entity is left alone, and the original procedure runs as usual.
        if (entity == null) return;
        if (!entity.getPersistentData().m_128471_("rct_burnout_recovering")) return;

        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            player.m_213846_(Component.m_237113_(
                    "\u00a7cYou cannot use Reverse Cursed Technique while channeling technique recovery."
            ));
        }
        // Cancellation applies to any flagged entity, not just players, whether or not a message
        // was sent.
        ci.cancel();
    }
}
