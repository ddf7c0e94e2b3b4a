/*
 * Cancels the Getō technique procedure before its body runs when the entity's skill is between
 * 1817 and 1819 and its player variables hold technique 18 in either slot, writing 0.0 under the
 * skill key first. Player variables are read by reflection, and any reflective failure counts as
 * no match, which leaves the procedure to run.
 */
package com.obsadex.jujutsuslop.mixin;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks Getō's spirit-ability skills (1817-1819) for players whose technique
 * (either slot) is 18, by resetting their skill to 0 and cancelling the procedure.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueGetoProcedure",
       remap = false)
public class GetoBlockMixin {

    @Inject(method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void blockGetoSpiritAbilities(LevelAccessor world, double x, double y, double z,
                                                  Entity entity, CallbackInfo ci) {
        if (entity == null) return;

        double skill = entity.getPersistentData().m_128459_("skill");
        // Inclusive range: 1817, 1818.5 and 1819 all enter, while 1820 lets the procedure run
        // untouched.
        if (!(skill < 1817 || skill > 1819)) {
            if (!isCsmPlayer(entity)) return;
            // Zeroing comes before the cancel, so the entity leaves this call with skill 0 rather
            // than the blocked value.
            entity.getPersistentData().m_128347_("skill", 0.0);
            ci.cancel();
            return;
        }
    }

    /**
     * Returns true when either technique field equals exactly 18.0. A missing capability, class or
     * field, or a null or non-Double value, gives false.
     */
    private static boolean isCsmPlayer(Entity entity) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Capability<Object> cap = (Capability<Object>) capField.get(null);
            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            Field ct = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            Field ct2 = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct.setAccessible(true); ct2.setAccessible(true);
            return (Double) ct.get(vars) == 18.0 || (Double) ct2.get(vars) == 18.0;
        } catch (Exception e) {
            return false;
        }
    }
}
