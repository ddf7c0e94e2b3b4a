/*
 * Takes over a technique-cycling key press for a player whose active technique slot holds 2, when
 * the press lands on selection 9 (Teleport). It reads the player-variables capability by
 * reflection. From the current selection, the noChangeTechnique flag and the m_6144_ direction it
 * decides whether Teleport is the result. If so, it calls TechniqueDecideProcedure with the
 * Teleport cost and label and cancels the original procedure. Every other case, and any reflective
 * error, lets the original procedure run; errors are also logged as a warning.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;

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
 * Teleport-specific display override for Gojo (technique 2).
 *
 * Intercepts KeyChangeTechniqueOnKeyPressedProcedure at HEAD and takes over the
 * Teleport selection (selectNumber=9). Calls TechniqueDecideProcedure for the
 * display update, then cancels the original procedure.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure",
       remap = false)
public class GojoTeleportDisplayMixin {

    /**
     * Passed as the fourth argument of TechniqueDecideProcedure.execute for the Teleport
     * selection.
     */
    private static final double TELEPORT_COST = 100.0;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$gojoTeleportDisplay(LevelAccessor world, double x, double y, double z,
                                                   Entity entity, CallbackInfo ci) {
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);

            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return;

            // Which technique slot is active?
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            // The SecondTechnique flag picks which technique field is checked, so a player with 2
            // only in the inactive slot is ignored.
            boolean secondActive = (boolean) secondField.get(vars);

            Field ctField = vars.getClass().getDeclaredField(
                    secondActive ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);

            if ((double) ctField.get(vars) != 2.0) return; // not Gojo

            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double selectNumber = (double) selectField.get(vars);

            boolean backward = entity.m_6144_(); // crouching → cycle backward

            // Does this key press land on Teleport (selectNumber=9)?
            boolean commitTeleport;
            // Defaults to false, so a variables object without noChangeTechnique behaves as if the
            // selection is changing.
            boolean noChange = false;
            try {
                Field ncField = vars.getClass().getDeclaredField("noChangeTechnique");
                ncField.setAccessible(true);
                noChange = (boolean) ncField.get(vars);
            } catch (NoSuchFieldException ignored) {
                // Field may be absent; treat as false.
            }

            // Example: a forward press at selection 8 with noChange false commits. At selection 9
            // with noChange false nothing commits, and the original procedure moves the selection
            // on. Selection 9 with noChange true commits in either direction.
            if (!backward && selectNumber == 8.0 && !noChange) {
                commitTeleport = true;       // 8 → Teleport (forward)
            } else if (backward && selectNumber == 15.0 && !noChange) {
                commitTeleport = true;       // 15 → Teleport (backward)
            } else if (selectNumber == 9.0 && noChange) {
                commitTeleport = true;       // already on Teleport
            } else {
                commitTeleport = false;
            }

            if (!commitTeleport) return;

            Class<?> decideClass = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
            // getMethod only finds a public execute with exactly this parameter list. If it is
            // absent or throws, the catch logs and the original procedure still runs, because
            // cancel is never reached.
            decideClass.getMethod("execute",
                    Entity.class, boolean.class, boolean.class,
                    double.class, double.class, double.class, String.class)
                    .invoke(null, entity, false, false,
                            TELEPORT_COST, 2.0, 9.0, "Teleport");

            ci.cancel();
        } catch (Exception e) {
            com.obsadex.jujutsuslop.JujutsuSlop.LOGGER.warn(
                    "[JSlop] GojoTeleportDisplayMixin failed: {}", e.getMessage());
        }
    }
}
