// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class ReturnInsideItemProcedure {
    public static ItemStack execute(Entity entity) { return ItemStack.f_41583_; }
}
