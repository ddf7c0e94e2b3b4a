// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class SelectedArmorEquipProcedure {
    public static void execute(Entity entity, ItemStack helmet, ItemStack chestplate, ItemStack leggings, ItemStack boots, ItemStack helmet2, ItemStack chestplate2, ItemStack leggings2, ItemStack boots2) {}
}
