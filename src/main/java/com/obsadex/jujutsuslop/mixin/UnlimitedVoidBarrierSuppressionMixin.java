/*
 * Replaces the native barrier procedure's call to DomainExpansionBattleProcedure. The call is
 * dropped for a caster whose domain id is 1, 2 or 8 while its persistent cnt2 value is 0; every
 * other call is forwarded unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure", remap = false)
public class UnlimitedVoidBarrierSuppressionMixin {
    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/DomainExpansionBattleProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
            ),
            remap = false
    )
    private static void jslop$skipUnlimitedVoidBlocks(LevelAccessor world, double x, double y, double z, Entity caster) {
        // A positive skill_domain takes priority; otherwise select is used. For example,
        // skill_domain 0 with select 2 gives id 2.
        double domainId = caster.getPersistentData().m_128459_("skill_domain") > 0.0
                ? caster.getPersistentData().m_128459_("skill_domain")
                : caster.getPersistentData().m_128459_("select");
        // Example: id 8 with cnt2 0 skips the battle call, while id 8 with cnt2 3 still runs it.
        boolean managedClosedUnlimitedVoid = (domainId == 1.0 || domainId == 2.0 || domainId == 8.0)
                && caster.getPersistentData().m_128459_("cnt2") == 0.0;
        if (!managedClosedUnlimitedVoid) DomainExpansionBattleProcedure.execute(world, x, y, z, caster);
    }
}
