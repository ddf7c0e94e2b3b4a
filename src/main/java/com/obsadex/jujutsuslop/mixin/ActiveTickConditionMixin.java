package com.obsadex.jujutsuslop.mixin;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo-mixin: silently no-ops if ActiveTickConditionProcedure does not exist.
 * When present, runs at the head of execute(): while hwb_active is set (and
 * perfect_body is not), the condition fails unless an allowed effect is active.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure",
        remap = false)
public class ActiveTickConditionMixin {

    /**
     * Effects that keep the condition passing while hwb_active is set.
     */
    private static final List<String> HWB_ALLOWED_EFFECTS = List.of(
            "jujutsucraft:reverse_cursed_technique",
            "jujutsucraft:infinity_effect"
    );

    /**
     * HEAD with cancellable lets the result be set before the procedure's own check runs.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false, cancellable = true)
    private static void onExecute(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity == null) return;

        // Entities without hwb_active are untouched, so the original condition decides.
        if (!entity.getPersistentData().m_128471_("hwb_active")) return;

        CompoundTag data = entity.getPersistentData();

        // perfect_body lifts the restriction entirely.
        if (data.m_128471_("perfect_body")) return;

        // Without any allowed effect active, force the condition to fail.
        boolean hasAllowedEffect = entity instanceof LivingEntity living &&
                living.m_21220_().stream().anyMatch(e -> {
                    // Unregistered effects give a null key and never count as allowed.
                    ResourceLocation loc = ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_());
                    return loc != null && HWB_ALLOWED_EFFECTS.contains(loc.toString());
                });

        if (!hasAllowedEffect) {
            // Setting the return value at HEAD skips the original procedure, so the condition
            // reports false without evaluating it.
            cir.setReturnValue(false);
        }
    }
}
