/*
 * Reads the player's technique variables by reflection and acts only when the active technique is
 * 5. From the current selection, the paging direction and the noChange flag, it picks a slot to
 * commit, or leaves everything to the native handler. A commit goes through
 * TechniqueDecideProcedure; any reflection error is logged and the native handler still runs.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.rika.PartialRikaUnlock;
import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
 * Extends Jujutsucraft's technique-change key for technique 5 with the Rika slots 11 to 13.
 * Slot 11 ("Rika: Partial") is skipped while {@link PartialRikaUnlock} reports it locked for the
 * player. When one of these slots is chosen, it is committed through
 * {@code TechniqueDecideProcedure} and the native handler is cancelled; all fields are reached by
 * reflection.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure", remap = false)
public class RikaPartialDisplayMixin {

    /**
     * Cost sent for slot 11; slots 12 and 13 are sent with 200.
     */
    private static final double RIKA_PARTIAL_COST = 150.0;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$rikaPartialDisplay(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Any missing class or field, or a failed cast, lands in the catch below, which logs the
        // error and leaves ci uncancelled.
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Capability<Object> cap = (Capability<Object>) capField.get(null);

            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return;
            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean secondActive = (Boolean) secondField.get(vars);
            // SecondTechnique picks which of the two technique fields is read.
            Field ctField = vars.getClass().getDeclaredField(secondActive ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);
            double skill = (Double) ctField.get(vars);
            // Any technique other than 5 falls through to the native handler.
            if (skill != 5.0) return;

            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double selectNumber = (Double) selectField.get(vars);
            boolean backward = entity.m_6144_();
            boolean noChange = false;
            try {
                // noChangeTechnique is optional; when the field is absent, noChange stays false.
                Field ncField = vars.getClass().getDeclaredField("noChangeTechnique");
                ncField.setAccessible(true);
                noChange = (Boolean) ncField.get(vars);
            } catch (NoSuchFieldException ignored) {}
            boolean partialLocked = entity instanceof ServerPlayer sp && !PartialRikaUnlock.unlocked(sp);
            double commit = -1;

            if (noChange) {
                // With noChange set, a locked slot 11 is moved back to 10 and the native handler
                // then runs; slots 11 to 13 are re-committed as they are.
                if (selectNumber == 11.0 && partialLocked) {
                    selectField.set(vars, 10.0);
                    return;
                }
                if (selectNumber >= 11.0 && selectNumber <= 13.0) commit = selectNumber;
            } else if (!backward) {
                // A forward step maps 10 to 11, 11 to 12 and 12 to 13; from 10 with Partial
                // locked, 11 becomes 12.
                if (selectNumber >= 10.0 && selectNumber <= 12.0) commit = selectNumber + 1;
                if (commit == 11.0 && partialLocked) commit = 12.0;
            } else {
                // Paging backward from 12 with Partial locked returns early, so the native handler
                // pages instead.
                if (selectNumber == 12.0 && partialLocked) return;
                // 13 steps to 12 and 12 to 11; a native slot between 13 and 100 goes to 13 only
                // when the chain probe passes.
                if (selectNumber == 12.0 || selectNumber == 13.0) commit = selectNumber - 1;
                else if (selectNumber > 13.0 && selectNumber < 100.0
                        && isFirstNativeSelectAfterChain(world, x, y, z, entity, selectNumber)) commit = 13.0;
            }
            // Cases without a slot, such as forward from 13 or backward from 11, keep the native
            // handler.
            if (commit < 0) return;
            // Slot 11 is non-physical at cost 150; slots 12 and 13 take their names from
            // RikaStrikeRules and are physical at cost 200.
            String name = commit == 11.0 ? "Rika: Partial" : RikaStrikeRules.name((int) commit);
            double cost = commit == 11.0 ? RIKA_PARTIAL_COST : 200.0;
            boolean physical = commit != 11.0;
            Class<?> decideClass = Class.forName("net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
            decideClass.getMethod("execute", Entity.class, boolean.class, boolean.class,
                    double.class, double.class, double.class, String.class)
                    .invoke(null, entity, false, physical, cost, 5.0D, commit, name);
            // The cancel is reached only after invoke returns normally; if invoke throws, the
            // native handler still runs.
            ci.cancel();
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop] RikaPartialDisplayMixin failed: {}", e.getMessage());
        }
    }

    /**
     * Native slots in ascending order; the walk relies on this order to stop at the first slot at
     * or above the selection.
     */
    private static final double[] NATIVE_ABOVE = {15, 19, 20, 21};

    /**
     * Walks the native slots below {@code selectNum} through {@code ChangeTechniqueTestProcedure};
     * false as soon as one of them tests false or the probe fails.
     */
    private static boolean isFirstNativeSelectAfterChain(LevelAccessor world, double x, double y, double z,
            Entity entity, double selectNum) {
        try {
            Method testMethod = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure").getMethod(
                    "execute", LevelAccessor.class, double.class, double.class,
                    double.class, Entity.class, double.class, double.class);
            for (double s : NATIVE_ABOVE) {
                // Reaching a listed slot at or above selectNum ends the walk with true; for
                // example, selectNum 19 tests only 15, and 14 tests none.
                if (s >= selectNum) return true;
                // Each slot below selectNum is tested with technique 5; a selection above 21 needs
                // all four slots to pass.
                if (!(Boolean) testMethod.invoke(null, world, x, y, z, entity, 5.0D, s)) return false;
            }
            return true;
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn(
                    "[JSlop] RikaPartialDisplay: ChangeTechniqueTestProcedure probe failed: {}",
                    e.getMessage());
            // A failed probe returns false, so no commit to 13 happens and the native handler
            // pages.
            return false;
        }
    }
}
