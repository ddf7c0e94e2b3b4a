/*
 * Wraps the whole copied-technique right-click procedure and, for a server player, copies the
 * cooldown, effect, shikigami name and shikigami health from the item's tag into the player's
 * persistent data, but only when that call turned the item's Used flag from false to true.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(
        targets = "net.mcreator.jujutsucraft.procedures.CopiedCursedTechniqueRightclickedProcedure",
        remap = false)
public class CopiedTechniqueItemMetadataMixin {
    @WrapMethod(method = "execute")
    private static void jslop$refreshPlayerFromConsumedItem(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            ItemStack itemstack,
            Operation<Void> original) {
        // Read before the original runs so a fresh use can be told from a repeat; the getter
        // creates the tag if it is absent, and that tag then reads false.
        boolean wasUsed = itemstack.m_41784_().m_128471_("Used");
        original.call(world, x, y, z, entity, itemstack);

        if (wasUsed
                || !itemstack.m_41784_().m_128471_("Used")
                || !(entity instanceof ServerPlayer player)) {
            return;
        }

        // Keys missing from the item overwrite the player's values with the tag defaults.
        CompoundTag origin = itemstack.m_41784_();
        player.getPersistentData().m_128347_(
                "COOLDOWN_TICKS", origin.m_128459_("COOLDOWN_TICKS"));
        player.getPersistentData().m_128347_(
                "effect", origin.m_128459_("effect"));
        player.getPersistentData().m_128359_(
                "SHIKIGAMI_NAME", origin.m_128461_("SHIKIGAMI_NAME"));
        player.getPersistentData().m_128347_(
                "SHIKIGAMI_HP", origin.m_128459_("SHIKIGAMI_HP"));
    }
}
