/*
 * Applies the party rules to the procedure that starts targeting, where only the source entity is
 * a parameter. The pair checked is always the source mob and the entity m_5448_ returns for it.
 * Allies get false at the head. For rivals, JUJUTSUPVP reads as true and the three faction flags
 * read as false. Unlike PartyTargetResetMixin, nothing is written here.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.party.PartyRelations;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackTargetStartProcedure", remap = false)
public class PartyTargetStartMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$allies(final LevelAccessor world, final Entity source,
                                      final CallbackInfoReturnable<Boolean> cir) {
        // This only returns false: TARGET_UUID, cnt_target and the mob's target are left as they
        // are.
        if (source instanceof Mob mob && mob.m_5448_() != null && PartyRelations.allied(mob, mob.m_5448_())) {
            cir.setReturnValue(false);
        }
    }

    // Mob-vs-rival: the calling mob versus its current target.
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z",
            remap = true))
    private static boolean jslop$rivalPvp(final GameRules rules, final GameRules.Key<GameRules.BooleanValue> key,
                                           final Operation<Boolean> original,
                                           @Local(argsOnly = true) final Entity source) {
        // A source that is not a Mob never counts as a rival here, so such an entity always gets
        // the real game rule value.
        if (key == JujutsucraftModGameRules.JUJUTSUPVP && PartyRelations.anyRivalry()
                && source instanceof Mob mob && PartyRelations.rivals(mob, mob.m_5448_())) return true;
        return original.call(rules, key);
    }

    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;getBoolean(Ljava/lang/String;)Z",
            remap = true))
    private static boolean jslop$rivalFactions(final CompoundTag data, final String flag,
                                                final Operation<Boolean> original,
                                                @Local(argsOnly = true) final Entity source) {
        // For a Mob source whose current target is a rival, these three flags read as false on
        // whichever tag they are read from. Every other flag, and every non-Mob source, gets the
        // real value.
        if ((flag.equals("CurseUser") || flag.equals("JujutsuSorcerer") || flag.equals("CursedSpirit"))
                && PartyRelations.anyRivalry() && source instanceof Mob mob
                && PartyRelations.rivals(mob, mob.m_5448_())) return false;
        return original.call(data, flag);
    }
}
