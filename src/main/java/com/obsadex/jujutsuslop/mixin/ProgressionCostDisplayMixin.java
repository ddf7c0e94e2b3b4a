/*
 * Changes the technique cost value read by OCostProcedure.execute on the client, leaving the
 * stored field as it is. When both the client-side overhauled progression rule and the synced
 * snapshot's "enabled" entry are true, the read cost is multiplied by ProgressionRules.efficiency
 * of the snapshot's "track3" value.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.OCostProcedure", remap = false)
public class ProgressionCostDisplayMixin {
    @WrapOperation(method = "execute",
        at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerSelectCurseTechniqueCost:D",
                 opcode = Opcodes.GETFIELD))
    private static double displayCost(JujutsucraftModVariables.PlayerVariables vars, Operation<Double> original) {
        // Example: a stored cost of 100 with an efficiency of 0.8 reads as 80; with either flag
        // off it stays 100.
        double cost = original.call(vars);
        return JslopGamerules.isClientOverhauledProgressionEnabled()
            && PacketProgressionSnapshot.client.m_128471_("enabled")
                ? cost * ProgressionRules.efficiency(PacketProgressionSnapshot.client.m_128451_("track3"))
                : cost;
    }
}
