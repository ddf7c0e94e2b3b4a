/*
 * Marks the entity with the jslop_teleport_auth flag whenever the technique-start key procedure
 * begins while the player's selection is 9. It never cancels that procedure. The selection is read
 * from the player-variables capability by reflection; failures are swallowed and leave the flag
 * untouched.
 */
package com.obsadex.jujutsuslop.mixin;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the "jslop_teleport_auth" NBT flag on the entity when
 * KeyStartTechniqueOnKeyPressedProcedure fires and PlayerSelectCurseTechnique==9.
 *
 * GojoTeleportExecuteMixin later consumes the flag when CursedTechniqueGojoProcedure
 * runs with skill=209.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure",
       remap = false)
public class GojoTeleportKeyHookMixin {

    /**
     * Not cancellable: the original key procedure always runs after this hook.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jslop$setTeleportAuth(LevelAccessor world, double x, double y, double z,
                                               Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        try {
            Class<?> varsClass = Class.forName(
                "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = entity.getCapability(cap, null).orElse(null);
            // Entities without the player-variables capability get no flag.
            if (vars == null) return;

            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double select = (double) selectField.get(vars);

            // Only an exact 9.0 sets the flag. This hook never clears it and does not check which
            // technique is active, so any player at selection 9 gets it.
            if (select == 9.0) {
                // Teleport key press: authorize one execution.
                entity.getPersistentData().m_128379_("jslop_teleport_auth", true);
            }
        } catch (Exception ignored) {}
    }
}
