/*
 * Applies only when a player holding the executioner's sword makes the procedure run "kill @s" on
 * a living mob. Every other call runs the command unchanged. Before the command, the mob's target,
 * cnt_target and contract damage are saved, and damage credit is recorded. If the mob survives,
 * those values are put back afterwards. Death and study credit are given only when the mob has
 * died or been removed as killed.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.progression.BreakthroughStudy;
import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.RankProgression;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the executioner's sword runs its kill command on a mob, the wielding player
 * is set as the mob's target for the duration of that command and receives rank
 * and study credit for the creature if it actually dies.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EffectAttackProcedure", remap = false)
public abstract class ProgressionExecutionCreditMixin {
    @WrapOperation(method = "execute",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I",
                 remap = true))
    private static int jslop$executionCredit(Commands commands, CommandSourceStack source,
            String command, Operation<Integer> original,
            @Local(argsOnly = true, ordinal = 1) Entity attacker) {
        // The attacker is the second Entity parameter of execute; any other command or
        // non-qualifying attacker runs the command with no extra handling.
        if (!"kill @s".equals(command)
            || !(attacker instanceof ServerPlayer player)
            || !PlayerProgression.enabled(player) || player.m_5833_()
            || player.m_21205_().m_41720_() != JujutsucraftModItems.EXECUTIONERS_SWORD.get())
            return original.call(commands, source, command);
        // Mobs failing these checks, or marked as contract observers, are killed without any
        // credit being handled here.
        if (!(source.m_81373_() instanceof Mob victim) || !victim.m_6084_()
            || victim.m_21525_() || victim.m_20147_()
            || victim.getPersistentData().m_128471_("jslop_contract_observer"))
            return original.call(commands, source, command);

        CompoundTag tag = victim.getPersistentData();
        LivingEntity oldTarget = victim.m_5448_();
        // These values are read first so they can be put back if the mob survives the command.
        double oldTicks = tag.m_128459_("cnt_target");
        double oldContract = tag.m_128459_("jslop_contract_damage");
        float exactHealth = victim.m_21223_();
        victim.m_6710_(player);
        // cnt_target is raised to at least 4 during the command: 0 becomes 4, while 10 stays 10.
        tag.m_128347_("cnt_target", Math.max(4.0, oldTicks));
        // The command itself can remove the entity before the result returns.
        RankProgression.damage(victim, player, exactHealth);

        int result;
        // The finally block restores state even if the command throws.
        try { result = original.call(commands, source, command); }
        finally {
            // Restoration is skipped once the mob is no longer alive or was removed as killed,
            // since there is no target to put back.
            if (victim.m_6084_() && victim.m_146911_() != Entity.RemovalReason.KILLED) {
                victim.m_6710_(oldTarget);
                tag.m_128347_("cnt_target", oldTicks);
                // Contract damage is reset to the value read before the call, undoing any change
                // made during it.
                tag.m_128347_("jslop_contract_damage", oldContract);
            }
        }

        // Credit depends on the outcome after the command, using the health captured before it
        // ran.
        if (victim.m_21224_() || victim.m_146911_() == Entity.RemovalReason.KILLED) {
            RankProgression.death(victim);
            BreakthroughStudy.encounter(player, victim, exactHealth, false);
        }
        return result;
    }
}
