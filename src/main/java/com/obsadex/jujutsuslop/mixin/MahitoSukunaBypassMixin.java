/*
 * Replaces the value returned by ChangeDamage1Procedure with 1.25 after a chain of gates, cheapest
 * first. The attacker must be a server player with skill exactly 1505, the target must be
 * Sukuna-type, and the attacker must hold the sorcerer_grade_special advancement. If any gate
 * fails, the original procedure computes its value.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes ChangeDamage1Procedure return 1.25 when a player using skill 1505 hits a
 * Sukuna-type target and has the sorcerer_grade_special advancement.
 *
 * A target counts as Sukuna-type if it has the sukuna_effect effect, or if
 * ReturnInsideItemProcedure returns a sukuna_finger for it.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.ChangeDamage1Procedure", remap = false)
public class MahitoSukunaBypassMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void specialGradeBypass(LevelAccessor world, Entity entity, Entity entityiterator,
                                            CallbackInfoReturnable<Double> cir) {
        // Non-player attackers, and player objects that are not ServerPlayer instances, never get
        // the override.
        if (!(entity instanceof ServerPlayer player)) return;

        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill != 1505.0) return;

        // Checked only after the cheaper skill gate.
        if (!isSukunaType(entityiterator)) return;

        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", "sorcerer_grade_special"));
        // An advancement not found under this id leaves the original calculation in place.
        if (adv == null) return;
        if (player.m_8960_().m_135996_(adv).m_8193_()) {
            // Setting the return value on a cancellable injector also cancels the original body,
            // so ChangeDamage1Procedure computes nothing for this hit.
            cir.setReturnValue(1.25);
        }
    }

    /**
     * Non-living targets are never Sukuna-type. The effect check runs first and needs no
     * reflection. The fallback invokes ReturnInsideItemProcedure.execute(Entity) reflectively and
     * compares the resulting ItemStack with the registered sukuna_finger item.
     */
    private static boolean isSukunaType(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;

        // Check 1 — sukuna_effect is active
        MobEffect sukunaFx = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "sukuna_effect"));
        if (sukunaFx != null && living.m_21023_(sukunaFx)) return true;

        // Check 2 — the inside item is a Sukuna finger
        try {
            Class<?> returnItem = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.ReturnInsideItemProcedure");
            Object result = returnItem.getMethod("execute", Entity.class).invoke(null, entity);
            // A null or non-ItemStack result, an unregistered finger item, or any reflective
            // exception yields false.
            if (!(result instanceof ItemStack stack)) return false;
            Item sukuna = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("jujutsucraft", "sukuna_finger"));
            return sukuna != null && stack.m_150930_(sukuna);
        } catch (Exception e) {
            return false;
        }
    }
}
