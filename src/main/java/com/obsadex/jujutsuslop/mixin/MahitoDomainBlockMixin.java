/*
 * After JJC's domain-block lookup returns, rewrites the entity's persistent domain_inside from the
 * bone block to the universe block for domain 15. This happens on the server only, and only when
 * the Mahito domain visual gamerule is on.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JslopGamerules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** When the Mahito domain visual gamerule is on, domain 15's bone interior
 *  is replaced with the universe block. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure",
        remap = false)
public class MahitoDomainBlockMixin {
    @Inject(method = "execute", at = @At("RETURN"))
    private static void jslop$blackInterior(Entity entity, CallbackInfo ci) {
        if (entity == null || entity.m_9236_().m_5776_()
                || !JslopGamerules.isMahitoDomainVisualEnabled(
                entity.m_9236_().m_46469_())) return;
        CompoundTag d = entity.getPersistentData();
        // select takes priority when it is positive; otherwise skill_domain is used. For example,
        // select 0 with skill_domain 15 gives 15.
        double selected = d.m_128459_("select") > 0
                ? d.m_128459_("select") : d.m_128459_("skill_domain");
        // Any other domain number or interior block is left as it was.
        if (selected == 15.0
                && "jujutsucraft:domain_bone".equals(d.m_128461_("domain_inside"))) {
            d.m_128359_("domain_inside",
                    "jujutsucraft:block_universe");
        }
    }
}
