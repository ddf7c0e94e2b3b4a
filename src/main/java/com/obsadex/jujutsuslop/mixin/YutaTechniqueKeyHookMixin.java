package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.AbilityInputGate;
import com.obsadex.jujutsuslop.ClientYutaTechniqueCache;
import com.obsadex.jujutsuslop.CopyCasting;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * HEAD hook for KeyStartTechniqueOnKeyPressedProcedure.
 *
 * When the player's active cursed technique is 5 and a copied slot (100 and up)
 * is selected, cancel the original handler and activate the copied technique.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure", remap = false)
public class YutaTechniqueKeyHookMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void activate(
            LevelAccessor world, double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {

        if (entity == null) return;

        // ── Read current technique type ──────────────────────────────────────────────
        JujutsucraftModVariables.PlayerVariables vars = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(null);
        if (vars == null) return;
        // Whichever technique slot is active (primary or second) must be technique 5.
        if ((vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) != 5.0) return;
        // Selections below 100 are the technique's own skills and are left to the original
        // handler.
        if (vars.PlayerSelectCurseTechnique < 100.0) return;
        // Cancelled before the side checks, so the original handler never runs for a copied slot
        // on either side.
        ci.cancel();

        // Selection 100 maps to copy index 0, 101 to index 1.
        int index = (int) vars.PlayerSelectCurseTechnique - 100;

        // ── Server-side: activate the copied technique ──────────────────────────────────────────────────────────────
        if (entity instanceof ServerPlayer serverPlayer) {
            // Bounds and other checks are left to CopyCasting on the server.
            CopyCasting.activate(serverPlayer, index, false);
            return;
        }

        // ── Client-side: guard check + set skill persistent data value ──────────
        if (entity.m_9236_().f_46443_ && entity instanceof Player clientPlayer) {
            // Set before the guards below, so it is recorded even when the start is refused.
            clientPlayer.getPersistentData().m_128379_("PRESS_Z", true);

            // Read the copied entries from the client sync cache.
            List<ClientYutaTechniqueCache.Entry> entries = ClientYutaTechniqueCache.getAll();

            // The client cache can lag the server list, so an out-of-range selection does nothing.
            if (index < 0 || index >= entries.size()) return;
            // No start while the cursed technique effect is already running.
            if (clientPlayer.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;

            // Gate the start on the client.
            if (!AbilityInputGate.canStart(clientPlayer, 5, index + 100, false, false)) return;

            ResetCounterProcedure.execute(clientPlayer);
            // The skill of the copied entry is what the client stores under "skill".
            clientPlayer.getPersistentData().m_128347_("skill", entries.get(index).skill());
        }
    }
}
