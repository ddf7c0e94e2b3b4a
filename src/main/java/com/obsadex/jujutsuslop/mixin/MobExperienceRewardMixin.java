/*
 * Rescales the fame reward the death procedure grants for a kill. It rewrites local slot 8 just
 * before the first read of the PlayerFame field, and PartyScaling.killReward computes the new
 * amount from the victim and the original value.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.PartyScaling;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.WhenEntityDieProcedure", remap = false)
public abstract class MobExperienceRewardMixin {
    /**
     * require = 1 makes loading fail if that first PlayerFame read cannot be found, rather than
     * silently leaving the reward unscaled.
     */
    @ModifyVariable(method = "execute", index = 8, at = @At(value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerFame:D",
            opcode = Opcodes.GETFIELD, ordinal = 0), require = 1)
    private static double reward(final double fame, final LevelAccessor world,
                                 final double x, final double y, final double z, final Entity victim) {
        // A zero or negative reward, or a player victim, keeps the original value, so only
        // positive rewards for non-player kills go through party scaling.
        if (fame <= 0D || victim instanceof Player) return fame;
        return PartyScaling.killReward(victim, fame);
    }
}
