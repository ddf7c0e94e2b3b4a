/*
 * Applies party relations to the attack-permission procedure for a source and target pair. A head
 * hook answers false outright for allies and skips the body. For rivals, two wrappers change what
 * the body reads: the JUJUTSUPVP game rule reads as true, and the CurseUser, JujutsuSorcerer and
 * CursedSpirit flags read as false on whichever tag they are read from.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.party.PartyRelations;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackProcedure", remap = false)
public class PartyAttackLogicMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$allies(final LevelAccessor world, final Entity source, final Entity target,
                                      final CallbackInfoReturnable<Boolean> cir) {
        // Only allies short-circuit here. For any other pair cir stays unset, and the body runs
        // with the two wrappers below in effect.
        if (PartyRelations.allied(source, target)) cir.setReturnValue(false);
    }

    /**
     * Every GameRules.getBoolean call in execute passes through here. Ordinals 0 and 1 select the
     * first and second Entity parameters, the same source and target the head hook receives.
     */
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z",
            remap = true))
    private static boolean jslop$rivalPvp(final GameRules rules, final GameRules.Key<GameRules.BooleanValue> key,
                                           final Operation<Boolean> original,
                                           @Local(argsOnly = true, ordinal = 0) final Entity source,
                                           @Local(argsOnly = true, ordinal = 1) final Entity target) {
        // anyRivalry is tested before rivals, so the per-pair lookup is skipped when no rivalry
        // exists at all. Other game rules always read their real value.
        if (key == JujutsucraftModGameRules.JUJUTSUPVP && PartyRelations.anyRivalry()
                && PartyRelations.rivals(source, target)) return true;
        return original.call(rules, key);
    }

    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;getBoolean(Ljava/lang/String;)Z",
            remap = true))
    private static boolean jslop$rivalFactions(final CompoundTag data, final String flag,
                                                final Operation<Boolean> original,
                                                @Local(argsOnly = true, ordinal = 0) final Entity source,
                                                @Local(argsOnly = true, ordinal = 1) final Entity target) {
        // For a rival pair, each of these three flags reads as false regardless of the stored
        // value. Any other flag name is read normally.
        if ((flag.equals("CurseUser") || flag.equals("JujutsuSorcerer") || flag.equals("CursedSpirit"))
                && PartyRelations.anyRivalry() && PartyRelations.rivals(source, target)) return false;
        return original.call(data, flag);
    }
}
