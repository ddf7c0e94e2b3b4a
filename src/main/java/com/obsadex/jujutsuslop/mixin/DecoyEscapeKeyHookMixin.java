package com.obsadex.jujutsuslop.mixin;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks KeyStartTechniqueOnKeyPressedProcedure.
 *
 * Sets jslop_decoy_escape_auth = true when the player's active technique is 18,
 * selection 11 is chosen and the decoy escape is unlocked and enabled.
 *
 * The flag is a one-shot fuse — DecoyEscapeExecuteMixin reads it on its first
 * call and clears it immediately.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure", remap = false)
public class DecoyEscapeKeyHookMixin {

    /**
     * This does not cancel, so the key press is still handled as normal after the flag is set.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jslop$setDecoyEscapeAuth(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {

        if (entity == null) return;
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);

            // The entities without the capability leave the flag untouched.
            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return;

            // The active technique (first or second slot) must be 18.
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean secondActive = (boolean) secondField.get(vars);
            Field ctField = vars.getClass().getDeclaredField(
                    secondActive ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);
            double ct = (double) ctField.get(vars);
            if (ct != 18.0) return;

            // Read select CT on the same cap instance — no second cap lookup needed.
            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double select = (double) selectField.get(vars);
            if (select != 11.0) return;

            // The flag is only set for server players that pass the same unlock and enable checks
            // as the execute side.
            if (!(entity instanceof ServerPlayer sp)) return;
            if (!sp.getPersistentData().m_128471_("jslop_csm_decoy_unlocked")) return;
            if (!sp.getPersistentData().m_128471_("jslop_csm_decoy_enabled"))  return;

            // The flag is never cleared here; it stays set until the next execute call with skill
            // 1811 uses it up.
            entity.getPersistentData().m_128379_("jslop_decoy_escape_auth", true);
        } catch (Exception ignored) {}
    }
}
