/*
 * Takes over the change-technique key while the caster's active curse technique is 5 and the
 * jslop_yuta_registered list is not empty, stepping through that list instead of the normal
 * choices. The selection value doubles as a cursor: values of 100 and above hold a list index, 2.0
 * and 3.0 are the states the list is entered from and left to, and stepping past either end writes
 * them back. A chosen entry is committed by a reflective call to TechniqueDecideProcedure, and the
 * original procedure is then cancelled. Every early return lets the original run unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Override technique cycling/display with Yuta's registered CTs.
 *
 * When the active curse technique is 5, cycling steps through the entries of
 * jslop_yuta_registered and commits the chosen one by calling
 * TechniqueDecideProcedure with TechniqueSelect = 100 + index.
 *
 * Target: KeyChangeTechniqueOnKeyPressedProcedure.execute(
 *   LevelAccessor, double, double, double, Entity)
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure",
       remap = false)
public class YutaTechniqueDisplayMixin {

    /**
     * ci.cancel is reached only after a successful commit. Returns that only reset the select
     * field also let the original procedure run with that new value.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$yutaRegisteredDisplay(
            LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        try {
            // Access player variables via reflection.
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            // An entity without the capability falls through to the original procedure.
            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return;

            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean secondActive = (boolean) secondField.get(vars);
            // SecondTechnique chooses which slot holds the active technique.
            Field ctField = vars.getClass().getDeclaredField(
                    secondActive ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);
            if ((double) ctField.get(vars) != 5.0) return;

            ListTag registered = entity.getPersistentData().m_128437_("jslop_yuta_registered", 10);
            int count = registered.size();
            // With an empty list the normal cycling is used.
            if (count == 0) return;

            // Server side: only proceed when Rika is present or the domain_expansion effect is active.
            if (!entity.m_9236_().m_5776_()) {
                boolean rikaPresent = false;
                try {
                    rikaPresent = (boolean) Class.forName(
                            "net.mcreator.jujutsucraft.procedures.LocateRikaProcedure")
                            .getMethod("execute", LevelAccessor.class, Entity.class)
                            .invoke(null, world, entity);
                } catch (Exception ignored) {}
                MobEffect domainFx = ForgeRegistries.MOB_EFFECTS.getValue(
                        new ResourceLocation("jujutsucraft", "domain_expansion"));
                boolean domainActive = entity instanceof LivingEntity le &&
                        domainFx != null && le.m_21023_(domainFx);
                JujutsuSlop.LOGGER.debug("[JSlop] DisplayMixin gate: rika={} domainFxFound={} domainActive={}",
                        rikaPresent, domainFx != null, domainActive);
                // If the reflective lookup fails, rikaPresent stays false and only the effect
                // check can open the gate. When the server-side condition above is false, this
                // gate is skipped.
                if (!rikaPresent && !domainActive) return;
            }

            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double select = (double) selectField.get(vars);
            // Sneaking cycles backward.
            boolean backward = entity.m_6144_();

            // Optional field; treated as false when it does not exist.
            boolean noChange = false;
            // Only a missing field is tolerated here. Other reflection errors reach the outer
            // catch and leave the original procedure to run.
            try {
                Field ncField = vars.getClass().getDeclaredField("noChangeTechnique");
                ncField.setAccessible(true);
                noChange = (boolean) ncField.get(vars);
            } catch (NoSuchFieldException ignored) {
            }

            final int commitIdx;
            // Example with count = 3: select 101 going forward commits index 2, select 102 going
            // forward writes 2.0 and returns, and select 100 going backward writes 3.0 and
            // returns.
            if (select >= 100) {
                int idx = (int) select - 100;
                if (idx < 0 || idx >= count) {
                    // An index outside the list resets the cursor to the exit state for the
                    // current direction.
                    selectField.set(vars, backward ? 3.0 : 2.0);
                    return;
                }
                if (noChange) {
                    // Keep the current index.
                    commitIdx = idx;
                } else if (!backward) {
                    if (idx + 1 >= count) { selectField.set(vars, 2.0); return; }
                    commitIdx = idx + 1;
                } else {
                    if (idx <= 0) { selectField.set(vars, 3.0); return; }
                    commitIdx = idx - 1;
                }
            } else if (select == 2.0 && !backward && !noChange) {
                commitIdx = 0;
            } else if (select == 3.0 && backward && !noChange) {
                commitIdx = count - 1;
            } else {
                // Any other combination, including 2.0 or 3.0 while noChange is set, is left to
                // the original procedure.
                return;
            }

            // commitIdx is always within [0, count) at this point.
            CompoundTag tech = registered.m_128728_(commitIdx);
            String name  = tech.m_128461_("name");
            double ceCost = tech.m_128459_("ce_cost");

            Class<?> decide = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure");
            // The call passes the entry's ce_cost, technique 5.0 and 100 + commitIdx, so
            // committing index 1 sends 101.
            decide.getMethod("execute",
                    Entity.class, boolean.class, boolean.class,
                    double.class, double.class, double.class, String.class)
                  .invoke(null, entity, false, false, ceCost, 5.0, (double)(100 + commitIdx), name);
            // If invoke throws, this line is skipped and the original procedure still runs after
            // the warning is logged.
            ci.cancel();
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] YutaTechniqueDisplayMixin failed: {}", e.getMessage());
        }
    }
}
