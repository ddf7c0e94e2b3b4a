package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Authentic Mutual Love requires the jujutsucraft:skill_curseis_lifted advancement.
 *
 * HEAD fires before any AML logic runs.  If the advancement is missing or not done:
 *   - sends a hint to the player,
 *   - sets skill = 0,
 *   - cancels the procedure via ci.cancel().
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveProcedure",
       remap   = false)
public class AuthenticMutualLoveGateMixin {

    /**
     * Runs at HEAD so that cancelling stops the whole AML procedure before any of its effects.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$gatePureLove(
            LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {

        // Non-player entities skip the gate and run AML unchanged.
        if (!(entity instanceof ServerPlayer player)) return;

        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", "skill_curseis_lifted"));
        // An advancement unknown to the server counts the same as one not yet earned.
        boolean satisfied = adv != null &&
                player.m_8960_().m_135996_(adv).m_8193_();

        if (!satisfied) {
            player.m_5661_(
                    Component.m_237113_("Authentic Mutual Love requires Pure Love to have been used first."),
                    true);
            JujutsuSlop.LOGGER.debug("[JSlop] AuthenticMutualLoveGateMixin: blocked AML for {} (skill_curseis_lifted not complete)", player.m_6302_());
            // Clear the selected skill before cancelling.
            entity.getPersistentData().m_128347_("skill", 0.0);
            ci.cancel();
        }
    }
}
