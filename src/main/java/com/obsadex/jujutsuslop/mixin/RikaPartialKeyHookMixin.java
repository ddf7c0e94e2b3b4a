package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.PartialRikaUnlock;

import java.lang.reflect.Field;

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
 * Hooks the technique key (KeyStartTechnique). When the active curse technique is 5 and the
 * selected technique is 11, we set the one-shot partial-Rika authorization flag, or refuse and
 * cancel the keypress if partial Rika is locked for the player.
 *
 * For ALL OTHER cases we fall through and let the original KeyStartTechniqueOnKeyPressedProcedure
 * body run.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure",
       remap = false)
public class RikaPartialKeyHookMixin {

    @Inject(method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void jslop$setRikaPartialAuth(LevelAccessor world, double x, double y, double z,
                                                 Entity entity, CallbackInfo ci) {
        // Every early return below leaves the original key handler running.
        if (entity == null) return;

        // Read SecondTechnique, the active curse technique and the selected slot via reflection.
        try {
            // The JujutsuCraft variables class is looked up at runtime, so any missing class or
            // field falls into the catch block and the keypress is left unchanged.
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Capability<Object> cap =
                    (Capability<Object>) capField.get(null);
            Object vars = entity.getCapability(cap, null).orElse(null);
            if (vars == null) return;

            Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            // SecondTechnique picks which technique field is read: PlayerCurseTechnique2 when set,
            // PlayerCurseTechnique otherwise.
            boolean secondActive = (Boolean) secondField.get(vars);

            Field ctField = vars.getClass().getDeclaredField(
                    secondActive ? "PlayerCurseTechnique2" : "PlayerCurseTechnique");
            ctField.setAccessible(true);
            double ct = (Double) ctField.get(vars);
            if (ct != 5) return; // not Okkotsu

            Field selectField = vars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            selectField.setAccessible(true);
            double select = (Double) selectField.get(vars);
            if (select != 11) return; // not Rika slot

            // Authorize one partial-Rika cast unless a server player has it locked.
            if (!(entity instanceof ServerPlayer player) || PartialRikaUnlock.unlocked(player)) {
                // The original handler still runs after this and leads to the skill 511 cast,
                // which uses up this flag.
                entity.getPersistentData().m_128379_("jslop_rika_partial_auth", true);
                return;
            }
            // Partial Rika is locked: refuse and cancel the original keypress handling.
            PartialRikaUnlock.refuse(player);
            ci.cancel();
        } catch (Exception ignored) {
            // reflection failed — original keypress handler runs unchanged
        }
    }
}
