package com.obsadex.jujutsuslop.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces OBackstepProcedure's HUD string with a charge bar when the decoy is
 * unlocked and enabled on the entity.
 *
 * <p> Cancels at HEAD, so the mod procedure does not run in that case.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.OBackstepProcedure", remap = false)
public class BackstepHudMixin {

    /**
     * This is the upper bound of the bar and the value shown when no cooldown effect is active.
     */
    private static final int MAX_CHARGES = 3;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$decoyChargeHud(Entity entity, CallbackInfoReturnable<String> cir) {
        // Any early return leaves the callback uncancelled, so the mod's own HUD string is used
        // instead.
        if (entity == null) return;
        if (!entity.getPersistentData().m_128471_("jslop_csm_decoy_unlocked")) return;
        if (!entity.getPersistentData().m_128471_("jslop_csm_decoy_enabled")) return;

        // Remaining charges come from the backstep cooldown's amplifier: each level is one used charge.
        int remaining = MAX_CHARGES;
        // The effect is looked up by id on every call. If the registry has no such effect, the
        // amplifier check is skipped and all charges show as remaining.
        MobEffect backstepCd =
                ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "cooldown_time_back_step"));
        if (backstepCd != null && entity instanceof LivingEntity le && le.m_21023_(backstepCd)) {
            MobEffectInstance inst = le.m_21124_(backstepCd);
            // Amplifier 0 means one charge used, so amplifier 0 leaves 2, amplifier 1 leaves 1,
            // and amplifier 2 or higher is clamped to 0.
            if (inst != null) remaining = Math.max(0, MAX_CHARGES - (inst.m_19564_() + 1));
        }

        // The bar always keeps its formatting prefix, so with zero charges the returned string
        // holds only formatting codes and shows nothing.
        StringBuilder sb = new StringBuilder("§l§b");
        for (int i = 0; i < remaining; i++) sb.append("■");
        cir.setReturnValue(sb.toString());
    }
}
