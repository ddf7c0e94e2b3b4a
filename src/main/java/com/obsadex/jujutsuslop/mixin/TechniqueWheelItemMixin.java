/*
 * Wraps the two native technique procedures for server players. It compares the head slot and main
 * hand before and after the call, and hands a newly placed wheel helmet or loudspeaker stack to
 * TechniqueSwitches.markTemporaryItem.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.TechniqueSwitches;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = {"net.mcreator.jujutsucraft.procedures.CursedTechniqueFushiguroProcedure","net.mcreator.jujutsucraft.procedures.TechniqueImitation1Procedure"}, remap = false)
public abstract class TechniqueWheelItemMixin {
    @WrapMethod(method = "execute")
    private static void created(LevelAccessor world, double x, double y, double z, Entity entity, Operation<Void> original) {
        if (entity instanceof ServerPlayer player) {
            // The stack references are kept rather than copied, so the later != checks can tell
            // that the slot now holds a different stack object.
            ItemStack before = player.m_6844_(EquipmentSlot.HEAD);
            ItemStack hand = player.m_21205_();
            original.call(world, x, y, z, entity);
            ItemStack after = player.m_6844_(EquipmentSlot.HEAD);
            // The comparison is by identity. A stack changed in place is not marked; only a
            // replaced stack whose item matches is marked.
            if (after != before && after.m_150930_(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get())) TechniqueSwitches.markTemporaryItem(player, after);
            ItemStack handAfter = player.m_21205_();
            if (handAfter != hand && handAfter.m_150930_(JujutsucraftModItems.LOUDSPEAKER.get())) TechniqueSwitches.markTemporaryItem(player, handAfter);
        } else original.call(world, x, y, z, entity);
    }
}
